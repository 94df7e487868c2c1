/*
 * Checks that MainActivity's timeline list fetches other members' entries: newer ones on opening
 * and on a pull down, older ones on scrolling past the bottom. Each entry must be shown with its
 * first comment and a New badge. A third test calls the list's overscroll step with zero deltas
 * and expects the header cover unchanged. open builds the activity with window focus, drag feeds a
 * five-step touch gesture, and assertListed waits for the reload and checks each entry row.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jauker.widget.BadgeView;
import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.widget.ParallaxScollListView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TimelineSyncTest extends JobTestSupport {

	@Test
	public void openingAndPullingDownFetchOthersNewerEntries() throws Exception {
		loggedIn("ann9");
		Circle circle = inCircle("home9");
		User bob = member("bob9", circle);
		// post returns the new entry's server id, which comment takes to reply on that entry.
		comment(bob, circle, post(bob, circle, bob.type, "fresh news"), "fresh reply");

		ParallaxScollListView list = open();
		waitFor(() -> local(circle).size() == 1);
		Thread.sleep(1000); // the server stamps whole seconds
		post(bob, circle, bob.type, "newest news");
		// pulled before the reload that follows the open's sync by a second could fetch it
		drag(list, 100, 400, 500);
		// Robolectric plays view animations undrawn: the endless pulse of the hidden header text would hold the looper
		list.findViewById(R.id.timeline_head_message).clearAnimation();
		waitFor(() -> local(circle).size() == 2);
		assertListed(list, new String[] {"newest news", "fresh news"}, new String[] {null, "fresh reply"});
	}

	@Test
	public void scrollingToTheBottomFetchesOthersOlderEntries() throws Exception {
		loggedIn("ann9b");
		Circle circle = inCircle("home9b");
		User bob = member("bob9b", circle);
		String old = post(bob, circle, bob.type, "old news");
		comment(bob, circle, old, "old reply");
		// as if the app had synced up to just after the old entry
		app.mConfig.saveTimelineLastUpdate(ApiClient.getTimelineInfoBySid(app, old).timestamp + 1000);

		ParallaxScollListView list = open();
		// An upward drag from y 150 to 50, spread over ten seconds of event time.
		drag(list, 150, 50, 10000);
		waitFor(() -> local(circle).size() == 1);
		assertListed(list, new String[] {"old news"}, new String[] {"old reply"});
	}

	@Test
	public void aPullStepOfNothingLeavesTheHeaderAsItIs() throws Exception {
		loggedIn("ann9c");
		inCircle("home9c");
		ParallaxScollListView list = open();
		View cover = list.findViewById(R.id.cover_image);
		int height = cover.getLayoutParams().height;
		// overScrollBy is protected on View, so it is reached by reflection; invoke still runs the
		// list's override.
		Method step = View.class.getDeclaredMethod("overScrollBy", int.class, int.class, int.class, int.class, int.class,
				int.class, int.class, int.class, boolean.class);
		step.setAccessible(true);
		// All deltas and ranges are zero with touch set: a step that moves nothing.
		step.invoke(list, 0, 0, 0, 0, 0, 0, 0, 0, true);
		// The cover's layout height is the header's state; a zero step must leave it exactly as it
		// was.
		assertEquals(height, cover.getLayoutParams().height);
	}

	/** MainActivity started, its window focused, as Android shows it. */
	private static ParallaxScollListView open() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		return (ParallaxScollListView) controller.get().findViewById(R.id.timeline_main_list);
	}

	/** The list, reloaded by its observer a second after the sync, shows these entries with the badge. */
	private static void assertListed(ListView list, String[] values, String[] replies) throws Exception {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// One item precedes the entries and one follows them. Two entries give a count of 4,
			// and entry i sits at position i + 1.
			return list.getCount() == values.length + 2;
		});
		for (int i = 0; i < values.length; i++) {
			Timeline t = (Timeline) list.getItemAtPosition(i + 1);
			assertEquals(values[i], t.value);
			// Only the first comment's text is compared; null stands for an entry with no
			// comments.
			assertEquals(replies[i], t.commentList == null ? null : t.commentList.get(0).text);
			BadgeView badge = badge(list.getAdapter().getView(i + 1, null, list));
			assertEquals(View.VISIBLE, badge.getVisibility());
			assertEquals("New", badge.getText().toString());
			// The first child of the badge's parent shows what the badge marks: the entry's time
			// or a comment's time.
			int target = ((ViewGroup) badge.getParent()).getChildAt(0).getId();
			assertTrue(target == R.id.list_item_time || target == R.id.comment_time);
		}
	}

	/** A finger from fromY to toY on the list in the given time, then lifted. */
	private static void drag(View list, int fromY, int toY, long millis) {
		long t0 = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			// Idling before each event lets work posted by the previous event run first.
			shadowOf(Looper.getMainLooper()).idle();
			// Six events, i from 0 to 5, evenly spaced. From 100 to 400 over 500 ms they fall at y
			// 100, 160, 220, 280, 340 and 400, every 100 ms; the first is the down.
			list.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + millis * i / 5, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		// Lifted 1 ms after the last move, at the end point.
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + millis + 1, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * Depth-first search for the first BadgeView in the tree; gives null when there is none.
	 */
	private static BadgeView badge(View view) {
		if (view instanceof BadgeView) {
			return (BadgeView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				BadgeView found = badge(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
