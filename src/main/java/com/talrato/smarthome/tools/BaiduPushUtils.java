/*
 * Saves whether Baidu push is bound, as a "true" or "false" property through ConfigUtils, and
 * holds a shared log text.
 */
package com.talrato.smarthome.tools;

import android.content.Context;

/**
 * 百度推送工具类：绑定标记和回调日志
 */
public class BaiduPushUtils {

	private static final String CONF_BIND = "baidupush.bind";

	/**
	 * 推送回调的日志文本，BaiduPushReceiver追加
	 */
	public static String logStringCache = "";

	/**
	 * 保存是否已绑定百度推送
	 */
	public static void setBind(Context context, boolean flag) {
		ConfigUtils.setProperty(context, CONF_BIND, flag ? "true" : "false");
	}

	/**
	 * A property that was never set reads as false, since only "true", in any case, parses to
	 * true.
	 */
	public static boolean hasBind(Context context) {
		return StringUtils.toBool(ConfigUtils.getProperty(context, CONF_BIND));
	}
}
