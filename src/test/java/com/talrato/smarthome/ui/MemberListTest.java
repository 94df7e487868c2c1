package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.dialog.OptionSelectDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
		waitFor(() -> list.getAdapter().getCount() == 2);

		// a person and a router join meanwhile: the refresh button brings them
		ApiClient.register(app, "ml-bob", "pw");
		ApiClient.addtoCircle(app, "ml-home", "cpw", ApiClient.login(app, "ml-bob", "pw").uid);
		registerDevice("rout", "ml-rout", 1);
		ApiClient.bindSnToCircle(app, "ml-rout", circle.cid);
		page(list).findViewById(R.id.refresh_member_list_button).performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);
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
		waitFor(() -> list.getAdapter().getCount() == 1);
		registerDevice("cond", "ad-cond", 1);

		page(list).findViewById(R.id.add_member_button).performClick();
		choose(activity, "ad-cond");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("ad-cond (智能空调 在线)", rowText(list, 1));
		assertEquals("ad-cond", ApiClient.getUserListInCircle(app, circle.cid)[1].sn);
	}



	/** A device registers itself with the server as a device does: its type, serial and online flag. */
	public static User registerDevice(String type, String sn, int online) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/apiv032/auth/register/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("account=" + URLEncoder.encode(sn, "UTF-8") + "&password=pw&type=" + type + "&sn="
					+ URLEncoder.encode(sn, "UTF-8") + "&online=" + online).getBytes("UTF-8"));
		}
		User device = User.parse(c.getInputStream());
		assertEquals(0, device.errorCode);
		return device;
	}

	/** Taps the second tab (the member page) of the started timeline; gives its list. */
	public static ListView openMembers(MainActivity activity) throws InterruptedException {
		waitFor(() -> true);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		return TimelineFragment.getInstance().mTimelineMemberListView;
	}

	static View page(ListView list) {
		return (View) list.getParent();
	}

	static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.device_text)).getText().toString();
	}

	/** Taps the member row of the device with this serial once the list takes taps again. */
	public static void tapMember(ListView list, String sn) throws InterruptedException {
		waitFor(() -> list.isEnabled() && memberRow(list, sn) >= 0);
		int i = memberRow(list, sn);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static int memberRow(ListView list, String sn) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (sn.equals(((User) list.getAdapter().getItem(i)).sn)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the option with this label in the option dialog that shows it. */
	public static void choose(Activity activity, String label) throws InterruptedException {
		ListView[] options = new ListView[1];
		int[] at = new int[1];
		waitFor(() -> {
			for (OptionSelectDialog d : shown(activity, OptionSelectDialog.class)) {
				options[0] = (ListView) d.getView().findViewById(R.id.single_select_list);
				for (at[0] = 0; at[0] < options[0].getAdapter().getCount(); at[0]++) {
					if (label.equals(options[0].getAdapter().getItem(at[0]))) {
						return true;
					}
				}
			}
			return false;
		});
		options[0].performItemClick(options[0].getAdapter().getView(at[0], null, options[0]), at[0], at[0]);
		waitFor(() -> true);
	}

	/** The dialogs of this class on screen, newest first. */
	public static <T extends DialogFragment> List<T> shown(Activity activity, Class<T> cls) {
		List<T> found = new java.util.ArrayList<>();
		for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
			if (cls.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) {
				found.add(0, cls.cast(f));
			}
		}
		return found;
	}
}
