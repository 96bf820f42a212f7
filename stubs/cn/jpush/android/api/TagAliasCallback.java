// Plain stand-in for the JPush Android client SDK's TagAliasCallback, not the real library.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
