/*
 * A wheel that draws the rows around currentItem, shifted by scrollingOffset pixels. Drags call
 * doScroll directly, while flings and snaps run the Scroller and let animationHandler feed each 16
 * ms change in position into doScroll. doScroll turns each whole item height of offset into a
 * change of currentItem, which notifies the change listeners, and keeps the rest as the offset. A
 * lift without a fling, or an animation that ends off center, calls justify, which animates to
 * offset 0. isScrollingPerformed makes the scroll listeners hear one start and one finish for each
 * scroll.
 */
package com.ci123.pregnancytime.time;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A vertical wheel: shows the items of a WheelAdapter, scrolls with touch and fling and snaps to an item.
 */
public class WheelView extends View {

	private static final int SCROLLING_DURATION = 300;
	private static final int FRAME_DELAY = 16;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean isCyclic = false;

	private int itemHeight;
	/**
	 * Pixel shift of the rows from rest; positive draws them lower, towards earlier items.
	 * doScroll keeps it under one item height, and at the ends of a non-cyclic list at most half
	 * an item.
	 */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	/**
	 * Last Y read from the Scroller; it is reset to 0 before each fling or snap because both start
	 * at 0.
	 */
	private int lastScrollY;

	private Paint textPaint;
	private Paint linePaint;
	private GestureDetector gestureDetector;
	private Scroller scroller;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#DDDDDD"));
		linePaint.setStrokeWidth(2);
		// At a text scale of 2, 18 sp is 36 px, giving (int)(36 * 2.2) = 79 px per row.
		itemHeight = (int) (textSize * 2.2f);
		gestureDetector = new GestureDetector(context, gestureListener);
		// GestureDetector stops reporting scrolls after a long press, so a drag after holding
		// still would not move the wheel.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context, new DecelerateInterpolator());
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		// Keeps the index in range without notifying listeners: item 10 with a new count of 5
		// becomes 4, and a count of 0 gives 0.
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// Out-of-range indexes wrap on a cyclic wheel: -1 with 12 items becomes 11, and 13
			// becomes 1.
			while (index < 0) {
				index += count;
			}
			index %= count;
		}
		scrollingOffset = 0;
		changeCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		// Redraws even when the index is unchanged, because setCurrentItem may just have zeroed
		// the offset.
		if (index == currentItem) {
			invalidate();
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		int maxLength = adapter == null ? -1 : adapter.getMaximumLength();
		// Room for maxLength + 2 digit widths, or 6 when the adapter gives no positive length.
		width += (int) (textPaint.measureText("0") * (maxLength > 0 ? maxLength + 2 : 6));
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int centerY = getHeight() / 2;
		int centerX = getWidth() / 2;
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		if (count == 0) {
			return;
		}
		// ascent is negative, so this offset centers the text vertically on its row's y.
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		// One extra row on each side (i from -3 to 3 for 5 visible) fills the gap while rows slide
		// in.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				while (index < 0) {
					index += count;
				}
				index %= count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			float distance = Math.abs(y - centerY);
			textPaint.setColor(distance < itemHeight / 2 ? Color.parseColor("#333333") : Color.parseColor("#AAAAAA"));
			canvas.drawText(text, centerX, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return true;
		}
		// A fling ends in the animation, which snaps on its own; other lifts snap here.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			// A touch catches a moving wheel; isScrollingPerformed stays true, so no second start
			// is reported.
			if (isScrollingPerformed) {
				scroller.forceFinished(true);
				animationHandler.removeMessages(0);
			}
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the last point minus the new one, so the negation makes a downward drag
			// positive.
			doScroll((int) -distanceY);
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			int max = Integer.MAX_VALUE / 2;
			scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -max, max);
			animationHandler.removeMessages(0);
			animationHandler.sendEmptyMessageDelayed(0, FRAME_DELAY);
			return true;
		}
	};

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Moves the items by delta pixels (positive: down, towards the earlier items).
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		scrollingOffset += delta;
		// With 79 px rows and offset 170, steps is 2 and 12 px remain. Non-cyclic at item 1, pos
		// -1 is clamped to 0 with steps 1, and 91 px is then cut to 39.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (isCyclic) {
			while (pos < 0) {
				pos += count;
			}
			pos %= count;
		} else {
			boolean clamped = false;
			if (pos < 0) {
				steps = currentItem;
				pos = 0;
				clamped = true;
			} else if (pos >= count) {
				steps = currentItem - count + 1;
				pos = count - 1;
				clamped = true;
			}
			// Reaching an end stops a running fling.
			if (clamped && !scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}
		// Listeners run inside changeCurrentItem and can reset scrollingOffset through
		// setCurrentItem, so the value is kept aside.
		int offset = scrollingOffset;
		changeCurrentItem(pos);
		scrollingOffset = offset - steps * itemHeight;
		if (!isCyclic) {
			if (pos == 0 && scrollingOffset > itemHeight / 2) {
				scrollingOffset = itemHeight / 2;
			} else if (pos == count - 1 && scrollingOffset < -itemHeight / 2) {
				scrollingOffset = -itemHeight / 2;
			}
		}
		invalidate();
	}

	/**
	 * Snaps to the nearest item.
	 */
	private void justify() {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int offset = scrollingOffset;
		// Beyond half an item the neighbour is nearer: offset 50 with 79 px rows snaps through
		// -29, and doScroll then receives +29, reaching 79, one item up, with offset 0.
		if (Math.abs(offset) > itemHeight / 2) {
			boolean hasNext = isCyclic || (offset < 0 ? currentItem < count - 1 : currentItem > 0);
			if (hasNext) {
				offset += offset < 0 ? itemHeight : -itemHeight;
			}
		}
		lastScrollY = 0;
		if (offset != 0) {
			scroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION);
			animationHandler.removeMessages(0);
			animationHandler.sendEmptyMessageDelayed(0, FRAME_DELAY);
		} else {
			finishScrolling();
		}
	}

	private Handler animationHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean running = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// The Scroller runs opposite to doScroll's direction, so the difference is taken as
			// last minus current.
			int delta = lastScrollY - currY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// doScroll may force-finish the Scroller at a list end; the wheel then snaps or
			// finishes here.
			if (running && !scroller.isFinished()) {
				sendEmptyMessageDelayed(0, FRAME_DELAY);
			} else if (scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};
}
