/*
 * Records short clips from the back camera to a file and plays recorded clips after downloading
 * them. For recording, requireCamera opens the camera, startRecorder hands it to a MediaRecorder
 * and records until stopRecorder or the time limit, and releaseCamera frees the camera.
 * startRecorder does nothing unless requireCamera has been called first. For playback,
 * startVideoPlay downloads the clip through the app's downloader and then plays the cached copy
 * onto a SurfaceTexture, reporting download, play and stop to the listener. The recorder and
 * player are nulled after release and built again on the next use.
 */
package com.talrato.smarthome.tools;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.Surface;

import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.bean.URLs;
import com.talrato.smarthome.view.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoUtils
{
	/**
	 * onDownload fires before the download starts, onPlay after playback is set up, and onStop
	 * with the clip's total duration in milliseconds.
	 */
	public interface OnVideoPlayListener
	{
		public void onDownload();

		public void onPlay();

		public void onStop(int duration);
	}

	private boolean mIsRecording = false;
	private File mRecordFile;
	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;
	private Camera mCamera;
	private OnVideoPlayListener mVideoPlayCallback;
	private AppContext mAppContext;
	/**
	 * Both limits are in milliseconds; only the maximum is applied to the recorder, while the
	 * minimum is just exposed through its getter.
	 */
	private int mMaxTime = 10 * 1000; // 最大录像时长
	private int mMinTime = 3 * 1000; // 最小录像时长

	public VideoUtils(AppContext context)
	{
		mAppContext = context;
		mMediaRecorder = new MediaRecorder();
		mMediaPlayer = new MediaPlayer();
	}

	public int getMaxTime()
	{
		return mMaxTime;
	}

	public int getMinTime()
	{
		return mMinTime;
	}

	/**
	 * Camera.open() with no arguments opens the first back-facing camera; it is opened once, with
	 * its preview turned 90 degrees, and later calls return the same camera until releaseCamera.
	 */
	public Camera requireCamera()
	{
		if (mCamera == null)
		{
			/**
			 * 打开后置摄像头
			 */
			mCamera = Camera.open();
			mCamera.setDisplayOrientation(90);
		}
		return mCamera;
	}

	public void releaseCamera()
	{
		if (mCamera != null)
		{
			try
			{
				/**
				 * <b>stopPreview</b> 若预览尚未启动或者Surface尚未设置，执行该方法可能会抛出异常，为了保险起见，这里使用try-catch模块。
				 */
				mCamera.stopPreview();
			}
			catch (Exception ignore)
			{
				ignore.printStackTrace();
			}
			// The camera is released even when stopPreview throws, so it is freed for other users.
			mCamera.release();
			mCamera = null;
		}
	}

	public boolean isRecording()
	{
		return mIsRecording;
	}

	/**
	 * 开始录像
	 */
	public void startRecorder(CameraPreview mCameraPreview, String filename)
	{
		// The method silently does nothing when external storage is not mounted, the parent folder
		// cannot be created, or no camera is open.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File f = new File(filename);
			File dir = f.getParentFile();
			if (dir.exists() || dir.mkdirs())
			{
				if (mCamera != null)
				{
					if (mMediaRecorder == null)
					{
						mMediaRecorder = new MediaRecorder();
					}
					Camera.Parameters params = mCamera.getParameters();
					List<Camera.Size> mSupportedVideoSizes = params.getSupportedVideoSizes();
					// A null list of video sizes means video uses the preview sizes, so those are
					// used instead.
					if (mSupportedVideoSizes == null)
					{
						mSupportedVideoSizes = params.getSupportedPreviewSizes();
					}
					// Unlocking must come before setCamera so the recorder can take the camera. The
					// reset comes first, as it forgets the camera and the orientation hint.
					mMediaRecorder.reset();
					mCamera.unlock(); // 解锁摄像头，交给MediaRecorder使用
					mMediaRecorder.setCamera(mCamera);
					// MediaRecorder requires the sources before setOutputFormat and the encoders
					// after it; another order throws IllegalStateException.
					mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mMediaRecorder.setOrientationHint(90);
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					if (mSupportedVideoSizes != null && mSupportedVideoSizes.size() > 0)
					{
						/**
						 * 遍历选择最小的分辨率。
						 */
						Camera.Size fixedSize = mSupportedVideoSizes.get(0);
						// Keeps the size with the smallest width, and the first one on a tie; for
						// widths 1920, 640 and 320, the 320-wide size and its own height are used.
						for (Camera.Size size : mSupportedVideoSizes)
						{
							if (size.width < fixedSize.width)
							{
								fixedSize = size;
							}
						}
						mMediaRecorder.setVideoSize(fixedSize.width, fixedSize.height);
					}
					// The recorder stops on its own once 10000 ms have been recorded.
					mMediaRecorder.setMaxDuration(mMaxTime);
					mMediaRecorder.setOutputFile(filename);
					mMediaRecorder.setPreviewDisplay(mCameraPreview.getHolder().getSurface());
					mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
					{
						@Override
						public void onError(MediaRecorder mr, int what, int extra)
						{
							// After this teardown, the next startRecorder builds a new recorder.
							// A recorder in error may refuse to stop; it is released all the same.
							if (mMediaRecorder != null)
							{
								try
								{
									mMediaRecorder.stop();
								}
								catch (RuntimeException e)
								{
									e.printStackTrace();
								}
								mMediaRecorder.release();
								mMediaRecorder = null;
							}
							mIsRecording = false;
						}
					});
					try
					{
						mMediaRecorder.prepare();
						mIsRecording = true;
						mMediaRecorder.start();
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void stopRecorder()
	{
		if (mMediaRecorder != null)
		{
			try
			{
				// stop throws IllegalStateException when the recorder was never started; catching
				// it lets release still run.
				mMediaRecorder.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mIsRecording = false;
		if (mRecordFile != null && mRecordFile.exists())
		{
			try
			{
				ExifInterface exifInterface = new ExifInterface(mRecordFile.getAbsolutePath());
				exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
				exifInterface.saveAttributes();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void stopVideoPlay()
	{
		// Only acts while a clip is playing; onStop reports the clip's full duration, not how far
		// it had played.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			if (mVideoPlayCallback != null)
			{
				mVideoPlayCallback.onStop(mMediaPlayer.getDuration());
			}
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Nulled so the next localPlayVideo builds a new player.
			mMediaPlayer = null;
		}
	}

	public boolean isPlaying()
	{
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}

	/**
	 * 开始播放录像
	 * 
	 * @param filename
	 */
	public void startVideoPlay(final SurfaceTexture surface, String filename, OnVideoPlayListener callback)
	{
		// Stored before the download starts so that beforeDownload can already report to this
		// listener.
		this.mVideoPlayCallback = callback;
		mAppContext.mDownload.load(URLs.getUploadVideoPrefix(mAppContext), filename, null, new AppDownload.OnDownloadOkListener()
		{
			@Override
			public void beforeDownload(String filename, Object obj)
			{
				if (mVideoPlayCallback != null)
				{
					mVideoPlayCallback.onDownload();
				}
			}

			@Override
			public void onDownloadOk(String filename, Object obj)
			{
				// The downloaded clip is read from the path formed by appending its name to
				// AppConfig.CACHE_PATH.
				localPlayVideo(surface, AppConfig.CACHE_PATH + filename);
			}
		});
	}

	private void localPlayVideo(final SurfaceTexture surface, String filename)
	{
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
		}
		// While a clip is playing, a new request is ignored rather than replacing it.
		if (!mMediaPlayer.isPlaying())
		{
			// reset returns a reused player to the idle state, where setDataSource is allowed.
			mMediaPlayer.reset();
			try
			{
				mMediaPlayer.setSurface(new Surface(surface));
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(filename);
				// prepare is synchronous and blocks until the local file is ready to play.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (this.mVideoPlayCallback != null)
			{
				this.mVideoPlayCallback.onPlay();
			}
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mVideoPlayCallback != null)
					{
						// After reporting, the player is released and nulled, so the next play
						// starts with a fresh player.
						mVideoPlayCallback.onStop(mMediaPlayer.getDuration());
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			});
		}
	}
}
