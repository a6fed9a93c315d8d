/*
 * Binds reply JSON objects to new_reply_item rows on a post detail screen, keeping each row's
 * child views in a ViewHolder stored as the row tag. getView fills the replier header, the body
 * text with emoticons, an optional picture, a quoted-reply block, and a third block shown when
 * nickname3 is present. It also wires the picture clicks and the reply button to the hosting
 * activity, which must be a PostDetail because the listeners cast to it. maps caches converted
 * body text by reply id, so a bracketed body is converted once and reused on later binds.
 */
package com.ci123.pregnancytime.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.PostDetail;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.face.FaceConversionUtil;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostDetailAdapter extends BaseAdapter {

	private Activity activity;
	private List<JSONObject> data;
	/**
	 * Static, so all instances share one inflater, and each constructor call replaces it with one
	 * obtained from the newest activity.
	 */
	private static LayoutInflater inflater = null;
	private int[] mItemIndex = new int[150];
	/**
	 * Keyed by reply id. Nothing in this class removes entries, so a cached conversion is reused
	 * for as long as the adapter lives, even if the content under that id changes.
	 */
	private Map<String, SpannableString> maps = new HashMap<String, SpannableString>();
	BitmapDrawable bd;
	private ImageLoaderNew imageLoaderTest;

	public PostDetailAdapter(Activity act, List<JSONObject> dataObject) {
		activity = act;
		data = dataObject;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoaderTest = ImageLoaderNew.getInstance(activity);

	}

	/**
	 * Only updates mItemIndex; id_list is not used here.
	 */
	public void setSelectItem(int index, String id_list) {
		mItemIndex[0] = -1;
		int len = mItemIndex.length;
		if (index < len) {
			mItemIndex[index] = index;
		}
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
		JSONObject obj = data.get(position);
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.new_reply_item, null);
			holder = new ViewHolder();
			holder.head = (ImageView) vi.findViewById(R.id.head);
			holder.nickname = (TextView) vi.findViewById(R.id.nickname);
			holder.detail = (TextView) vi.findViewById(R.id.detail);
			holder.replyCity = (TextView) vi.findViewById(R.id.reply_city);

			holder.lou = (TextView) vi.findViewById(R.id.lou);
			holder.text1 = (TextView) vi.findViewById(R.id.text1);
			holder.image1 = (ImageView) vi.findViewById(R.id.image1);

			holder.part2 = (LinearLayout) vi.findViewById(R.id.part2);

			holder.nickname2 = (TextView) vi.findViewById(R.id.nickname2);
			holder.text2 = (TextView) vi.findViewById(R.id.text2);
			holder.image2 = (ImageView) vi.findViewById(R.id.image2);

			holder.part3 = (LinearLayout) vi.findViewById(R.id.part3);

			holder.nickname3 = (TextView) vi.findViewById(R.id.nickname3);
			holder.text3 = (TextView) vi.findViewById(R.id.text3);
			holder.image3 = (ImageView) vi.findViewById(R.id.image3);

			holder.time = (TextView) vi.findViewById(R.id.time);
			holder.btn_reply = (TextView) vi.findViewById(R.id.btn_reply);
			holder.replyer_id = (TextView) vi.findViewById(R.id.replyer_id);
			holder.reply_id = (TextView) vi.findViewById(R.id.reply_id);
			holder.is_poster = (TextView) vi.findViewById(R.id.is_poster);
			holder.line1 = (TextView) vi.findViewById(R.id.line1);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		try {
			// Every 20th row shows line1 unless it is the last row. With 45 rows, positions 19 and
			// 39 show it; with 40 rows, position 39 does not.
			if ((position + 1) % 20 == 0 && getCount() != position + 1) {
				holder.line1.setVisibility(View.VISIBLE);
			} else {
				holder.line1.setVisibility(View.GONE);
			}
			String reply_user_id = obj.getString("user_id");
			String avatar = obj.getString("avatar");
			String usernickname = obj.getString("nickname");
			String usercity = obj.getString("city");
			String age_str = obj.getString("age_str");

			holder.replyer_id.setText(reply_user_id);
			holder.reply_id.setText(obj.getString("id"));

			imageLoaderTest.displayImage(avatar, holder.head,
					R.drawable.head_default, true, false, 0);

			holder.nickname.setText(usernickname);
			holder.detail.setText(age_str);
			holder.replyCity.setText(usercity);
			// An empty city hides the field entirely instead of leaving a blank gap.
			if (usercity.equals("")) {
				holder.replyCity.setVisibility(View.GONE);
			} else {
				holder.replyCity.setVisibility(View.VISIBLE);
			}
			// Floor numbers are one-based, so position 0 shows 1楼.
			holder.lou.setText((position + 1) + "楼");

			if (obj.getInt("host") == 1) {
				holder.is_poster.setVisibility(View.VISIBLE);
			} else {
				holder.is_poster.setVisibility(View.GONE);
			}

			if (!obj.getString("content").equals("")) {
				// Only text containing "[" goes through emoticon conversion. The converted result
				// is cached in maps by reply id, so scrolling back to the row skips the
				// conversion.
				if (obj.getString("content").contains("[")) {
					SpannableString spannableString = maps.get(obj
							.getString("id"));
					if (spannableString == null) {
						spannableString = FaceConversionUtil.getInstace().getExpressionString(activity,
									obj.getString("content"), 1);
						maps.put(obj.getString("id"), spannableString);
					}
					holder.text1.setText(spannableString);
				
				} else {
					holder.text1.setText(obj.getString("content"));
				}

				holder.text1.setVisibility(View.VISIBLE);
			} else {
				holder.text1.setVisibility(View.GONE);
			}

			if (!obj.getString("pic").equals("")) {
				imageLoaderTest.displayImage(obj.getString("pic"),
						holder.image1, R.drawable.post_image_default, false,
						true, 0);

				// Captured as final for the listener so that a click opens the large version of
				// the picture. The listener is reassigned on each bind that shows a picture, so a
				// recycled row opens the current reply's image.
				final String replyImage = obj.getString("pic_big");
				holder.image1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						((PostDetail) activity).openImage(replyImage, 0);
					}
				});
				holder.image1.setVisibility(View.VISIBLE);

			} else {
				holder.image1.setVisibility(View.GONE);
			}

			holder.time.setText(obj.getString("show_date"));

			// A non-zero quote_user_id means the reply quotes another one. Unlike the body,
			// quote_content is always converted and is not cached.
			if (obj.getInt("quote_user_id") != 0) {
				holder.part2.setVisibility(View.VISIBLE);
				holder.nickname2.setText(obj.getString("quote_nickname") + "：");
				if (!obj.getString("quote_content").equals("")) {
					SpannableString spannableString = FaceConversionUtil.getInstace()
						.getExpressionString(activity,
										obj.getString("quote_content"), 1);
					holder.text2.setText(spannableString);
					holder.text2.setVisibility(View.VISIBLE);
				} else {
					holder.text2.setVisibility(View.GONE);
				}

				if (!obj.getString("quote_pic").equals("")) {

					imageLoaderTest.displayImage(obj
							.getString("quote_pic"), holder.image2,
							R.drawable.post_image_default, false, true,
							0);
					holder.image2.setVisibility(View.VISIBLE);
					final String replyImage = obj.getString("quote_pic_big");
					holder.image2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							((PostDetail) activity).openImage(replyImage, 0);
						}
					});
				} else {
					holder.image2.setVisibility(View.GONE);
				}
			} else {
				holder.part2.setVisibility(View.GONE);
			}
			// The third block appears only when the object has nickname3. content3 is set as plain
			// text, and a click opens pic3 itself rather than a large version.
			if (obj.has("nickname3")) {
				holder.part3.setVisibility(View.VISIBLE);
				holder.nickname3.setText(obj.getString("nickname3"));
				if (!obj.getString("content3").equals("")) {
					holder.text3.setText(obj.getString("content3"));
					holder.text3.setVisibility(View.VISIBLE);
				} else {
					holder.text3.setVisibility(View.GONE);
				}

				if (!obj.getString("pic3").equals("")) {
					imageLoaderTest.displayImage(obj.getString("pic3"),
							holder.image3, R.drawable.post_image_default,
							false, true, 0);
					final String replyImage = obj.getString("pic3");
					holder.image3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							((PostDetail) activity).openImage(replyImage, 0);
						}
					});
					holder.image3.setVisibility(View.VISIBLE);

				} else {
					holder.image3.setVisibility(View.GONE);
				}
			} else {
				holder.part3.setVisibility(View.GONE);
			}

			holder.btn_reply.setTag(position);
			holder.head.setTag(position);

			// Needs pub_content, reply_box and reply_input in the activity layout. It records the
			// row position and reply id in the PostDetail's fields for the reply being written.
			holder.btn_reply.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Two parents up from the button is the row view, so the lookups below read
					// this row's nickname and reply_id. The row layout must keep that nesting
					// depth.
					View child = (View) v.getParent().getParent();

					EditText pub_content = (EditText) activity
							.findViewById(R.id.pub_content);
					LinearLayout reply_box = (LinearLayout) activity
							.findViewById(R.id.reply_box);
					LinearLayout reply_input = (LinearLayout) activity
							.findViewById(R.id.reply_input);

					// Dims the background through PostDetail, swaps reply_box for reply_input, and
					// focuses pub_content with the keyboard shown.
					PostDetail.setBlackBg(((PostDetail) activity).black_bg, true);
					reply_box.setVisibility(View.GONE);
					reply_input.setVisibility(View.VISIBLE);
					pub_content
							.setHint("回复"
									+ ((TextView) child
											.findViewById(R.id.nickname))
											.getText() + "：");
					pub_content.requestFocus();
					Utils.showInputMethod(activity, pub_content, true);
					((PostDetail) activity).up_list_id = position;
					((PostDetail) activity).up_reply_id = ((TextView) child
							.findViewById(R.id.reply_id)).getText().toString();

				}

			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return vi;
	}

	/**
	 * Holds the row's child views so that findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		TextView line1;
		ImageView head;
		TextView nickname;
		TextView detail;
		TextView replyCity;
		TextView lou, text1;
		ImageView image1;
		LinearLayout part2, part3;
		TextView nickname2, text2;
		ImageView image2;
		TextView nickname3, text3;
		ImageView image3;

		TextView time, is_poster;
		TextView btn_reply;
		TextView replyer_id;
		TextView reply_id;

	}

}
