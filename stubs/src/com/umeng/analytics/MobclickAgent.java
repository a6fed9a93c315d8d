// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which no package registry serves.
// Only the member the app calls; it records nothing and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, String label) {
	}
}
