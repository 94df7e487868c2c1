// Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api), which no registry serves
// and whose service cannot be reached here. It keeps the state it is given and names the broadcast
// with which the service hands a custom message to the app.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	/** The service's broadcast of a custom message, with EXTRA_MESSAGE and EXTRA_EXTRA. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean sInited = false;
	private static boolean sResumed = false;
	private static String sAlias;
	private static Set<String> sTags;

	public static void init(Context context) {
		sInited = true;
	}

	public static void onResume(Context context) {
		sResumed = true;
	}

	public static void onPause(Context context) {
		sResumed = false;
	}

	/** Keeps the alias and tags and answers the callback with 0 (success). */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		sAlias = alias;
		sTags = tags;
		// Answers at once with 0, so setting never fails here; the real SDK answers later, after
		// its server replies.
		if (callback != null)
			callback.gotResult(0, alias, tags);
	}
}
