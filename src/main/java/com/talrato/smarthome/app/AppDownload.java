/*
 * Downloads remote files into AppConfig.CACHE_PATH on background threads and reports completion to
 * per-file listeners. load answers at once from the cache when the file already exists, ignores a
 * name that is already downloading, and otherwise records the name's tag and listener in two maps
 * before starting a thread. The thread posts a message to mHandler, which removes the name from
 * both maps and, on success, calls onDownloadOk only if the file now exists. Nothing happens, and
 * no listener is called, when external storage is not mounted.
 */
package com.talrato.smarthome.app;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.tools.DebugUtils;

import java.io.File;
import java.util.HashMap;

public class AppDownload {

	private static AppDownload mInstance = null;

	private static final String TAG = "AppDownload";

	private AppContext mAppContext = null;
	/**
	 * Maps each name currently downloading to the tag passed with it; a present key marks that
	 * download as running.
	 */
	private HashMap<String, Object> mDownadlThreadMap;
	/**
	 * Maps each file name being downloaded to its caller's listener.
	 */
	private HashMap<String, OnDownloadOkListener> mDownloadCallbackMap;
	/**
	 * Listener of the most recent load call; used for the cache hit and beforeDownload, while
	 * completion uses mDownloadCallbackMap.
	 */
	private OnDownloadOkListener mOnDowloadCallback;	
	
	private static final int MSG_UPDATE_IMAGE_FREM_REMOTE = 1000;

	public AppDownload(AppContext appContext) {
		this.mAppContext = appContext;
		this.mDownadlThreadMap = new HashMap<String, Object>();
		this.mDownloadCallbackMap = new HashMap<String, OnDownloadOkListener>();
	}

	public static AppDownload getInstance(AppContext appContext) {
		if (AppDownload.mInstance == null) {
			mInstance = new AppDownload(appContext);
		}
		return mInstance;
	}

	public static interface OnDownloadOkListener {
		void beforeDownload(String downloadFilename, Object tag);
		void onDownloadOk(String downloadFilename, Object tag);
	}	
	
	/**
	 * Created with no Looper argument, so handleMessage runs on the thread that constructs this
	 * object, not on the download thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_IMAGE_FREM_REMOTE) {
				String downloadFilename = (String) msg.obj;
				// Keyed by msg.obj, which on success is the name ApiClient returned rather than
				// the downloadFilename given to load.
				Object tag = mDownadlThreadMap.get(downloadFilename);
				mDownadlThreadMap.remove(downloadFilename);
				OnDownloadOkListener callback = mDownloadCallbackMap.remove(downloadFilename);
				File file = new File(AppConfig.CACHE_PATH
						+ downloadFilename);
				if (null != file && file.exists()) {
					if(callback != null) {
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDownloadOk:"+downloadFilename);
						callback.onDownloadOk(downloadFilename, tag);
					}
				}
			} else {
				// A failed download frees its name, so a later request fetches the file again.
				mDownadlThreadMap.remove(msg.obj);
				mDownloadCallbackMap.remove(msg.obj);
			}
		}
	};
	
	public void load(final String remotePath,
			final String downloadFilename, final Object tag, OnDownloadOkListener dowloadCallback) {
		// Each download's completion goes to the listener of the call that started it.
		mOnDowloadCallback = dowloadCallback;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File cachedir = new File(AppConfig.CACHE_PATH);
			if (!cachedir.exists()) {
				cachedir.mkdirs();
			}
			// /////先在缓存中查找
			String filepath = AppConfig.CACHE_PATH
					+ downloadFilename;
			// 验证文件是否存在
			File file = new File(filepath);
			if (file.exists()) {
				if(mOnDowloadCallback != null) {
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "on cache:" + downloadFilename);
					mOnDowloadCallback.onDownloadOk(downloadFilename, tag);
				}
				return;
			}
			// A second request for a name already downloading is dropped: its listener gets
			// neither beforeDownload nor onDownloadOk.
			if (mDownadlThreadMap.containsKey(downloadFilename)) {
				DebugUtils.output(mAppContext, Log.DEBUG, TAG, "download is doing:" + downloadFilename);
				return;
			}
			mDownadlThreadMap.put(downloadFilename, tag);
			mDownloadCallbackMap.put(downloadFilename, dowloadCallback);
			if(mOnDowloadCallback != null) {
				mOnDowloadCallback.beforeDownload(downloadFilename, tag);
			}
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					try {
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "download start:" + downloadFilename);
						// Fetches remotePath plus downloadFilename; only an AppException is caught
						// and turned into a failure message.
						String filename = ApiClient
								.getNetResourceAsFilePath(mAppContext, remotePath
										+ downloadFilename);
						DebugUtils.output(mAppContext, Log.DEBUG, TAG, "download end:" + downloadFilename);
						msg.what = MSG_UPDATE_IMAGE_FREM_REMOTE;
						msg.obj = filename;
					} catch (AppException e) {
						e.printStackTrace();
						// Failures are posted with what 0 and the name to free.
						msg.what = 0;
						msg.obj = downloadFilename;
					}
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}
}
