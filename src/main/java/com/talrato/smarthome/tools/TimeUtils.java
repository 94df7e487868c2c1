/*
 * Formats timestamps for display and converts server seconds to local milliseconds.
 */
package com.talrato.smarthome.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 */
public class TimeUtils {

	/**
	 * 友好时间：刚刚、N分钟前、N小时前(同一天)、昨天 HH:mm，更早的显示日期。A time in the future
	 * counts as 刚刚.
	 */
	public static String getTimeFriendlyDescription(long time) {
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - time;
		// A time in the future gives a negative diff, which lands here.
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if (isSameDay(cal, now)) {
			// Example: 150 minutes ago on the same day gives 150 / 60 = "2小时前" by truncation.
			return (diff / (60 * 60 * 1000L)) + "小时前";
		}
		// now is moved back one day only after the same-day test, so the next check matches
		// yesterday's date, across a year end too.
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(cal, now)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(new Date(time));
		}
		// The format uses the default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 服务器(PHP time())的秒数转为本地毫秒；null、空或无法解析返回0
	 */
	public static long phpTimeToLocal(String phpTime) {
		if (phpTime == null || phpTime.length() == 0) {
			return 0;
		}
		try {
			// Example: " 12 " trims to 12 and returns 12000. Values outside the long range return
			// 0 through the catch.
			return Long.parseLong(phpTime.trim()) * 1000;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
