/*
 * Adapts a caller-owned list of comment JSON objects. The constructor reads the stored "qq_uid"
 * once. getView compares it with each comment's "user_id" to choose between the stored relation
 * and 我. Missing keys come out as "" through optString, so a comment without content shows only
 * the relation and the full-width colon.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * The comments of a timeline entry, one row per {relation, content, user_id}, shown as
 * relation + "：" + content; one's own comments are labelled 我.
 */
public class CommentAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<JSONObject> jsonList;
	private String qq_uid = "";

	public CommentAdapter(Context context, List<JSONObject> jsonList) {
		this.jsonList = jsonList;
		this.layoutInflater = LayoutInflater.from(context);
		// Read once here, so a change of the stored id after construction is not seen by this
		// adapter.
		qq_uid = Utils.getSharedPreferences(context, "qq_uid");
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
		if (view == null) {
			view = layoutInflater.inflate(R.layout.comment_item, null);
		}
		TextView comment = (TextView) view.findViewById(R.id.comment_text);
		JSONObject jsonObject = jsonList.get(position);
		String relation = jsonObject.optString("relation");
		// The match is plain string equality; optString turns a numeric user_id 42 into "42", so
		// it still matches a stored "42".
		if (qq_uid.equals(jsonObject.optString("user_id"))) {
			relation = "我";
		}
		comment.setText(relation + "：" + jsonObject.optString("content"));
		return view;
	}
}
