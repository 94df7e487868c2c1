package com.talrato.smarthome.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.provider.MyAppContentHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class AppCoreDataTest extends JobTestSupport {

	@Test
	public void syncFetchesNewerRemoteSendsNewerLocalAndInsertsUnsyncedWithCommentsAfterTheirEntry() throws Exception {
		User me = loggedIn("core-a");
		Circle circle = inCircle("core-circle");
		User other = member("core-b", circle);

		// entries of the other member: one new to this device, three the device holds a copy of
		String fresh = post(other, circle, null, "fresh");
		String replySid = comment(other, circle, fresh, "reply");
		String edited = post(other, circle, null, "edited remotely");
		String changed = post(other, circle, null, "server copy");
		String same = post(other, circle, null, "server text");
		localEntry(edited, other, "stale copy", remoteTime(edited) - 1500);
		localEntry(changed, other, "edited locally", remoteTime(changed) + 1500);
		localEntry(same, other, "local text", remoteTime(same) + 900);
		int unsyncedId = localEntry(null, me, "not yet sent", System.currentTimeMillis());
		TimelineComment comment = new TimelineComment();
		comment.timelineId = unsyncedId;
		comment.uid = me.uid;
		comment.cid = circle.cid;
		comment.userName = me.account;
		comment.text = "first comment";
		comment.timestamp = System.currentTimeMillis();
		MyAppContentHelper.insertTimelineComment(app, comment);

		final boolean[] done = {false};
		app.mCoreData.registerHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done[0] |= msg.what == AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE_END;
			}
		});
		app.mCoreData.syncRemoteTimelineThreadStart(app.mConfig.getTimelineLastUpdate(), app.mConfig.getTimeNow(), 0L);
		waitFor(() -> done[0]);

		HashMap<String, Timeline> local = new HashMap<String, Timeline>();
		ArrayList<Timeline> rows = MyAppContentHelper.queryTimeline(app, circle.cid, 0L, 0L, 0L);
		for (Timeline row : rows) {
			local.put(row.sid, row);
		}
		assertEquals(5, rows.size());
		assertEquals("fresh", local.get(fresh).value);
		TimelineComment fetched = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, local.get(fresh).id)[0];
		assertEquals(replySid + " reply", fetched.sid + " " + fetched.text);
		assertEquals("edited remotely", local.get(edited).value);
		assertEquals("edited locally", ApiClient.getTimelineInfoBySid(app, changed).value);
		assertEquals("server text", ApiClient.getTimelineInfoBySid(app, same).value);
		assertEquals("local text", local.get(same).value);

		Timeline sent = MyAppContentHelper.queryTimelineWithId(app, unsyncedId);
		assertNotNull(sent.sid);
		assertEquals("not yet sent", ApiClient.getTimelineInfoBySid(app, sent.sid).value);
		// the comment went up only after its entry had a sid, and carries it
		TimelineComment sentComment = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, unsyncedId)[0];
		assertNotNull(sentComment.sid);
		TimelineComment onServer = ApiClient.getTimelineCommentInfoBySid(app, sentComment.sid);
		assertEquals("first comment", onServer.text);
		assertEquals(sent.sid, onServer.timelineSid);
	}

	private long remoteTime(String sid) throws Exception {
		return ApiClient.getTimelineInfoBySid(app, sid).timestamp;
	}

	/** A row of this device's store, as the app writes a fetched (sid) or a new (no sid) entry. */
	private int localEntry(String sid, User author, String value, long timestamp) {
		Timeline t = new Timeline();
		t.sid = sid;
		t.uid = author.uid;
		t.cid = app.mLogin.getCid();
		t.value = value;
		t.timestamp = timestamp;
		t.username = author.account;
		return MyAppContentHelper.insertTimeline(app, t);
	}
}
