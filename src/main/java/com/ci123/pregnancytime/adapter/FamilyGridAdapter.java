package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancytime.R;

import java.util.List;

/**
 * The relations still open in a baby's family, one cell per relation id. Ids 1..18 follow the
 * table of RelationList (id = position + 1); any other id, such as 100, is another relative.
 */
public class FamilyGridAdapter extends BaseAdapter {

	private static final String[] RELATIONS = new String[]{"爸爸","妈妈", "爷爷","奶奶",
			"外公","外婆",
			"舅舅","舅妈", "姨夫","姨妈",
			"姑父","姑妈", "叔叔","阿姨",
			"哥哥","姐姐","干爸","干妈"};
	private LayoutInflater layoutInflater;
	private List<Integer> relateIds;

	public FamilyGridAdapter(Context context, List<Integer> relateIds) {
		this.relateIds = relateIds;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return relateIds.size();
	}

	@Override
	public Object getItem(int position) {
		return relateIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.family_grid_item, null);
		}
		TextView name = (TextView) view.findViewById(R.id.grid_relation);
		int relateId = relateIds.get(position);
		if (relateId >= 1 && relateId <= RELATIONS.length) {
			name.setText(RELATIONS[relateId - 1]);
		} else {
			name.setText("其他亲友");
		}
		return view;
	}
}
