/*
 * Handles a reminder broadcast by reloading the stored login and circle info into the
 * application's shared login object, then logs the intent action together with a friendly
 * description of the current time.
 */
package com.talrato.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.TimeUtils;

import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {
	private static final String TAG = "talrato-ReminderReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AppContext appContext = (AppContext)context.getApplicationContext();
		appContext.mLogin.readLoginInfo();			
		appContext.mLogin.readCircleInfo();
		
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "reminder onReceive action:" + intent.getAction()
				+ " " + TimeUtils.getTimeFriendlyDescription(Calendar.getInstance().getTimeInMillis()));
	}
}
