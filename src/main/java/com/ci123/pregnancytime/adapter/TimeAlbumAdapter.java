/*
 * Binds a caller-owned list of month objects to timealbum_item rows whose child views sit in a
 * ViewHolder. Each cover is loaded through the shared ImageLoaderNew, and every bind gives the row
 * a click listener that starts the month's detail screen. The context is cast to Activity on each
 * tap, so startActivityForResult and the transition need an Activity here. The answer to request
 * 10 then reaches that activity's onActivityResult.
 */
package com.ci123.pregnancytime.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.TimeAlbumDetail;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.List;

import org.json.JSONObject;

/**
 * The months of the cloud album, one row per month object {year, month, num, cover}. A tap on a
 * month opens TimeAlbumDetail with its year and month, for request 10 of TimeAlbum.
 */
public class TimeAlbumAdapter extends BaseAdapter {

	private static final int ALBUM_DETAIL_REQUEST = 10;
	private Context context;
	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;
	private List<JSONObject> jsonList;

	public TimeAlbumAdapter(Context context, List<JSONObject> jsonList) {
		this.context = context;
		this.jsonList = jsonList;
		this.layoutInflater = LayoutInflater.from(context);
		imageLoaderTest = ImageLoaderNew.getInstance(context);
	}

	@Override
	public int getCount() {
		return jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		return jsonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (view == null) {
			// The holder is stored on the row with setTag, so a recycled row skips the
			// findViewById lookups.
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.timealbum_item, null);
			viewHolder.cover = (ImageView) view.findViewById(R.id.month_cover);
			viewHolder.title = (TextView) view.findViewById(R.id.month_title);
			viewHolder.num = (TextView) view.findViewById(R.id.month_num);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		JSONObject jsonObject = jsonList.get(position);
		// Final so the listener created below captures this row's year and month; a recycled row
		// gets a new listener, so a tap never opens the month it showed before.
		final String year = jsonObject.optString("year");
		final String month = jsonObject.optString("month");
		// Values are shown as stored, e.g. month "5" gives 年5月 with no zero padding.
		viewHolder.title.setText(year + "年" + month + "月");
		// The "0" fallback applies only when "num" is missing or null, giving 共0张.
		viewHolder.num.setText("共" + jsonObject.optString("num", "0") + "张");
		imageLoaderTest.displayImage(jsonObject.optString("cover"), viewHolder.cover, R.drawable.post_image_default, false, false, 0);
		// Set on every bind, replacing the listener a reused row had for its previous month.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TimeAlbumDetail.class);
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				((Activity) context).startActivityForResult(intent, ALBUM_DETAIL_REQUEST);
				((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		return view;
	}

	private class ViewHolder {
		ImageView cover;
		TextView title;
		TextView num;
	}
}
