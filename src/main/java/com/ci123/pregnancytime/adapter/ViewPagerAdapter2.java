package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of views kept by reference. A view removed from the list is reported as
 * POSITION_NONE, so notifyDataSetChanged drops its page and the others move up.
 */
public class ViewPagerAdapter2 extends PagerAdapter {

	private List<View> views;

	public ViewPagerAdapter2(List<View> views, Context context) {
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
	public int getItemPosition(Object object) {
		int index = views.indexOf(object);
		return index < 0 ? POSITION_NONE : index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
