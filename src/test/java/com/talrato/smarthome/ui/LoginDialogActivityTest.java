/*
 * Robolectric tests of LoginDialogActivity. A good account and password log in and save uid and
 * account through ConfigUtils; the back key leaves the dialog open. An empty account is refused
 * locally, and a wrong password fails on the server. For the empty-account case the server
 * property points at a local ServerSocket, to prove no request leaves the app; it is restored
 * before the next step.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.ConfigUtils;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginDialogActivityTest extends JobTestSupport {

	@Test
	public void goodAccountAndPasswordLogInAndSaveTheUser() throws Exception {
		// The uid from registration is compared below with the one the login saves.
		User made = ApiClient.register(app, "login-good", "pw1");
		LoginDialogActivity activity = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();

		((EditText) activity.findViewById(R.id.login_account)).setText("login-good");
		((EditText) activity.findViewById(R.id.login_password)).setText("pw1");
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(made.uid, ConfigUtils.getProperty(app, "user.uid"));
		assertEquals("login-good", ConfigUtils.getProperty(app, "user.account"));
	}

	@Test
	public void backKeyLeavesTheDialogAsItIs() throws Exception {
		LoginDialogActivity activity = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		assertFalse(backDestroys(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyAccountShakesAndWrongPasswordFails() throws Exception {
		ApiClient.register(app, "login-bad", "pw1");
		LoginDialogActivity activity = Robolectric.buildActivity(LoginDialogActivity.class).setup().get();
		EditText account = activity.findViewById(R.id.login_account);
		EditText pwd = activity.findViewById(R.id.login_password);

		// meanwhile the app's server is a socket that only listens for a request
		try (ServerSocket probe = new ServerSocket(0)) {
			// Points the app's server property at the socket, so any login request would connect
			// there.
			System.setProperty("smarthome.server", "http://127.0.0.1:" + probe.getLocalPort());
			pwd.setText("pw1");
			activity.findViewById(R.id.login_btn).performClick();
			// The account field now has an animation, the shake named in the test.
			assertNotNull(account.getAnimation());
			// accept waits at most one second; a timeout lands in the catch, which is the pass,
			// while a connection reaches fail.
			probe.setSoTimeout(1000);
			probe.accept();
			fail("a login was sent");
		} catch (SocketTimeoutException nothingSent) {
		}
		// Restores the support server's address so that the wrong-password login gets a real
		// answer.
		System.setProperty("smarthome.server", "http://127.0.0.1:" + server.getPort());

		account.setText("login-bad");
		pwd.setText("wrong");
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
		// A failed login saves no uid.
		assertNull(ConfigUtils.getProperty(app, "user.uid"));
	}
}
