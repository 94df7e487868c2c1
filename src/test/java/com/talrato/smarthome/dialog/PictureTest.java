/*
 * Drives picture attachments end to end. The attachment button opens a chooser, and the test plays
 * the other app: it writes a 1200x900 JPEG to the uri the request names and returns a result. It
 * then waits for the timeline entries and their picture comments in the content provider. It
 * checks that the stored pictures are scaled, reach the server after the insert observer's delay,
 * and are downloaded again by the viewer once deleted. A second test drives AppDownload directly:
 * each listener must hear only its own file, and a failed download can be asked for again.
 */
package com.talrato.smarthome.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PictureTest extends JobTestSupport {

	@Test
	public void pickedAndTakenPicturesArePostedUploadedAndShown() throws Exception {
		loggedIn("ann13");
		Circle circle = inCircle("home13");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registers MediaProvider under the MediaStore authority, so media uris the app uses have
		// a provider to reach.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		// 相册: the gallery writes the cropped pick where the chooser's intent asks
		main.findViewById(R.id.attachment_btn).performClick();
		choose(main, "相册");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser wraps the pick intent; the pick's "output" extra is the uri the cropped
		// picture must be written to.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		answer(main, chooser, pick.getParcelableExtra("output"));
		waitFor(() -> local(circle).size() == 1);

		// 拍照 backed out of: nothing to crop
		main.findViewById(R.id.attachment_btn).performClick();
		choose(main, "拍照");
		// A cancelled capture must start no crop activity.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
		assertNull(shadowOf(main).getNextStartedActivity());

		// 拍照: the camera writes its shot, then the crop the picture
		main.findViewById(R.id.attachment_btn).performClick();
		choose(main, "拍照");
		Intent camera = shadowOf(main).getNextStartedActivity();
		answer(main, camera, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Intent crop = shadowOf(main).getNextStartedActivity();
		// The crop must read the very file the camera wrote.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		answer(main, crop, crop.getParcelableExtra("output"));
		// each entry's picture comment is stored just after the entry
		waitFor(() -> local(circle).size() == 2 && local(circle).stream()
				.allMatch(e -> MyAppContentHelper.queryTimelineCommentWithTimelinId(app, e.id) != null));

		List<File> pictures = new ArrayList<>();
		for (Timeline entry : local(circle)) {
			assertEquals("更新了图片", entry.value);
			TimelineComment comment = MyAppContentHelper.queryTimelineCommentWithTimelinId(app, entry.id)[0];
			File picture = new File(AppConfig.CACHE_PATH + comment.image);
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picture.getPath(), size);
			// scaled down to the 500 pixels the attachment asks for
			assertEquals(500, size.outWidth);
			assertEquals(375, size.outHeight);
			pictures.add(picture);
		}
		// the inserts' observer starts the sync a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (File picture : pictures) {
			byte[] taken = Files.readAllBytes(picture.toPath());
			// Each picture must reach the server under picture/ with its own name, byte for byte.
			waitFor(() -> Arrays.equals(taken, onServer("picture/" + picture.getName())));
		}

		// the viewer of a comment picture downloads it when it is not at hand
		File shown = pictures.get(0);
		byte[] taken = Files.readAllBytes(shown.toPath());
		// Finds the thumbnail bound to the first picture's comment; deleting the file next forces
		// the viewer to download it.
		View thumbnail = find(main, R.id.comment_image, c -> shown.getName().equals(((TimelineComment) c).image));
		shown.delete();
		thumbnail.performClick();
		Intent show = shadowOf(main).getNextStartedActivity();
		ShowPictureActivity viewer = Robolectric.buildActivity(ShowPictureActivity.class, show).setup().get();
		ImageView image = (ImageView) viewer.findViewById(R.id.show_image);
		// the layout's placeholder until the picture is there
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 500);
		// The download must restore the same bytes at the same path.
		assertArrayEquals(taken, Files.readAllBytes(shown.toPath()));
	}

	@Test
	public void eachDownloadReachesItsCallerAndAFailedOneIsFetchedLater() throws Exception {
		User me = loggedIn("dl-ann");
		List<String> first = new ArrayList<>();
		List<String> second = new ArrayList<>();
		File dir = new File(AppConfig.CACHE_PATH);
		dir.mkdirs();
		File upload = new File(dir, "dl-up.jpg");
		// An 8x8 picture is enough here; only the file names are checked.
		writePicture(Uri.fromFile(upload), 8, 8);
		// Puts only dl-a.jpg on the server.
		ApiClient.updateUserPhotoByUid(app, me.uid, "dl-a.jpg", upload);

		// dl-b.jpg is not on the server yet: its download fails
		app.mDownload.load(URLs.getUploadPicturePrefix(app), "dl-a.jpg", null, listener(first));
		app.mDownload.load(URLs.getUploadPicturePrefix(app), "dl-b.jpg", null, listener(second));
		settle();
		waitFor(() -> first.size() == 1);
		// The first listener hears only its own file.
		assertEquals(List.of("dl-a.jpg"), first);
		// The failed download calls no listener.
		assertEquals(List.of(), second);

		ApiClient.updateUserPhotoByUid(app, me.uid, "dl-b.jpg", upload);
		// A new request for the same name after the failure must download it, not be dropped as
		// already seen.
		app.mDownload.load(URLs.getUploadPicturePrefix(app), "dl-b.jpg", null, listener(second));
		waitFor(() -> second.size() == 1);
		assertEquals(List.of("dl-b.jpg"), second);
	}

	/**
	 * Records each name reported as downloaded; beforeDownload is ignored.
	 */
	private static AppDownload.OnDownloadOkListener listener(List<String> done) {
		return new AppDownload.OnDownloadOkListener() {
			@Override
			public void beforeDownload(String downloadFilename, Object tag) {
			}

			@Override
			public void onDownloadOk(String downloadFilename, Object tag) {
				done.add(downloadFilename);
			}
		};
	}

	/** The other app's answer: a 1200x900 JPEG written to the uri, then RESULT_OK. */
	private static void answer(Activity activity, Intent request, Uri output) throws Exception {
		writePicture(output, 1200, 900);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
	}
}
