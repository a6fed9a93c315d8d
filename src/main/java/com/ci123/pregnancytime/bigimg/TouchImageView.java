/*
 * Draws its picture through one Matrix. fitImage resets it to the scale that fits the whole
 * picture, centred. The pinch listener scales it around the fingers within mFitScale to four times
 * mFitScale, the scroll listener moves it, and applyMatrix then shifts it back so no gap is left
 * at an edge. fitImage runs on each new drawable, on a size change and on a double tap. It does
 * nothing until the view has a size and the drawable an intrinsic size. onTouchEvent feeds both
 * detectors, then tells the parent whether it may take the gesture.
 */
package com.ci123.pregnancytime.bigimg;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and drag zoom. A new picture is fitted into the view; a double tap fits it
 * again; a single tap is a click.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private Matrix mMatrix;
	/**
	 * Scale at which the whole picture fits the view; it stays 1 until fitImage has a drawable and
	 * a size, and both zoom limits are multiples of it.
	 */
	private float mFitScale = 1f;
	private Point mPoint = new Point();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// E.g. fit 0.5, current 1.8, factor 1.25: 1.8×1.25=2.25 exceeds 0.5×4=2, so factor
				// becomes 2/1.8≈1.11 and the scale lands at exactly 2.
				if (scale * factor > mFitScale * MAX_ZOOM) {
					factor = mFitScale * MAX_ZOOM / scale;
				} else if (scale * factor < mFitScale) {
					factor = mFitScale / scale;
				}
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are how far the finger moved since the last event, taken with a
				// minus sign so the picture follows the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitImage();
				return true;
			}
		});
	}

	public Point getPoint() {
		// Returns the live Point that onMeasure updates, not a copy.
		return mPoint;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's own constructor can call this before init has created mMatrix, so fitting
		// waits until the matrix exists.
		if (mMatrix != null) {
			fitImage();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mPoint.set(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change refits the picture and so drops any zoom or pan.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// a pager around may take the drag only while the picture is not zoomed
		if (getParent() != null) {
			// E.g. fit 0.5 at scale 0.5 lets a surrounding pager take the swipe, while 0.6 (above
			// 0.505) keeps it here; the 1% margin absorbs rounding after a pinch lands back on the
			// fit scale.
			getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || getScale() > mFitScale * 1.01f);
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The x scale is the whole zoom because the matrix only ever gets uniform scales and
		// translations, never a rotation.
		return values[Matrix.MSCALE_X];
	}

	private void fitImage() {
		Drawable d = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// E.g. view 1080×1920 and picture 2000×1000: min(0.54, 1.92)=0.54, so the picture is drawn
		// 1080×540 and moved down (1920−540)/2=690.
		mFitScale = Math.min((float) w / dw, (float) h / dh);
		// setScale replaces the whole matrix, discarding any earlier zoom and pan.
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((w - dw * mFitScale) / 2f, (h - dh * mFitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	/** Keeps the picture centred where it is smaller than the view and the view covered elsewhere. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the picture's bounds through the matrix to find where it now lies in view
		// coordinates.
		mMatrix.mapRect(rect);
		float dx = 0, dy = 0;
		int w = getWidth();
		int h = getHeight();
		// A picture narrower than the view is centred; a wider one only has a gap closed, e.g.
		// view width 1080 and rect 50..2000 gives dx=−50.
		if (rect.width() <= w) {
			dx = (w - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < w) {
			dx = w - rect.right;
		}
		if (rect.height() <= h) {
			dy = (h - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < h) {
			dy = h - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
