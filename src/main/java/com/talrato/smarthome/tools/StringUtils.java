/*
 * String checks and conversions that return a default value instead of throwing.
 */
package com.talrato.smarthome.tools;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * null或空字符串返回true
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.length() == 0;
	}

	/**
	 * "true"(不分大小写)返回true，其余返回false
	 */
	public static boolean toBool(String b) {
		return Boolean.parseBoolean(b);
	}

	/**
	 * 字符串转整数，null或非数字返回0
	 */
	public static int toInt(String str) {
		return toInt(str, 0);
	}

	/**
	 * 字符串转整数，null或非数字返回defValue
	 */
	public static int toInt(String str, int defValue) {
		try {
			// parseInt does not trim, so " 5" and "5.0" both return defValue; null also lands in
			// the catch.
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}
}
