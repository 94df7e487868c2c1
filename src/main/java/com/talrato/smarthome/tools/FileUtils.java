/*
 * Small file helpers: a size that allows for a missing file, and a write that flushes but does not
 * close.
 */
package com.talrato.smarthome.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * 文件大小(字节)，文件不存在返回0
	 */
	public static long getFileSize(File file) {
		return file.exists() ? file.length() : 0;
	}

	/**
	 * 写入数据并立即刷新，流保持打开
	 */
	public static void saveFile(FileOutputStream fos, byte[] data) {
		try {
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			// The error is only printed and not rethrown; the caller still owns closing fos.
			e.printStackTrace();
		}
	}
}
