// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {

	public QZoneShareContent(UMImage image) {
		super(image);
	}
}
