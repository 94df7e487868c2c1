/*
 * Drives MainActivity's right-hand circle menu end to end. A user in two circles, with one entry
 * posted to the second, opens the menu by an edge swipe and picks that circle. The test then
 * checks the stored circle settings, the synced entry and the row marked as current, and that the
 * left menu still opens. The private swipe helper feeds the activity a down, three moves and an
 * up, so the menu's gesture handling sees a drag rather than a click.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
		// Two rows are expected: the home circle joined by inCircle and the cabin created for the
		// same user. The rows load asynchronously, so the test waits before it touches position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);

		// the circle list is shut until a swipe from the right edge opens it
		assertFalse(list.isShown());
		swipe(activity, false);
		assertTrue(activity.isRightMenuShow() && list.isShown());
		// Position 1 is the cabin, the second circle. The click passes the adapter's own row view,
		// so the list's item listener gets a real row.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TextView head = (TextView) activity.findViewById(R.id.timeline_head_message_center);
		waitFor(() -> head.getText().toString().contains("rm-cabin") && local(cabin).size() == 1);
		// the sync then rewrites the settings file with its times: read it once that is done
		settle();

		assertEquals(cabin.cid, ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals("rm-cabin", ConfigUtils.getProperty(app, "circle.name"));
		assertEquals("at the cabin", local(cabin).get(0).value);
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.text);
		// The chosen circle's freshly built row carries the current-circle prefix, so the adapter
		// reflects the new choice.
		assertTrue(row.getText().toString().startsWith("(当前)"));
		// choosing hid the menu; a swipe from the left edge opens the left one
		View content = activity.findViewById(R.id.content_frame);
		assertTrue(content.isShown() && !list.isShown());
		swipe(activity, true);
		assertTrue(activity.findViewById(R.id.menu_frame).isShown() && !content.isShown());
	}

	/** A horizontal swipe, as a finger makes it on the window, from one edge a third of the way in. */
	private static void swipe(MainActivity activity, boolean fromLeft) {
		View window = activity.getWindow().getDecorView();
		float y = window.getHeight() / 2f;
		// The down lands 2 pixels inside the edge; on a 900-pixel-wide window, a swipe from the
		// right starts at 898.
		float from = fromLeft ? 2 : window.getWidth() - 2;
		// Each move is a ninth of the width and there are three, so the finger covers a third of
		// the window: 100 pixels per move on 900 pixels, ending at 598 from the right.
		float step = (fromLeft ? 1 : -1) * window.getWidth() / 9f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 3; i++) {
			// Every event shares the down time, which ties them into one gesture. Moves are 10 ms
			// apart, and the up follows 10 ms after the last one at the same point.
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, from + 3 * step, y, 0));
	}
}
