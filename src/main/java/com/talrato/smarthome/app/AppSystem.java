/*
 * Reads device state for the app through the AppContext given at creation: whether the active
 * network is up, its ConnectivityManager type, the SDK level and this package's PackageInfo.
 */
package com.talrato.smarthome.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 系统信息：网络状态、SDK版本和本应用的包信息
 */
public class AppSystem {

	private static AppSystem mInstance = null;

	private AppContext mAppContext;

	public AppSystem(AppContext appContext) {
		this.mAppContext = appContext;
	}

	/**
	 * Keeps the first AppContext passed in; later calls return that same instance and ignore their
	 * argument.
	 */
	public static AppSystem getInstance(AppContext appContext) {
		if (mInstance == null) {
			mInstance = new AppSystem(appContext);
		}
		return mInstance;
	}

	/**
	 * 当前SDK版本不低于versionCode时返回true
	 */
	public static boolean isMethodsCompat(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		NetworkInfo ni = getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * ConnectivityManager type of the active network (TYPE_WIFI is 1), 0 when there is none.
	 */
	public int getNetworkType() {
		NetworkInfo ni = getActiveNetworkInfo();
		return ni == null ? 0 : ni.getType();
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mAppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 获取App安装包信息，从不返回null
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Callers read fields without null checks. The fallback has versionCode 0, so AppUpgrade
		// treats any positive server version as newer.
		if (info == null)
			info = new PackageInfo();
		return info;
	}
}
