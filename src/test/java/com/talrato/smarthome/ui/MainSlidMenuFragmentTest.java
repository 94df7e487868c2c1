/*
 * Robolectric tests of two left-menu rows in MainActivity: row 2 checks for an update and row 3
 * uploads the debug log. The stub server follows the stubserver.code and stubserver.apk system
 * properties, and forgetBuild clears them after each test so later tests see no build. tapMenu
 * taps a row by position. The second run of a row is preceded by a tap on row 4, because a row
 * runs again only after another row was chosen.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.SdUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainSlidMenuFragmentTest extends JobTestSupport {

	@After
	public void forgetBuild() {
		System.clearProperty("stubserver.code");
		System.clearProperty("stubserver.apk");
	}

	@Test
	public void checkForUpdateOffersOnlyANewerBuild() throws Exception {
		// The installed versionCode is the baseline: the server offers installed + 1, e.g. 6 when
		// 5 is installed, so the build counts as newer.
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		File apk = new File(app.getCacheDir(), "next.apk");
		Files.write(apk.toPath(), "next build".getBytes());
		System.setProperty("stubserver.apk", apk.getPath());
		System.setProperty("stubserver.code", "" + (installed + 1));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		tapMenu(activity, 2);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否下载安装？", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The install Intent is started from the application; starts that are not ACTION_VIEW are
		// popped and skipped until one is.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the install Intent points at holds the stub apk's bytes, so the whole download
		// was written.
		assertArrayEquals("next build".getBytes(), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		// the same build on the server: no offer, a toast; the row runs again once another was chosen
		System.setProperty("stubserver.code", "" + installed);
		// The dialog count before the taps; an equal count after them shows that no offer dialog
		// opened.
		int dialogs = ShadowDialog.getShownDialogs().size();
		tapMenu(activity, 4);
		tapMenu(activity, 2);
		toast("已经是最新版本");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void sendDebugLogUploadsBothPartsOrFailsWithoutLog() throws Exception {
		User me = loggedIn("log-ann");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the app's log and its rotated part, where DebugUtils keeps them
		File dir = new File(SdUtils.getStorgePath(app) + "/hong/tmp");
		dir.mkdirs();
		Files.write(new File(dir, "debug.log").toPath(), "log part one".getBytes());
		Files.write(new File(dir, "debug.log.bak").toPath(), "log part two".getBytes());
		// Snapshot of the server's report count, so only the reports from this test are counted.
		int before = server.reports.size();

		tapMenu(activity, 3);
		waitFor(() -> ShadowToast.showedToast("提交成功 : part1") && ShadowToast.showedToast("提交成功 : part2"));
		assertEquals(before + 2, server.reports.size());
		// For the main log only the start of the text is fixed, while the rotated part must match
		// exactly.
		assertTrue(report("debug.log").get("text").startsWith("log part one"));
		assertEquals("log part two", report("debug.log.bak").get("text"));
		assertEquals(me.uid, report("debug.log").get("uid"));

		new File(dir, "debug.log").delete();
		new File(dir, "debug.log.bak").delete();
		tapMenu(activity, 4);
		tapMenu(activity, 3);
		// With both files gone the upload fails and the server's report count stays at before + 2.
		toast("提交失败");
		assertEquals(before + 2, server.reports.size());
	}

	/** Taps this row of the left menu. */
	private static void tapMenu(MainActivity activity, int position) throws InterruptedException {
		MainSlidMenuFragment menu = (MainSlidMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = menu.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> true);
	}

	private static Map<String, String> report(String file) {
		// reduce keeps the later of each pair, so the newest report naming this file wins; get
		// throws if there is none.
		return server.reports.stream().filter(r -> file.equals(r.get("file"))).reduce((a, b) -> b).get();
	}
}
