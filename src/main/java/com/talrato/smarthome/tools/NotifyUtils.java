/*
 * Posts a status-bar notification that opens MainActivity when tapped, with the default sound and
 * lights, vibration, and removal on tap; clear removes every notification this app has posted.
 */
package com.talrato.smarthome.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talrato.smarthome.R;

/**
 * 通知工具类
 * 
 */
@SuppressWarnings("deprecation")
public class NotifyUtils
{

	/**
	 * 弹出通知
	 * 
	 * @param context
	 * @param tickerText 新通知来的时候，状态栏显示的文字信息
	 */
	public static void notify(Context context, String tickerText)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent it = new Intent();
		/**
		 * 【绝对重要】<b>ComponentName</b> 显式意图构造函数的第一个参数是该应用程序的包名称，第二个参数是跳转的Activity对象名称
		 */
		it.setComponent(new ComponentName("com.talrato.smarthome", "com.talrato.smarthome.ui.MainActivity"));
		// Sets the same package and class as setComponent just above, so the intent targets
		// MainActivity explicitly either way.
		it.setClassName("com.talrato.smarthome", "com.talrato.smarthome.ui.MainActivity");
		/**
		 * 【绝对重要】<b>FLAG_ACTIVITY_NEW_TASK</b> 如果设置，系统会为即将打开的这个新的Activity创建一个新的任务，而不是添加到已存在的任务。
		 */
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		/**
		 * <b>FLAG_UPDATE_CURRENT</b> 如果当前系统中已经存在一个相同的PendingIntent对象，则保留它并用新Intent的数据更新它。
		 */
		PendingIntent intent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		// 如果想实现android is ing！不间断的信息提示，将Notification.FLAG_ONGOING_EVENT传递给flags即可。
		// 如果想实现仅仅打开一次的信息提示，将Notification.FLAG_AUTO_CANCEL传递给flags即可。
		Notification n = new Notification(R.drawable.appicon, tickerText, System.currentTimeMillis());
		// The title is fixed and the body repeats the ticker text.
		n.setLatestEventInfo(context, "智慧家庭", tickerText, intent);
		// 这里使用了“|”，而不是“||”
		n.defaults |= Notification.DEFAULT_SOUND;// 添加声音提示
		n.defaults |= Notification.DEFAULT_LIGHTS; // 使用默认灯光
		// Alternating off and on times in milliseconds: wait 0, vibrate 100, pause 200, vibrate
		// 300.
		n.vibrate = new long[] { 0, 100, 200, 300 };
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		// The id is Math.random() * 10000 rounded, a value from 0 to 10000, so each call normally
		// adds a separate notification; if two calls draw the same id, the later one replaces the
		// earlier.
		nm.notify((int) Math.rint(Math.random() * 10000), n);// 通知的id
	}

	/**
	 * 清除通知栏的通知信息
	 * 
	 * @param context
	 */
	public static void clear(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels all of this app's notifications, including ones not posted through notify above.
		nm.cancelAll();
	}

}
