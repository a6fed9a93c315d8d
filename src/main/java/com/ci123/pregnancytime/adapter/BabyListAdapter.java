/*
 * Binds a list of baby records, held as JSON objects, to rows inflated from babylist_item, and
 * keeps each row's child views in a holder stored as the view's tag so a reused row skips the
 * lookups. For each position it sets the host marker and the boy or girl icon from string flags,
 * loads the avatar through the shared ImageLoaderNew instance, and fills in the nickname, a record
 * line and the baby id.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;
	/**
	 * The caller's list is stored as given, not copied, so its current size is what getCount
	 * reports.
	 */
	private List<JSONObject> data;
	
	public BabyListAdapter(Context context, List<JSONObject> data){
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(this.context);
		imageLoaderTest = ImageLoaderNew.getInstance(context);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return 0;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {

		final ViewHolder viewHolder;
		// A null view means nothing can be reused: inflate a new row, look up its children once
		// and keep them in the tag; otherwise take the holder back from the tag.
		if(view == null){
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.babylist_item, null);
			viewHolder.headView = (ImageView)view.findViewById(R.id.head);
			viewHolder.girl = (ImageView)view.findViewById(R.id.girl);
			viewHolder.boy = (ImageView)view.findViewById(R.id.boy);
			viewHolder.host = (ImageView)view.findViewById(R.id.host);
			viewHolder.nickName = (TextView)view.findViewById(R.id.nickname);
			viewHolder.record = (TextView)view.findViewById(R.id.record);
			viewHolder.babyId = (TextView)view.findViewById(R.id.baby_id);
			view.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)view.getTag();
		}
		// A missing key makes getString throw JSONException, which skips every setter after it for
		// this row.
		try {
			JSONObject jsonObject = data.get(i);
			if(jsonObject.getString("is_create").equals("1")){
				viewHolder.host.setVisibility(View.VISIBLE);
			}else{
				viewHolder.host.setVisibility(View.GONE);				
			}
			// Only the exact string "1" shows the boy icon; any other value shows the girl icon.
			if(jsonObject.getString("sex").equals("1")){
				viewHolder.boy.setVisibility(View.VISIBLE);
				viewHolder.girl.setVisibility(View.GONE);			
			}else {
				viewHolder.girl.setVisibility(View.VISIBLE);			
				viewHolder.boy.setVisibility(View.GONE);
			}
			imageLoaderTest.displayImage(jsonObject.getString("avatar"), viewHolder.headView, R.drawable.addbaby_info_default_head,true,false,0);
			viewHolder.nickName.setText(jsonObject.getString("nickname"));
			// The record line puts view_date and time_line into fixed Chinese text, e.g. view_date
			// "3个月" and time_line "12" give "今天3个月啦！共12条记录".
			viewHolder.record.setText("今天"+jsonObject.getString("view_date")+"啦！"+"共"+jsonObject.getString("time_line")+"条记录");
			viewHolder.babyId.setText(jsonObject.getString("baby_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return view;
	}

	
	private class ViewHolder{
		ImageView headView;
		ImageView girl;
		ImageView boy;
		ImageView host;
		TextView nickName;
		TextView record;
		TextView babyId;
	}
}
