/*
 * Draws a gray dashed stroke, one density-independent pixel thick, through the middle of the view
 * along its longer side; a square view gets a horizontal line.
 */
package com.ci123.pregnancytime.mywidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dashed divider: horizontal when wider than high, vertical otherwise.
 */
public class DashedLine extends View {
	private Paint paint;
	private Path path = new Path();

	public DashedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFCCCCCC);
		paint.setStrokeWidth(density);
		// Dashes are 4dp long with 3dp gaps; at density 2 that is 8 pixels on and 6 off.
		paint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 3 * density }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// The path is reused across draws, so it is reset to keep old segments from piling up.
		path.reset();
		if (w >= h) {
			path.moveTo(0, h / 2f);
			path.lineTo(w, h / 2f);
		} else {
			path.moveTo(w / 2f, 0);
			path.lineTo(w / 2f, h);
		}
		canvas.drawPath(path, paint);
	}
}
