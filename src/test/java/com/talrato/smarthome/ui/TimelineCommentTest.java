/*
 * Exercises the timeline comment dialog in three tests. A text, face and picture comment is stored
 * locally, then uploaded with its picture. A reboot request saved on a router's entry makes the
 * router restart. A dialog saves only once, reports the entry id to its callback and keeps that
 * entry when its host is recreated. tapTheEntry waits for the synced list and opens the dialog
 * from a row, and dialogView returns the view of the dialog fragment shown in a plain host
 * activity.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.provider.MyAppContentHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TimelineCommentTest extends JobTestSupport {

	@Test
	public void commentWithTextFaceAndPictureIsStoredAndUploaded() throws Exception {
		loggedIn("ann10");
		Circle circle = inCircle("home10");
		User bob = member("bob10", circle);
		post(bob, circle, null, "bob news");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = tapTheEntry(activity);
		dialog.findViewById(R.id.comment_save).performClick();
		// An empty save is refused with a toast.
		assertEquals("没有输入任何内容哦", ShadowToast.getTextOfLatestToast());
		// This dialog's comments are looked up under timeline id 0 here, so null shows that the
		// empty save stored nothing.
		assertNull(MyAppContentHelper.queryTimelineCommentWithTimelinId(app, 0));

		((EditText) dialog.findViewById(R.id.add_text_comment)).setText("nice");
		GridView faces = (GridView) dialog.findViewById(R.id.emotion_gridview);
		// Picks the face at position 2, which the assertions below expect to be stored as smile.
		faces.performItemClick(null, 2, 2);
		dialog.findViewById(R.id.timeline_add_image_right).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The picture action starts a chooser whose wrapped intent carries the output Uri. The
		// test writes a 40 by 30 picture there itself and then reports success.
		Uri output = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra("output");
		writePicture(output, 40, 30);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		dialog.findViewById(R.id.comment_save).performClick();
		waitFor(() -> MyAppContentHelper.queryTimelineCommentWithTimelinId(app, 0) != null);
		TimelineComment stored = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, 0)[0];
		assertEquals("nice", stored.text);
		assertEquals("smile", stored.face);
		// Only the output file's name is stored. Its bytes are read from the app cache under that
		// name so they can be compared with the server copy later.
		String image = new File(output.getPath()).getName();
		assertEquals(image, stored.image);
		byte[] bytes = Files.readAllBytes(new File(AppConfig.CACHE_PATH + image).toPath());

		// the insert's observer starts the next sync a second later
		waitFor(() -> {
			// Advancing the main looper 100 ms per poll lets the observer's one-second delay pass
			// in looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return MyAppContentHelper.queryTimelineCommentWithTimelinId(app, 0)[0].sid != null;
		});
		settle(); // the picture is uploaded after the sid is stored
		TimelineComment remote = ApiClient.getTimelineCommentInfoBySid(app,
				MyAppContentHelper.queryTimelineCommentWithTimelinId(app, 0)[0].sid);
		assertEquals("nice", remote.text);
		assertEquals("smile", remote.face);
		assertArrayEquals(bytes, onServer("picture/" + remote.image));
	}

	@Test
	public void rebootCommentOnAnOnlineRoutersEntryRebootsIt() throws Exception {
		loggedIn("ann25");
		Circle circle = inCircle("home25");
		User router = registerDevice("rout", "SN25", 1);
		ApiClient.bindSnToCircle(app, "SN25", circle.cid);
		post(router, circle, "rout", "WAN up");
		Thread.sleep(2000); // the router has been up a while
		// Read after the wait. The check at the end passes only when a fresh uptime is below this
		// value, which a restart brings about.
		long uptime = ApiClient.getSystemInfo(app, "SN25").uptime;

		Dialog dialog = tapTheEntry(Robolectric.buildActivity(MainActivity.class).setup().get());
		// the entry's row, loading the router's photo, has cached the router with its state
		waitFor(() -> app.mLogin.getUserFromCache(router.uid) != null);
		((EditText) dialog.findViewById(R.id.add_text_comment)).setText("请重启一下");
		dialog.findViewById(R.id.comment_save).performClick();
		waitFor(() -> {
			try {
				// API errors become assertion failures because the lambda cannot throw the checked
				// AppException.
				return ApiClient.getSystemInfo(app, "SN25").uptime < uptime;
			} catch (AppException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aDialogSavesOnceTellsItsCallerAndKeepsItsEntryWhenRebuilt() throws Exception {
		loggedIn("ann10b");
		Circle circle = inCircle("home10b");
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		List<Integer> told = new ArrayList<>();
		// Timeline id 0 with null extras. The callback records every id the dialog reports.
		TimelineAddCommentDialog.newInstance(0, null, null, null, (name, text, id) -> told.add(id))
				.show(host.get().getFragmentManager(), "first");
		View first = dialogView(host.get());
		((EditText) first.findViewById(R.id.add_text_comment)).setText("once");
		tap(first.findViewById(R.id.comment_save));
		// Two taps in a row. told must end with a single id, so the second tap saves nothing more.
		tap(first.findViewById(R.id.comment_save));
		waitFor(() -> told.size() == 1);
		settle();
		waitFor(() -> true);
		// Exactly one entry exists: the id-0 dialog created it, and its id is the one the callback
		// received and the one holding the comment.
		assertEquals(1, local(circle).size());
		int entry = local(circle).get(0).id;
		assertEquals(List.of(entry), told);
		assertEquals(1, MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry).length);

		// rebuilt by the framework, a dialog still comments on its entry
		TimelineAddCommentDialog.newInstance(entry, null, null, null, null).show(host.get().getFragmentManager(), "second");
		dialogView(host.get());
		// recreate destroys and rebuilds the host, and the framework restores the dialog fragment,
		// so its entry id has to come through that rebuild.
		host.recreate();
		View second = dialogView(host.get());
		((EditText) second.findViewById(R.id.add_text_comment)).setText("again");
		second.findViewById(R.id.comment_save).performClick();
		waitFor(() -> MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry).length == 2);
		// Still one entry, now holding both comments.
		assertEquals(1, local(circle).size());
	}

	private static View dialogView(Activity host) throws InterruptedException {
		waitFor(() -> !shown(host, TimelineAddCommentDialog.class).isEmpty());
		// The first dialog fragment found is the one the test has just shown.
		return shown(host, TimelineAddCommentDialog.class).get(0).getView();
	}

	/** The synced entry, once its list reloads, tapped: its comment dialog. */
	private static Dialog tapTheEntry(MainActivity activity) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.timeline_main_list);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Three items mean the single entry plus one item before it and one after, so child 1
			// is the entry's row.
			return list.getCount() == 3 && list.getChildCount() > 1;
		});
		list.getChildAt(1).findViewById(R.id.list_item_right_layout).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}
}
