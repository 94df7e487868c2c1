/*
 * Holds calls to SDK methods that older Android versions lack, so callers can guard each call with
 * a version check.
 */
package com.talrato.smarthome.tools;

import android.content.Context;

import java.io.File;

/**
 * 新版本SDK方法的调用，调用前先用AppSystem.isMethodsCompat检查版本
 */
public class MethodsCompat {

	/**
	 * 外部存储上的应用缓存目录(2.2起)，不可用时返回null
	 */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
