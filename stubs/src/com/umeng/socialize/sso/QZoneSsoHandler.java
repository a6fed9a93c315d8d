// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The Qzone sign-in handler the app registers; it does nothing here.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId) {
	}
}
