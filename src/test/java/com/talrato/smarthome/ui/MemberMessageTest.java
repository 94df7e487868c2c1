package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MemberMessageTest extends JobTestSupport {

	@Test
	public void messageToAPersonStartsWithTheirName() throws Exception {
		loggedIn("ann20");
		Circle circle = inCircle("home20");
		User bob = ApiClient.register(app, "bob20", "pw");
		ApiClient.addtoCircle(app, circle.name, "cpw", bob.uid);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// the second tab of the action bar's indicator
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.getActionBar().getCustomView().findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		ListView members = (ListView) activity.findViewById(R.id.timeline_member_list);
		waitFor(() -> members.getCount() == 2 && members.getChildCount() == 2);
		int position = ((User) members.getItemAtPosition(0)).account.equals("bob20") ? 0 : 1;
		members.performItemClick(members.getChildAt(position), position, position);

		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.single_select_list);
		waitFor(() -> options.getChildCount() == 1);
		options.performItemClick(options.getChildAt(0), 0, 0);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.add_text_comment) != null);
		Dialog comment = ShadowDialog.getLatestDialog();
		assertEquals("@bob20 ", ((EditText) comment.findViewById(R.id.add_text_comment)).getText().toString());
	}
}
