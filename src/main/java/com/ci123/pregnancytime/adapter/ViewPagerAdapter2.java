package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Pages over a list of views kept by reference. A view removed from the list is reported as
 * POSITION_NONE, so notifyDataSetChanged drops its page and the others move up.
 */
public class ViewPagerAdapter2 extends GuideAdapter {

	public ViewPagerAdapter2(List<View> views, Context context) {
		super(views);
	}

	@Override
	public int getItemPosition(Object object) {
		int index = views.indexOf(object);
		return index < 0 ? POSITION_NONE : index;
	}
}
