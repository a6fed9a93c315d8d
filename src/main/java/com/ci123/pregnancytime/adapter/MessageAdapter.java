/*
 * Binds message JSON objects to message_item rows, keeping each row's child views in a ViewHolder
 * stored as the row tag so they are looked up once per inflated row. getView reads all display
 * fields first, formats the sender name according to msg_type, and shows the count only when
 * states is "0". The avatar is loaded through the shared ImageLoaderNew instance. msg_time and
 * msg_comment messages with a non-empty pic also get a thumbnail.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * This empty list is replaced by the constructor argument, which the adapter keeps and reads
	 * directly.
	 */
	private List<JSONObject> jsonList = new ArrayList<JSONObject>();
	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;

	public MessageAdapter(Context context, List<JSONObject> jsonList) {
		this.context = context;
		this.jsonList = jsonList;
		this.layoutInflater = LayoutInflater.from(this.context);
		imageLoaderTest =  ImageLoaderNew.getInstance(this.context);
		
	}

	@Override
	public int getCount() {
		return jsonList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getItemId, this returns the row's JSONObject, not the position.
		return jsonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.message_item, null);

			viewHolder = new ViewHolder();

			viewHolder.msgReplyHead = (ImageView) convertView
					.findViewById(R.id.msgReplyHead);
			viewHolder.msgReplyName = (TextView) convertView
					.findViewById(R.id.msgReplyName);
			viewHolder.msgContent = (TextView) convertView
					.findViewById(R.id.msgContent);
			viewHolder.msgReplyTime = (TextView) convertView
					.findViewById(R.id.msgReplyTime);
			viewHolder.msgReplyNum = (TextView) convertView
					.findViewById(R.id.msgReplyNum);

			viewHolder.msgImg = (ImageView) convertView.findViewById(R.id.msgImg);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// getCount already dereferences jsonList, so this check only guards the binding below.
		if(jsonList != null) {
			try {
				JSONObject jsonObject = jsonList.get(position);
				
				// Each getString throws JSONException when its key is missing. That skips the rest
				// of the binding and leaves the recycled row showing its older values.
				String msg_typeStr = jsonObject.getString("msg_type");
				String news_num = jsonObject.getString("num");
				String states = jsonObject.getString("states");

				String content = jsonObject.getString("content");
				String avatar = jsonObject.getString("avatar");
				String show_date = jsonObject.getString("view_date");
				String nickname = jsonObject.getString("nickname");
				String msgImgStr = "";
				// pic is not read for msg_relate messages, so msgImgStr stays empty for them.
				if(!msg_typeStr.equals("msg_relate")){
					msgImgStr = jsonObject.getString("pic");
				}
				
				if(msg_typeStr.equals("msg_post")){
					// msg_post names show the first sender in pink, followed by a grey suffix
					// built into the same HTML string.
					Spanned nicknameSpanned = Html.fromHtml("<font color='#FF6F84'>"+nickname+"</font><font color='#666666'>等人 </font>");
					viewHolder.msgReplyName.setText(nicknameSpanned);
				}else{
					viewHolder.msgReplyName.setText(nickname);
				}
				
				if ("0".equals(states)) {
					viewHolder.msgReplyNum.setVisibility(View.VISIBLE);
					viewHolder.msgReplyNum.setText(news_num);
				}else{
					// INVISIBLE rather than GONE keeps the count's space reserved, so the row
					// layout does not shift between read and unread states.
					viewHolder.msgReplyNum.setVisibility(View.INVISIBLE);
				}
				
				viewHolder.msgContent.setText(content);
				viewHolder.msgReplyTime.setText(show_date);
				
				imageLoaderTest.displayImage(avatar,viewHolder.msgReplyHead, com.ci123.pregnancytime.R.drawable.head_default,true,false,0);
				viewHolder.msgReplyTime.setText(show_date);
				// Only these two types show a thumbnail, and only with a non-empty pic; every
				// other case hides it, which clears a thumbnail left on a recycled row.
				if((msg_typeStr.equals("msg_time") || msg_typeStr.equals("msg_comment")) && (msgImgStr != null && msgImgStr.length() != 0)){
					viewHolder.msgImg.setVisibility(View.VISIBLE);
					
					imageLoaderTest.displayImage(msgImgStr,viewHolder.msgImg, com.ci123.pregnancytime.R.drawable.post_image_default,false,false,0);
				}else{
					viewHolder.msgImg.setVisibility(View.GONE);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	public class ViewHolder {
		private ImageView msgReplyHead;
		private TextView msgReplyName;
		private TextView msgContent;
		private TextView msgReplyTime;
		private TextView msgReplyNum;
		private ImageView msgImg;
	}

}
