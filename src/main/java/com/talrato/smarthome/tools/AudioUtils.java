package com.talrato.smarthome.tools;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.bean.URLs;

import java.io.File;
import java.io.IOException;

/**
 * Wraps one MediaRecorder and one MediaPlayer, both created here. Every recording and playback
 * call below reuses these two instances; a stop that releases one puts a new one in its place.
 */
public class AudioUtils {
	private boolean mRecordDoing = false, mPlayDoing = false;
	private AppContext mAppContext;
	/**
	 * Sampling rate in Hz passed to the recorder before prepare().
	 */
	private static int SAMPLE_RATE_IN_HZ = 8000;

	private OnAudioPlayListener mAudioPlayCallback;
	private MediaRecorder mMediaRecorder;
	private MediaPlayer mMediaPlayer;
	public final static String AUDIO_TYPE = "amr";

	public AudioUtils(AppContext appContext) {
		mAppContext = appContext;
		mMediaRecorder = new MediaRecorder();
		mMediaPlayer = new MediaPlayer();
	}

	/**
	 * 开始录音
	 * 
	 * @param filePathName
	 * @throws IOException
	 */
	public void startRecorder(String filePathName) throws IOException {

		// Recording needs mounted external storage. Any other state string is put into the thrown
		// message.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted,It is  "
					+ state + ".");
		}

		// make sure the directory we plan to store the recording in exists
		File directory = new File(filePathName).getParentFile();
		// The parent directory is created if it is absent. If that fails, the IOException is
		// thrown before the recorder is touched.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created");
		}

		// MediaRecorder needs this order: source before output format, and format before encoder.
		// Rate and output file go after these and before prepare().
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mMediaRecorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
		mMediaRecorder.setOutputFile(filePathName);

		mMediaRecorder.prepare();

		// This flag is what lets getAmplitude() return live values.
		mRecordDoing = true;
		mMediaRecorder.start();
	}

	/**
	 * 停止录音
	 * @throws IOException 
	 */
	public void stopRecorder() throws IOException {
		// The flag is cleared first, so getAmplitude() returns 0.0 from this point on.
		mRecordDoing = false;
		mMediaRecorder.stop();
		mMediaRecorder.release();
		mMediaRecorder = new MediaRecorder();
	}

	/**
	 * 获取音频幅度
	 * 
	 * @return
	 */
	public double getAmplitude() {
		// Outside a recording this returns 0.0. During one it returns the peak since the previous
		// call.
		if (mMediaRecorder != null && mRecordDoing)
			return mMediaRecorder.getMaxAmplitude();
		return 0.0;
	}

	/**
	 * 检测是否正在录音
	 * 
	 * @return
	 */
	public boolean isRecordDoing() {
		return mRecordDoing;
	}

	/**
	 * Does nothing unless playback is flagged. onStop receives the duration in ms, read before
	 * stop().
	 */
	public void stopAudioPlay() {
		if (mPlayDoing) {
			mPlayDoing = false;
			if (mAudioPlayCallback != null)
				mAudioPlayCallback.onStop(mMediaPlayer.getDuration());
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
		}		
	}

	/**
	 * The file is fetched by name into the cache and played when the download finishes. The
	 * listener replaces any earlier one, and onDownload fires before the transfer.
	 */
	public void startAudioPlay(String fileName,
			final OnAudioPlayListener audioPlayCallback) {
		mAudioPlayCallback = audioPlayCallback;

		mAppContext.mDownload.load(URLs.getUploadAudioPrefix(mAppContext),
				fileName, null, new AppDownload.OnDownloadOkListener() {
					@Override
					public void onDownloadOk(String downloadFilename,
							Object tag) {
						//音频下载完毕
						localPlayAudio(AppConfig.CACHE_PATH + downloadFilename);
					}
					
					@Override
					public void beforeDownload(String downloadFilename, Object tag) {
						if (mAudioPlayCallback != null)
							mAudioPlayCallback.onDownload();
					}
				});
	}

	/**
	 * 本地播放声音
	 * 
	 * @param pathName
	 */
	private void localPlayAudio(String pathName) {
		// Setup errors are only printed. onPlay and the completion listener are still set up
		// afterwards.
		mPlayDoing = true;
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setDataSource(pathName);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mAudioPlayCallback != null)
			mAudioPlayCallback.onPlay();
		// On natural completion the flag is cleared and onStop gets the duration in ms.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayDoing = false;
				if (mAudioPlayCallback != null)
					mAudioPlayCallback.onStop(mMediaPlayer.getDuration());
			}
		});

	}

	public interface OnAudioPlayListener {
		void onDownload();// 开始播放音频下载

		void onPlay();// 开始播放

		void onStop(int duration);// 结束播放
	}

	/**
	 * Returns the length of a cached file in whole seconds, or 0 if the file does not exist. It is
	 * read with a player of its own, so a clip that is playing goes on.
	 */
	public int getAudioDuration(String fileName) {
		int secs = 0;
		File f = new File(AppConfig.CACHE_PATH + fileName);

		if (!f.exists())
			return secs;
		else {
			MediaPlayer durationPlayer = new MediaPlayer();
			try {
				durationPlayer.setDataSource(AppConfig.CACHE_PATH + fileName);
				durationPlayer.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			secs = durationPlayer.getDuration();// 得到这首歌曲的长度毫秒数
			durationPlayer.release();

			// Example: 2500 ms gives 2, 400 ms gives 1, and 0 ms gives 0.
			if (secs / 1000 == 0 && secs > 0)//小于1秒按照一秒计算
				return 1;
			else
				return secs / 1000;
		}
	}

}
