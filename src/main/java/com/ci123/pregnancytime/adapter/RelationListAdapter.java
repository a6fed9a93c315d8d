/*
 * Shows a fixed array of relation names, one relation_item row each, reusing recycled rows.
 * getItem returns the name and the item id is the position, so a tap can be mapped straight back
 * to an entry of relations.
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
 * One row per relation name; RelationList reads the name back from the row's R.id.relation.
 */
public class RelationListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private String[] relations;

	public RelationListAdapter(Context context, String[] relations) {
		this.relations = relations;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return relations.length;
	}

	@Override
	public Object getItem(int position) {
		return relations[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.relation_item, null);
		}
		TextView relation = (TextView) view.findViewById(R.id.relation);
		// Always overwritten so a recycled row never keeps the name it showed before.
		relation.setText(relations[position]);
		return view;
	}
}
