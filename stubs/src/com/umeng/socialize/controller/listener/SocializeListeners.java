// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The listener the app passes to postShare; status 200 would mean the share was sent.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA media, int status, SocializeEntity entity);
	}
}
