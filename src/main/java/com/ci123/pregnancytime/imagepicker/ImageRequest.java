package com.ci123.pregnancytime.imagepicker;

import android.graphics.Point;

import com.ci123.pregnancytime.imagepicker.LocalImageLoader.ImageCallBack;

/**
 * One queued load of LocalImageLoader: the picture's path, the size to decode it at and whom to hand it to.
 */
public class ImageRequest {
	private String path;
	private Point size;
	private ImageCallBack callBack;

	public ImageRequest(String path, Point size, ImageCallBack callBack) {
		this.path = path;
		this.size = size;
		this.callBack = callBack;
	}

	public String getPath() {
		return path;
	}

	public Point getSize() {
		return size;
	}

	public ImageCallBack getCallBack() {
		return callBack;
	}
}
