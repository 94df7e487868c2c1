/*
 * Checks MainActivity's start with nobody logged in: the timeline sits in the content frame and
 * the two slide menus in their frames, the action bar's custom view holds the indicator, and
 * LoginDialogActivity is the first activity started.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends JobTestSupport {

	@Test
	public void startWithoutLoginOpensTheLoginDialog() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> true);

		assertNotNull(activity.findViewById(R.id.content_frame));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TimelineFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MainSlidMenuFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two) instanceof RightSlidMenuFragment);
		assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.indicator));
		// getNextStartedActivity returns the earliest recorded start, so the login dialog must be
		// the first activity launched.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginDialogActivity.class.getName(), started.getComponent().getClassName());
	}
}
