/*
 * Tests the push receivers by broadcasting the intents the push services send, then watching how
 * the app reacts. A local receiver records the refresh or forwarding broadcasts the app sends to
 * MainActivity. The notification manager's shadow shows what was posted. For the boot case,
 * JPushInterface keeps its state in private static fields. These are read and reset by reflection
 * to tell whether JPush was started and with which tags.
 */
package com.talrato.smarthome.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.android.api.JPushInterface;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.ui.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushReceiverTest extends JobTestSupport {

	@Test
	public void baiduMessageOfAnotherMemberNotifiesAndRefreshesButNotOneOfTheUser() throws Exception {
		User me = loggedIn("push-a");
		List<Intent> refreshes = received(MainActivity.REFRESH_RECEIVED_ACTION);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The "[p_<uid>]" prefix names the sender, and uid + 1 is some other member. The text
		// after the prefix becomes the ticker.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "[p_" + (Integer.parseInt(me.uid) + 1) + "]你好"));
		waitFor(() -> refreshes.size() == 1);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("你好", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "[p_" + me.uid + "]mine"));
		// An always-true condition gives the broadcast a chance to be handled before the counts
		// are checked.
		waitFor(() -> true);
		// A message from the user's own uid neither refreshes nor notifies.
		assertEquals(1, refreshes.size());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// with no login object at hand, the receiver loads it first
		app.mLogin = null;
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "[p_" + me.uid + "]mine again"));
		waitFor(() -> true);
		assertEquals(1, refreshes.size());
	}

	@Test
	public void bootStartsJPushWithTheCirclesTagsOnlyWhenBaiduIsNotBound() throws Exception {
		User me = loggedIn("boot-a");
		Circle first = ApiClient.createCircle(app, "boot-1", "cpw", me.uid);
		inCircle("boot-2");
		// Resets JPush's static state, which an earlier test may have left set.
		setJPush("sInited", false);
		setJPush("sTags", null);

		// A method_bind receive marks Baidu as bound, so the boot that follows must leave JPush
		// untouched.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		assertFalse((Boolean) getJPush("sInited"));
		assertNull(getJPush("sTags"));

		// After method_unbind, the next boot starts JPush.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_unbind"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> getJPush("sTags") != null);
		assertTrue((Boolean) getJPush("sInited"));
		// One "cid_" tag for each of the user's circles: the one created here and the one joined
		// through inCircle.
		assertEquals(new HashSet<String>(Arrays.asList("cid_" + first.cid, "cid_" + app.mLogin.getCid())), getJPush("sTags"));
	}

	@Test
	public void jpushMessageIsHandedToMainActivityOnlyWhileInFront() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		List<Intent> forwarded = received(MainActivity.JPUSH_RECEIVED_ACTION);

		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MESSAGE, "notify").putExtra(JPushInterface.EXTRA_EXTRA, "{\"uid\":\"7\",\"content\":\"hi\"}"));
		waitFor(() -> forwarded.size() == 1);
		assertEquals("notify", forwarded.get(0).getStringExtra(MainActivity.KEY_MESSAGE));
		assertEquals("{\"uid\":\"7\",\"content\":\"hi\"}", forwarded.get(0).getStringExtra(MainActivity.KEY_EXTRAS));

		// Once paused, MainActivity is not in front, and the message must not be forwarded.
		main.pause();
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "late"));
		waitFor(() -> true);
		assertEquals(1, forwarded.size());
	}

	/**
	 * Registers a receiver for the action and returns the live list it appends to; the receiver is
	 * never unregistered.
	 */
	private List<Intent> received(String action) {
		final List<Intent> intents = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, new IntentFilter(action));
		return intents;
	}

	/** The JPush stand-in keeps what it is given in private static fields. */
	private static Object getJPush(String name) {
		try {
			Field f = JPushInterface.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			// A missing or unreadable field fails the test as an assertion error.
			throw new AssertionError(e);
		}
	}

	private static void setJPush(String name, Object value) throws Exception {
		Field f = JPushInterface.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
