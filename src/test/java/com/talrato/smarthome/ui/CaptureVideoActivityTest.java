/*
 * Tests video capture, with JobTestSupport.Recorder as the MediaRecorder shadow. Touching the
 * screen's video frame starts recording after a delay, and lifting the finger ends it. The
 * activity then stores a timeline entry with a video comment, which the insert observer later
 * syncs to the server. The screen's VideoUtils keeps the camera and recorder in private fields,
 * read by reflection to check when each is taken or released. Further tests cover freeing the
 * camera on pause and recording again after a recorder error.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.VideoUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Recorder replaces the MediaRecorder shadow for the whole class, giving the failed flag and error
 * listener used below.
 */
@Config(shadows = JobTestSupport.Recorder.class)
public class CaptureVideoActivityTest extends JobTestSupport {

	@Test
	public void heldPreviewRecordsAVideoCommentThatIsUploadedAndPlayed() throws Exception {
		loggedIn("ann12");
		Circle circle = inCircle("home12");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<ShadowMediaPlayer> players = players();

		main.findViewById(R.id.attachment_btn).performClick();
		choose(main, "视频");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureVideoActivity.class.getName(), intent.getComponent().getClassName());
		// The screen must be told which timeline entry the video belongs to.
		assertTrue(intent.hasExtra("timelineId"));
		CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class, intent).setup().get();
		View frame = capture.findViewById(R.id.video_frame);
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// 800 ms of main looper time lets recording start and the hint hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(View.GONE, capture.findViewById(R.id.video_hint).getVisibility());
		// the recorder records from the camera it was given
		assertNotNull(shadowOf((MediaRecorder) videoUtils(capture, "mMediaRecorder")).getCamera());
		// Holding for three seconds gives a recording of some length before release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The up event ends recording; the looper time lets the stop run before the activity
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor(capture::isFinishing);

		// The new entry is the first one returned for the circle, with the other query arguments
		// all 0.
		Timeline entry = MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).get(0);
		assertEquals("视频留言", entry.value);
		TimelineComment comment = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry.id)[0];
		assertTrue(comment.video.endsWith(".mp4"));
		File video = new File(AppConfig.CACHE_PATH + comment.video);
		byte[] recorded = Files.readAllBytes(video.toPath());
		// the insert's observer starts the sync a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The upload must land under video/ with the comment's file name, byte for byte.
		waitFor(() -> Arrays.equals(recorded, onServer("video/" + comment.video)));

		// played where the file is not at hand: downloaded first, into the preview's surface
		View clip = find(main, R.id.comment_video, c -> ((TimelineComment) c).id == comment.id);
		video.delete();
		TextureView preview = (TextureView) clip.findViewById(R.id.comment_video_preview);
		// The surface is made available by hand so playback has a target once the download ends.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
		clip.performClick();
		TextView hint = (TextView) clip.findViewById(R.id.comment_video_hint);
		// With the file deleted, a click first shows the downloading hint.
		assertEquals("正在下载", hint.getText().toString());
		waitForPlaying(players, video);
		// The download must restore the recorded bytes at the same path.
		assertArrayEquals(recorded, Files.readAllBytes(video.toPath()));
	}

	@Test
	public void aScreenLeftForAnotherAppFreesTheCameraAndTakesItBack() throws Exception {
		ActivityController<CaptureVideoActivity> capture = Robolectric.buildActivity(CaptureVideoActivity.class).setup();
		// Pausing must release the camera so other apps can open it, and resuming must open it
		// again.
		capture.pause();
		assertNull(videoUtils(capture.get(), "mCamera"));
		capture.resume();
		assertNotNull(videoUtils(capture.get(), "mCamera"));
	}

	@Test
	public void aRecorderErrorEndsTheRecordingAndTheNextHoldRecordsAgain() throws Exception {
		CaptureVideoActivity capture = Robolectric.buildActivity(CaptureVideoActivity.class).setup().get();
		View frame = capture.findViewById(R.id.video_frame);
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		MediaRecorder recorder = (MediaRecorder) videoUtils(capture, "mMediaRecorder");
		JobTestSupport.Recorder shadow = Shadow.extract(recorder);
		// Marking the shadow failed and firing its error listener acts out a recorder failure
		// mid-recording.
		shadow.failed = true;
		shadow.getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		// The error must release and clear the recorder.
		assertNull(videoUtils(capture, "mMediaRecorder"));
		// Ending the failed hold must not block the next one.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		// The new hold makes a fresh recorder, which reaches the recording state.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) videoUtils(capture, "mMediaRecorder")).getState());
	}

	/** A field of the screen's VideoUtils: its recorder or its camera. */
	private static Object videoUtils(CaptureVideoActivity capture, String name) throws Exception {
		// Reads mVideoUtils from the activity, then the named field from that object.
		Field utils = CaptureVideoActivity.class.getDeclaredField("mVideoUtils");
		utils.setAccessible(true);
		Field field = VideoUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(utils.get(capture));
	}
}
