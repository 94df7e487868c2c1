package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.dialog.RecordingDialog;
import com.talrato.smarthome.provider.MyAppContentHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = VoiceCommentTest.Recorder.class)
public class VoiceCommentTest extends JobTestSupport {

	/**
	 * The microphone and the camera: a stopped recording leaves its file at the output path, which the player
	 * then knows: one second of AMR-NB (12.2 kbit/s frames), or for a video three seconds' MP4 (ftyp, mdat).
	 */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			super.stop();
			boolean video = getVideoSource() == MediaRecorder.VideoSource.CAMERA;
			ByteBuffer file = ByteBuffer.allocate(video ? 24 + 8 + 4096 : 6 + 50 * 32);
			if (video) {
				file.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes());
				file.putInt(8 + 4096).put("mdat".getBytes());
			} else {
				file.put("#!AMR\n".getBytes());
				for (int frame = 0; frame < 50; frame++) {
					file.put(6 + frame * 32, (byte) 0x3C);
				}
			}
			try {
				Files.write(Paths.get(getOutputPath()), file.array());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(video ? 3000 : 1000, 0));
		}
	}

	@Test
	public void recordedVoiceIsStoredUploadedAndPlayed() throws Exception {
		loggedIn("ann11");
		Circle circle = inCircle("home11");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		activity.findViewById(R.id.audio_btn).performClick();
		record(activity);
		Timeline entry = MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).get(0);
		assertEquals("语音留言", entry.value);
		TimelineComment comment = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry.id)[0];
		assertTrue(comment.audio.endsWith(".amr"));
		File audio = new File(AppConfig.CACHE_PATH + comment.audio);
		byte[] recorded = Files.readAllBytes(audio.toPath());
		// the insert's observer has started the sync a second later
		waitFor(() -> Arrays.equals(recorded, onServer("audio/" + comment.audio)));

		// a long press on the entry records a second comment into it
		find(activity, R.id.list_item_right_layout, t -> ((Timeline) t).id == entry.id).performLongClick();
		record(activity);
		assertEquals(1, MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).size());
		assertEquals(2, MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry.id).length);

		// played where the file is not at hand: downloaded first
		Button play = (Button) find(activity, R.id.comment_audio, c -> ((TimelineComment) c).id == comment.id);
		audio.delete();
		play.performClick();
		assertEquals("正在下载", play.getText().toString());
		waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(audio.getPath()).equals(p.getDataSource())));
		assertArrayEquals(recorded, Files.readAllBytes(audio.toPath()));
	}

	/** Holds and releases the record button of the dialog just opened, until the recording is saved. */
	private void record(MainActivity activity) throws InterruptedException {
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("") instanceof RecordingDialog);
		RecordingDialog dialog = (RecordingDialog) activity.getFragmentManager().findFragmentByTag("");
		View button = dialog.getDialog().findViewById(R.id.recording_btn);
		ShadowToast.reset();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> "语音便签保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// then it fades out in a second and closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(dialog.isAdded());
	}

	/** The shown view with this id whose tag passes the test, once the screen has it. */
	public static View find(MainActivity activity, int id, Predicate<Object> tag) throws InterruptedException {
		View[] found = new View[1];
		waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), id, tag)) != null);
		return found[0];
	}

	private static View find(View v, int id, Predicate<Object> tag) {
		if (v.getId() == id && v.isShown() && tag.test(v.getTag())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The file as the stub server serves it, or null. */
	public static byte[] onServer(String path) {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
