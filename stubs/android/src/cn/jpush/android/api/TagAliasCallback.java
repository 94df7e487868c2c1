// Stand-in for the JPush push SDK's TagAliasCallback (cn.jpush.android.api), which no registry
// serves. Answers JPushInterface.setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0: the alias and tags are set. */
	void gotResult(int code, String alias, Set<String> tags);
}
