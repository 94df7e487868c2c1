/*
 * Wraps failures as a checked exception tagged with an int type, which callers read through
 * getType to tell network, HTTP status, read/write and expired-login errors apart. The Chinese
 * message is the user-facing text, and the cause is kept when there is one. The class also builds
 * a plain-text crash report. It supplies an uncaught-exception handler that logs that report
 * through DebugUtils and then passes the throwable on to whatever default handler was set before
 * it.
 */
package com.talrato.smarthome.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrato.smarthome.tools.DebugUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 应用程序异常类：网络、HTTP、读写和登录过期(type 8)，以及崩溃报告
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	private static final String TAG = "AppException";

	public static final int TYPE_NETWORK = 1;
	public static final int TYPE_HTTP_CODE = 2;
	public static final int TYPE_IO = 3;
	/**
	 * AppRemote treats this type as an expired token.
	 */
	public static final int TYPE_TOKEN = 8;

	/**
	 * Set once in the constructor. It is always one of the TYPE_ constants, because the
	 * constructor is private and only the factories below call it.
	 */
	private int type;

	private AppException(int type, String message, Exception excp) {
		super(message, excp);
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Carries no cause, only the status; for example, 404 gives the message "HTTP错误 404".
	 */
	public static AppException http(int statusCode) {
		return new AppException(TYPE_HTTP_CODE, "HTTP错误 " + statusCode, null);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, "网络异常", e);
	}

	public static AppException io(Exception e) {
		return new AppException(TYPE_IO, "读写异常", e);
	}

	public static AppException token(Exception e) {
		return new AppException(TYPE_TOKEN, "登录已过期", e);
	}

	/**
	 * 崩溃报告：应用版本、Android版本、机型和异常堆栈
	 */
	public static String getCrashReport(Context context, Throwable ex) {
		PackageInfo pinfo;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An empty PackageInfo lets the report go on; its versionName is null and its
			// versionCode 0, so the line reads "Version: null(0)".
			pinfo = new PackageInfo();
		}
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		StringBuffer report = new StringBuffer();
		report.append("Version: " + pinfo.versionName + "(" + pinfo.versionCode + ")\n");
		report.append("Android: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n");
		report.append("Model: " + Build.MODEL + "\n");
		report.append("Exception: " + sw.toString());
		return report.toString();
	}

	/**
	 * 获取App异常崩溃处理器
	 */
	public static Thread.UncaughtExceptionHandler getAppExceptionHandler(AppContext appContext) {
		// The previous default is read at this moment, so the returned handler chains to whatever
		// was installed when this method was called.
		return new CrashHandler(appContext, Thread.getDefaultUncaughtExceptionHandler());
	}

	/**
	 * Writes the crash report to the debug log, then hands the exception on to the handler that
	 * was the default before it.
	 */
	private static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private AppContext mAppContext;
		private Thread.UncaughtExceptionHandler mDefaultHandler;

		CrashHandler(AppContext appContext, Thread.UncaughtExceptionHandler defaultHandler) {
			// A handler installed earlier by this class is skipped, so the report is not
			// recorded twice and the chain never leads back here.
			if (defaultHandler instanceof CrashHandler) {
				defaultHandler = ((CrashHandler) defaultHandler).mDefaultHandler;
			}
			mAppContext = appContext;
			mDefaultHandler = defaultHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				DebugUtils.output(mAppContext, DebugUtils.MODE_ALL, TAG, getCrashReport(mAppContext, ex));
			} finally {
				if (mDefaultHandler != null) {
					mDefaultHandler.uncaughtException(thread, ex);
				}
			}
		}
	}
}
