package com.ci123.pregnancytime.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The circles of the 圈子 tab in the order of orderList, each looked up by id in maps:
 * {id, name, type, img}. The row keeps id and type in hidden TextViews (ItemId, type) that
 * QuanFragment reads back on a tap.
 */
public class QuanListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;
	private Map<String, JSONObject> maps;
	private List<String> orderList;

	public QuanListAdapter(Activity activity, Map<String, JSONObject> maps, List<String> orderList) {
		this.maps = maps;
		this.orderList = orderList;
		this.layoutInflater = LayoutInflater.from(activity);
		imageLoaderTest = ImageLoaderNew.getInstance(activity);
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(orderList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * QuanFragment calls this on pause to leave a drag (reorder) mode. Nothing in the app starts
	 * such a mode, so no row ever shows a drag handle and there is nothing to hide.
	 */
	public void hideDragImg() {
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.quan_item, null);
			viewHolder.icon = (ImageView) view.findViewById(R.id.ItemImage);
			viewHolder.title = (TextView) view.findViewById(R.id.ItemTitle);
			viewHolder.id = (TextView) view.findViewById(R.id.ItemId);
			viewHolder.type = (TextView) view.findViewById(R.id.type);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		String id = orderList.get(position);
		JSONObject jsonObject = maps.get(id);
		viewHolder.id.setText(id);
		viewHolder.title.setText(jsonObject.optString("name"));
		viewHolder.type.setText(jsonObject.optString("type"));
		imageLoaderTest.displayImage(jsonObject.optString("img"), viewHolder.icon, R.drawable.ic_launcher, false, false, 0);
		return view;
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView id;
		TextView type;
	}
}
