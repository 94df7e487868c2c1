/*
 * Robolectric tests of MainActivity at start and on back. A logged-in user with no circle is sent
 * to AddtoExistCircleDialogActivity. The back key opens a confirmation AlertDialog; its negative
 * button keeps the activity, and its positive button finishes it. Each back press reads the newest
 * dialog from ShadowAlertDialog, so the second press must show a new one.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.talrato.smarthome.JobTestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityExitTest extends JobTestSupport {

	@Test
	public void startWithLoginButNoCircleOpensTheJoinCircleDialog() throws Exception {
		loggedIn("nocircle");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddtoExistCircleDialogActivity.class.getName(), started.getComponent().getClassName());
		// The dialog is built from the started Intent and must not finish itself at once.
		assertFalse(Robolectric.buildActivity(AddtoExistCircleDialogActivity.class, started).setup().get().isFinishing());
	}

	@Test
	public void backAsksFirstAndOnlyOkFinishes() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true);

		// Only the key-down event is sent; it alone must open the dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		// After the negative button the activity is still not finishing.
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(activity.isFinishing());
	}
}
