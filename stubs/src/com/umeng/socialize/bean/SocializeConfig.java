// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The platform set-up calls the app makes; they do nothing, as there is no sharing app here.
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.sso.QZoneSsoHandler;

public class SocializeConfig {

	public void supportWXCirclePlatform(Context context, String appId,
			String contentUrl) {
	}

	public void supportWXPlatform(Context context, String appId,
			String contentUrl) {
	}

	public void supportQQPlatform(Activity activity, boolean needShareContent,
			String contentUrl) {
	}

	public void setSsoHandler(QZoneSsoHandler handler) {
	}
}
