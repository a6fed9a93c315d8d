/*
 * Shows a scrollable list of forum posts fetched as JSON, with pull-to-refresh, paging and a
 * cached first page. onCreate builds the request URL from intent extras. loadPageFirst then shows
 * the cached reply stored under jsonname and posts a delayed WHAT_DID_REFRESH_layout message.
 * onRefresh and onLoadMore fetch through HttpGetData on worker threads and hand the resulting
 * JSONArray to mUIHandler, which updates dataObject and the adapter on the main thread. The fields
 * url, jsonname, qid and aid are shared state: the header tabs and the circle popup rewrite them,
 * so the next fetch, cache file and saved refresh time follow the new feed. When a cache exists, a
 * ten-second timer reports a load failure if no refresh reply has arrived by then.
 */
package com.ci123.pregnancytime;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.CircleAdapter;
import com.ci123.pregnancytime.adapter.LazyAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.model.Circle;
import com.ci123.pregnancytime.model.CircleData;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the XListView's refresh/load-more listener and its row click listener, so all three
 * callbacks arrive here.
 */
public class PostList extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Holds the ids of posts already opened, as a comma-delimited string that is read into has_ids
	 * and passed to LazyAdapter.
	 */
	private static final String FILE_NAME = "yunqi_seleted_id.txt";
	private LinearLayout back_btn;
	private ImageView back;
	private Button pub_btn;
	TextView top_title;
	private FrameLayout head_nav_box;
	private XListView mListView;
	private ImageView load_none;
	LazyAdapter adapter;
	private List<JSONObject> dataObject = new ArrayList<JSONObject>();
	private String has_ids = "";
	/**
	 * User id from the "uid" preference; when it is empty, the publish button shows a login toast
	 * instead of opening the editor.
	 */
	private String yunqi_id = "";
	private LinearLayout probar1;
	// head menu btn
	TextView head_nav1;
	TextView head_nav2;
	TextView nav_bg;
	/**
	 * Set only by a WHAT_DID_REFRESH reply; MyTimeTask checks it to decide whether to report a
	 * failure.
	 */
	private boolean load_first_ok = false;

	private final static int WHAT_DID_REFRESH = 1;
	private final static int WHAT_DID_MORE = 2;
	/**
	 * Static flag read and cleared in onResume; when true, the list header is reset regardless of
	 * elapsed time.
	 */
	public static boolean hasPub = false;
	/**
	 * Time in ms of the last completed load (set by onLoad) or of the first onResume; 0 until
	 * then.
	 */
	private long curTime = 0;

	/**
	 * Names the cache file "json<jsonname>.txt" and the preference "<jsonname>_time"; the values
	 * search, mypost and collect also change behaviour below.
	 */
	String jsonname;
	String qid;
	String newurl;

	/**
	 * Base list request; replaced by the url extra when that is non-empty, then extended with
	 * &qid=, &aid=, &btime=, &dated= or &lastid= as described below.
	 */
	String url = "http://api.pregnancy.example/ios/api/bbs_list_v3.php?user_id=5&cid=6";
	protected static final int LINK_RESULTCODE = 0;
	JSONObject jsonobject;
	private static final int REMOVE_WEATHER = 41;
	protected static final int LOAD_DATA_ERROR = 10;
	protected static final int LOAD_CACHE_DATA = 11;
	protected static final int WHAT_DID_LOAD_WEATHER = 31;
	protected static final int LOAD_DATA_FIRST = 12;

	private ListView mCircleListView;
	private CircleData mCircleDataProvider;

	private PopupWindow mPopupWindow;

	private LinearLayout mTitleSelection;
	private ImageView mPopup_arrow;
	/**
	 * Last refresh time as a ms string, shown by the list header; it is static, so every PostList
	 * instance shares it.
	 */
	public static String saveTime;
	public String aid = "";
	public String isHot = "";
	private static final int WHAT_DID_REFRESH_layout = 1000;
	/**
	 * Delay in ms before WHAT_DID_REFRESH_layout is handled; onCreate raises it for some device
	 * models.
	 */
	private int showTime = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		// Model-name substrings choose the delay: "MI 3" gives 500 ms, "HM", "2014" or "2013" give
		// 600 ms, and any other model keeps 300 ms.
		if(Build.MODEL.indexOf("MI 3") != -1){
			showTime = 500;
		}else if((Build.MODEL.indexOf("HM") != -1) || (Build.MODEL.indexOf("2014") != -1) || (Build.MODEL.indexOf("2013") != -1)){
			showTime = 600;
		}

		yunqi_id = Utils.getSharedPreferences(this, "uid");
		back_btn = (LinearLayout) findViewById(R.id.back_btn_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		pub_btn = (Button) findViewById(R.id.pub_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		head_nav_box = (FrameLayout) findViewById(R.id.head_nav_box);
		head_nav1 = (TextView) findViewById(R.id.nav1);
		head_nav2 = (TextView) findViewById(R.id.nav2);
		nav_bg = (TextView) findViewById(R.id.nav_in_bg);
		mPopup_arrow = (ImageView) findViewById(R.id.popup_arrow);

		head_nav1.setOnClickListener(listener);
		head_nav2.setOnClickListener(listener);

		load_none = (ImageView) findViewById(R.id.load_none);
		probar1 = (LinearLayout) findViewById(R.id.probar1);
		mListView = (XListView) findViewById(R.id.listView1);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setDividerHeight(0);
		mListView.setHeadBackgroundColor("#FBF7EC");
		mListView.setFootBackgroundColor("#FBF7EC");
		mListView.setOnItemClickListener(this);

		has_ids = Utils.readSelectIds(this, FILE_NAME);

		adapter = new LazyAdapter(PostList.this, dataObject, has_ids);
		mListView.setAdapter(adapter);

		// getExtras() is dereferenced directly, so the activity must be started with extras;
		// jsonname in particular is later used with equals and must not be null.
		qid = getIntent().getExtras().getString("qid");
		jsonname = getIntent().getExtras().getString("jsonname");
		ctitle = getIntent().getExtras().getString("item_name");
		newurl = getIntent().getExtras().getString("url");
		aid = getIntent().getExtras().getString("aid");
		isHot = getIntent().getExtras().getString("hot");

		// Falls back to the current time when no time was stored for this feed, so the header
		// always gets a value.
		saveTime = Utils.getSharedPreferences(this, jsonname + "_time");
		if (saveTime.equals("")) {
			saveTime = String.valueOf(System.currentTimeMillis());
		}
		mListView.setLastUpdateTime(saveTime);

		// Example: no url extra and qid "12" give the default URL followed by &qid=12; the qid is
		// appended after any url override.
		if (newurl != null && newurl.length() > 0) {
			url = newurl;
		}

		top_title.setText(ctitle);
		boolean isSetCircleId = qid != null && !qid.equals("");
		if (isSetCircleId) {
			url = url + "&qid=" + qid;
		}
		showCircleList(isSetCircleId);

		// In aid mode, both tab labels come from preferences and the tab bar replaces the title.
		if (aid != null && aid.length() > 0) {
			head_nav1.setText(Utils.getSharedPreferences(this, "nav_a_str"));
			head_nav2.setText(Utils.getSharedPreferences(this,
					"nav_a_str_next"));

			head_nav_box.setVisibility(View.VISIBLE);
			top_title.setVisibility(View.GONE);
		}

		// Checked after the aid branch, so when both extras are set, these fixed labels win.
		if (isHot != null && isHot.length() > 0) {
			head_nav1.setText("热帖");
			head_nav2.setText("推荐");
			head_nav_box.setVisibility(View.VISIBLE);
			top_title.setVisibility(View.GONE);
		}
		// Passing true keeps dataObject as it is before the cached rows are appended.
		loadPageFirst(true);
		//----点击取消返回--------------------------------------------------
		back_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true for every event, consuming it; the pressed image is swapped in on
				// down and restored on up, where the activity closes.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.back_hover));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					back.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.back));
					finish();

					overridePendingTransition(R.anim.right_in,
							R.anim.right_out);
				}
				return true;
			}
		});

		pub_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pub_btn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.pub_hover));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					pub_btn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.pub));
					// The extras carry cid "1" and the current title as the city name; the editor
					// is started for a result with LINK_RESULTCODE.
					Bundle data = new Bundle();
					Intent i;

					i = new Intent(PostList.this, PostPublishNew.class);
					data.putString("qid", qid);
					data.putString("cid", "1");
					data.putString("realCityId", realCityId);
					data.putString("realCityName", ctitle);

					// When not logged in, only a toast is shown, but the slide transition below
					// still runs.
					if (yunqi_id.length() <= 0) {
						Toast.makeText(PostList.this, "请先登录",
								2000).show();
					} else {
						i.putExtras(data);
						startActivityForResult(i, LINK_RESULTCODE);
					}
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);

				}
				return true;
			}
		});

	}

	/**
	 * Highlights the tapped tab, slides nav_bg and points the shared state at that tab's feed. In
	 * aid mode only aid and jsonname change, since HttpGetData appends aid to each request; in hot
	 * mode url and jsonname are both replaced. Either way, loadNavData follows.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nav1:
				head_nav1.setTextColor(0xffffffff);
				head_nav2.setTextColor(0xffff6f84);
				headNavAnimation(0);

				if (aid != null && aid.length() > 0) {
					aid = Utils.getSharedPreferences(PostList.this, "aid");
					jsonname = "new_proid" + aid;
				}

				if (isHot != null && isHot.length() > 0) {
					url = "http://api.pregnancy.example/ios/api/bbs_list_top_v3.php?cid=1";
					jsonname = "hot";
				}

				break;
			case R.id.nav2:
				head_nav1.setTextColor(0xffff6f84);
				head_nav2.setTextColor(0xffffffff);
				headNavAnimation(1);
				
				if (aid != null && aid.length() > 0) {
					aid = Utils.getSharedPreferences(PostList.this,
							"aid_next");
					jsonname = "new_proid" + aid;
				}

				if (isHot != null && isHot.length() > 0) {
					url = "http://api.pregnancy.example/ios/api/bbs_list_hot_v3.php?cid=1";
					jsonname = "recommend";
				}

				break;
			}
			loadNavData();
		}
	};

	/**
	 * Shows the cached reply for the current feed before the network is asked; the search and
	 * mypost feeds never use the cache. With a cache, any earlier timer is cancelled and a new one
	 * is scheduled for 10 000 ms, and status false clears dataObject first. Without a cache, the
	 * footer is hidden and WHAT_DID_REFRESH_layout is posted after showTime.
	 */
	public void loadPageFirst(Boolean status) {
		jsonobject = HttpUtils.readJsonData(this, "json" + jsonname + ".txt");
		if (jsonobject != null && !jsonname.equals("search") && !jsonname.equals("mypost")) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer(true);
			timer.schedule(new MyTimeTask(), 10000);
			if (!status)
				dataObject.clear();
			loadDataFirst(jsonobject, LOAD_CACHE_DATA);
		} else {
			mListView.setFooterDisplay(false);
			mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(WHAT_DID_REFRESH_layout), showTime);
		}
	}

	/**
	 * Returns the list to the top and resets its header after a feed change; the footer stays
	 * hidden until a WHAT_DID_REFRESH reply turns it back on.
	 */
	private void loadNavData() {
		setListViewPos(0);
		mListView.setFooterDisplay(false);
		mListView.setHeaderHeight();
	}

	private void setListViewPos(int pos) {
		// smoothScrollToPosition exists from API level 8 (FROYO); older systems jump with
		// setSelection instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}

	/**
	 * Slides nav_bg by its own width over 150 ms. Type 1 moves it from 0 to one width right; any
	 * other value moves it from one width back to 0. Fill-after keeps it at the end position.
	 */
	private void headNavAnimation(int type) {
		float x1 = 0.0f;
		float x2 = 0.0f;
		if (type == 1) {
			x1 = 0.0f;
			x2 = 1.0f;
		} else {
			x1 = 1.0f;
			x2 = 0.0f;
		}
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, x1, Animation.RELATIVE_TO_SELF, x2,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(150);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		nav_bg.startAnimation(translateAnimation);
	}

	/**
	 * Builds the final request from uri, adding &aid=<aid> when aid is non-empty and always adding
	 * &btime=<my_birthday preference>; for example, "...&qid=12" with aid "" becomes
	 * "...&qid=12&btime=<value>". It runs on worker threads. A null reply returns null; any other
	 * reply passes through changeObject.
	 */
	public JSONObject HttpGetData(String uri) {
		String real_url = uri;
		if (aid != null && aid.length() > 0) {
			real_url = real_url + "&aid=" + aid;
		}

		JSONObject json = HttpUtils
				.getHttpJsonObject(real_url + "&btime="+Utils.getSharedPreferences(this, "my_birthday"));
		if (json != null) {
			return changeObject(json);
		}

		return null;
	}


	String ctitle;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is skipped, and a clicked view without an ItemPostId text is ignored as well.
		if (position == 0) return;
		TextView id_text = (TextView) view.findViewById(R.id.ItemPostId);
		if (id_text != null) {
			TextView stitle = (TextView) view.findViewById(R.id.ItemTitle);
			String sid = id_text.getText().toString();
			// The ids are re-read from the file before appending: ",42," plus id 7 gives
			// ",42,,7,", and clicking the same post again appends its id again.
			has_ids = Utils.readSelectIds(this, FILE_NAME);
			has_ids = has_ids + ',' + sid + ",";
			Utils.saveSelectIds(this, FILE_NAME, has_ids);
			adapter.setSelectItem(position, has_ids);
			stitle.setTextColor(getResources().getColor(R.color.wordgray2));

			Intent i = new Intent(PostList.this, PostDetail.class);
			Bundle data = new Bundle();
			data.putString("post_id", id_text.getText().toString());
			// Posts opened from the collect feed pass iscollect "1" to PostDetail.
			if (jsonname.equals("collect")) {
				data.putString("iscollect", "1");
			}
			i.putExtras(data);

			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Ends both list animations and records the current time as the feed's refresh time, in
	 * memory, under "<jsonname>_time" and in the header; curTime feeds the ten-minute check in
	 * onResume.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		curTime = System.currentTimeMillis();
		Utils.saveSharedPreferences(this, jsonname + "_time", curTime + "");
		saveTime = curTime + "";
		mListView.setLastUpdateTime(saveTime);
	}

	/**
	 * The title opens the circle popup only when a circle id is set; otherwise the title is made
	 * unclickable and the arrow is hidden but keeps its space in the layout.
	 */
	private void showCircleList(boolean isSetCircleId) {
		if (isSetCircleId) {
			mTitleSelection = (LinearLayout) findViewById(R.id.top_selection);
			mTitleSelection.setClickable(true);
			mTitleSelection.setBackgroundResource(R.drawable.title_touch);
			top_title.setBackgroundResource(R.drawable.title_touch);
			mPopup_arrow.setVisibility(View.VISIBLE);
			mTitleSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopup_arrow.setImageResource(R.drawable.up);
					showPopWindow();
				}
			});
		} else {
			top_title.setClickable(false);
			mPopup_arrow.setVisibility(View.INVISIBLE);
		}
	}

	private void showPopWindow() {

		// A new CircleData and adapter are built each time the popup opens; the list is scrolled
		// to qid's position with a 3 px top offset, and that circle is marked selected.
		View view = LayoutInflater.from(this)
				.inflate(R.layout.circle_popupwindow, null);
		mCircleListView = (ListView) view.findViewById(R.id.list_part);
		mCircleDataProvider = new CircleData();
		CircleAdapter adapter = new CircleAdapter(this, mCircleDataProvider.getData());
		mCircleListView.setAdapter(adapter);
		mCircleListView.setSelectionFromTop(mCircleDataProvider.getPosition(qid), 3);
		adapter.setSelectedItem(qid);
		adapter.notifyDataSetChanged();

		mPopupWindow = new PopupWindow(view, Utils.dip2px(this, 180),
				Utils.dip2px(this, 250));
		// Focusable and outside-touchable with a background drawable, so a tap outside closes it;
		// dismissal flips the arrow back to down.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopup_arrow.setImageResource(R.drawable.down);
			}
		});
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// center the popup horizontally under the title bar
		int xpos = wm.getDefaultDisplay().getWidth() / 2
				- mPopupWindow.getWidth() / 2;

		View anchor = (View) findViewById(R.id.title_bar);

		int ypos = 0;
		// ypos is -8 dp, so the popup overlaps the title bar's bottom edge by 8 dp. Example for
		// xpos: a 1080 px screen and a 540 px popup give 540 - 270 = 270.
		ypos -= Utils.dip2px(this, 8);
		mPopupWindow.showAsDropDown(anchor, xpos, ypos);

		mCircleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Rewrites the qid in url ("&qid=12" becomes "&qid=30") and uses the circle name
				// as jsonname, so each circle keeps its own cache and refresh time; the new feed
				// starts through loadNavData.
				Circle c = mCircleDataProvider.getData().get(position);
				url = url.replace("&qid=" + qid, "&qid=" + c.getId());
				jsonname = c.getName();
				qid = c.getId();
				ctitle = c.getName();
				top_title.setText(ctitle);
				loadNavData();

				if (mPopupWindow != null)
					mPopupWindow.dismiss();
			}
		});
	}
	private Timer timer;
	/**
	 * Runs once, 10 s after a cached page is shown. If no WHAT_DID_REFRESH reply has set
	 * load_first_ok by then, it reports LOAD_DATA_ERROR through mUIHandler rather than touching
	 * views from the timer thread.
	 */
	private class MyTimeTask extends java.util.TimerTask {
	
		@Override
		public void run() {
			if (!load_first_ok) {
				Message message = new Message();
				message.what = LOAD_DATA_ERROR;
				mUIHandler.sendMessage(message);
			}
		}
	}
	
	TimerTask task = new TimerTask(){  
		public void run() {
			if (!load_first_ok) {
				Message message = new Message();
				message.what = LOAD_DATA_ERROR;
				mUIHandler.sendMessage(message);
			}
		}  
	};
	
	/**
	 * Runs on the main thread and is the only place where network replies reach dataObject and the
	 * adapter.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Replaces the rows with the fresh page and marks the first load done, which stops
			// MyTimeTask from reporting a failure. Inserting at index 0 from the end keeps the
			// server order: [a,b,c] inserts c, then b, then a, giving [a,b,c].
			case WHAT_DID_REFRESH:
				load_first_ok = true;
				dataObject.clear();
				JSONArray ja = (JSONArray) msg.obj;
				for (int i = ja.length() - 1; i >= 0; i--) {
					dataObject.add(0, (JSONObject) ja.opt(i));
				}
				// An empty first page turns pull-to-load off, any other turns it on.
				mListView.setPullLoadEnable(ja.length() > 0);
				// Rows show the list again if an empty cached list hid it.
				if (ja.length() > 0) {
					load_none.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
				mListView.setFooterDisplay(true);
				onLoad();
				break;
			case WHAT_DID_REFRESH_layout:
				mListView.setFooterDisplay(false);
				mListView.setHeaderHeight();
				break;
			// Appends the next page after the current rows; an empty page turns pull-to-load off,
			// while a non-empty one leaves that setting unchanged.
			case WHAT_DID_MORE:
				ja = (JSONArray) msg.obj;
				for (int i = 0; i < ja.length(); i++) {
					dataObject.add((JSONObject) ja.opt(i));
				}
				if (ja.length() <= 0) {
					mListView.setPullLoadEnable(false);
				}
				adapter.notifyDataSetChanged();
				onLoad();
				break;
			// Stops both list animations and cancels the timer, so the pending timeout cannot
			// report this load again.
			case LOAD_DATA_ERROR:
				mListView.stopRefresh();
				mListView.stopLoadMore();
				if (timer != null) {
					timer.cancel();
				}
				probar1.setVisibility(View.GONE);
				Toast.makeText(PostList.this, "加载失败", Toast.LENGTH_SHORT).show();
				break;
			case REMOVE_WEATHER:
				mListView.removeHeaderView(weather_view);
				break;
			}
		}

	};
	private View weather_view;
	/**
	 * Passed to the publish screen as realCityId.
	 */
	public String realCityId = null;
	@Override
	public void onRefresh() {
		// Hides the first-load progress bar and fetches url on a new thread.
		probar1.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The one-second pause runs on this worker thread before the request. A failed
					// request or a reply without data sends LOAD_DATA_ERROR.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				jsonobject = HttpGetData(url);
				if (jsonobject != null) {
					// The reply, already passed through changeObject, replaces the feed's cache
					// file before it is parsed; top_num is handed to the adapter from this worker
					// thread.
					HttpUtils.saveJsonData(PostList.this, "json" + jsonname + ".txt", jsonobject);
					
					try {
						JSONArray ja = jsonobject.getJSONArray("data");
						topNum = jsonobject.getInt("top_num");
						adapter.setTopNum(topNum);
						
						Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
						msg.obj = ja;
						msg.sendToTarget();
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A reply missing top_num also ends here, after its cache file has already been
				// written.
				mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
			}
		}).start();

	}
	
	/**
	 * Value of top_num from the last refresh reply, passed to LazyAdapter.
	 */
	private int topNum = 0;

	@Override
	public void onLoadMore() {
		// The rows are read here on the UI thread, which refills them, not on the worker.
		final int vl = adapter.getCount();
		// When the adapter is empty, jo is null and the worker ends after its pause without
		// sending any message.
		final JSONObject jo = vl >= 1 ? dataObject.get(vl - 1) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (dataObject != null) {
					if (vl >= 1) {
						// The next page is keyed by the last loaded row. A row without "dated"
						// throws before the request, so no page is fetched and, as when the
						// request fails, LOAD_DATA_ERROR is sent.
						JSONObject jsonobject = null;
						try {
							String ndated = jo.getString("dated");
							String nurl = url + "&dated=" + ndated;
							// the collect list pages by last id instead of date
							if(url.indexOf("adr_collect_list.php") != -1 ){
								ndated = jo.getString("id");
								nurl = url + "&lastid=" + ndated;
							}
							jsonobject = HttpGetData(nurl);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (jsonobject != null) {
							JSONArray ja;
							try {
								ja = jsonobject.getJSONArray("data");
								Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
								msg.obj = ja;
								msg.sendToTarget();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mUIHandler.sendEmptyMessage(LOAD_DATA_ERROR);
					}
				}
			}
		}).start();

	}



	/**
	 * Appends the cached rows on the UI thread, re-reads the opened ids and posts
	 * WHAT_DID_REFRESH_layout after showTime. A cache without a "data" array is only logged: the
	 * list is left unchanged and no layout message is sent.
	 */
	private void loadDataFirst(JSONObject json, int flag) {
		try {
			if (json!=null) {
				JSONArray array = json.getJSONArray("data");
				// An empty cached list shows the empty image and hides the list until a refresh
				// brings rows. The rows are still appended as usual.
				if (array.length()<1) {
					load_none.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE); 
				}
				for (int i = 0; i < array.length(); i++) {
					dataObject.add((JSONObject) array.opt(i));
				}
				
				has_ids = Utils.readSelectIds(this, FILE_NAME);
				adapter.notifyDataSetChanged();
				mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(WHAT_DID_REFRESH_layout), showTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// marks each item with should_line = "1" where the next item's post_type differs, or it is the last
	private JSONObject changeObject(JSONObject json) {
		// Example: post_types A, A, B give should_line "0", "1", "1". A missing post_type is
		// caught: if the current row lacks it, both strings stay "" and give "0"; if only the next
		// row lacks it, they differ and give "1". A reply without a "data" array is returned
		// unchanged.
		try {
			JSONArray arr = json.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				if (i == (arr.length() - 1)) {
					obj.put("should_line", "1");
				} else {
					String type1 = "";
					String type2 = "";
					try {
						type1 = obj.getString("post_type");
						type2 = arr.getJSONObject(i + 1).getString(
								"post_type");
					} catch (JSONException e) {

					}

					if (type1.equals(type2)) {
						obj.put("should_line", "0");
					} else {
						obj.put("should_line", "1");
					}
				}

				arr.put(i, obj);
				json.remove("data");
				json.put("data", arr);
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected void onResume() {
		// Reloads the feed's saved refresh time. The first resume only stamps curTime; later ones
		// reset the header when more than 10*60*1000 = 600 000 ms have passed since the last load
		// or hasPub is set, and then clear hasPub.
		saveTime = Utils.getSharedPreferences(this, jsonname + "_time");
		if (saveTime.equals("")) {
			saveTime = String.valueOf(System.currentTimeMillis());
		}

		if (curTime == 0) {
			curTime = System.currentTimeMillis();
		} else {
			
			long newTime = System.currentTimeMillis();
			if ((newTime - curTime > 10*60*1000) || hasPub) {
				mListView.setHeaderHeight();
			}
		}
		hasPub = false;
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops a pending MyTimeTask, and the adapter is detached from the
		// list before the activity goes away.
		if (timer != null) {
			timer.cancel();
		}
		mListView.setAdapter(null);
		super.onDestroy();
	}

}
