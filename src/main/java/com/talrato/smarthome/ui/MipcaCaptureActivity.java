/*
 * Shows a live camera preview and tries each preview frame with ZXing's QR reader until one
 * decodes. The camera is opened in onResume and released in onPause, so it is held only while the
 * activity is visible. The preview view is added to and removed from the same FrameLayout on each
 * cycle.
 */
package com.talrato.smarthome.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrato.smarthome.view.CameraPreview;

/**
 * QR code scanner. Each preview frame is decoded until one reads; its text is returned with
 * RESULT_OK in the extra "result".
 */
public class MipcaCaptureActivity extends Activity implements Camera.PreviewCallback {
	private FrameLayout mFrameView;
	private CameraPreview mPreview;
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameView = new FrameLayout(this);
		setContentView(mFrameView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开后置摄像头
		mCamera = Camera.open();
		// Rotates only the displayed preview; the frame bytes keep the sensor orientation and are
		// decoded that way.
		mCamera.setDisplayOrientation(90);
		// Read once per open, because onPreviewFrame needs the frame size to read the byte array.
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		mPreview = new CameraPreview(this, mCamera);
		mFrameView.addView(mPreview);
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	private void releaseCamera() {
		// The null check turns the call in onDestroy into a no-op once onPause has already
		// released the camera.
		if (mCamera != null) {
			// The callback is cleared before release, so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mFrameView.removeView(mPreview);
			mPreview = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is NV21: its first width*height bytes are the luminance plane.
		int width = mPreviewSize.width;
		int height = mPreviewSize.height;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result;
		try {
			result = mReader.decode(bitmap);
		}
		catch (ReaderException e) {
			// 本帧未识别，等待下一帧
			return;
		}
		finally {
			// finally resets the reader after both decoded and undecoded frames.
			mReader.reset();
		}
		// No more frames once one has read.
		camera.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		// finish ends the activity, and onPause then releases the camera.
		finish();
	}
}
