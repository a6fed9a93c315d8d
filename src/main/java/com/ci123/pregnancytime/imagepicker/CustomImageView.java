package com.ci123.pregnancytime.imagepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that reports its measured size, so LocalImageLoader can decode to fit (0,0 before the
 * first measure).
 */
public class CustomImageView extends ImageView {
	private Point mPoint = new Point();

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mPoint.set(getMeasuredWidth(), getMeasuredHeight());
	}

	public Point getPoint() {
		return mPoint;
	}
}
