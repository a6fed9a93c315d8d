// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
package com.umeng.socialize.media;

public class CircleShareContent extends BaseShareContent {

	public CircleShareContent(UMImage image) {
		super(image);
	}
}
