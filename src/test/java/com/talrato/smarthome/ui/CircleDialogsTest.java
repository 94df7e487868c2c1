/*
 * Robolectric tests of the two circle dialogs: creating a circle from the user center, refusing a
 * create on mismatched passwords or a taken name, and joining an existing circle with its
 * password. Each test logs in through the shared support class, fills the dialog's EditTexts and
 * taps its button. It then checks three places: the latest toast, the circle properties saved
 * through ConfigUtils, and the circle list the server returns for the user. The user-center tests
 * build each dialog from the Intent that MainActivity's button starts, so clickAndGetStarted must
 * first drop the starts recorded before the tap.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CircleDialogsTest extends JobTestSupport {

	@Test
	public void createACircleFromTheUserCenter() throws Exception {
		User user = loggedIn("cd-create");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View center = openUserCenter(main.get());
		// The dialog is built from the Intent the user-center button started, so it gets the
		// extras MainActivity put there.
		CreateNewCircleDialogActivity dialog = Robolectric.buildActivity(CreateNewCircleDialogActivity.class,
				clickAndGetStarted(main.get(), center.findViewById(R.id.usercenter_create_circle))).setup().get();

		// the back key leaves the dialog as it is
		assertFalse(backDestroys(dialog));
		// Back must neither destroy the dialog nor leave it finishing.
		assertFalse(dialog.isFinishing());

		((EditText) dialog.findViewById(R.id.circle_account)).setText("cd-home");
		((EditText) dialog.findViewById(R.id.circle_password)).setText("cpw");
		((EditText) dialog.findViewById(R.id.circle_password_confirm)).setText("cpw");
		// a second tap while the first request runs sends none
		int toasts = ShadowToast.shownToastCount();
		// Two taps in a row; the count check below expects exactly one new toast, which shows that
		// the second tap sent no second request.
		tap(dialog.findViewById(R.id.create_new_circle_btn));
		tap(dialog.findViewById(R.id.create_new_circle_btn));
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// Letting pending work run after the first toast gives a second request time to add its
		// own toast before the count is checked.
		settle();
		waitFor(() -> true);

		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Circle[] onServer = ApiClient.getCircleListOfUser(app, user.uid);
		assertEquals("cd-home", onServer[0].name);
		// The new circle becomes the current one: the cid on the server equals the saved
		// circle.cid.
		assertEquals(onServer[0].cid, ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals("cd-home", ConfigUtils.getProperty(app, "circle.name"));
		// back in the user center the list is fetched again
		main.pause().resume();
		waitFor(() -> rows(center).equals("从家庭cd-home中移除;"));
	}

	@Test
	public void createFailsOnDifferingPasswordsAndOnATakenName() throws Exception {
		// Another user already owns cd-taken, so once the passwords agree the second attempt fails
		// on the name.
		User owner = ApiClient.register(app, "cd-owner1", "pw");
		ApiClient.createCircle(app, "cd-taken", "cpw", owner.uid);
		User user = loggedIn("cd-create2");
		CreateNewCircleDialogActivity dialog = Robolectric.buildActivity(CreateNewCircleDialogActivity.class).setup().get();
		EditText confirm = dialog.findViewById(R.id.circle_password_confirm);

		((EditText) dialog.findViewById(R.id.circle_account)).setText("cd-taken");
		((EditText) dialog.findViewById(R.id.circle_password)).setText("cpw");
		confirm.setText("other");
		// The toast is checked right after the click with no wait, so the mismatch is caught
		// before any request is sent.
		dialog.findViewById(R.id.create_new_circle_btn).performClick();
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());

		confirm.setText("cpw");
		dialog.findViewById(R.id.create_new_circle_btn).performClick();
		// Two toasts in all: the mismatch toast, then the server's answer.
		waitFor(() -> ShadowToast.shownToastCount() == 2);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
		// A failed create saves no current circle and leaves this user with no circle on the
		// server.
		assertNull(ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals(0, ApiClient.getCircleListOfUser(app, user.uid).length);
	}

	@Test
	public void joinACircleFromTheUserCenter() throws Exception {
		User owner = ApiClient.register(app, "cd-owner2", "pw");
		Circle circle = ApiClient.createCircle(app, "cd-join", "cpw", owner.uid);
		User user = loggedIn("cd-joiner");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View center = openUserCenter(main);
		Intent started = clickAndGetStarted(main, center.findViewById(R.id.usercenter_add_to_exist_circle));
		AddtoExistCircleDialogActivity dialog = Robolectric.buildActivity(AddtoExistCircleDialogActivity.class, started).setup().get();
		EditText pwd = dialog.findViewById(R.id.circle_password);

		((EditText) dialog.findViewById(R.id.circle_account)).setText("cd-join");
		// A wrong password first; the toast carries the server's error text after the failure
		// prefix.
		pwd.setText("wrong");
		dialog.findViewById(R.id.circle_add_to_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("失败 : wrong circle password", ShadowToast.getTextOfLatestToast());
		assertNull(ConfigUtils.getProperty(app, "circle.cid"));

		pwd.setText("cpw");
		dialog.findViewById(R.id.circle_add_to_btn).performClick();
		toast("成功");

		assertEquals(circle.cid, ConfigUtils.getProperty(app, "circle.cid"));
		assertEquals(circle.cid, ApiClient.getCircleListOfUser(app, user.uid)[0].cid);
		// the circle list is fetched again
		waitFor(() -> app.mLogin.mCircleList != null && app.mLogin.mCircleList.length == 1);
		assertEquals(circle.cid, app.mLogin.mCircleList[0].cid);
	}

	/** The activity a button starts, leaving aside those started before (the dialog opened at start). */
	private static Intent clickAndGetStarted(Activity activity, View button) {
		// The loop body is empty because each call pops one recorded start. The loop ends with the
		// queue empty, so the dialog MainActivity opened at start is dropped and the next pop
		// returns only the button's Intent.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		button.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
