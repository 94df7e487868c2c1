/*
 * Forwards a JPush custom message, its text and its extras, as a new broadcast that MainActivity
 * listens for; no other action is handled.
 */
package com.talrato.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.talrato.smarthome.ui.MainActivity;

/**
 * Hands a JPush custom message on to MainActivity.JPushReceiver, only while MainActivity is in
 * front.
 */
public class JPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Messages that arrive while MainActivity is not in front, and all other JPush actions,
		// are dropped rather than queued.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isForeground) {
			Intent msgIntent = new Intent(MainActivity.JPUSH_RECEIVED_ACTION);
			msgIntent.putExtra(MainActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			msgIntent.putExtra(MainActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			context.sendBroadcast(msgIntent);
		}
	}
}
