// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The share targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN_CIRCLE, WEIXIN, QQ, QZONE
}
