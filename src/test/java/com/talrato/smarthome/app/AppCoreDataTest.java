/*
 * Tests AppCoreData's background syncs against the stub server. Each test builds server state with
 * the JobTestSupport helpers and writes local rows with chosen timestamps. It then starts a sync,
 * waits on a main-looper handler for the sync's end message, and compares the device's store with
 * the server. race holds a sync's lock through reflection, so that a logout falls between the sync
 * waiting for the lock and its end message.
 */
package com.talrato.smarthome.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.provider.MyAppContentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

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
		// Per the asserts below, a copy 1500 ms older than the server's is replaced by the
		// server's text, and a copy 1500 ms newer is pushed to the server.
		localEntry(edited, other, "stale copy", remoteTime(edited) - 1500);
		localEntry(changed, other, "edited locally", remoteTime(changed) + 1500);
		// A copy only 900 ms newer is expected to stay as it is on both sides.
		localEntry(same, other, "local text", remoteTime(same) + 900);
		// A row with no sid has never been sent, and its comment refers to it only by its local
		// id.
		int unsyncedId = localEntry(null, me, "not yet sent", System.currentTimeMillis());
		TimelineComment comment = new TimelineComment();
		comment.timelineId = unsyncedId;
		comment.uid = me.uid;
		comment.cid = circle.cid;
		comment.userName = me.account;
		comment.text = "first comment";
		comment.timestamp = System.currentTimeMillis();
		MyAppContentHelper.insertTimelineComment(app, comment);

		// Runs a remote sync from the stored last-update time up to now, and blocks until the
		// remote end message reaches the handler.
		sync(AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE_END, () -> app.mCoreData.syncRemoteTimelineThreadStart(app.mConfig.getTimelineLastUpdate(), app.mConfig.getTimeNow(), 0L));

		HashMap<String, Timeline> local = new HashMap<String, Timeline>();
		ArrayList<Timeline> rows = MyAppContentHelper.queryTimeline(app, circle.cid, 0L, 0L, 0L);
		for (Timeline row : rows) {
			local.put(row.sid, row);
		}
		// Five rows: fresh, the three local copies and the unsynced one, so nothing was
		// duplicated.
		assertEquals(5, rows.size());
		assertEquals("fresh", local.get(fresh).value);
		TimelineComment fetched = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, local.get(fresh).id)[0];
		// The fetched comment hangs off the fresh entry's local id and keeps the server's sid.
		assertEquals(replySid + " reply", fetched.sid + " " + fetched.text);
		assertEquals("edited remotely", local.get(edited).value);
		assertEquals("edited locally", ApiClient.getTimelineInfoBySid(app, changed).value);
		assertEquals("server text", ApiClient.getTimelineInfoBySid(app, same).value);
		assertEquals("local text", local.get(same).value);

		Timeline sent = MyAppContentHelper.queryTimelineWithId(app, unsyncedId);
		// The sid shows that the unsynced row was sent and then updated in place.
		assertNotNull(sent.sid);
		assertEquals("not yet sent", ApiClient.getTimelineInfoBySid(app, sent.sid).value);
		// the comment went up only after its entry had a sid, and carries it
		TimelineComment sentComment = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, unsyncedId)[0];
		assertNotNull(sentComment.sid);
		TimelineComment onServer = ApiClient.getTimelineCommentInfoBySid(app, sentComment.sid);
		assertEquals("first comment", onServer.text);
		assertEquals(sent.sid, onServer.timelineSid);
	}

	@Test
	public void whatTheServerFailsToAnswerIsLeftAndTheRestOfThePassRuns() throws Exception {
		User me = loggedIn("lost-a");
		Circle circle = inCircle("lost-circle");
		User other = member("lost-b", circle);
		String lostEntry = post(other, circle, null, "lost");
		String entry = post(other, circle, null, "kept");
		String lostReply = comment(other, circle, entry, "lost reply");
		String reply = comment(other, circle, entry, "reply");
		String mine = comment(me, circle, entry, "mine");
		// the server answers neither the first entry nor the first comment, nor takes a picture
		app.mRemote = new AppRemote(app) {
			@Override
			public Timeline getTimelineInfoBySid(String sid) {
				return sid.equals(lostEntry) ? null : super.getTimelineInfoBySid(sid);
			}

			@Override
			public TimelineComment getTimelineCommentInfoBySid(String sid) {
				return sid.equals(lostReply) ? null : super.getTimelineCommentInfoBySid(sid);
			}

			@Override
			public Resource updateTimelineCommentPhotoBySid(String sid, String filename, File file) {
				return null;
			}
		};
		// this device's copy of the entry and of its own comment, edited here since, with a picture
		int entryId = localEntry(entry, other, "kept", remoteTime(entry));
		TimelineComment edited = new TimelineComment();
		edited.sid = mine;
		edited.timelineId = entryId;
		edited.timelineSid = entry;
		edited.uid = me.uid;
		edited.cid = circle.cid;
		edited.text = "mine, edited";
		edited.image = "lost-edit.jpg";
		// 5 s newer than the server's copy, so this is the comment expected to be sent up.
		edited.timestamp = ApiClient.getTimelineCommentInfoBySid(app, mine).timestamp + 5000;
		new File(AppConfig.CACHE_PATH).mkdirs();
		// An empty file stands for the picture at the cache path the comment names.
		new FileOutputStream(AppConfig.CACHE_PATH + edited.image).close();
		int editedId = MyAppContentHelper.insertTimelineComment(app, edited);

		sync(AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE_END, () -> app.mCoreData.syncRemoteTimelineThreadStart(0L, app.mConfig.getTimeNow(), 0L));
		// The entry the server did not answer is left out of the store, and the rest of the pass
		// still runs.
		assertTrue(local(circle).stream().noneMatch(t -> lostEntry.equals(t.sid)));
		List<String> comments = new ArrayList<>();
		for (TimelineComment c : MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entryId)) {
			// The edited row also reports its image name and timestamp, so the check covers what
			// the sync left in them.
			comments.add(c.sid + " " + c.text + (c.id == editedId ? " " + c.image + " " + c.timestamp : ""));
		}
		Collections.sort(comments);
		TimelineComment sent = ApiClient.getTimelineCommentInfoBySid(app, mine);
		assertEquals("mine, edited", sent.text);
		// Expected: the answered reply, and the edited comment with the server's timestamp and its
		// local picture name kept; the unanswered reply is absent.
		List<String> expected = new ArrayList<>(List.of(reply + " reply", mine + " mine, edited lost-edit.jpg " + sent.timestamp));
		Collections.sort(expected);
		assertEquals(expected, comments);
	}

	@Test
	public void aSyncThatFindsTheUserLoggedOutLeavesTheLockToItsHolder() throws Exception {
		loggedIn("lock-a");
		inCircle("lock-circle");
		// Each sync has its own lock, named by its field, and each gets the same race.
		race("mRemoteTimelineSyncLock", () -> app.mCoreData.syncRemoteTimelineThreadStart(0L, app.mConfig.getTimeNow(), 0L));
		race("mLocalTimelineSyncLock", () -> app.mCoreData.syncLocalTimelineThreadStart());
		race("mMemberListSyncLock", () -> app.mCoreData.syncRemoteMemberListThreadStart());
	}

	/**
	 * The sync waits for its lock, the user logs out meanwhile, and while the sync tells its handlers
	 * that it ended, another sync (here the test) takes the lock.
	 */
	private void race(String lockName, Runnable start) throws Exception {
		Field field = AppCoreData.class.getDeclaredField(lockName);
		field.setAccessible(true);
		ReentrantLock lock = (ReentrantLock) field.get(app.mCoreData);
		// ending opens when the sync sends its end message, and taken holds that send until the
		// test owns the lock again.
		CountDownLatch ending = new CountDownLatch(1);
		CountDownLatch taken = new CountDownLatch(1);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				ending.countDown();
				try {
					taken.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from the sync's thread are collected here, then asserted empty
		// below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			lock.lock();
			app.mCoreData.registerHandler(handler);
			start.run();
			// Polls until the sync waits for the lock, so the logout lands while it is waiting.
			while (!lock.hasQueuedThreads()) {
				Thread.sleep(5);
			}
			app.mLogin.cleanLoginInfo();
			lock.unlock();
			assertTrue(ending.await(5, TimeUnit.SECONDS));
			// The test takes the lock while the sync is still inside its send. If the sync then
			// unlocked a lock it does not hold, ReentrantLock would throw
			// IllegalMonitorStateException, which ends up in crashes.
			lock.lock();
			taken.countDown();
			// Joins the sync's thread before releasing, so everything the sync does after its
			// message happens while the test holds the lock.
			settle();
			lock.unlock();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
			app.mCoreData.unregisterHandler(handler);
			// Logs back in, so the next race again starts with a user.
			app.mLogin.mUser = ApiClient.login(app, "lock-a", "pw");
			app.mLogin.saveLoginInfo();
		}
		assertEquals(lockName, List.of(), crashes);
		// The lock must end free: the test released its own hold, and the sync must hold none.
		assertTrue(lockName, !lock.isLocked());
	}

	/** Starts a sync and waits for its end message. */
	private void sync(int end, Runnable start) throws Exception {
		final boolean[] done = {false};
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// |= keeps done true once the end message has arrived, whatever messages follow
				// it.
				done[0] |= msg.what == end;
			}
		};
		app.mCoreData.registerHandler(handler);
		start.run();
		waitFor(() -> done[0]);
		app.mCoreData.unregisterHandler(handler);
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
