/*
 * Shows a list of forum circles and opens a post list for the tapped one. initView builds the view
 * on the first onCreateView, starts a spinner and calls getQuanInfos, whose worker thread
 * downloads the list, caches it to a file with a timestamp and posts the result to mUIHandler. On
 * success, or after falling back to the cached file, setQuanInfos refills maps (circle by id) and
 * orderList (ids in response order) and notifies the adapter; with neither, a reload button
 * appears. onResume refetches when the cached timestamp is stale.
 */
package com.ci123.pregnancytime.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.PostList;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.adapter.QuanListAdapter;
import com.ci123.pregnancytime.base.BaseFragment;
import com.ci123.pregnancytime.utils.GetRedDotUtils;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanFragment extends BaseFragment {
    private Activity activity;
    private View view;
    private LayoutInflater layoutInflater;
    private ListView listview;
    private QuanListAdapter adapter = null;
    /**
     * Filled from the response as id to circle object; handed to the adapter together with
     * orderList.
     */
    private Map<String, JSONObject> maps = new HashMap<String, JSONObject>();
    private List<String> orderList = new ArrayList<String>();
    private TextView reload;
    private ImageView loading;
    private AnimationDrawable mAnimationDrawable;
    private String uid;
    private static final int GET_CIRCLE_SUCCESS = 1;
    private static final int GET_CIRCLE_FAILED = 2;
    private String qq_uid = "";
    /**
     * Skips the staleness check on the first resume because initView has just started a fetch.
     */
    private boolean firstIn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built only once; later calls reuse the view after detaching it from its old parent.
        if (view == null) {
            initView();
        } else {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeAllViewsInLayout();
            }
        }

        return view;
    }

    public void initView() {
        activity = getActivity();
        qq_uid = Utils.getSharedPreferences(activity, "qq_uid");

        layoutInflater = activity.getLayoutInflater();
        view = layoutInflater.inflate(R.layout.fragment_quan, null);
        loading = (ImageView) view.findViewById(R.id.loading);
        reload = (TextView) view.findViewById(R.id.reload);
        // The spinner relies on the loading view's background being an AnimationDrawable, or this
        // cast throws.
        mAnimationDrawable = (AnimationDrawable) loading.getBackground();

        listview = (ListView) view.findViewById(R.id.drag_list);
        listview.setDividerHeight(0);
        adapter = new QuanListAdapter(activity, maps, orderList);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each row carries its id, title and type in its own text views, so the click
                // reads them from the row rather than from the position.
                TextView item_id = (TextView) arg1.findViewById(R.id.ItemId);
                TextView item_name = (TextView) arg1.findViewById(R.id.ItemTitle);
                TextView type = (TextView) arg1.findViewById(R.id.type);
                MobclickAgent.onEvent(activity, "circleCate","circle" + item_id.getText().toString());
                Intent intent = new Intent(activity, PostList.class);
                Bundle bundle = new Bundle();
                // Type "1" rows get a fixed list URL, ids containing "20000" get a per-user URL,
                // and all others pass only qid to PostList.
                if (type.getText().toString().equals("1")) {
                    String url = "http://www.pregnancy-forum.example/ios/api/bbs_list_top_v3.php?cid=1";
                    bundle.putString("url", url);
                } else if (item_id.getText().toString().contains("20000")) {
                    // Kept when Utils.getUserId throws, so the URL can still be built.
                    String session_id = "5";
                    try {
                        session_id = Utils.getUserId(activity);
                    } catch (Exception ignored) {

                    }
                    String url = "http://www.pregnancy-forum.example/ios/api/same_day.php?user_id="+session_id ;
                    bundle.putString("url", url);
                } else {
                    bundle.putString("qid", item_id.getText().toString());
                }
                // The item id is also the jsonname value in every branch.
                bundle.putString("jsonname", item_id.getText().toString() + "");
                bundle.putString("item_name", item_name.getText().toString());
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Starts a fresh fetch and swaps the reload button for the spinner until
                // mUIHandler answers.
                getQuanInfos();
                mAnimationDrawable.start();
                loading.setVisibility(View.VISIBLE);
                reload.setVisibility(View.GONE);
            }
        });

        uid = Utils.getSharedPreferences(activity, "uid");

        // Posted so the animation starts from the view's message queue rather than during
        // inflation.
        loading.post(new Runnable() {

            @Override
            public void run() {
                mAnimationDrawable.start();
                loading.setVisibility(View.VISIBLE);
            }
        });

        getQuanInfos();

    }

    private void getQuanInfos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = "http://www.pregnancy-forum.example/ios/time/quan_list.php?site=2&o_user_id=" + uid;
                JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
                if (jsonObject != null) {
                    HttpUtils.saveJsonData(activity, "circlelist.txt", jsonObject);
                    // Timestamp in milliseconds, read back by onResume; it is written only on
                    // success, so after a failed fetch the staleness check still measures from the
                    // last success.
                    Utils.saveSharedPreferences(activity, "last_read_circlelist", System.currentTimeMillis() + "");
                    // obtainMessage ties the message to mUIHandler, so sendToTarget delivers it
                    // there.
                    Message msg = mUIHandler.obtainMessage(GET_CIRCLE_SUCCESS);
                    msg.obj = jsonObject;
                    msg.sendToTarget();
                } else {
                    mUIHandler.sendEmptyMessage(GET_CIRCLE_FAILED);
                }
            }
        }).start();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; both messages change views,
     * so they must run there.
     */
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CIRCLE_SUCCESS:
                    loading.setVisibility(View.GONE);
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    setQuanInfos(jsonObject);
                    break;
                case GET_CIRCLE_FAILED:
                    loading.setVisibility(View.GONE);
                    // Fall back to the cached circle list
                    JSONObject json = HttpUtils.readJsonData(activity, "circlelist.txt");
                    if (json != null && json.length() > 0) {
                        setQuanInfos(json);
                    }else{
                        reload.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    private void setQuanInfos(JSONObject jsonObject) {
        // Cleared before parsing; if "data" is missing, maps keeps its old entries and the spinner
        // is not stopped here.
        orderList.clear();
        JSONArray body;
        try {
            body = jsonObject.getJSONArray("data");

            JSONObject circle;

            maps.clear();
            mAnimationDrawable.stop();
            loading.setVisibility(View.GONE);

            // The first pass indexes by id; a repeated id keeps the later object in maps while
            // orderList gets the id twice, e.g. ids a, b, a give orderList [a, b, a] and maps with
            // two keys.
            for (int i = 0; i < body.length(); i++) {
                circle = (JSONObject) body.opt(i);
                maps.put(circle.getString("id"), circle);
            }
            // The second pass keeps the response order for display.
            for (int i = 0; i < body.length(); i++) {
                circle = (JSONObject) body.opt(i);
                orderList.add(circle.getString("id"));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            // orderList was cleared above, so the list must hear of it
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstIn) {
            // Reload when the cached list is older than two minutes
            String tmp = Utils.getSharedPreferences(activity, "last_read_circlelist");
            // An empty value parses as 0, forcing a fetch. Example: a read 100000 ms ago is within
            // 120000, so no fetch; 150000 ms ago triggers one.
            long last_read = tmp.equals("") ? 0 : Long.parseLong(tmp);
            if (last_read == 0 || System.currentTimeMillis() - last_read > 1000 * 60 * 2) {
                getQuanInfos();
            }

        }
        firstIn = false;

        GetRedDotUtils.getInstance().updateRedDot(qq_uid, activity);
    }

    @Override
    public void onPause() {
        // Tells the adapter to hide its drag image and redraw before the fragment leaves the
        // screen.
        adapter.hideDragImg();
        adapter.notifyDataSetChanged();
        super.onPause();
    }

}
