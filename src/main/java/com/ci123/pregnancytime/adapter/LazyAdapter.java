/*
 * Binds a list of post JSON objects to rows of the bbs_item layout, keeping each row's child views
 * in a ViewHolder stored as the row tag. getView reads the row's fields and uses a compact
 * one-line layout when post_type is "1" and a full layout otherwise. Full rows build an HTML title
 * whose img tags imageGetter resolves into 18dp drawables. selectedIds, given to the constructor
 * or replaced by setSelectItem, is checked on every bind to colour titles and set selected state.
 * topNum, set by setTopNum, marks where the leading block of type "1" rows ends so their divider
 * lines can be drawn.
 */
package com.ci123.pregnancytime.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private List<JSONObject> data;
	/**
	 * Static, so all instances share one inflater, and each constructor call replaces it with one
	 * obtained from the newest activity.
	 */
	private static LayoutInflater inflater = null;
	private ImageLoaderNew imageLoaderTest;

	/**
	 * Comma-delimited id list. A post matches only when ",id," occurs in it, so each id needs a
	 * comma on both sides: ",12,34," matches id 34 but not id 3.
	 */
	private String selectedIds;
	private int[] mItemIndex = new int[150];
	/**
	 * Number of leading type "1" rows, so position topNum - 1 is the last of them. At 0 no
	 * position equals -1, so no row takes the closing-line branch.
	 */
	private int topNum = 0;

	public LazyAdapter(Activity act, List<JSONObject> dataObject, String has_ids) {
		activity = act;
		data = dataObject;
		selectedIds = has_ids;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoaderTest = ImageLoaderNew.getInstance(activity);
	}

	/**
	 * Sets slot 0 to -1 and stores index in its own slot only when it is below 150; a negative
	 * index throws. The new id list takes effect on the next bind.
	 */
	public void setSelectItem(int index, String id_list) {
		mItemIndex[0] = -1;
		int len = mItemIndex.length;
		if (index < len) {
			mItemIndex[index] = index;
		}
		selectedIds = id_list;
	};

	public void setTopNum(int top_num) {

		topNum = top_num;

	};

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, rather than the row's JSONObject.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		// When the list recycles a row, convertView still shows the previous row's state, which is
		// why every branch below sets the visibility of all the views it switches.
		View vi = convertView;
		JSONObject o = data.get(position);
		ViewHolder holder;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.bbs_item, null);
			holder = new ViewHolder();
			holder.post_gold = (TextView) vi.findViewById(R.id.post_gold);
			holder.post_rec = (TextView) vi.findViewById(R.id.post_rec);
			holder.post_top = (TextView) vi.findViewById(R.id.post_top);
			holder.image = (ImageView) vi.findViewById(R.id.ItemImage);
			holder.title = (TextView) vi.findViewById(R.id.ItemTitle);
			holder.totalnum = (TextView) vi.findViewById(R.id.ItemNum);
			holder.nickname = (TextView) vi.findViewById(R.id.ItemText);
			holder.age_str = (TextView) vi.findViewById(R.id.ItemSign);

			holder.dated = (TextView) vi.findViewById(R.id.ItemDated);
			holder.postid = (TextView) vi.findViewById(R.id.ItemPostId);
			holder.item_bottom = (LinearLayout) vi
					.findViewById(R.id.ItemBottom);
			holder.item_top = (TextView) vi.findViewById(R.id.ItemTop);
			holder.top_line = (TextView) vi.findViewById(R.id.top_line);
			holder.top_space = (TextView) vi.findViewById(R.id.top_space);
			holder.bottom_line = (TextView) vi.findViewById(R.id.bottom_line);
			holder.bottom_space = (TextView) vi.findViewById(R.id.bottom_space);
			holder.in_line = (TextView) vi.findViewById(R.id.in_line);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Stays empty if a JSON read fails before the id is read, so the selection check below
		// then treats the row as unselected.
		String postSeletedId = "";
		try {
			holder.nickname.setText(o.getString("nickname"));
			holder.totalnum.setText(o.getString("re_num"));
			holder.age_str.setText(o.getString("age_str"));

			holder.dated.setText(o.getString("showdated"));
			holder.postid.setText(o.getString("id"));

			imageLoaderTest.displayImage(o.getString("avatar"), holder.image,
					com.ci123.pregnancytime.R.drawable.addbaby_info_default_head, true, false, 0);

			postSeletedId = o.getString("id");

			String post_type = o.getString("post_type");
			// Type "1" rows hide the avatar and bottom bar and show a one-line title ellipsized at
			// the end; which divider lines show depends on the position relative to topNum.
			if (post_type.equals("1")) {

				holder.item_bottom.setVisibility(View.GONE);
				holder.item_top.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);

				holder.title.setText("" + getString(o));
				holder.title.setSingleLine(true);
				holder.title.setEllipsize(TextUtils.TruncateAt.END);

				// A single leading row (topNum 1) is both first and last, so it gets every line.
				// With topNum 3, row 0 gets the top and inner lines, row 2 only the bottom lines,
				// and row 1 only the inner line.
				if (position == 0 && position == topNum - 1) {
					holder.in_line.setVisibility(View.VISIBLE);
					holder.top_line.setVisibility(View.VISIBLE);
					holder.top_space.setVisibility(View.VISIBLE);
					holder.bottom_line.setVisibility(View.VISIBLE);
					holder.bottom_space.setVisibility(View.VISIBLE);
				} else if (position == 0) {
					holder.in_line.setVisibility(View.VISIBLE);
					holder.top_line.setVisibility(View.VISIBLE);
					holder.top_space.setVisibility(View.VISIBLE);
					holder.bottom_line.setVisibility(View.GONE);
					holder.bottom_space.setVisibility(View.GONE);
				} else if (position == topNum - 1) {
					holder.in_line.setVisibility(View.GONE);
					holder.top_line.setVisibility(View.GONE);
					holder.top_space.setVisibility(View.GONE);
					holder.bottom_line.setVisibility(View.VISIBLE);
					holder.bottom_space.setVisibility(View.VISIBLE);
				} else {
					holder.in_line.setVisibility(View.VISIBLE);
					holder.top_line.setVisibility(View.GONE);
					holder.top_space.setVisibility(View.GONE);
					holder.bottom_line.setVisibility(View.GONE);
					holder.bottom_space.setVisibility(View.GONE);

				}

			} else {

				holder.item_bottom.setVisibility(View.VISIBLE);
				holder.item_top.setVisibility(View.GONE);
				holder.image.setVisibility(View.VISIBLE);

				// getInt throws if gold_added is missing or not numeric, which skips the rest of
				// this branch through the catch below.
				int gold_added = o.getInt("gold_added");

				String content = "" + getString(o);
				// Any pic value other than "0" appends the picture icon after the title.
				if (!o.getString("pic").equals("0")) {
					// The src attribute carries the drawable's resource id as decimal text, which
					// imageGetter parses back into an id.
					content += "<img src=\""+R.drawable.has_pic+"\">";
				}

				if (post_type.equals("1")) {
					content = "<img src=\""+R.drawable.post_type_digest+"\"> " + content;
				} else if (post_type.equals("2")) {
					content = "<img src=\""+R.drawable.post_type_hot+"\"> " + content;
				} else if (gold_added == 1) {
					content = "<img src=\""+R.drawable.post_gold_added+"\"> " + content;
				}
				// Passing imageGetter makes each img tag render as an inline drawable instead of a
				// placeholder.
				holder.title.setText(Html.fromHtml(content, imageGetter, null));
				holder.title.setSingleLine(false);
				holder.title.setEllipsize(null);

				holder.in_line.setVisibility(View.GONE);
				holder.top_line.setVisibility(View.VISIBLE);
				holder.top_space.setVisibility(View.VISIBLE);
				holder.bottom_line.setVisibility(View.VISIBLE);
				holder.bottom_space.setVisibility(View.VISIBLE);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {

			// Wrapping the id in commas prevents partial matches. A null selectedIds throws here,
			// and the empty catch then leaves the recycled row's colour and state as they were.
			if (postSeletedId.length() > 0 && selectedIds.indexOf("," + postSeletedId + ",") != -1) {
				vi.setSelected(true);
				vi.setPressed(true);
				holder.title.setTextColor(activity.getResources().getColor(
						R.color.wordgray2));
			} else {
				vi.setSelected(false);
				vi.setPressed(false);
				holder.title.setTextColor(Color.BLACK);
			}

		} catch (Exception e) {

		}

		return vi;
	}

	/**
	 * Holds the row's child views so that findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView post_gold;
		TextView post_rec;
		TextView post_top;
		ImageView image;
		TextView title;
		TextView totalnum;
		TextView nickname;
		TextView age_str;
		TextView dated;
		TextView postid;
		LinearLayout item_bottom;
		TextView item_top;
		TextView top_line;
		TextView top_space;
		TextView bottom_line;
		TextView bottom_space;
		TextView in_line;

	}

	// 显示标题的关键字的函数
	private SpannableStringBuilder getString(JSONObject o) {
		String tmp = "";
		SpannableStringBuilder style = null;

		try {
			// If title is missing, style stays null. tmp stays empty, so for any non-empty keyword
			// the loop test m <= 0 - length fails at once and setSpan is never reached.
			tmp = o.getString("title");
			style = new SpannableStringBuilder(tmp + " ");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// A missing key_word array throws into the empty catch, and the title is returned
			// uncoloured.
			JSONArray arr = o.getJSONArray("key_word");
			for (int i = 0; i < arr.length(); i++) {
				// After each hit the search resumes right after it, so overlapping hits are not
				// coloured twice. For example, title "baby baby" with keyword "baby" colours 0–4,
				// then searches from 4, finds 5 and colours 5–9; at m=9 the condition 9 <= 5 ends
				// the loop. An empty keyword colours nothing.
				for (int m = 0; arr.getString(i).length() > 0
						&& m <= tmp.length() - arr.getString(i).length(); m += arr
						.getString(i).length()) {
					m = tmp.indexOf(arr.getString(i), m);
					if (m == -1)
						break;
					style.setSpan(new ForegroundColorSpan(activity
							.getResources().getColor(R.color.key_word2)), m,
							m + arr.getString(i).length(),
							Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		} catch (JSONException e) {
		}

		// Reached only when title could not be read; the caller then gets an empty builder.
		if (style == null) {
			style = new SpannableStringBuilder("");
		}

		return style;
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id;
		
				// source is the decimal resource id written into the img tags. A non-numeric src
				// throws NumberFormatException out of Html.fromHtml.
				id = Integer.parseInt(source);
				Drawable d = activity.getResources().getDrawable(id);

				// Each icon is sized to an 18dp square so that it sits inline with the title text.
				d.setBounds(0, 0, Utils.dip2px(activity, 18.0F),
						Utils.dip2px(activity, 18.0F));
				return d;
	
		}
	};

}
