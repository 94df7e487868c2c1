/*
 * Chooses the root folder for the app's files: external storage when it is mounted, otherwise the
 * app's internal files directory.
 */
package com.talrato.smarthome.tools;

import android.content.Context;
import android.os.Environment;

/**
 * SD卡工具类
 */
public class SdUtils {

	/**
	 * 存储根路径：SD卡已挂载时为SD卡目录，否则为应用私有文件目录
	 */
	public static String getStorgePath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// Any other state, such as read-only or removed, falls back to this directory.
		return context.getFilesDir().getAbsolutePath();
	}
}
