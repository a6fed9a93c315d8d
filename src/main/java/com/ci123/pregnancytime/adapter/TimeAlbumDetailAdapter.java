/*
 * Binds a caller-owned list of picture objects to timealbumdetail_item rows: the date text, the
 * picture loaded through ImageLoaderNew, and the caption, hidden when empty. Each bind also puts a
 * click listener on the picture that starts ImageShow with the picture's url and type 2. ImageShow
 * looks that url up in TimeAlbumDetail.bigPicList to choose its first page. If the url is not in
 * that list, the viewer shows this one picture alone. The context is cast to Activity on each tap
 * for the zoom transition.
 */
package com.ci123.pregnancytime.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.bigimg.ImageShow;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.List;

import org.json.JSONObject;

/**
 * The pictures of one month, one row per picture {url, content, show_date}: its date, the picture
 * at full width and its caption. A tap on the picture opens it big (ImageShow type 2, the gallery
 * of TimeAlbumDetail.bigPicList).
 */
public class TimeAlbumDetailAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;
	private List<JSONObject> jsonList;

	public TimeAlbumDetailAdapter(Context context, List<JSONObject> jsonList) {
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
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.timealbumdetail_item, null);
			viewHolder.date = (TextView) view.findViewById(R.id.album_pic_date);
			viewHolder.pic = (ImageView) view.findViewById(R.id.album_pic);
			viewHolder.content = (TextView) view.findViewById(R.id.album_pic_content);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		JSONObject jsonObject = jsonList.get(position);
		// Final so the picture's click listener captures this row's url rather than one from a
		// later bind of the same recycled row.
		final String url = jsonObject.optString("url");
		String content = jsonObject.optString("content");
		viewHolder.date.setText(jsonObject.optString("show_date"));
		imageLoaderTest.displayImage(url, viewHolder.pic, R.drawable.post_image_default, false, true, 1);
		// GONE makes an empty caption take no space; the other branch sets VISIBLE again because a
		// reused row may have been hidden for an earlier picture.
		if ("".equals(content)) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			viewHolder.content.setText(content);
			viewHolder.content.setVisibility(View.VISIBLE);
		}
		viewHolder.pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ImageShow.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				// Started without a request code, so nothing is answered back from ImageShow.
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.zoom_in_pre, R.anim.zoom_out_pre);
			}
		});
		return view;
	}

	private class ViewHolder {
		TextView date;
		ImageView pic;
		TextView content;
	}
}
