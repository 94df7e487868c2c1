/*
 * Checks that the message option on a person's row opens a comment dialog whose field starts with
 * an at-sign, the person's account and a space.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MemberMessageTest extends JobTestSupport {

	@Test
	public void messageToAPersonStartsWithTheirName() throws Exception {
		loggedIn("ann20");
		Circle circle = inCircle("home20");
		member("bob20", circle);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ListView members = openMembers(activity);
		// Waits for child views as well as items, because the click below uses getChildAt.
		waitFor(() -> members.getCount() == 2 && members.getChildCount() == 2);
		// The order of the two rows is not fixed, so bob20's position is read from the items.
		int position = ((User) members.getItemAtPosition(0)).account.equals("bob20") ? 0 : 1;
		members.performItemClick(members.getChildAt(position), position, position);

		choose(activity, "发消息");
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.add_text_comment) != null);
		Dialog comment = ShadowDialog.getLatestDialog();
		assertEquals("@bob20 ", ((EditText) comment.findViewById(R.id.add_text_comment)).getText().toString());
	}
}
