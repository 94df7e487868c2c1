/*
 * Drives registration from the login dialog: the register button starts RegisterDialogActivity,
 * and mismatched passwords toast at once and save no user. Matching passwords create the account
 * on the server and save its uid and account as the logged-in user.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterDialogActivityTest extends JobTestSupport {

	@Test
	public void registerFromTheLoginDialogCreatesTheAccountAndLogsIn() throws Exception {
		LoginDialogActivity login = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		RegisterDialogActivity activity = Robolectric.buildActivity(RegisterDialogActivity.class, started).setup().get();
		EditText confirm = activity.findViewById(R.id.register_password_confirm);

		((EditText) activity.findViewById(R.id.register_account)).setText("reg-new");
		((EditText) activity.findViewById(R.id.register_password)).setText("pw1");
		confirm.setText("pw2");
		activity.findViewById(R.id.register_btn).performClick();
		// The toast is checked right after the click, so the mismatch is caught without a request.
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		assertNull(ConfigUtils.getProperty(app, "user.uid"));

		confirm.setText("pw1");
		activity.findViewById(R.id.register_btn).performClick();
		// Waits until the latest toast is no longer the mismatch one, which means the server has
		// answered.
		waitFor(() -> !"密码不一致".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		User onServer = ApiClient.login(app, "reg-new", "pw1");
		// A fresh login with the same credentials returns error code 0 and the uid that was saved.
		assertEquals(0, onServer.errorCode);
		assertEquals(onServer.uid, ConfigUtils.getProperty(app, "user.uid"));
		assertEquals("reg-new", ConfigUtils.getProperty(app, "user.account"));
	}
}
