/*
 * Tests voice comments. Recording from the audio button stores a timeline entry whose .amr comment
 * is uploaded, and a long press on that entry adds a second recording to it. Playing a comment
 * whose file is gone downloads it first. A second test drives AudioUtils directly against media
 * players that refuse calls out of their state: reading a duration must not stop the playing clip,
 * and play must work again after a stop. The class config installs JobTestSupport.Recorder as a
 * shadow for these tests.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.dialog.RecordingDialog;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.AudioUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = JobTestSupport.Recorder.class)
public class VoiceCommentTest extends JobTestSupport {

	@Test
	public void recordedVoiceIsStoredUploadedAndPlayed() throws Exception {
		loggedIn("ann11");
		Circle circle = inCircle("home11");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<ShadowMediaPlayer> players = players();

		activity.findViewById(R.id.audio_btn).performClick();
		record(activity);
		Timeline entry = MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).get(0);
		// A recording creates an entry with this fixed text; the voice itself is held in its
		// comment.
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
		// Still one entry, now with two comments: the long press added to the entry instead of
		// posting anew.
		assertEquals(1, MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0).size());
		assertEquals(2, MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry.id).length);

		// played where the file is not at hand: downloaded first
		Button play = (Button) find(activity, R.id.comment_audio, c -> ((TimelineComment) c).id == comment.id);
		// Deleting the cached file sends the play button down the download path.
		audio.delete();
		play.performClick();
		// The button shows the download text at once, before the file arrives.
		assertEquals("正在下载", play.getText().toString());
		waitForPlaying(players, audio);
		assertArrayEquals(recorded, Files.readAllBytes(audio.toPath()));
	}

	@Test
	public void aClipGoesOnWhileADurationIsReadAndPlaysAgainAfterAStop() throws Exception {
		// A name under the app cache, since startAudioPlay and getAudioDuration are given only the
		// file name.
		File clip = new File(AppConfig.CACHE_PATH + "again.amr");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] {1});
		// Registers 1000 ms for the file so the shadow players can prepare it. getAudioDuration
		// then reports 1, so it answers in seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// players refuse calls out of their state, as on a device
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		AudioUtils audio = new AudioUtils(app);
		AudioUtils.OnAudioPlayListener quiet = new AudioUtils.OnAudioPlayListener() {
			@Override
			public void onDownload() {
			}

			@Override
			public void onPlay() {
			}

			@Override
			public void onStop(int duration) {
			}
		};

		audio.startAudioPlay(clip.getName(), quiet);
		assertEquals(1, audio.getAudioDuration(clip.getName()));
		// Some player must still be started after the duration read.
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		audio.stopAudioPlay();
		audio.startAudioPlay(clip.getName(), quiet);
		// Starting again after a stop must give a started player.
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
	}

	/** Holds and releases the record button of the dialog just opened, until the recording is saved. */
	private void record(MainActivity activity) throws InterruptedException {
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("") instanceof RecordingDialog);
		RecordingDialog dialog = (RecordingDialog) activity.getFragmentManager().findFragmentByTag("");
		View button = dialog.getDialog().findViewById(R.id.recording_btn);
		// Cleared so the toast check sees only this recording's toast.
		ShadowToast.reset();
		// A down and then an up on the record button: held, then released.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		toast("语音便签保存成功");
		// then it fades out in a second and closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// The fragment must be gone, or the next record call could pick up this dialog again.
		assertFalse(dialog.isAdded());
	}
}
