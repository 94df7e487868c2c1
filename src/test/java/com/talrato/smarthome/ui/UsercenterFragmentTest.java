/*
 * Drives MainActivity's user center. For a logged-in user it checks the greeting, the buttons
 * shown and a removal row per circle. It then sets a new photo through the camera and crop intents
 * and follows it to the settings, the server and the image on screen. Neither camera nor crop
 * runs: the test writes each picture to the Uri of the started intent and hands back RESULT_OK, in
 * the order the screen asks. A second test leaves one circle, logs out, then pauses and recreates
 * the activity.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UsercenterFragmentTest extends JobTestSupport {

	@Test
	public void userCenterShowsTheUserAndCirclesAndTakesTheOwnPhoto() throws Exception {
		User user = loggedIn("uc-photo");
		inCircle("uc-photo-home");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View view = openUserCenter(activity);
		Button login = view.findViewById(R.id.usercenter_login);
		// Circle rows load asynchronously; one circle gives one removal row.
		waitFor(() -> rows(view).equals("从家庭uc-photo-home中移除;"));

		assertEquals("您好！当前用户为uc-photo，退出登录", login.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.usercenter_register).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.usercenter_create_circle).getVisibility());

		// tap the photo, choose 拍照; the camera and then the crop write their pictures
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ImageView image = view.findViewById(R.id.usercenter_image);
		image.performClick();
		choose(activity, "拍照");
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's 640 by 480 picture goes to the Uri the screen put in EXTRA_OUTPUT.
		writePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The crop intent is started only once the camera result is handled, so it is read next;
		// its picture is 200 by 200.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		File cropped = writePicture((Uri) crop.getParcelableExtra("output"), 200, 200);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		waitFor(() -> ConfigUtils.getProperty(app, "user.photo") != null);

		String photo = ConfigUtils.getProperty(app, "user.photo");
		// The stored name is the cropped file's name, the same as on the user's server record and
		// under which the picture was uploaded.
		assertEquals(cropped.getName(), photo);
		assertEquals(photo, ApiClient.getUser(app, user.uid).photo);
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), onServer("picture/" + photo));
		// shown: the picture of the user's photo, not only the thumbnail taken
		assertEquals(AppConfig.CACHE_PATH + photo, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
	}

	@Test
	public void leaveACircleAndLogOut() throws Exception {
		User user = loggedIn("uc-leave");
		inCircle("uc-leave-a");
		Circle other = ApiClient.createCircle(app, "uc-leave-b", "cpw", user.uid);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		View view = openUserCenter(activity);
		waitFor(() -> rows(view).equals("从家庭uc-leave-a中移除;从家庭uc-leave-b中移除;"));

		((LinearLayout) view.findViewById(R.id.usercenter_circle_list)).getChildAt(1)
				.findViewById(R.id.usercenter_circle_item).performClick();
		waitFor(() -> rows(view).equals("从家庭uc-leave-a中移除;"));
		assertEquals("移除成功", ShadowToast.getTextOfLatestToast());
		Circle[] left = ApiClient.getCircleListOfUser(app, user.uid);
		assertEquals(1, left.length);
		// The circle left over must be the first one.
		assertNotEquals(other.cid, left[0].cid);

		Button login = view.findViewById(R.id.usercenter_login);
		login.performClick();
		waitFor(() -> true);
		// Logging out clears both the user and the circle settings.
		assertNull(ConfigUtils.getProperty(app, "user.uid"));
		assertNull(ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals("登录", login.getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.usercenter_register).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.usercenter_circle_list).getVisibility());

		// logged out, the screen left and come back to: its buttons take taps again
		main.pause().resume();
		waitFor(login::isEnabled);
		// rebuilt by the framework, the activity takes back the user center it showed
		main.recreate();
		// No assertion follows: the test passes if the rebuild and the work run after it throw
		// nothing.
		waitFor(() -> true);
	}
}
