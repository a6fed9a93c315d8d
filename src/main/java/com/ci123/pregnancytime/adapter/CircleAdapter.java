/*
 * Wraps a caller-owned list of Circle objects for a list view. getView reuses a recycled row when
 * one is given, writes the circle's name and colours it by comparing the circle's id with
 * selectedId. The adapter never notifies itself, so a new selection only shows once the list
 * redraws its rows.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.model.Circle;

import java.util.List;

/**
 * The circles of PostList's title popup, one row per circle name; the circle whose id was given to
 * setSelectedItem is highlighted.
 */
public class CircleAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Circle> circles;
	private String selectedId = "";

	public CircleAdapter(Context context, List<Circle> circles) {
		this.circles = circles;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void setSelectedItem(String qid) {
		// Only stored here; rows already on screen keep their colour until the list asks getView
		// for them again.
		this.selectedId = qid;
	}

	@Override
	public int getCount() {
		return circles.size();
	}

	@Override
	public Object getItem(int position) {
		return circles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.circle_item, null);
		}
		TextView name = (TextView) view.findViewById(R.id.circle_name);
		Circle circle = circles.get(position);
		name.setText(circle.getName());
		// A colour is set in both branches because a recycled row may still carry the highlight of
		// the circle it showed before.
		if (circle.getId().equals(selectedId)) {
			name.setTextColor(0xffff6f84);
		} else {
			name.setTextColor(0xff6d6153);
		}
		return view;
	}
}
