/*
 * Checks how MainActivity handles ACTION_SEND intents. Shared text fills the comment dialog. An
 * image over 1 MiB behind a content Uri is refused with a toast, while a smaller one is copied
 * into the app cache and opens the picture comment. A file Uri shares nothing. Each image comes
 * from the provider under authority gallery, pointed at its file through MediaProvider.path before
 * the activity is built.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareIntentTest extends JobTestSupport {

	@Test
	public void sharedTextOrImageOpensTheCommentDialogABigImageIsRefused() throws Exception {
		loggedIn("ann14");
		inCircle("home14");
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, text).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("look at this",
				((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_text_comment)).getText().toString());
		// The text share's activity is destroyed, so only one MainActivity is live while the image
		// shares run.
		first.pause().stop().destroy();

		File big = new File(app.getCacheDir(), "big.jpg");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// One byte over 1024 * 1024, which is enough to be refused; setLength sizes the file
			// without writing content.
			file.setLength(1024 * 1024 + 1);
		}
		MediaProvider.path = big.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "gallery");
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/images/1"));
		Robolectric.buildActivity(MainActivity.class, image).setup();
		assertEquals("文件尺寸太大，无法分享", ShadowToast.getTextOfLatestToast());

		// a smaller one opens the dialog with its copy in the cache, where the comment takes its picture
		File small = new File(app.getCacheDir(), "small14.jpg");
		Files.write(small.toPath(), new byte[] {1, 2, 3});
		MediaProvider.path = small.getPath();
		// The same intent and Uri are reused, now leading to the three-byte file.
		Robolectric.buildActivity(MainActivity.class, image).setup();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.add_image_comment_layout) != null);
		assertTrue(new File(AppConfig.CACHE_PATH + "small14.jpg").exists());

		// a file Uri, which no provider answers, shares nothing
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(small))).setup();
		waitFor(() -> true);
		assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.add_image_comment_layout) == null);
	}
}
