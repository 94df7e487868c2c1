/*
 * Posts text from MainActivity's input and follows it through the local timeline table, the upload
 * that gives the row a server id, the server's copy and the push sent to the circle. The row is
 * written off the main thread and the sync starts after a delay, so each stage is awaited in turn
 * rather than read at once.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.provider.MyAppContentHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimelinePostTest extends JobTestSupport {

	@Test
	public void typedTextIsStoredThenUploadedAndPushed() throws Exception {
		loggedIn("ann8");
		Circle circle = inCircle("home8");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		((EditText) activity.findViewById(R.id.to_text)).setText("hello circle");
		activity.findViewById(R.id.send_btn).performClick();
		// the row is written on a thread, which then has the field cleared
		waitFor(() -> MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0) != null
				&& ((EditText) activity.findViewById(R.id.to_text)).getText().length() == 0);
		// The circle is fresh, so its only local entry is the one just posted.
		Timeline row = MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).get(0);
		assertEquals("hello circle", row.value);

		// the insert's observer starts the next sync a second later
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return MyAppContentHelper.queryTimelineWithId(app, row.id).sid != null;
		});
		String sid = MyAppContentHelper.queryTimelineWithId(app, row.id).sid;
		// the upload keeps the time it was posted (the server has it in seconds)
		assertEquals(row.original / 1000 * 1000, MyAppContentHelper.queryTimelineWithId(app, row.id).original);
		assertEquals("hello circle", ApiClient.getTimelineInfoBySid(app, sid).value);
		// The push must name this circle, and its message must begin with the poster's name.
		waitFor(() -> server.pushed.stream().anyMatch(p -> circle.cid.equals(p.get("cid"))
				&& p.get("message").startsWith("ann8")));
	}
}
