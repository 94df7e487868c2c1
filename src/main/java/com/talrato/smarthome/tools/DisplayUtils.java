/*
 * Converts dip values to whole pixels using the screen density.
 */
package com.talrato.smarthome.tools;

import android.content.Context;

/**
 * 屏幕尺寸换算工具类
 */
public class DisplayUtils {

	/**
	 * dip转为px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Example: density 1.5 and 10 dip give 15 px; 3 dip gives 4.5, which rounds to 5.
		return Math.round(dpValue * scale);
	}
}
