package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RightSlidMenuFragmentTest extends JobTestSupport {

	@Test
	public void choosingACircleMakesItCurrentAndRefreshesTheTimeline() throws Exception {
		User user = loggedIn("rm-user");
		inCircle("rm-home");
		Circle cabin = ApiClient.createCircle(app, "rm-cabin", "cpw", user.uid);
		post(user, cabin, user.type, "at the cabin");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((RightSlidMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two)).getListView();
		waitFor(() -> list.getAdapter().getCount() == 2);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TextView head = (TextView) activity.findViewById(R.id.timeline_head_message_center);
		waitFor(() -> head.getText().toString().contains("rm-cabin") && local(cabin).size() == 1);
		// the sync then rewrites the settings file with its times: read it once that is done
		settle();

		assertEquals(cabin.cid, ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals("rm-cabin", ConfigUtils.getProperty(app, "circle.name"));
		assertEquals("at the cabin", local(cabin).get(0).value);
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.text);
		assertTrue(row.getText().toString().startsWith("(当前)"));
	}
}
