/*
 * Shows the user's babies in a pull-to-refresh list and lets the user pick, add or delete one. On
 * start it fills the list from a per-user JSON cache file. A pull refresh then fetches the list on
 * a background thread and passes it to the handler on the main thread, which saves the cache,
 * replaces the rows and stops the refresh header. Picking a baby stores its id under the "hasbaby"
 * preference and closes the screen. A long press removes the row at once and sends the delete
 * request in the background.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.adapter.BabyListAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyList extends BaseActivity implements View.OnTouchListener,View.OnClickListener,XListView.IXListViewListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private LinearLayout back_btn_layout;
	private TextView addBaby;
	private ImageView back_btn;
	private BabyListAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps seeing the same instance.
	 */
	private List<JSONObject> dataObject = new ArrayList<JSONObject>();
	/**
	 * Millisecond timestamp, kept as a string, that is shown in the refresh header and saved under
	 * lastUpdateTimeKey.
	 */
	private String lastUpdateTime = "";
	private String lastUpdateTimeKey = "babylist_update_time_key";
	private XListView babyListView;
	private static final int INPUT_CODE_REQUEST_CODE = 11;
	private static final int ADD_BABY_REQUEST_CODE = 10;
	public static final int GET_BABY_RESULT_CODE = 11;
	/**
	 * Both values are read from preferences in initView; hasBaby is read only once, so preference
	 * writes made later on this screen do not change it.
	 */
	private String qq_uid = "0";
	private String hasBaby = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_babylist);
		initView();
	}
	private void initView() {
		qq_uid= Utils.getSharedPreferencesDefault(this, "qq_uid", "0");
		hasBaby = Utils.getSharedPreferencesDefault(this, "hasbaby", "0");
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		addBaby = (TextView) findViewById(R.id.addBaby);
		babyListView = (XListView) findViewById(R.id.babyListView);
		babyListView.setXListViewListener(this);
		adapter = new BabyListAdapter(BabyList.this, dataObject);
		babyListView.setAdapter(adapter);
		// Only pull-to-refresh is used; loading more is switched off and onLoadMore does nothing.
		babyListView.setPullLoadEnable(false);
		babyListView.setDividerHeight(0);
		babyListView.setHeadBackgroundColor("#FBF7EC");
		babyListView.setFootBackgroundColor("#FBF7EC");
		babyListView.setFooterDisplay(false);

		lastUpdateTime = Utils.getSharedPreferencesDefault(this, lastUpdateTimeKey, "");
		// With no saved timestamp yet, the header shows the current time instead of an empty
		// string.
		if ("".equals(lastUpdateTime)) {
			lastUpdateTime = String.valueOf(System.currentTimeMillis());
		}
		back_btn_layout.setVisibility(View.VISIBLE);
		addBaby.setVisibility(View.VISIBLE);
	
		back_btn_layout.setOnTouchListener(this);
		addBaby.setOnClickListener(this);
		babyListView.setOnItemClickListener(this);
		babyListView.setOnItemLongClickListener(this);
		
		// The cache file name includes the user id, so each account keeps its own list; with no
		// cache the list stays empty until a refresh.
		JSONArray babies = HttpUtils.readJsonCache(this, "baby_list_" + qq_uid + ".txt");
		if(babies != null){
			updateBabyList(babies);
		}
		babyListView.setLastUpdateTime(lastUpdateTime);
		// Posts message 3 after 600 ms, which asks the list to set its header height.
		handler.sendEmptyMessageDelayed(3, 600);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every event so the layout gets the whole gesture; the pressed image shows on
		// down, and on up the normal image returns and the screen is left.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			back_btn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.back_no_text_hover));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			back_btn.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.back_no_text));
			this.onBackPressed();
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		// Each tap builds a new dialog from items; its listener maps position 0 to AddBaby and
		// position 1 to InputInvitationCode, each started for a result.
		MyDialog dialog = new MyDialog(this, R.style.myDialog);
		dialog.setMyItems(items);
		dialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						Intent intent = new Intent(BabyList.this,AddBaby.class);
						Bundle bundle = new Bundle();
						// AddBaby is opened with baby_id "0"; its result is checked under
						// ADD_BABY_REQUEST_CODE in onActivityResult.
						bundle.putString("baby_id", "0");
						intent.putExtras(bundle);
						startActivityForResult(intent, ADD_BABY_REQUEST_CODE);
						break;
					case 1:
						Intent intent1 = new Intent(BabyList.this,InputInvitationCode.class);
						startActivityForResult(intent1, INPUT_CODE_REQUEST_CODE);
						break;
				}
				// The slide animation runs after any dialog choice, including positions the switch
				// does not handle.
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		dialog.show();
	}

	private String[] items = new String[]{
			"创建宝宝空间",
			"输入邀请码"};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/////选择完宝宝，baby_id需要写上去，存宝宝id
		Utils.saveSharedPreferences(BabyList.this, "hasbaby",((TextView) view.findViewById(R.id.baby_id)).getText().toString());
		// The id comes from the row's baby_id TextView, so the adapter must fill that view; goHome
		// then finishes the screen with the new id saved.
		goHome();

	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
		final TextView textView = (TextView) arg1.findViewById(R.id.nickname);
		final TextView babyId = (TextView) arg1.findViewById(R.id.baby_id);
		MyDialog myDialog = new MyDialog(this,R.style.myDialog);
		String[] s = new String[]{"删除宝宝"};
		myDialog.setMyTitle(textView.getText().toString());
		myDialog.setMyItems(s);
		// the list header takes position 0
		final int index = arg2 - 1;
		// index is fixed when the dialog opens and is used to remove that row before the server
		// call, so the row disappears even if the request fails.
		myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dataObject.remove(index);
				adapter.notifyDataSetChanged();
				final String delBaby = babyId.getText().toString();
				// If the deleted baby matches the id read when the screen opened, "hasbaby" is
				// overwritten with "1".
				if(delBaby.equals(hasBaby)){
					Utils.saveSharedPreferences(BabyList.this,"hasbaby","1");
				}
				// The delete request runs off the main thread and its response is ignored.
				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpUtils.getHttpJsonObject("http://www.babyapp.example/ios/time/baby_del.php"
								+ "?user_id=" + qq_uid + "&baby_id=" + delBaby);
					}
				}).start();
			}
		});
		myDialog.show();
		return true;
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					JSONArray babies = (JSONArray) msg.obj;
					HttpUtils.saveJsonCache(BabyList.this, "baby_list_"+qq_uid+".txt", babies);
					updateBabyList(babies);
					stopLoad();
					break;
				case 2:
					stopLoad();
					break;
				case 3:
					babyListView.setHeaderHeight();
					break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// A null response and a missing "data" array both send 2, so the refresh spinner still
		// stops.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = HttpUtils.getHttpJsonObject("http://www.babyapp.example/ios/time/baby_list.php"+"?user_id="+qq_uid);
				if (jsonObject != null) {
					try {
						JSONArray data = jsonObject.getJSONArray("data");
						Message msg = handler.obtainMessage(1);
						msg.obj = data;
						msg.sendToTarget();
					} catch (JSONException e) {
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	public void onLoadMore() {

	}

	private void updateBabyList(JSONArray babies) {
		dataObject.clear();
		// Walking backwards and inserting at index 0 keeps the array's order: for [a, b, c] the
		// list becomes c, then b c, then a b c.
		for (int i = babies.length() -1; i >= 0; i--) {
			dataObject.add(0, (JSONObject) babies.opt(i));
		}
		adapter.notifyDataSetChanged();
		// Schedules message 2 ten seconds later, which runs stopLoad; this also happens after the
		// cache load in initView.
		handler.sendEmptyMessageDelayed(2, 10000);
	}

	private void stopLoad() {
		babyListView.stopRefresh();
		babyListView.stopLoadMore();
		// Each stop saves the current time, so the next launch shows it in the header.
		lastUpdateTime = String.valueOf(System.currentTimeMillis());
		Utils.saveSharedPreferences(this, lastUpdateTimeKey, lastUpdateTime);
		babyListView.setLastUpdateTime(lastUpdateTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either success flag only closes this screen; the null checks skip results that carry no
		// Intent.
		if(requestCode == ADD_BABY_REQUEST_CODE && data != null && data.getIntExtra("add_success", 0) == 1){	// 新增宝宝或导入宝宝成功
			goHome();
		}

		if(requestCode == INPUT_CODE_REQUEST_CODE && data != null && data.getIntExtra("check_success", 0) == 1){	// 输入邀请码
			goHome();
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call super; goHome finishes with the right-slide animation instead.
		goHome();
	}
	private void goHome(){
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
