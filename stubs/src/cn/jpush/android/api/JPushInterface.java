// Stand-in for the JPush push SDK (cn.jpush.android.api), which no package registry serves.
// Only the members the app calls; they do nothing: no push service, no network.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias,
			Set<String> tags) {
	}
}
