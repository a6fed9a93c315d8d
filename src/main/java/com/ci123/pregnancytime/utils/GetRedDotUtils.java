/*
 * Polls a red-dot service for a user on a background thread, hands the parsed JSON to a
 * main-thread handler, and keeps the polling period and bottom tip count in shared preferences.
 * updateRedDotFirstIn always fetches, while updateRedDot fetches only once the stored period has
 * passed. The singleton holds the context from the last update call, and the handler, updateTips
 * and updateBottomTips all use it, so an update call must run before updateBottomTips.
 */
package com.ci123.pregnancytime.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.MessageFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRedDotUtils {
	private Context context;
	private static GetRedDotUtils instance = null;

	private GetRedDotUtils() {
	}

	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls cannot build
	 * two.
	 */
	public static synchronized GetRedDotUtils getInstance() {
		if (instance == null) {
			instance = new GetRedDotUtils();
		}
		return instance;
	}

	public void updateRedDotFirstIn(String qq_uid, Context context) {
		this.context = context;
		// The timestamp is saved before the request starts, so a failed request still resets the
		// waiting period.
		Utils.saveSharedPreferences(context, "last_update_reddot_time", String.valueOf(System.currentTimeMillis()));
		final String url = "http://reddot.example/ios/time/red.php?user_id=" + qq_uid;
		getData(url, 1);
	}

	@SuppressLint("SimpleDateFormat")
	public void updateRedDot(String qq_uid, Context context) {
		String lastUpdateRedDotTime = Utils
				.getSharedPreferencesDefault(context, "last_update_reddot_time", "0");
		String periodTime = Utils.getSharedPreferencesDefault(context, "period_time", "0");

		Long current_time = System.currentTimeMillis();
		// With both stored values at their default of "0", any current time passes; with last =
		// 1,000,000 and period = 60,000, a fetch happens only after 1,060,000 ms.
		if (current_time > Long.parseLong(lastUpdateRedDotTime) + Long.parseLong(periodTime)) {

			this.context = context;
			Utils.saveSharedPreferences(context, "last_update_reddot_time", String.valueOf(System.currentTimeMillis()));
			final String url = "http://reddot.example/ios/time/red.php?user_id=" + qq_uid;
			getData(url, 2);
		}
	}

	/**
	 * 网络请求
	 */
	private void getData(final String url, final int index) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on the worker thread: a null result, a missing "ret" or any "ret" other
				// than "1" posts message 1 (a toast); success posts the whole object as message 2.
				JSONObject postResult = HttpUtils.getHttpJsonObject(url);
				if (postResult != null) {
					try {
						String ret = postResult.getString("ret");
						if ("1".equals(ret)) {
							Message msg = Message.obtain();
							msg.what = 2;
							msg.obj = postResult;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(1);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				ToastUtils.getInstance().showToast(context, "网络不给力，请检查网络~", Toast.LENGTH_SHORT);
				break;
			case 2:
				JSONObject jsonObject = (JSONObject) msg.obj;
				updateTips(jsonObject);
				break;
			}
		}
	};

	/**
	 * 提取数据更新tips提示
	 * 
	 * @param jsonObject
	 */
	protected void updateTips(JSONObject jsonObject) {
		try {
			int period_time = jsonObject.getInt("time");
			// The server gives "time" in seconds; it is stored in milliseconds, e.g. 300 becomes
			// "300000", which updateRedDot adds to the last fetch time.
			Utils.saveSharedPreferences(context, "period_time", String.valueOf(period_time * 1000));
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			// Only the third element of "data" (index 2) supplies the tip count that controls the
			// fragment3 indicator.
			JSONObject object3_data = jsonArray.optJSONObject(2);
			int tips3 = object3_data.getInt("tips");
			Utils.saveSharedPreferences(context, "bottom_tip_num", String.valueOf(tips3));
			if (tips3 > 0) {
				MessageFragment.refresh = true;
				Home.fragment3_update.setVisibility(View.VISIBLE);
			} else {
				Home.fragment3_update.setVisibility(View.INVISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新底部提示数字
	 */
	public void updateBottomTips() {
		// Lowers the stored count by one but never below zero: 3 becomes 2 and stays visible, 1
		// becomes 0 and hides, 0 stays 0.
		int num = Utils.readIntSharedPreferences(context, "bottom_tip_num", 0);
		if (num > 0) {
			num = num - 1;
		}
		Utils.saveSharedPreferences(context, "bottom_tip_num", String.valueOf(num));
		if (num > 0) {
			MessageFragment.refresh = true;
			Home.fragment3_update.setVisibility(View.VISIBLE);
		} else {
			Home.fragment3_update.setVisibility(View.INVISIBLE);
		}
	}

}
