/*
 * Dragging down at the top of the list grows the header; releasing it past its full content height
 * starts a refresh that calls onRefresh, and a shorter release collapses it. Loading more starts
 * when scrolling goes idle with the last row shown, or when the footer is tapped, and it calls
 * onLoadMore. mPullRefreshing and mPullLoading block repeats, and a refresh also blocks loading;
 * they are cleared only by stopRefresh and stopLoadMore, which the listener's owner must call when
 * its work ends. The header's visible height is the layout height of its content view, read by
 * getVisibleHeight and written, never below 0, by setVisibleHeight.
 */
package com.ci123.pregnancytime.mywidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ci123.pregnancytime.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with a pull-to-refresh header (always position 0) and a load-more footer.
 * setHeaderHeight() opens the header in the refreshing state and calls onRefresh().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	private IXListViewListener mListViewListener;
	/**
	 * -1 means no gesture is being tracked; it is set on ACTION_DOWN and reset on UP or CANCEL, so
	 * a MOVE that arrives without a DOWN starts from its own point with a delta of 0.
	 */
	private float mLastY = -1;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Full header height taken from the layout. It is the release threshold for a refresh and the
	 * height shown while refreshing, so it must be read before setVisibleHeight(0) collapses the
	 * content.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private LinearLayout mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	/**
	 * The footer content shows only when this and mEnablePullLoad are both true; startLoadMore
	 * checks both as well.
	 */
	private boolean mFooterDisplay = true;
	private boolean mPullLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		// The content, not the header itself, takes the visible height: a list child of height 0 is
		// measured as if it had none.
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
		setVisibleHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		updateFooter();
		// The list is its own scroll listener; a later setOnScrollListener call replaces it, and
		// load-on-scroll stops.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		updateFooter();
	}

	/** false: no more to load, the footer shows nothing. */
	public void setPullLoadEnableInVisiable(boolean enable) {
		setPullLoadEnable(enable);
	}

	public void setFooterDisplay(boolean display) {
		mFooterDisplay = display;
		updateFooter();
	}

	public void setHeadBackgroundColor(String color) {
		mHeaderView.setBackgroundColor(Color.parseColor(color));
	}

	public void setFootBackgroundColor(String color) {
		mFooterView.setBackgroundColor(Color.parseColor(color));
	}

	@SuppressLint("SimpleDateFormat")
	public void setLastUpdateTime(String millis) {
		// millis must be a decimal count of epoch milliseconds; anything else throws
		// NumberFormatException.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis)));
		mHeaderTime.setText("最后更新：" + time);
	}

	/** Refresh from code: shows the header refreshing and calls onRefresh(). */
	public void setHeaderHeight() {
		// The flag is set first, so touch moves stop resizing the header and startLoadMore refuses
		// while refreshing.
		mPullRefreshing = true;
		setVisibleHeight(mHeaderViewHeight);
		mHeaderHint.setText("正在刷新...");
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	public void stopRefresh() {
		// Without a refresh running this does nothing, so extra calls are harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setVisibleHeight(0);
			mHeaderHint.setText("下拉刷新");
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
			mFooterProgress.setVisibility(View.GONE);
		}
	}

	private void updateFooter() {
		mFooterContent.setVisibility(mEnablePullLoad && mFooterDisplay ? View.VISIBLE : View.GONE);
	}

	private void startLoadMore() {
		// Loading starts only when no load or refresh is running and the footer is enabled and
		// displayed.
		if (mPullLoading || mPullRefreshing || !mEnablePullLoad || !mFooterDisplay) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights become 0: with 20 px shown, a move of -54 px gives 20 + (-30) = -10,
		// stored as 0.
		lp.height = height < 0 ? 0 : height;
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// The header grows at 1/1.8 of the finger's movement: a 90 px drag adds (int)(90 /
				// 1.8) = 50 px.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / 1.8f));
				mHeaderHint.setText(getVisibleHeight() > mHeaderViewHeight ? "松开刷新数据" : "下拉刷新");
				// Keeps the list pinned at the top, so the finger resizes the header instead of
				// scrolling rows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Past full height the release starts a refresh; otherwise the header collapses.
			// mEnablePullRefresh is checked again because it may be turned off during a drag.
			if (!mPullRefreshing && getVisibleHeight() > 0) {
				if (mEnablePullRefresh && getVisibleHeight() > mHeaderViewHeight) {
					setHeaderHeight();
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and the footer, so this is true once the footer row is on
		// screen.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
