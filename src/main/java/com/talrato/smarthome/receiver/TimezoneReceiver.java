/*
 * Logs the action of each broadcast it receives and takes no other step.
 */
package com.talrato.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrato.smarthome.tools.DebugUtils;

public class TimezoneReceiver extends BroadcastReceiver {
	private static final String TAG = "TimezoneReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "timezone onReceive " + intent.getAction());
	}
}
