/*
 * Registers the signed-in user's circles as JPush tags, one tag per circle id, and logs the result
 * the push service reports back.
 */
package com.talrato.smarthome.tools;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.bean.Circle;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JPush的静态方法汇集，设定tag等操作
 * @hide
 */
public class JPushUtils {
	
	static final String TAG = "JPushUtils";
	
	/**
	 * 设置tags
	 * @param appContext
	 */
	public static void updateTag(AppContext appContext)
	{
		// Nothing is sent until the login reports that its circles are ready.
		if(!appContext.mLogin.circleOk())
			return;
		
		// The set drops duplicate circle ids while keeping list order; circle 12 becomes tag
		// cid_12. A null list sends an empty tag set.
		Set<String> tags = new LinkedHashSet<String>();
		if(appContext.mLogin.mCircleList != null){
			for (int i=0;i<appContext.mLogin.mCircleList.length;i++) {
				Circle circle = appContext.mLogin.mCircleList[i];
				tags.add("cid_"+circle.cid);
			}
		}
		
		JPushInterface.setAliasAndTags(appContext, null, tags, mTagsCallback);
		DebugUtils.output(appContext, DebugUtils.MODE_ALL, TAG, "updateTag:" + tags);
	}
	
	private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			// Only logged; no retry is scheduled here.
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};
}
