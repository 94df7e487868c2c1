/*
 * Application subclass that, on creation, logs itself, installs the app's crash handler as the
 * default uncaught-exception handler, and builds the app-wide singletons, exposing them as public
 * fields.
 */
package com.talrato.smarthome.app;

import android.util.Log;

import com.baidu.frontia.FrontiaApplication;
import com.talrato.smarthome.tools.DebugUtils;

public class AppContext extends FrontiaApplication{
	static final String TAG = "AppContext";
	
	public AppSystem mSystem;
	public AppLogin mLogin;
	public AppCoreData mCoreData;
	public AppDownload mDownload;
	public AppUpgrade mUpgrade;
	public AppConfig mConfig;
	public AppRemote mRemote;
	
	@Override
	public void onCreate() {
		super.onCreate();
		DebugUtils.output(this, Log.DEBUG, TAG, "AppContext create ##########:" + this);
		// 注册App异常崩溃处理器
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler(this));
		
		// mLogin is assigned after mConfig, so AppConfig's timeline methods, which read mLogin,
		// must not run before these assignments finish.
		mConfig = AppConfig.getInstance(this);
		mRemote = AppRemote.getInstance(this);		
		mSystem = AppSystem.getInstance(this);
		mLogin  = AppLogin.getInstance(this);
		mCoreData = AppCoreData.getInstance(this);
		mDownload = AppDownload.getInstance(this);
		mUpgrade = AppUpgrade.getInstance(this);
	}
}
