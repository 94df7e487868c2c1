/*
 * At boot, reloads the stored login and circle info into the application's login object. When
 * Baidu push is not bound, it starts JPush and asks the login object to refresh the circle list.
 */
package com.talrato.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.tools.BaiduPushUtils;
import com.talrato.smarthome.tools.DebugUtils;

public class SystemBootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = "SystemBootCompleteReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "onReceive boot complete");
		
		AppContext appContext = (AppContext)context.getApplicationContext();
		appContext.mLogin.readLoginInfo();
		appContext.mLogin.readCircleInfo();
		
		if (appContext.mLogin != null) {
			// 未绑定百度推送时启动JPush
			if (!BaiduPushUtils.hasBind(appContext)) {
				DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "jpush start");
				// The bind flag written by BaiduPushReceiver on bind and unbind decides this
				// branch, so JPush starts only while Baidu push is unbound.
				JPushInterface.init(appContext);
				// the circle list is not loaded at boot: fetch it, which then sets the tags
				appContext.mLogin.updateCircleList(null);
			}
		}
	
	}

}
