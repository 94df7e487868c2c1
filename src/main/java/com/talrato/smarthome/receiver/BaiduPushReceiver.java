/*
 * Handles callbacks from the Baidu Frontia push service. Every callback logs its arguments and
 * passes one line to updateContent, which appends it with a time stamp to the shared text log in
 * BaiduPushUtils.logStringCache. onBind and onUnbind record the bind state only when errorCode is
 * 0. A pass-through message of the form [prefix_uid]content raises a notification and a
 * talrato.action.refresh broadcast unless its uid matches the logged-in user.
 */
package com.talrato.smarthome.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppLogin;
import com.talrato.smarthome.tools.BaiduPushUtils;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.NotifyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushReceiver extends FrontiaPushMessageReceiver {

	public static final String TAG = "BaiduPushReceiver";

	/** 绑定到百度云推送服务 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, responseString);

		// A failed bind leaves the stored flag as it was; SystemBootCompleteReceiver reads this
		// flag at boot to decide whether to start JPush.
		if (errorCode == 0) {
			BaiduPushUtils.setBind(context, true);
		}

		updateContent(context, responseString);
	}

	/** 接收透传消息 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "receive push message=\"" + message
				+ "\" customContentString=" + customContentString;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, messageString);

		// 检查自定义内容中的mykey
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject customJson = new JSONObject(customContentString);
				customJson.isNull("mykey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		updateContent(context, message);

		// message format: [prefix_uid]content
		int tailPos = message.indexOf(']');
		if (tailPos > 0) {
			AppContext appContext = (AppContext) context.getApplicationContext();
			String sid = "";
			String[] strings = message.substring(1, tailPos)
					.split("_");
			
			// Any other number of underscore-separated parts leaves sid as the empty string for
			// the sender check below.
			if (strings.length == 2) {
				sid = strings[1];
			}

			// When no login object exists yet, one is obtained and filled from the stored login
			// and circle info before the sender check.
			if (appContext.mLogin == null) {
				appContext.mLogin = AppLogin.getInstance(appContext);
				appContext.mLogin.readLoginInfo();
				appContext.mLogin.readCircleInfo();
			}

			if (appContext.mLogin != null) {
				// Skip the notification for messages sent by the current user
				if (!sid.equalsIgnoreCase(appContext.mLogin.mUser.uid)) {

					String content = message.substring(tailPos + 1, message.length());
					NotifyUtils.notify(context, content);

					// A plain broadcast with no extras; receivers registered for this action learn
					// only that something arrived, not what it was.
					Intent refreshIntent = new Intent("talrato.action.refresh");
					context.sendBroadcast(refreshIntent);
				}
			}
		}
	}

	/** 通知点击的回调函数 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, notifyString);

		// 检查自定义内容中的mykey
		if (!TextUtils.isEmpty(customContentString)) {
			try {
				JSONObject customJson = new JSONObject(customContentString);
				customJson.isNull("mykey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		updateContent(context, notifyString);
	}

	/** setTags() 的回调函数 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, responseString);

		updateContent(context, responseString);
	}

	/** delTags() 的回调函数 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, responseString);

		updateContent(context, responseString);
	}

	/** listTags() 的回调函数 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, responseString);

		updateContent(context, responseString);
	}

	/** 解除绑定的回调函数 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, responseString);

		// 解绑定成功，设置未绑定flag，
		if (errorCode == 0) {
			BaiduPushUtils.setBind(context, false);
		}

		updateContent(context, responseString);
	}

	/**
	 * Builds the new log text from the cached text, a newline when the cache already holds text,
	 * an HH-mm-ss time stamp and the content, e.g. 14-05-09: onUnbind errorCode=0 ..., and then
	 * stores it back in the cache.
	 */
	private void updateContent(Context context, String content) {
		DebugUtils.output(context, DebugUtils.MODE_ALL, TAG, "updateContent");
		String logText = "" + BaiduPushUtils.logStringCache;

		if (!logText.equals("")) {
			logText += "\n";
		}

		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
		logText += sDateFormat.format(new Date()) + ": ";
		logText += content;

		BaiduPushUtils.logStringCache = logText;
	}
}
