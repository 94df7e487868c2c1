/*
 * Plays an audio resource as a voice prompt one second after it is requested, either once or
 * repeated a given number of times with the music stream volume raised before each repeat. One
 * shared instance holds a single MediaPlayer, and starting a prompt releases any earlier one, so
 * only one prompt plays at a time. The player is released when the prompt completes, on a playback
 * error, or through stopVoicePrompt. The static mute flag is read when the delayed prompt runs,
 * not when it is scheduled.
 */
package com.talrato.smarthome.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

public class MyAudioManager
{
	private static final String TAG = "talrato-AudioManager";
	/**
	 * Created on the first getInstance call and kept in this static field afterwards.
	 */
	private static MyAudioManager mInstance = null;
	
	private MediaPlayer mpVoicePrompt = null;
	/**
	 * Plays still owed by the repeating prompt; the completion listener counts it down.
	 */
	private int mRetryCount = 0;
	public static boolean mMute = false;
	private Context mContext = null;

	public static MyAudioManager getInstance(Context ctx)
	{
		if (MyAudioManager.mInstance == null)
		{
			MyAudioManager.mInstance = new MyAudioManager();
		}
		// Every call overwrites the stored context, so prompts use the context passed by the most
		// recent caller.
		MyAudioManager.mInstance.mContext = ctx;
		return MyAudioManager.mInstance;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
	 * one, such as the main thread.
	 */
	public void startVoicePrompt(int nResID)
	{
		final int audioRes = nResID;
		// 延时1秒执行
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				voicePrompt(audioRes);
			}
		}, 1000);
	}

	public void startVoicePrompt(int nResID, int retry)
	{
		DebugUtils.output(this.mContext, Log.DEBUG, MyAudioManager.TAG, "startVoicePrompt retry:" + retry);
		final int audioRes = nResID;
		final int retryCount = retry;
		// 延时1秒执行
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				voicePrompt(audioRes, retryCount);
			}
		}, 1000);
	}

	private void voicePrompt(int nResID)
	{
		if (!MyAudioManager.mMute)
		{
			// Releasing the earlier player stops a prompt that is still playing before the new one
			// starts.
			if (mpVoicePrompt != null)
			{
				// 释放资源
				mpVoicePrompt.release();
				mpVoicePrompt = null;
			}
			mpVoicePrompt = MediaPlayer.create(this.mContext, nResID);
			mpVoicePrompt.start();
			mpVoicePrompt.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// 释放资源
					if (mpVoicePrompt != null)
					{
						mpVoicePrompt.release();
						mpVoicePrompt = null;
					}
				}
			});
			mpVoicePrompt.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// 释放资源
					if (mpVoicePrompt != null)
					{
						mpVoicePrompt.release();
						mpVoicePrompt = null;
					}
					return false;
				}
			});
		}
	}

	private void voicePrompt(int nResID, int retry)
	{
		if (!MyAudioManager.mMute)
		{
			if (mpVoicePrompt != null)
			{
				// 释放资源
				mpVoicePrompt.release();
				mpVoicePrompt = null;
			}
			final AudioManager mAudioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int d = 0;
			if (retry > 0 && maxVolume > currentVolume)
			{
				// The gap to the maximum volume is split over the repeats, dividing by at least 2;
				// for example, max 15, current 5 and retry 4 give a step of 10 / 3 = 3, so the
				// four plays run at volumes 5, 8, 11 and 14, while retry 2 gives 10 / 2 = 5.
				d = (maxVolume - currentVolume) / (retry - 1>1?retry - 1:2);
			}
			DebugUtils.output(this.mContext, Log.DEBUG, MyAudioManager.TAG, "maxVolume:" + maxVolume + " currentVolume:" + currentVolume + " increaseVolume:" + d);
			final int increaseVolume = d;
			// Set to the full count here; each completion takes one off, so the prompt plays retry
			// times in all.
			mRetryCount = retry;
			mpVoicePrompt = MediaPlayer.create(this.mContext, nResID);
			mpVoicePrompt.start();
			mpVoicePrompt.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// At zero the player is released; otherwise the volume is raised by one step
					// and the same player, which has finished, starts again from the beginning.
					mRetryCount--;
					DebugUtils.output(mContext, Log.DEBUG, MyAudioManager.TAG, "onCompletion mRetryCount:" + mRetryCount);
					if (mRetryCount <= 0)
					{
						// 释放资源
						if (mpVoicePrompt != null)
						{
							mpVoicePrompt.release();
							mpVoicePrompt = null;
						}
					}
					else
					{
						// 循环重复播报
						int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + increaseVolume;
						// Flags of 0 change the volume without showing the system volume panel.
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
						DebugUtils.output(mContext, Log.DEBUG, MyAudioManager.TAG, "setStreamVolume new vol:" + v);
						mpVoicePrompt.start();
					}
				}
			});
			mpVoicePrompt.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// 释放资源
					if (mpVoicePrompt != null)
					{
						mpVoicePrompt.release();
						mpVoicePrompt = null;
					}
					// Handled here: the completion listener, which would start the released
					// player again, is not called.
					return true;
				}
			});
		}
	}

	public void stopVoicePrompt()
	{
		if (this.mpVoicePrompt != null)
		{
			this.mpVoicePrompt.stop();
			this.mpVoicePrompt.release();
			this.mpVoicePrompt = null;
		}
	}
}
