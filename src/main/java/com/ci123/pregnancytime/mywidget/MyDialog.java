/*
 * A dialog built on one layout whose hidden sections (title, message, editor, date wheels, item
 * list) each become visible through their setter, so several can show together. Both buttons share
 * one handler that passes the editor to the click listener and then dismisses; an item click does
 * the same with the item listener. The date wheels keep the day wheel's range in step with the
 * chosen year and month, and getTimeString reads the wheels back as a date.
 */
package com.ci123.pregnancytime.mywidget;

import java.util.Calendar;
import java.util.Locale;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.time.OnWheelChangedListener;
import com.ci123.pregnancytime.time.WheelAdapter;
import com.ci123.pregnancytime.time.WheelView;

/**
 * The app's dialog: a title, a message, an editor, a date wheel or a list of items, with OK/cancel buttons
 * (hidden for a list). It dismisses itself after a button or item click.
 */
public class MyDialog extends Dialog {

	private TextView title;
	private TextView text;
	private EditText edit;
	private View timeLayout;
	private WheelView yearWheel, monthWheel, dayWheel;
	private ListView list;
	private View buttons;
	private int minYear;

	private MyDialogClickListener clickListener;
	private MyDialogItemClickListener itemClickListener;

	public interface MyDialogClickListener {
		void onClick(View v, TextView dialogEdit);
	}

	public interface MyDialogItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public MyDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.my_dialog);
		title = (TextView) findViewById(R.id.my_dialog_title);
		text = (TextView) findViewById(R.id.my_dialog_text);
		edit = (EditText) findViewById(R.id.my_dialog_edit);
		timeLayout = findViewById(R.id.my_dialog_time);
		yearWheel = (WheelView) findViewById(R.id.my_dialog_year);
		monthWheel = (WheelView) findViewById(R.id.my_dialog_month);
		dayWheel = (WheelView) findViewById(R.id.my_dialog_day);
		list = (ListView) findViewById(R.id.my_dialog_list);
		buttons = findViewById(R.id.my_dialog_buttons);

		View.OnClickListener onButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The listener gets the clicked button, so it tells OK from cancel by the
					// view's id; the editor is passed even when it is hidden.
					clickListener.onClick(v, edit);
				}
				// Dismissing after the listener lets it still read the editor and the wheels.
				dismiss();
			}
		};
		findViewById(R.id.dialog_ok).setOnClickListener(onButton);
		findViewById(R.id.dialog_cancel).setOnClickListener(onButton);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
				dismiss();
			}
		});
	}

	public void setMyTitle(String str) {
		title.setText(str);
		title.setVisibility(View.VISIBLE);
	}

	public void setMyText(String str) {
		text.setText(str);
		text.setVisibility(View.VISIBLE);
	}

	public void setMyEditer(String str) {
		edit.setText(str);
		// Places the cursor after the preset text.
		edit.setSelection(edit.getText().length());
		edit.setVisibility(View.VISIBLE);
	}

	/** A list of items (item id == position); the buttons are hidden. */
	public void setMyItems(String[] items) {
		// Item ids equal positions, because ArrayAdapter returns the position as the id.
		list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.my_dialog_item, items));
		list.setVisibility(View.VISIBLE);
		buttons.setVisibility(View.GONE);
	}

	/** A year/month/day wheel starting at date (yyyy-MM-dd or yyyyMMdd; today if it can't be read). */
	public void setMyTimePicker(Context context, String date) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Splitting on runs of non-digits turns "2014-03-09" into three fields and leaves
		// "20140309" as one eight-character field; null, empty or other shapes keep today.
		String[] parts = date == null ? new String[0] : date.trim().split("\\D+");
		try {
			if (parts.length == 3) {
				year = Integer.parseInt(parts[0]);
				month = Integer.parseInt(parts[1]);
				day = Integer.parseInt(parts[2]);
			} else if (parts.length == 1 && parts[0].length() == 8) {
				year = Integer.parseInt(parts[0].substring(0, 4));
				month = Integer.parseInt(parts[0].substring(4, 6));
				day = Integer.parseInt(parts[0].substring(6, 8));
			}
		} catch (NumberFormatException e) {
		}
		// The year wheel spans 1950, or the given year if earlier, up to next year, or the given
		// year if later; the wheel index is year minus minYear, so 2014 is index 64.
		minYear = Math.min(1950, year);
		int maxYear = Math.max(now.get(Calendar.YEAR) + 1, year);

		yearWheel.setAdapter(new NumberAdapter(minYear, maxYear, "%d年"));
		yearWheel.setCurrentItem(year - minYear);
		monthWheel.setAdapter(new NumberAdapter(1, 12, "%02d月"));
		monthWheel.setCyclic(true);
		monthWheel.setCurrentItem(month - 1);
		dayWheel.setCyclic(true);
		// Must run after the year and month wheels are set, because it reads their current items.
		updateDays();
		// The day is clamped to the month's length; 31 in April becomes 30, at index 29.
		dayWheel.setCurrentItem(Math.min(day, dayWheel.getAdapter().getItemsCount()) - 1);

		OnWheelChangedListener changed = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		yearWheel.addChangingListener(changed);
		monthWheel.addChangingListener(changed);
		timeLayout.setVisibility(View.VISIBLE);
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Clearing first keeps the time of day and other fields from carrying over. The month
		// wheel's zero-based index matches Calendar's month numbering, and day 1 avoids rolling
		// into the next month. February 2016 gives 29 days.
		c.set(minYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
		dayWheel.setAdapter(new NumberAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d日"));
	}

	/** The date on the wheels as yyyy-MM-dd. */
	public String getTimeString() {
		// Locale.US keeps the digits ASCII; month and day add 1 to their zero-based wheel indexes.
		return String.format(Locale.US, "%04d-%02d-%02d", minYear + yearWheel.getCurrentItem(),
				monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
	}

	public void setMyDialogClickListener(MyDialogClickListener listener) {
		clickListener = listener;
	}

	public void setMyDialogItemClickListener(MyDialogItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Labels for the inclusive range min to max, where index 0 is min and each number is shown
	 * through the format.
	 */
	private static class NumberAdapter implements WheelAdapter {
		private int min, max;
		private String format;

		NumberAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			return String.format(Locale.US, format, min + index);
		}

		@Override
		public int getMaximumLength() {
			// The last label is taken as the widest, which holds for ascending numbers in these
			// formats.
			return getItem(getItemsCount() - 1).length();
		}
	}
}
