/*
 * Shows a fixed array of circle names as cells. selectItem holds the highlighted position, and
 * getView sets both the text colour and the background on every call. That way a recycled cell
 * always drops the highlight of the position it showed before.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancytime.R;

/**
 * The circle picker of PostPublishNew: one cell per circle name, the chosen one highlighted.
 */
public class PubQuanAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private String[] items;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectItem is called.
	 */
	private int selectItem = -1;

	public PubQuanAdapter(Context context, String[] items) {
		this.items = items;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void setSelectItem(int selectItem) {
		// Only stored; visible cells repaint with the new highlight when the grid next asks
		// getView for them.
		this.selectItem = selectItem;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.pubquan_item, null);
		}
		TextView name = (TextView) view.findViewById(R.id.quan_name);
		name.setText(items[position]);
		// Compared by position, e.g. setSelectItem(2) highlights the third name in items.
		if (position == selectItem) {
			name.setTextColor(0xffffffff);
			name.setBackgroundColor(0xff4fd4dd);
		} else {
			name.setTextColor(0xff6d6153);
			name.setBackgroundColor(0xffffffff);
		}
		return view;
	}
}
