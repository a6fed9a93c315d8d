// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The common part of the share content classes: the setters the app calls, which do nothing,
// as no share is sent here.
package com.umeng.socialize.media;

public class BaseShareContent {

	public BaseShareContent(UMImage image) {
	}

	public void setShareContent(String text) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String url) {
	}
}
