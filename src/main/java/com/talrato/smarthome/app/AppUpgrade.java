/*
 * Checks the server for a newer build of the app and, if the user agrees, downloads and installs
 * it. The check and the download each run on their own thread and report back through one Handler
 * built in checkAppUpdateOnSae. Its handleMessage shows the dialog or toasts, or starts the
 * installer, on the Handler's thread. The last check time in mConfig is the only state kept
 * between calls.
 */
package com.talrato.smarthome.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Update;
import com.talrato.smarthome.tools.DebugUtils;

import java.io.File;

/**
 * 应用升级：查询服务器版本，有新版本时提示下载并安装
 */
public class AppUpgrade {

	private static final String TAG = "AppUpgrade";

	private static final String APP_NAME = "smarthome";

	/**
	 * 86400000 ms, compared against the saved time of the last check.
	 */
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;// 一天

	private static final int MSG_NEW_VERSION = 1;
	private static final int MSG_NO_NEW_VERSION = 2;
	private static final int MSG_CHECK_FAIL = 3;
	private static final int MSG_DOWNLOAD_OK = 4;
	private static final int MSG_DOWNLOAD_FAIL = 5;

	private static AppUpgrade mInstance = null;

	private AppContext mAppContext;

	public AppUpgrade(AppContext appContext) {
		this.mAppContext = appContext;
	}

	public static AppUpgrade getInstance(AppContext appContext) {
		if (mInstance == null) {
			mInstance = new AppUpgrade(appContext);
		}
		return mInstance;
	}

	/**
	 * 检查更新。Without force, checks at most once a day (the check time is saved when a check
	 * starts). isShowMsg shows a toast when there is no newer version or the check fails.
	 */
	public void checkAppUpdateOnSae(final Context context, final boolean isShowMsg, boolean force) {
		long now = System.currentTimeMillis();
		// Example: if a check was saved 10 hours ago and force is false, 36000000 < 86400000, so
		// the method returns and nothing happens.
		if (!force && now - mAppContext.mConfig.getUpgradeLastCheckTime() < CHECK_INTERVAL) {
			return;
		}
		// Saved before the request is made, so a failed check also waits a full day unless forced.
		mAppContext.mConfig.saveUpgradeLastCheckTime(now);

		// A Handler built with no arguments binds to the calling thread's Looper. This method must
		// therefore be called from a thread that has one, such as the main thread, and all UI work
		// below runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_NEW_VERSION:
					showUpdateDialog(context, this, (Update.AppVersionInfo) msg.obj);
					break;
				case MSG_NO_NEW_VERSION:
					if (isShowMsg)
						Toast.makeText(mAppContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
					break;
				case MSG_CHECK_FAIL:
					if (isShowMsg)
						Toast.makeText(mAppContext, "检查更新失败，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				case MSG_DOWNLOAD_OK:
					install((String) msg.obj);
					break;
				case MSG_DOWNLOAD_FAIL:
					Toast.makeText(mAppContext, "下载失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					Update update = ApiClient.checkVersionOnSae(mAppContext);
					Update.AppVersionInfo info = (update == null) ? null : update
							.getDownloadAppVersionInfo(APP_NAME);
					int curVersionCode = mAppContext.mSystem.getPackageInfo().versionCode;
					DebugUtils.output(mAppContext, Log.DEBUG, TAG, "check version, server:"
							+ (info == null ? "none" : "" + info.code) + " local:" + curVersionCode);
					if (info == null) {
						msg.what = MSG_CHECK_FAIL;
					} else if (info.code > curVersionCode) {
						msg.what = MSG_NEW_VERSION;
						msg.obj = info;
					} else {
						msg.what = MSG_NO_NEW_VERSION;
					}
				} catch (AppException e) {
					e.printStackTrace();
					// A thrown AppException ends the same way as a null result.
					msg.what = MSG_CHECK_FAIL;
				}
				// Sent in every case, so the Handler always gets exactly one reply per check.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 提示下载新版本；确定后在后台下载到AppConfig.CACHE_PATH
	 */
	private void showUpdateDialog(Context context, final Handler handler,
			final Update.AppVersionInfo info) {
		// The check runs a few seconds after the caller asked, so its activity may be gone.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			// The dialog is skipped silently and no message is shown.
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("软件升级")
				.setMessage("发现新版本，是否下载安装？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Toast.makeText(mAppContext, "正在下载新版本...", Toast.LENGTH_SHORT).show();
						new Thread() {
							@Override
							public void run() {
								Message msg = Message.obtain();
								try {
									// The handler passed in is the one from checkAppUpdateOnSae,
									// so MSG_DOWNLOAD_OK reaches install with the file name
									// returned here.
									msg.obj = ApiClient.getNetResourceAsFilePath(mAppContext, info.url);
									msg.what = MSG_DOWNLOAD_OK;
								} catch (AppException e) {
									e.printStackTrace();
									msg.what = MSG_DOWNLOAD_FAIL;
								}
								handler.sendMessage(msg);
							}
						}.start();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 调用系统安装程序安装下载的apk
	 */
	private void install(String filename) {
		// The name is relative to CACHE_PATH, the folder getNetResourceAsFilePath saves into.
		File apkFile = new File(AppConfig.CACHE_PATH + filename);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because the activity is started from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mAppContext.startActivity(intent);
	}
}
