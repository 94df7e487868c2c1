package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UsercenterFragmentTest extends JobTestSupport {

	@Test
	public void userCenterShowsTheUserAndCirclesAndTakesTheOwnPhoto() throws Exception {
		User user = loggedIn("uc-photo");
		inCircle("uc-photo-home");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = openUserCenter(activity).getView();
		Button login = view.findViewById(R.id.usercenter_login);
		waitFor(() -> rows(view).equals("从家庭uc-photo-home中移除;"));

		assertEquals("您好！当前用户为uc-photo，退出登录", login.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.usercenter_register).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.usercenter_create_circle).getVisibility());

		// tap the photo, choose 拍照; the camera and then the crop write their pictures
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ImageView image = view.findViewById(R.id.usercenter_image);
		image.performClick();
		waitFor(() -> true);
		DialogFragment choose = (DialogFragment) activity.getFragmentManager().findFragmentByTag("singleSelectDialog");
		ListView options = choose.getView().findViewById(R.id.single_select_list);
		options.performItemClick(null, 1, 1);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(activity).getNextStartedActivity();
		File cropped = writePicture((Uri) crop.getParcelableExtra("output"), 200, 200);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor(() -> ConfigUtils.getProperty(app, "user.photo") != null);

		String photo = ConfigUtils.getProperty(app, "user.photo");
		assertEquals(cropped.getName(), photo);
		assertEquals(photo, ApiClient.getUser(app, user.uid).photo);
		byte[] stored = new URL("http://127.0.0.1:" + server.getPort() + "/picture/" + photo).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), stored);
		// shown: the picture of the user's photo, not only the thumbnail taken
		assertEquals(AppConfig.CACHE_PATH + photo, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
	}

	@Test
	public void leaveACircleAndLogOut() throws Exception {
		User user = loggedIn("uc-leave");
		inCircle("uc-leave-a");
		Circle other = ApiClient.createCircle(app, "uc-leave-b", "cpw", user.uid);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = openUserCenter(activity).getView();
		waitFor(() -> rows(view).equals("从家庭uc-leave-a中移除;从家庭uc-leave-b中移除;"));

		((LinearLayout) view.findViewById(R.id.usercenter_circle_list)).getChildAt(1)
				.findViewById(R.id.usercenter_circle_item).performClick();
		waitFor(() -> rows(view).equals("从家庭uc-leave-a中移除;"));
		assertEquals("移除成功", ShadowToast.getTextOfLatestToast());
		Circle[] left = ApiClient.getCircleListOfUser(app, user.uid);
		assertEquals(1, left.length);
		assertNotEquals(other.cid, left[0].cid);

		Button login = view.findViewById(R.id.usercenter_login);
		login.performClick();
		waitFor(() -> true);
		assertNull(ConfigUtils.getProperty(app, "user.uid"));
		assertNull(ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals("登录", login.getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.usercenter_register).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.usercenter_circle_list).getVisibility());
	}

	/** Left menu item 1, as a user taps it. */
	private static UsercenterFragment openUserCenter(MainActivity activity) throws Exception {
		waitFor(() -> true);
		ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UsercenterFragment);
		return (UsercenterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The texts of the circle rows shown, each followed by ';'. */
	private static String rows(View view) {
		LinearLayout list = view.findViewById(R.id.usercenter_circle_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
			sb.append(((Button) list.getChildAt(i).findViewById(R.id.usercenter_circle_item)).getText()).append(';');
		}
		return sb.toString();
	}

	/** The device's media store: the platform has it scan a file uri that a camera intent carries. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** What the camera or the crop writes: a red picture at the uri it was given. */
	private static File writePicture(Uri uri, int w, int h) throws Exception {
		File file = new File(uri.getPath());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
