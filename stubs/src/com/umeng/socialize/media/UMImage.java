// Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// The image of a share; it is never loaded, as no share is sent here.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String url) {
	}

	public UMImage(Context context, int resId) {
	}
}
