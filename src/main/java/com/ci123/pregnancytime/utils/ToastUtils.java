package com.ci123.pregnancytime.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts. Call it on the main thread.
 */
public class ToastUtils {

	private static ToastUtils instance = null;

	private ToastUtils() {
	}

	public static synchronized ToastUtils getInstance() {
		if (instance == null) {
			instance = new ToastUtils();
		}
		return instance;
	}

	/**
	 * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	 */
	public void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
