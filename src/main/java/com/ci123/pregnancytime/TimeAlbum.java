/*
 * Shows one baby's cloud photo album as a month-by-month list, first from a cached JSON file and
 * then from paged network requests. onCreate runs initView, which sets up the list and ends with
 * loadData, so cached entries appear before any network call. Pull-to-refresh (onRefresh) and
 * paging (onLoadMore) fetch pages of 12 on worker threads and pass the parsed rows to the handler;
 * only the handler and loadData, both on the main thread, change jsonList, and each change ends
 * with stopLoad. The import button opens a photo picker, and an accepted result returns
 * RESULT_CODE to the calling screen.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.TimeAlbumAdapter;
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

@SuppressLint("SimpleDateFormat")
public class TimeAlbum extends BaseActivity implements View.OnTouchListener,View.OnClickListener,XListView.IXListViewListener{

    private LinearLayout back_btn_layout;
    private ImageView back_btn;
    private TextView top_title,refresh;
    private XListView albumListView;
    private AlbumHelper helper;
    private TimeAlbumAdapter adapter;
    /**
     * Holds the last cache read; network responses use their own locals and never overwrite it.
     */
    private JSONObject jsonObject = new JSONObject();
    /**
     * The adapter is built on this same list object, so adding or clearing entries here and
     * calling notifyDataSetChanged is how the screen is redrawn.
     */
    private List<JSONObject> jsonList = new ArrayList<JSONObject>();
    /**
     * Message codes dispatched in handler; they only need to be distinct from one another.
     */
    private static final int WHAT_DID_REFRESH = 2;
    private static final int WHAT_DID_LOAD_MORE = 3;
    private static final int WHAT_DID_LOAD_NO_MORE = 4;
    private static final int WHAT_DID_REFRESH_AFTER_CACHE = 6;
    private static final int WHAT_DID_STOP_LOAD = 7;

    /**
     * initView appends the baby id, so each baby keeps its own refresh time in shared preferences.
     */
    private String lastUpdateTimeKey = "timealbum_update_time_key";
    private String lastUpdateTime = "";
    private String jsonFileName = "";
    private String babyId = "";
    /**
     * Request code for the picker; onActivityResult only acts on results that carry it.
     */
    private static final int GET_ALBUM_REQUEST = 10;
    /**
     * Public so callers can match it; it is accepted from the picker and also set as this screen's
     * own result.
     */
    public static final int RESULT_CODE = 10;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timealbum);
        initView();
    }
    private void initView(){
        back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
        back_btn = (ImageView)findViewById(R.id.back_btn);
        top_title = (TextView)findViewById(R.id.top_title);
        refresh = (TextView)findViewById(R.id.refresh);
        albumListView = (XListView)findViewById(R.id.albumListView);
        babyId = Utils.getSharedPreferences(TimeAlbum.this,"hasbaby");
        top_title.setText("宝宝云相册");
        refresh.setText("导入");
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        adapter = new TimeAlbumAdapter(TimeAlbum.this,jsonList);
        Utils.clearSelectedImages(TimeAlbum.this);
        Utils.clearSelectedImagesTime(TimeAlbum.this);
        babyId = Utils.getSharedPreferences(TimeAlbum.this, "hasbaby");
        // One cache file per baby, so switching babies never shows another baby's cached album.
        jsonFileName = "babytimealbum_"+babyId+".txt";
        // For a baby id of "57" the key becomes "timealbum_update_time_key57"; initView runs once
        // per instance, so the suffix is added once.
        lastUpdateTimeKey+=babyId;
        lastUpdateTime = Utils.getSharedPreferencesDefault(TimeAlbum.this, lastUpdateTimeKey, "");
        // With no stored time, the current time in milliseconds is used so the header has a value
        // to show.
        if ("".equals(lastUpdateTime)) {
            lastUpdateTime = String.valueOf(System.currentTimeMillis());
        }
        albumListView.setLastUpdateTime(lastUpdateTime);
        albumListView.setPullLoadEnable(true);
        albumListView.setDividerHeight(0);
        albumListView.setFooterDisplay(false);
        albumListView.setHeadBackgroundColor("#FBF7EC");
        albumListView.setFootBackgroundColor("#FBF7EC");
        albumListView.setXListViewListener(TimeAlbum.this);
        albumListView.setAdapter(adapter);
        back_btn_layout.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.VISIBLE);
        back_btn_layout.setOnTouchListener(this);
        refresh.setOnClickListener(this);
        // Runs last, after the adapter and refresh listener are attached, so cached rows can be
        // shown at once.
        loadData();
    }
    /**
     * Returning true consumes every event, which keeps the ACTION_UP coming to this view so the
     * pressed image is restored before leaving.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {

            case R.id.back_btn_layout:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    back_btn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.back_no_text_hover));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    back_btn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.back_no_text));
                    onBackPressed();
                }
                break;
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.refresh:
                // A null album means no recent photos were found; only a toast is shown and the
                // picker is not opened.
                AlbumEntity albumEntity = helper.getRecentPhotos(true); //获取最近照片
                if(albumEntity == null){
                    Toast.makeText(TimeAlbum.this,"没有照片",Toast.LENGTH_SHORT).show();
                    return;
                } else{
                    Intent intent = new Intent(TimeAlbum.this,ImageGridActivity.class);
                    final List<ImageEntity> entityList = albumEntity.imageList;
                    String album_name = albumEntity.albumName;
                    // The cast throws if the list implementation is not Serializable, so the
                    // picker relies on that list type.
                    intent.putExtra("imagelist", (Serializable) entityList);
                    intent.putExtra("album_name", album_name);
                    intent.putExtra("MAX_NUM", 30); //最多可以选择的
                    intent.putExtra("from","from_cloudalbum");
                    // The picker's answer comes back through onActivityResult with
                    // GET_ALBUM_REQUEST.
                    this.startActivityForResult(intent, GET_ALBUM_REQUEST);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                break;
        }
    }
    private void loadData() {

        jsonObject = HttpUtils.readJsonData(TimeAlbum.this, jsonFileName);
        if (jsonObject != null) {
            try {
                if ("1".equals(jsonObject.getString("ret"))) {

                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    jsonList.clear();
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {

                        // optJSONObject gives null for an element that is not an object, so such a
                        // slot is stored as null.
                        jsonList.add(jsonArray.optJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                    // 12 matches the limit=12 page size in the request URLs; a shorter list, e.g.
                    // 8 rows, cannot have older pages, so the footer is hidden, while 12 rows keep
                    // paging enabled.
                    if (jsonList.size() < 12) {
                        albumListView.setPullLoadEnableInVisiable(false);
                    } else {
                        albumListView.setPullLoadEnable(true);
                        albumListView.setFooterDisplay(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Posted whether or not the cache was readable, so the header is adjusted 600 ms later in
        // every case.
        handler.sendEmptyMessageDelayed(WHAT_DID_REFRESH_AFTER_CACHE, 600);
    }
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty last_month asks for the newest page.
                String url = "http://www.babyalbum.example/ios/time/album_list.php?baby_id="+babyId+"&last_month=&limit=12";
                JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
                if(jsonObject!=null){
                    try {
                        if("1".equals(jsonObject.getString("ret"))){
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            int count = jsonArray.length();
                            // An empty page only stops the spinner; the shown list and the cache
                            // stay as they were.
                            if(count ==0){
                                handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
                            }else{
                                // The cache is written before the list is posted, so the next
                                // visit's loadData starts from this newest page.
                                HttpUtils.saveJsonData(TimeAlbum.this, jsonFileName, jsonObject);
                                List<JSONObject> jsonObjects = getJsonObjectToList(jsonArray);
                                Message msg = Message.obtain();
                                msg.what = WHAT_DID_REFRESH;
                                msg.obj = jsonObjects;
                                handler.sendMessage(msg);
                            }
                        }else{
                            // Error paths only end the refresh animation after 100 ms; existing
                            // rows stay visible.
                            handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100);
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100);
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessageDelayed(WHAT_DID_STOP_LOAD, 100);
                }
            }
        }).start();
    }
    @Override
    public void onLoadMore() {

        // The oldest entry is read here, on the main thread, which alone changes jsonList.
        final JSONObject jsonObject_last = jsonList.size() == 0 ? null : jsonList.get(jsonList.size() - 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (jsonObject_last == null) {
                    handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
                } else {
                    try {
                        // The cursor is the oldest row's year and month strings joined as
                        // returned, without padding, so a month of "3" is appended as "3", not
                        // "03".
                        String last_month = jsonObject_last.getString("year")+jsonObject_last.getString("month");

                        String url = "http://www.babyalbum.example/ios/time/album_list.php?baby_id="+babyId+"&last_month="+last_month+"&limit=12";
                        JSONObject moreJsonObject = HttpUtils.getHttpJsonObject(url);
                        if(moreJsonObject!=null){
                            String ret = moreJsonObject.getString("ret");
                            if("1".equals(ret)){
                                JSONArray jsonArray = moreJsonObject.getJSONArray("data");
                                // An empty page sends WHAT_DID_LOAD_NO_MORE, which hides the
                                // footer.
                                if (jsonArray.length() == 0 || jsonArray == null) {
                                    handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
                                } else {
                                    List<JSONObject> jsonObjects = getJsonObjectToList(jsonArray);
                                    Message msg = Message.obtain();
                                    msg.what = WHAT_DID_LOAD_MORE;
                                    msg.obj = jsonObjects;
                                    handler.sendMessage(msg);
                                }
                            }else{
                                // A ret other than "1" stops the spinner but leaves paging
                                // enabled, so the user can pull again.
                                handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
                            }
                        }else{
                            // A null response is handled like the end of data and hides the
                            // footer.
                            handler.sendEmptyMessage(WHAT_DID_LOAD_NO_MORE);
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(WHAT_DID_STOP_LOAD);
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
    /**
     * The local list shadows the field, so worker threads get a fresh copy and never touch the
     * list the adapter reads.
     */
    private List<JSONObject> getJsonObjectToList(JSONArray jsonArray){

        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for(int i=0,length = jsonArray.length();i<length;i++){

            jsonList .add(jsonArray.optJSONObject(i));
        }
        return jsonList;
    }
    /**
     * Called after every result, success or not; it ends both header and footer animations
     * whichever was running, then stores and shows the current time as the last update.
     */
    private void stopLoad() {

        albumListView.stopRefresh();
        albumListView.stopLoadMore();
        lastUpdateTime = String.valueOf(System.currentTimeMillis());
        Utils.saveSharedPreferences(TimeAlbum.this, lastUpdateTimeKey, lastUpdateTime);
        albumListView.setLastUpdateTime(lastUpdateTime);
    }
    /**
     * Built when the activity object is created on the main thread, so handleMessage runs there
     * and may change views and jsonList.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_DID_REFRESH:
                    List<JSONObject> refreshedList = (List<JSONObject>) msg.obj;
                    // Refresh replaces the whole list, dropping pages loaded earlier, and then
                    // applies the same 12-row footer rule as loadData.
                    jsonList.clear();
                    for(JSONObject jsonObject :refreshedList){
                        jsonList.add(jsonObject);
                    }
                    adapter.notifyDataSetChanged();
                    if (jsonList.size() < 12) {
                        albumListView.setPullLoadEnableInVisiable(false);
                    } else {
                        albumListView.setPullLoadEnable(true);
                        albumListView.setFooterDisplay(true);
                    }
                    stopLoad();
                    break;
                case WHAT_DID_LOAD_MORE:
                    List<JSONObject> moreList = (List<JSONObject>) msg.obj;
                    // Rows are appended after the oldest one; the footer is shown even for a short
                    // page, and the next request then returns empty and hides it.
                    for(JSONObject jsonObject :moreList){
                        jsonList.add(jsonObject);
                    }
                    adapter.notifyDataSetChanged();
                    albumListView.setFooterDisplay(true);
                    stopLoad();
                    break;
                case WHAT_DID_LOAD_NO_MORE:
                    albumListView.setPullLoadEnableInVisiable(false);
                    adapter.notifyDataSetChanged();
                    stopLoad();
                    break;
                case WHAT_DID_REFRESH_AFTER_CACHE:
                    // Sent only by loadData after reading the cache, to adjust the pull header
                    // once the list has content.
                    albumListView.setHeaderHeight();
                    break;
                case WHAT_DID_STOP_LOAD:
                    stopLoad();
                    break;
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker is accepted when it returns ImageGridActivity.RESULT_CODE or RESULT_CODE. Any
        // other code, including cancel, leaves this screen open.
        if(requestCode==GET_ALBUM_REQUEST && (resultCode == ImageGridActivity.RESULT_CODE || resultCode == RESULT_CODE)){
            // The network check runs first, then the photo check; only when both pass is the
            // result set and the screen closed.
            if (!HttpUtils.isNetworkConnected(this))
                ToastUtils.getInstance().showToast(this,"网络异常，请检查网络~",Toast.LENGTH_LONG);
            else if (!Utils.photoIsExist(this))
                ToastUtils.getInstance().showToast(this,"图片已损坏，请重新导入",Toast.LENGTH_LONG);
            else {
                Intent intent = new Intent();
                // The intent carries no data; the result code alone tells the caller that an
                // import was chosen.
                setResult(RESULT_CODE,intent);
                onBackPressed();
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Used both by the back button and after an accepted import, so both exits slide out to
        // the right.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
}
