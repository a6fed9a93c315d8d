package com.ci123.pregnancytime.imagepicker;

import android.content.Context;
import android.widget.GridView;

import java.util.List;

/**
 * PostSuccess declares a field of this type and never builds one; it is the picked-photo grid.
 */
public class PicGridAdapter extends GridAdapter {

	public PicGridAdapter(Context context, List<String> pathList, GridView gridView, int maxNum) {
		super(context, pathList, gridView, maxNum);
	}
}
