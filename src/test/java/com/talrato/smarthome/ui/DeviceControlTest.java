/*
 * Robolectric tests of the per-device menu on the members page, for a router, a TV and an air
 * conditioner. Each test taps the device's row, picks menu options, answers the dialog that opens,
 * then reads the device's state back from the server through ApiClient. deviceInCircle sets the
 * shared fields activity and list, so it must run before any menu helper. menu chains tapMember
 * and choose; rename, pickNumber, info and changePhoto each finish one option, waiting for its
 * dialog fragment and its result toast. A separate test checks that ShowInfoDialog keeps its text
 * when the activity is recreated.
 */
package com.talrato.smarthome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.SystemInfo;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.dialog.InputTextDialog;
import com.talrato.smarthome.dialog.NumberSelectDialog;
import com.talrato.smarthome.dialog.OptionSelectDialog;
import com.talrato.smarthome.dialog.ShowInfoDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DeviceControlTest extends JobTestSupport {

	/**
	 * Set by deviceInCircle; every helper below reads these two fields and fails on null if it has
	 * not run.
	 */
	private MainActivity activity;
	private ListView list;

	@Test
	public void routerInfoNetworkRenameRebootPhoto() throws Exception {
		User router = deviceInCircle("rout", "dc-rout", "dc-ann");

		menu("dc-rout", "基本信息");
		String info = info();
		assertTrue(info, info.contains("主机名称：dc-rout") && info.contains("内存容量：126012kB"));

		menu("dc-rout", "网络状态");
		info = info();
		assertTrue(info, info.contains("网关地址：192.0.2.1") && info.contains("正在工作"));
		// After the network view, the server lists the router's first association with enable set
		// to 1.
		assertEquals(1, app.mRemote.getNetworkAssociateList("dc-rout")[0].enable);

		rename("dc-rout", "书房路由");
		assertEquals("书房路由", state("dc-rout").hostname);

		// State is forced to 0 first, so the 1 read after the reboot toast shows the reboot
		// request changed it.
		ApiClient.setState(app, "dc-rout", 0);
		menu("dc-rout", "重启路由器");
		toast("正在重启，请稍候");
		assertEquals(1, state("dc-rout").state);

		changePhoto("dc-rout", router);
	}

	@Test
	public void tvInfoRenamePowerChannelVolumePhoto() throws Exception {
		User tv = deviceInCircle("tv", "dc-tv", "dc-bea");

		menu("dc-tv", "基本信息");
		String info = info();
		assertTrue(info, info.contains("当前节目：中央一套") && info.contains("当前音量：10"));

		rename("dc-tv", "客厅电视");
		assertEquals("客厅电视", state("dc-tv").hostname);

		menu("dc-tv", "关机");
		toast("关闭成功");
		assertEquals(0, state("dc-tv").state);
		menu("dc-tv", "开机");
		toast("打开成功");
		assertEquals(1, state("dc-tv").state);

		menu("dc-tv", "调台");
		// The picker opens on 0 and is turned to 2; the server then reports the channel named in
		// the assertion.
		pickNumber(0, 2);
		toast("调整电视节目成功");
		assertEquals("北京卫视", state("dc-tv").channel);

		menu("dc-tv", "调音量");
		pickNumber(10, 30);
		toast("调整电视音量成功");
		assertEquals(30, state("dc-tv").volume);

		changePhoto("dc-tv", tv);
	}

	@Test
	public void airConditionerInfoRenamePowerTemperaturePhotoAndOffline() throws Exception {
		User cond = deviceInCircle("cond", "dc-cond", "dc-cai");
		// A second conditioner is registered with 0 as its last argument and bound to the same
		// circle; the refresh tap brings its row into the list.
		registerDevice("cond", "dc-cond-off", 0);
		ApiClient.bindSnToCircle(app, "dc-cond-off", app.mLogin.mCircle.cid);
		page(list).findViewById(R.id.refresh_member_list_button).performClick();

		tapMember("dc-cond-off");
		assertEquals("设备处于离线状态，暂时无法访问", ShadowToast.getTextOfLatestToast());
		// Tapping the offline row only toasts; no option dialog opens.
		assertTrue(shown(activity, OptionSelectDialog.class).isEmpty());

		menu("dc-cond", "基本信息");
		String info = info();
		assertTrue(info, info.contains("当前温度：26摄氏度") && info.contains("开机"));

		rename("dc-cond", "卧室空调");
		assertEquals("卧室空调", state("dc-cond").hostname);

		menu("dc-cond", "关机");
		toast("关闭成功");
		assertEquals(0, state("dc-cond").state);

		menu("dc-cond", "调节温度");
		// The picker opens on the device's current 26 and is turned to 18.
		pickNumber(26, 18);
		toast("调节温度成功");
		assertEquals(18, state("dc-cond").temperature);

		changePhoto("dc-cond", cond);
	}

	@Test
	public void anInfoDialogRebuiltByTheFrameworkKeepsItsText() throws Exception {
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		ShowInfoDialog.newInstance(app, "主机名称：dc").show(host.get().getFragmentManager(), "info");
		waitFor(() -> !shown(host.get(), ShowInfoDialog.class).isEmpty());
		// recreate tears the activity down and builds a new one; the dialog found afterwards must
		// still show the text given to newInstance.
		host.recreate();
		waitFor(() -> !shown(host.get(), ShowInfoDialog.class).isEmpty());
		assertEquals("主机名称：dc", ((TextView) shown(host.get(), ShowInfoDialog.class).get(0).getView()
				.findViewById(R.id.info_show)).getText().toString());
	}

	/** A device of this type in the user's circle, the timeline started on its member page. */
	private User deviceInCircle(String type, String sn, String account) throws Exception {
		loggedIn(account);
		Circle circle = inCircle(account + "-home");
		// The device is registered with 1 as its last argument and bound before MainActivity
		// starts, so the first member fetch already includes its row.
		User device = registerDevice(type, sn, 1);
		ApiClient.bindSnToCircle(app, sn, circle.cid);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = openMembers(activity);
		return device;
	}

	private SystemInfo state(String sn) throws Exception {
		return ApiClient.getSystemInfo(app, sn);
	}

	/** The text of the newest info dialog once one shows; then it is closed. */
	private String info() throws InterruptedException {
		waitFor(() -> !shown(activity, ShowInfoDialog.class).isEmpty());
		String text = ((TextView) shown(activity, ShowInfoDialog.class).get(0).getView().findViewById(R.id.info_show))
				.getText().toString();
		// The dialog is dismissed so that the next info call does not find this one at index 0.
		shown(activity, ShowInfoDialog.class).get(0).dismiss();
		return text;
	}

	private void rename(String sn, String alias) throws InterruptedException {
		menu(sn, "修改昵称");
		waitFor(() -> !shown(activity, InputTextDialog.class).isEmpty());
		InputTextDialog input = shown(activity, InputTextDialog.class).get(0);
		((EditText) input.getView().findViewById(R.id.input_text)).setText(alias);
		input.getView().findViewById(R.id.done_button).performClick();
		toast("修改昵称成功");
	}

	/** The picker starts at the device's value; the user turns it to another. */
	private void pickNumber(int from, int to) throws InterruptedException {
		waitFor(() -> !shown(activity, NumberSelectDialog.class).isEmpty());
		NumberSelectDialog dialog = shown(activity, NumberSelectDialog.class).get(0);
		// Fails if the picker did not open on the device's current value.
		assertEquals(from, dialog.mNumberPicker.getValue());
		dialog.mNumberPicker.setValue(to);
		dialog.getView().findViewById(R.id.done_button).performClick();
	}

	/** 修改头像, 相册: the gallery writes its crop where the app asked; the photo goes to the server. */
	private void changePhoto(String sn, User device) throws Exception {
		menu(sn, "修改头像");
		choose(activity, "相册");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser Intent carries the pick Intent in EXTRA_INTENT; that Intent's output extra
		// is the Uri where the crop is expected.
		Uri output = ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra("output");
		// A 400 by 300 picture written at that Uri plays the part of the cropped image.
		writePicture(output, 400, 300);
		// Delivering RESULT_OK for the recorded request runs the activity's result handling, which
		// sends the photo.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		toast("修改头像成功");
		// The server stores the file name, the Uri's last path segment, as the device user's
		// photo.
		assertEquals(output.getLastPathSegment(), ApiClient.getUser(app, device.uid).photo);
	}

	/** Taps the member row of the device with this serial once the list takes taps again. */
	private void tapMember(String sn) throws InterruptedException {
		// Waits for the row and also for the list to be enabled again, so the tap comes when the
		// list takes taps.
		waitFor(() -> list.isEnabled() && memberRow(sn) >= 0);
		int i = memberRow(sn);
		// A fresh row view is built for the click; position and id are both i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** The device's row tapped, then this option of its menu. */
	private void menu(String sn, String option) throws InterruptedException {
		tapMember(sn);
		choose(activity, option);
	}

	/**
	 * Linear scan of the adapter, whose items are Users, by serial; -1 means no row yet, which
	 * tapMember's wait treats as not loaded.
	 */
	private int memberRow(String sn) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (sn.equals(((User) list.getAdapter().getItem(i)).sn)) {
				return i;
			}
		}
		return -1;
	}
}
