/*
 * Tests the members page list: people in the circle come first in any order, then devices shown
 * with their serial, type and online state. The refresh button brings members and devices added on
 * the server. The add button offers a device bound to no circle and binds the chosen one.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MemberListTest extends JobTestSupport {

	@Test
	public void refreshListsMembersThenDevices() throws Exception {
		loggedIn("ml-ann");
		Circle circle = inCircle("ml-home");
		registerDevice("tv", "ml-tv", 1);
		ApiClient.bindSnToCircle(app, "ml-tv", circle.cid);
		ListView list = openMembers(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Two rows: the logged-in user and the TV.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// a person and a router join meanwhile: the refresh button brings them
		member("ml-bob", circle);
		registerDevice("rout", "ml-rout", 1);
		ApiClient.bindSnToCircle(app, "ml-rout", circle.cid);
		page(list).findViewById(R.id.refresh_member_list_button).performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The two people may come in either order, so their texts are sorted before comparing.
		assertEquals(List.of("ml-ann", "ml-bob"), Arrays.asList(rowText(list, 0), rowText(list, 1)).stream().sorted().toList());
		assertEquals("ml-tv (智能电视 在线)", rowText(list, 2));
		assertEquals("ml-rout (智能路由器 在线)", rowText(list, 3));
	}

	@Test
	public void addButtonBindsAnUnadoptedDevice() throws Exception {
		loggedIn("ad-ann");
		Circle circle = inCircle("ad-home");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = openMembers(activity);
		// Only the user at first; the conditioner is registered after the list loaded, so only the
		// add dialog can bring it in.
		waitFor(() -> list.getAdapter().getCount() == 1);
		registerDevice("cond", "ad-cond", 1);

		page(list).findViewById(R.id.add_member_button).performClick();
		choose(activity, "ad-cond");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("ad-cond (智能空调 在线)", rowText(list, 1));
		// On the server the device is second in the circle's user list, after the owner.
		assertEquals("ad-cond", ApiClient.getUserListInCircle(app, circle.cid)[1].sn);
	}

	private static String rowText(ListView list, int position) {
		// A new row view is built from the adapter instead of reading a child of the list, so the
		// row need not be laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.device_text)).getText().toString();
	}
}
