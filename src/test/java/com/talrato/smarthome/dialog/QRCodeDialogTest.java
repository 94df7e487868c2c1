/*
 * Tests the device-binding dialog opened by a long press on the members page's add button. A
 * serial typed in, or read from a scanned QR code, is sent on done, and a toast reports success or
 * failure. The scan test opens the capture activity and reaches its private camera by reflection.
 * It feeds the camera NV21 preview frames drawn with ZXing's QRCodeWriter, then hands the capture
 * result to the main activity. A third test checks that the dialog comes back after its host
 * activity is recreated.
 */
package com.talrato.smarthome.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrato.smarthome.JobTestSupport;
import com.talrato.smarthome.R;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.ui.MainActivity;
import com.talrato.smarthome.ui.MipcaCaptureActivity;
import com.talrato.smarthome.ui.TimelineFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class QRCodeDialogTest extends JobTestSupport {

	@Test
	public void typedSerialBindsTheDeviceUnknownOneFails() throws Exception {
		loggedIn("qr-ann");
		Circle circle = inCircle("qr-home");
		// Only a registered serial can be bound; "qr-none" is never registered.
		registerDevice("tv", "qr-tv", 1);
		View dialog = showDialog(Robolectric.buildActivity(MainActivity.class).setup().get());

		((EditText) dialog.findViewById(R.id.device_sn)).setText("qr-none");
		dialog.findViewById(R.id.done_button).performClick();
		toast("添加设备失败");
		((EditText) dialog.findViewById(R.id.device_sn)).setText("qr-tv");
		dialog.findViewById(R.id.done_button).performClick();
		toast("添加设备成功");
		// The bound device is the circle's second member, after the user.
		assertEquals("qr-tv", ApiClient.getUserListInCircle(app, circle.cid)[1].sn);
		// The member list shows two entries once the device has joined.
		waitFor(() -> TimelineFragment.getInstance().mTimelineMemberListView.getAdapter().getCount() == 2);
	}

	@Test
	public void scannedSerialBindsTheDevice() throws Exception {
		loggedIn("qs-ann");
		Circle circle = inCircle("qs-home");
		registerDevice("cond", "qs-cond", 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View dialog = showDialog(activity);

		dialog.findViewById(R.id.scan_btn).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		MipcaCaptureActivity capture = Robolectric.buildActivity(MipcaCaptureActivity.class, scan.intent).setup().get();
		// mCamera is private, so it is read by reflection to drive its preview callback.
		Field field = MipcaCaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// Frames are built at the preview size so their length matches what the capture expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// a frame without a code reads nothing; the next, holding one, ends the scan
		shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame("qs-cond", size.width, size.height));
		assertTrue(capture.isFinishing());

		// The finished capture's result is passed to the main activity by hand, taken from the
		// capture's shadow.
		shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("qs-cond", ((EditText) dialog.findViewById(R.id.device_sn)).getText().toString());
		dialog.findViewById(R.id.done_button).performClick();
		toast("添加设备成功");
		assertEquals("qs-cond", ApiClient.getUserListInCircle(app, circle.cid)[1].sn);
	}

	@Test
	public void aDialogRebuiltByTheFrameworkShowsAgain() throws Exception {
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		// A plain Activity host is enough, since only the fragment manager's restore is under
		// test.
		QRCodeDialog.newInstance(app).show(host.get().getFragmentManager(), "qr");
		waitFor(() -> !shown(host.get(), QRCodeDialog.class).isEmpty());
		// After recreate, host.get() returns the new activity, whose fragment manager must have
		// restored the dialog.
		host.recreate();
		waitFor(() -> !shown(host.get(), QRCodeDialog.class).isEmpty());
		// The restored dialog must have its view built again, with the serial field visible.
		assertEquals(View.VISIBLE, shown(host.get(), QRCodeDialog.class).get(0).getView().findViewById(R.id.device_sn).getVisibility());
	}

	/** A long press on the member page's add button opens the dialog. */
	private View showDialog(MainActivity activity) throws InterruptedException {
		page(openMembers(activity)).findViewById(R.id.add_member_button).performLongClick();
		waitFor(() -> !shown(activity, QRCodeDialog.class).isEmpty());
		return shown(activity, QRCodeDialog.class).get(0).getView();
	}

	/** An NV21 preview frame: the luminance plane shows the QR code of text (none when null), chroma neutral. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// NV21 holds a width*height luminance plane followed by interleaved chroma at a quarter
		// resolution per channel, so 3/2 of that. For example, 640x480 gives 307200 + 153600 =
		// 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// 128 is neutral chroma; the luminance part is overwritten below.
		Arrays.fill(nv21, (byte) 128);
		// A fresh BitMatrix has no bits set, so the null case gives a plain white frame.
		BitMatrix code = text == null ? new BitMatrix(width, height)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become dark (0) and the rest white (255), the contrast a decoder
				// reads.
				nv21[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}
}
