// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// No sharing app (WeChat, QQ) is installed here, so every share is reported to the caller's
// listener as one that did not happen: onStart, then onComplete with status 40000 (never 200).
// Nothing goes over the network.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent content) {
	}

	public void postShare(Context context, SHARE_MEDIA media,
			SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(media, 40000, new SocializeEntity());
	}
}
