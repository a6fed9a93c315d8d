/*
 * Once its XML children exist, fills the child panel ll_facechoose with a six-column grid of
 * emoticon pictures. Tapping a cell writes that emoticon into the EditText given through
 * setEditText. Tags and pictures come from FaceConversionUtil's table, so the cells follow the
 * asset file's order. Taps before an edit box is set do nothing.
 */
package com.ci123.pregnancytime.face;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ci123.pregnancytime.R;

import java.util.List;

/**
 * Holds the emoticon panel ll_facechoose (a child in XML, shown and hidden by the screens). It
 * fills the panel with a grid of emoticons; a tap inserts the tag into the EditText given by
 * setEditText.
 */
public class FaceRelativeLayout extends RelativeLayout {
	private EditText mEditText;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEditText(EditText editText) {
		mEditText = editText;
	}

	/**
	 * Runs after the children are inflated, which is why the panel can be found here but not in
	 * the constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final Context context = getContext();
		final List<String> tags = FaceConversionUtil.getInstace().getFaceTags(context);
		// Cells are 40dp; at density 1.5 that is 60 pixels, with 15 pixels of vertical spacing and
		// 7 pixels of padding from the integer division 60/8.
		final int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		GridView grid = new GridView(context);
		grid.setNumColumns(6);
		grid.setGravity(Gravity.CENTER);
		grid.setVerticalSpacing(size / 4);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return tags.size();
			}

			@Override
			public Object getItem(int position) {
				return tags.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps its size and padding, so only new cells set them, while
				// the picture is reset on every call.
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(context);
					iv.setLayoutParams(new GridView.LayoutParams(size, size));
					iv.setPadding(size / 8, size / 8, size / 8, size / 8);
				}
				iv.setImageResource(FaceConversionUtil.getInstace().getFaceResId(context, tags.get(position)));
				return iv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEditText == null) {
					return;
				}
				Editable text = mEditText.getText();
				// A selection of -1 (no cursor) is clamped to 0, so the emoticon goes at the
				// start.
				int start = Math.max(mEditText.getSelectionStart(), 0);
				int end = Math.max(mEditText.getSelectionEnd(), 0);
				// A selection made backwards has start after end, hence min and max. The selected
				// range is replaced by the tag carrying its 24dp picture span (mode 2).
				text.replace(Math.min(start, end), Math.max(start, end),
						FaceConversionUtil.getInstace().getExpressionString(context, tags.get(position), 2));
			}
		});
		// The XML must contain a RelativeLayout child with this id, or the cast fails.
		RelativeLayout panel = (RelativeLayout) findViewById(R.id.ll_facechoose);
		panel.addView(grid, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
