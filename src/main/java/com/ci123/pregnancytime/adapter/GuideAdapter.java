/*
 * Hands a fixed list of views to a ViewPager. instantiateItem adds the page's view to the
 * container and returns that same view as the page key. isViewFromObject checks that identity, and
 * destroyItem removes the view again. A view that already has another parent cannot be added, so
 * each listed view must be detached before its page is created.
 */
package com.ci123.pregnancytime.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the guide: one already inflated view per page.
 */
public class GuideAdapter extends PagerAdapter {

	/**
	 * Protected so subclasses can look pages up in the same list.
	 */
	protected List<View> views;

	public GuideAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
