/*
 * Shows a camera's live preview: the preview is bound and started only once the surface exists,
 * and stopped when it goes. The caller owns the camera; this view never opens or releases it.
 */
package com.talrato.smarthome.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 摄像头预览：Surface创建后开始预览，销毁时停止
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
		// 3.0以前的版本预览需要
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display must be set before startPreview; if this throws, the error is only
			// logged and no preview starts.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// The camera may already be released by its owner.
			mCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
