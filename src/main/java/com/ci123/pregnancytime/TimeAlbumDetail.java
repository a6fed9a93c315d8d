/*
 * Shows one month of a baby's cloud album as a pull-to-refresh list and lets the user start a
 * photo import. On creation it fills the list from a cached JSON file named after the baby id and
 * month. A pull-down fetches page 0 from the server on a worker thread, saves it as the new cache
 * and replaces the list. A pull-up asks for the next page after the last item's "dated" value and
 * appends it. Worker threads post their results to the handler, which alone updates jsonList, the
 * adapter and the footer and then calls stopLoad.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.TimeAlbumDetailAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imagepicker.AlbumEntity;
import com.ci123.pregnancytime.imagepicker.AlbumHelper;
import com.ci123.pregnancytime.imagepicker.ImageEntity;
import com.ci123.pregnancytime.imagepicker.ImageGridActivity;
import com.ci123.pregnancytime.mywidget.XListView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeAlbumDetail extends BaseActivity implements View.OnTouchListener,View.OnClickListener,XListView.IXListViewListener{
	private LinearLayout back_btn_layout;
	private ImageView back_btn;
	private TextView top_title,refresh,headerTime;
	private XListView albumDetailListView;
	private View timeAlbumHeader;
	private LayoutInflater layoutInflater;
	private TimeAlbumDetailAdapter adapter;
	private AlbumHelper helper;
	/**
	 * Request code that onActivityResult checks to recognise the result coming back from
	 * ImageGridActivity.
	 */
	private final static int GET_ALBUM_REQUEST = 0x000A;
	/**
	 * Result code handed back to the launching activity after an import passes its checks.
	 */
	public final static int RESULT_CODE = 10;
	/**
	 * time is year followed by month, so year "2015" and month "06" give "201506"; it names the
	 * cache file and is sent as the month parameter.
	 */
	private String jsonFileName = "",babyId = "",year = "",month = "",time = "",qqUid = "";
	/** 文件对象 */
	private JSONObject jsonObject = new JSONObject();
	/**
	 * The same list object is given to the adapter, so it is only cleared and refilled in place,
	 * never reassigned.
	 */
	private List<JSONObject> jsonList = new ArrayList<JSONObject>();
	/** 上一次更新时间的key,不同宝宝的时间其key也不同*/
	private String lastUpdateTimeKey = "timealbum_detail_update_time_key";
	/** 上一次更新时间的字符串 */
	private String lastUpdateTime = "";
	/** 当前翻页 */
	private int curPage = 0;
	/**
	 * Parallel lists: index i of each holds the url, content and show_date of the i-th entry
	 * loaded. They are public and static, so they can be read outside this activity and outlive
	 * it.
	 */
	public static List<String> bigPicList = new ArrayList<String>();
	public static List<String> contentList = new ArrayList<String>();
	public static List<String> timeList = new ArrayList<String>();
	private static final int WHAT_DID_REFRESH = 2;
	private static final int WHAT_DID_LOAD_MORE = 3;
	private static final int WHAT_DID_LOAD_NO_MORE = 4;
	private static final int WHAT_DID_REFRESH_AFTER_CACHE = 6;
	private static final int WHAT_DID_STOP_LOAD = 7;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_DID_REFRESH:
				// Copies into jsonList instead of swapping references, keeping the adapter's list
				// object.
				List<JSONObject> refreshedList = (List<JSONObject>)msg.obj;
				jsonList.clear();
				for(JSONObject jsonObject : refreshedList) {
					jsonList.add(jsonObject);
				}
				adapter.notifyDataSetChanged();
				// A first page of, say, 20 entries hides pull-up loading. A page of 24 or more
				// enables it and shows the footer.
				if(jsonList.size() < 24) {//24应该是默认的值
					albumDetailListView.setPullLoadEnableInVisiable(false);
				}else {
					albumDetailListView.setPullLoadEnable(true);
					albumDetailListView.setFooterDisplay(true);
				}
				stopLoad();
				break;
			case WHAT_DID_LOAD_MORE:
				List<JSONObject> moreList = (List<JSONObject>)msg.obj;
				for(JSONObject jsonObject : moreList) {
					jsonList.add(jsonObject);
				}
				//更新其他信息
				albumDetailListView.setFooterDisplay(true);
				adapter.notifyDataSetChanged();
				stopLoad();
				break;
			case WHAT_DID_LOAD_NO_MORE:
				albumDetailListView.setPullLoadEnableInVisiable(false);
				adapter.notifyDataSetChanged();
				stopLoad();
				break;
			// Arrives 600 ms after loadData, whether or not a cache was found.
			case WHAT_DID_REFRESH_AFTER_CACHE:
				albumDetailListView.setHeaderHeight();
				break;
			case WHAT_DID_STOP_LOAD:
				stopLoad();
				break;
			}
		}
	};
	
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_timealbum_detail);
  		initView();
  	}
  	/**
  	 * The order matters: babyId and time must be set before the cache file name and update-time
  	 * key are built, and the adapter must be attached before loadData fills the list.
  	 */
  	private void initView() {
  		back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
  		back_btn = (ImageView)findViewById(R.id.back_btn);
  		top_title = (TextView)findViewById(R.id.top_title);
  		refresh = (TextView)findViewById(R.id.refresh);
  		albumDetailListView = (XListView)findViewById(R.id.albumDetailListView);
  		
  		layoutInflater = LayoutInflater.from(this);
  		timeAlbumHeader = layoutInflater.inflate(R.layout.timealbumdetail_header, null);
  		headerTime = (TextView) timeAlbumHeader.findViewById(R.id.headerTime);
  		
  		babyId = Utils.getSharedPreferences(this, "hasbaby");
  	    // The lists are static, so entries from an earlier instance would still be there without
  	    // this.
  	    bigPicList.clear();
  		contentList.clear();
  		timeList.clear();
  		top_title.setText("宝宝云相册");
  		refresh.setText("导入");
  		helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        
  		adapter = new TimeAlbumDetailAdapter(this, jsonList);
  		year = getIntent().getStringExtra("year");
  		month = getIntent().getStringExtra("month");
  		time = year+month;
  		headerTime.setText(Html.fromHtml("<b>"+year+"年"+month+"月</b>"));
  		/**查找缓存*/
  		qqUid = Utils.getSharedPreferences(this, "qq_uid");
  		babyId = Utils.getSharedPreferences(this, "hasbaby");
  		// For example, babyId "7" and time "201506" give "babytimealbum_detail_7_201506.txt".
  		jsonFileName = "babytimealbum_detail_"+babyId+"_"+time+".txt";
  		// Appending babyId gives each baby its own stored refresh time.
  		lastUpdateTimeKey += babyId;
		lastUpdateTime = Utils.getSharedPreferencesDefault(this, lastUpdateTimeKey, "");
		// With no stored time yet, the current time in milliseconds is shown instead.
		if ("".equals(lastUpdateTime)) {
			lastUpdateTime = String.valueOf(System.currentTimeMillis());
		}
		
		// Passing false makes the month header non-selectable in the list.
		albumDetailListView.addHeaderView(timeAlbumHeader, null, false);
		albumDetailListView.setLastUpdateTime(lastUpdateTime);
		albumDetailListView.setPullLoadEnable(true);
		albumDetailListView.setDividerHeight(0);
		// The footer stays hidden until a result of at least 24 entries turns it on.
		albumDetailListView.setFooterDisplay(false);
		albumDetailListView.setHeadBackgroundColor("#FBF7EC");
		albumDetailListView.setFootBackgroundColor("#FBF7EC");
		albumDetailListView.setXListViewListener(this);
		albumDetailListView.setAdapter(adapter);
		
		back_btn_layout.setVisibility(LinearLayout.VISIBLE);
		refresh.setVisibility(TextView.VISIBLE);
		
		back_btn_layout.setOnTouchListener(this);
		refresh.setOnClickListener(this);
		loadData();
  	}
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Swaps the pressed and normal back images. Navigation happens on release, and returning
    	// true consumes the event.
    	if(event.getAction() == MotionEvent.ACTION_DOWN) {
    		back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
    	}else if(event.getAction() == MotionEvent.ACTION_UP) {
    		back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
    		onBackPressed();
    	}
        return true;
    }
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.refresh:
			// If getRecentPhotos gives null, only a toast is shown and no picker is opened.
			AlbumEntity recentPhotoImageEntity = helper.getRecentPhotos(true);
	        if(recentPhotoImageEntity == null) {
	        	Toast.makeText(this, "没有照片", Toast.LENGTH_SHORT).show();
	        } else {
	        	Intent intent = new Intent(this, ImageGridActivity.class);
	        	List<ImageEntity> imageList = recentPhotoImageEntity.imageList;
	        	String album_name = recentPhotoImageEntity.albumName;
				intent.putExtra("imagelist", (Serializable)imageList);
				intent.putExtra("album_name", album_name);
				// The picker receives the value 30 under MAX_NUM and a marker saying it was opened
				// from the cloud album.
				intent.putExtra("MAX_NUM", 30);
				intent.putExtra("from", "from_cloudalbum");
				startActivityForResult(intent, GET_ALBUM_REQUEST);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	        }
			
			break;
		}
    }
    /**
     * Reads the cached response synchronously on the main thread. Entries are used only when "ret"
     * is "1". A missing "url" throws and stops the loop, leaving the entries read so far.
     */
    private void loadData() {
		jsonObject = HttpUtils.readJsonData(this, jsonFileName);
		if(jsonObject != null) {
			try {
				if("1".equals(jsonObject.getString("ret"))) {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					jsonList.clear();
					bigPicList.clear();
					contentList.clear();
					timeList.clear();
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						jsonList.add(jsonObject);
						bigPicList.add(jsonObject.getString("url"));
						contentList.add(jsonObject.optString("content"));
						timeList.add(jsonObject.optString("show_date"));
					}
					adapter.notifyDataSetChanged();
					if(jsonList.size() < 24) {
						albumDetailListView.setPullLoadEnableInVisiable(false);
					}else {
						albumDetailListView.setPullLoadEnable(true);
						albumDetailListView.setFooterDisplay(true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		handler.sendEmptyMessageDelayed(WHAT_DID_REFRESH_AFTER_CACHE, 600L);
	}
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Page 0 means a refresh always restarts paging from the first page.
				curPage = 0;
				String url = "http://api.pregnancy.example/ios/time/album_info.php?user_id="+qqUid+"&baby_id="+babyId+"&month="+time;
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
				if (jsonObject != null) {
					try {
						if ("1".equals(jsonObject.getString("ret"))) {
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							int length = jsonArray.length();
							// An empty result leaves both the cache and the shown list untouched.
							if (length == 0) {
								handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
							}else {
								// The cache is written before the UI update is posted, so the next
								// launch shows this page.
								HttpUtils.saveJsonData(TimeAlbumDetail.this, jsonFileName, jsonObject);
								List<JSONObject> jsonObjects = getJsonObjectToList(jsonArray,true);
								Message msg = Message.obtain();
								msg.what = WHAT_DID_REFRESH;
								msg.obj = jsonObjects;
								handler.sendMessage(msg);
							}
						}else {
							//ret不为1
							handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100L);
						}
						
					} catch (JSONException e) {
						//数据解析有误
						handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100L);
						e.printStackTrace();
					}
					
				}else{
					//系统出错或网络有误
					handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100L);
				}
				
			}
		}).start();
	}

	/**
	 * Pages are addressed by the last loaded item's "dated" value plus a page counter.
	 */
	@Override
	public void onLoadMore() {
		//在主线程取最后一项，jsonList只在主线程改动
		final JSONObject jsonObject_last = jsonList.size() == 0 ? null : jsonList.get(jsonList.size()-1);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// An empty list has no anchor item, so it is reported as having no more pages.
				if(jsonObject_last == null) {
					handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
				}else {
					try {
						// The counter is incremented before the request. A non-"1" ret or a parse
						// error decrements it, so the next pull retries the same page; for example
						// 0 becomes 1 and then falls back to 0.
						curPage ++ ;
						String dated = jsonObject_last.getString("dated");
						String url = "http://api.pregnancy.example/ios/time/album_info.php?user_id="+qqUid+"&baby_id="+babyId+"&month="+time+"&dated="+dated+"&page="+curPage;
						JSONObject moreJsonObject = HttpUtils.getHttpJsonObject(url);
						if (moreJsonObject != null) {
							String ret = moreJsonObject.getString("ret");
							if ("1".equals(ret)) {
								JSONArray jsonArray = moreJsonObject.getJSONArray("data");
								if(jsonArray.length() == 0 || jsonArray == null) {
									handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
								}else {
									List<JSONObject> jsonObjects = getJsonObjectToList(jsonArray,false);
									Message msg = Message.obtain();
									msg.what = WHAT_DID_LOAD_MORE;
									msg.obj = jsonObjects;
									handler.sendMessage(msg);
								}
							}else {
								//ret不为1，本页未取到
								curPage --;
								handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
							}
						}else{
							//系统出错或网络有误
							handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
						}
						
					} catch (JSONException e) {
						//数据解析有误，本页未取到
						curPage --;
						handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
						e.printStackTrace();
					}
				 
				}
			}
		}).start();
	}
	/**
	 * Runs on the worker thread. A refresh clears the static lists before refilling them; a
	 * load-more appends to them. It returns a new list that the handler merges into jsonList. If a
	 * "url" lookup throws, that entry is already in the returned list, but the loop stops there.
	 */
	private List<JSONObject> getJsonObjectToList(JSONArray jsonArray,boolean isRefresh) {
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		int length = jsonArray.length();
		if(isRefresh) {
			bigPicList.clear();
			contentList.clear();
			timeList.clear();
		}
		try {
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				jsonList.add(jsonObject);
				bigPicList.add(jsonObject.getString("url"));
				contentList.add(jsonObject.optString("content"));
				timeList.add(jsonObject.optString("show_date"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonList;
	}
	
	/**
	 * Every load path ends here. It stops both list indicators and saves the current time under
	 * the baby-specific key, so the header and the next launch show it.
	 */
	private void stopLoad() {
		albumDetailListView.stopRefresh();
		albumDetailListView.stopLoadMore();
		lastUpdateTime = String.valueOf(System.currentTimeMillis());
	    Utils.saveSharedPreferences(this, lastUpdateTimeKey, lastUpdateTime);
		albumDetailListView.setLastUpdateTime(lastUpdateTime);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to the picker's own result code. It returns to the caller only when the
		// network is up and Utils.photoIsExist succeeds; otherwise it shows a toast and stays on
		// this screen.
		if(requestCode == GET_ALBUM_REQUEST && resultCode == ImageGridActivity.RESULT_CODE) {
			if(!HttpUtils.isNetworkConnected(this)) {
				ToastUtils.getInstance().showToast(this,"网络异常，请检查网络~", Toast.LENGTH_LONG);
			}else if(!Utils.photoIsExist(this)) {
				ToastUtils.getInstance().showToast(this,"图片已损坏，请重新导入", Toast.LENGTH_LONG);
			}else {
				Intent intent = getIntent();
				// Returns the intent this activity was started with, carrying its original extras.
				setResult(RESULT_CODE,intent);
				onBackPressed();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Both the back-button touch and a successful import come through here, so each closes
		// with the right-slide animation.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
