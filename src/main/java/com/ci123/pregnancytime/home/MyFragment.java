/*
 * Shows the signed-in user's profile page: avatar, nickname and post, reply and favourite counts,
 * all read from shared preferences, plus rows that open other screens. initView inflates the
 * layout once during onCreate and fills it through updateView, and onCreateView only hands back
 * that same view. A launched screen can return an extra "res" of 1, or the static shouldReload
 * flag can be set before onResume. Either way getUserInfo fetches the profile on a worker thread
 * and posts it to handler, which stores the fields in preferences and then calls updateView.
 */
package com.ci123.pregnancytime.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.AddBaby;
import com.ci123.pregnancytime.AppSet;
import com.ci123.pregnancytime.InputInvitationCode;
import com.ci123.pregnancytime.PostList;
import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.UserInfo;
import com.ci123.pregnancytime.base.BaseFragment;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.utils.GetRedDotUtils;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends BaseFragment implements View.OnClickListener {
	private TextView top_title,setApp;
	private View view;
	private String uid = "";
	private RelativeLayout myinfo_layout, addbaby_layout, inviteCode_layout, publish_layout, reply_layout,
    collect_layout;
	private Activity activity;
	private LayoutInflater layoutInflater;
	private ImageLoaderNew imageLoaderTest;
	/**
	 * Read and cleared in onResume: setting it true from elsewhere makes the next resume refetch
	 * the profile once.
	 */
	public static boolean shouldReload = false;
    private String qq_uid = "";
	private ImageView myhead;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not branch on them and
	 * reacts only to the "res" extra.
	 */
	private static final int GET_POSTLIST_REQUES_CODE = 10;
	private static final int GET_USERINFO_REQUES_CODE = 11;
    private static final int ADDBABY_REQUES_CODE = 12;
    private static final int INPUT_CODE_REQUES_CODE = 13;
	/**
	 * Message code sent by getUserInfo's worker thread and matched in handler.
	 */
	private static final int GET_USER_INFO_SUCCESS = 14;
    private TextView myNickame;
	private TextView publish_num, reply_num, collect_num;
    public static boolean shouldRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate rather than onCreateView, so the view and all listeners exist before
		// the first onCreateView call and are kept across view recreation.
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is built once in onCreate; detach it from a previous parent before reuse
		ViewGroup p = (ViewGroup) view.getParent();
		if (p != null) {
			p.removeAllViewsInLayout();
		}
		return view;
	}

	@SuppressLint("SimpleDateFormat")
	public void initView() {
		// Needs the fragment attached, since getActivity supplies the context for preferences, the
		// image loader and the inflater.
		activity = getActivity();
        qq_uid = Utils.getSharedPreferences(activity, "qq_uid");

		imageLoaderTest = ImageLoaderNew.getInstance(activity);
		layoutInflater = activity.getLayoutInflater();
		// Inflated without a parent; onCreateView returns this same instance every time.
		view = layoutInflater.inflate(R.layout.fragment_my, null);
		uid = Utils.getSharedPreferences(activity, "uid");

		top_title = (TextView) view.findViewById(R.id.top_title);
		setApp = (TextView) view.findViewById(R.id.addBaby);
		myinfo_layout = (RelativeLayout) view.findViewById(R.id.myinfo_layout);
		addbaby_layout = (RelativeLayout) view.findViewById(R.id.addbaby_layout);
		inviteCode_layout = (RelativeLayout) view.findViewById(R.id.inviteCode_layout);
		publish_layout = (RelativeLayout) view.findViewById(R.id.publish_layout);
		reply_layout = (RelativeLayout) view.findViewById(R.id.reply_layout);
		collect_layout = (RelativeLayout) view.findViewById(R.id.collect_layout);
		myhead = (ImageView) view.findViewById(R.id.myhead);
		myNickame = (TextView) view.findViewById(R.id.myNickame);
		publish_num = (TextView) view.findViewById(R.id.publish_num);
		reply_num = (TextView) view.findViewById(R.id.reply_num);
		collect_num = (TextView) view.findViewById(R.id.collect_num);
		
		top_title.setText("个人中心");
		setApp.setText("设置");
        setApp.setVisibility(View.VISIBLE);
		setApp.setOnClickListener(this);
		myinfo_layout.setOnClickListener(this);
		addbaby_layout.setOnClickListener(this);
        inviteCode_layout.setOnClickListener(this);
		publish_layout.setOnClickListener(this);
		reply_layout.setOnClickListener(this);
		collect_layout.setOnClickListener(this);

		// Fills the header from whatever preferences hold now, with no network call.
		updateView();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		Bundle bundle = new Bundle();
		// Stays 0 for the settings entry, which still goes through startActivityForResult.
		int requestCode = 0;
		switch (v.getId()) {
            case R.id.addBaby:
                intent = new Intent(activity, AppSet.class);
                break;
			case R.id.myinfo_layout:
				intent = new Intent(activity, UserInfo.class);
				requestCode = GET_USERINFO_REQUES_CODE;
				break;
			case R.id.addbaby_layout:
				intent = new Intent(activity, AddBaby.class);
				// AddBaby receives "0" as baby_id from this entry.
				bundle.putString("baby_id","0");
                requestCode = ADDBABY_REQUES_CODE;
				break;
            case R.id.inviteCode_layout:
                intent = new Intent(activity, InputInvitationCode.class);
                requestCode = INPUT_CODE_REQUES_CODE;
                break;
			case R.id.publish_layout:
				intent = new Intent(activity, PostList.class);
				// The three list rows all open PostList, differing only in the endpoint, the
				// jsonname key and the title; uid is the value read in initView or in the last
				// updateView.
				String url0 = "http://www.pregnancy-forum.example/ios/api/user_post.php?site=2&o_user_id="
						+ uid;
				bundle.putString("url", url0);
				bundle.putString("jsonname", "mypost");
				bundle.putString("item_name", "我的帖子");
				requestCode = GET_POSTLIST_REQUES_CODE;
				break;
			case R.id.reply_layout:
				intent = new Intent(activity, PostList.class);
				String url1 = "http://www.pregnancy-forum.example/ios/api/user_reply.php?site=2&o_user_id="
						+ uid;
				bundle.putString("url", url1);
				bundle.putString("jsonname", "myreply");
				bundle.putString("item_name", "我的回复");
				requestCode = GET_POSTLIST_REQUES_CODE;
				break;
			case R.id.collect_layout:
				intent = new Intent(activity, PostList.class);
				String url2 = "http://www.pregnancy-forum.example/ios/api/adr_collect_list.php?site=2&o_user_id="
						+ uid;
				bundle.putString("url", url2);
				bundle.putString("jsonname", "collect");
				bundle.putString("item_name", "我的收藏");
				requestCode = GET_POSTLIST_REQUES_CODE;
				break;
			default:
				break;
		}
		// Every case except default assigns intent, so this relies on only the listed views having
		// this listener.
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
		// Applied right after the launch so the slide animation covers the move to the new screen.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
	}
	
	private void updateView(){
		// Re-read because saveUserInfo may have stored a new uid, which the list URLs in onClick
		// use.
		uid = Utils.getSharedPreferences(activity, "uid");
		String headUrl = Utils.getSharedPreferences(activity, "my_avatar");
		imageLoaderTest.displayImage(headUrl, myhead, R.drawable.addbaby_info_default_head, true, false, 0);
		myNickame.setText(Utils.getSharedPreferences(activity, "my_nickname"));
		// Counts show "0" when the preference was never saved.
		publish_num.setText(Utils.getSharedPreferencesDefault(activity, "post_num", "0"));
    	reply_num.setText(Utils.getSharedPreferencesDefault(activity, "reply_num", "0"));
    	collect_num.setText(Utils.getSharedPreferencesDefault(activity, "collect_num", "0"));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Defaults to 0, so a result with no data or no extras (the getExtras call throws and is
		// swallowed) leaves the profile untouched.
		int res = 0;
		try{
			 res = data.getExtras().getInt("res");
		}catch(Exception ignore){
			
		}
		if(res == 1){
            // Re-read from preferences since another screen may have changed the stored id.
            qq_uid = Utils.getSharedPreferences(activity, "qq_uid");
			getUserInfo(qq_uid);
		}
	}
	
	/**
	 * The network call runs off the main thread; its result, null or not, is always posted to
	 * handler, which does the saving and view updates.
	 */
	private void getUserInfo(final String qq_uid){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = "http://www.pregnancy-forum.example/ios/time/get_user_info.php?user_id="+qq_uid;
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
				Message msg = Message.obtain();
				msg.obj = jsonObject;
				msg.what = GET_USER_INFO_SUCCESS;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	
			case GET_USER_INFO_SUCCESS:
	            JSONObject jsonObject = (JSONObject) msg.obj;
	            // A null result is passed on too; saveUserInfo ignores it and updateView just
	            // redraws the stored values.
	            saveUserInfo(jsonObject);
				
	            updateView();
				break;
			default:
				break;
			}
		};
	};
	
	private void saveUserInfo(JSONObject jsonObject) {
		if(jsonObject != null){
			try {
				// Only ret "1" stores anything. Each getString throws JSONException on a missing
				// key, which stops the sequence, so keys earlier in the list get the new values
				// and later ones keep the old.
				String ret = jsonObject.getString("ret");
				if("1".equals(ret)){
	                // Keys are saved one by one; updateView reads my_avatar, my_nickname and the
	                // three counts from among them.
	                Utils.saveSharedPreferences(activity, "qq_uid", jsonObject.getString("mama_id"));
					Utils.saveSharedPreferences(activity, "login", jsonObject.getString("login"));
					Utils.saveSharedPreferences(activity, "uid", jsonObject.getString("uid"));
					Utils.saveSharedPreferences(activity, "qq_bind", jsonObject.getString("bind"));
					Utils.saveSharedPreferences(activity, "my_birthday", jsonObject.getString("birthday"));
					Utils.saveSharedPreferences(activity, "hasbaby", jsonObject.getString("hasbaby"));
					Utils.saveSharedPreferences(activity, "my_nickname", jsonObject.getString("nickname"));
					Utils.saveSharedPreferences(activity, "my_avatar", jsonObject.getString("avatar"));
					Utils.saveSharedPreferences(activity, "province", jsonObject.getString("province"));
					Utils.saveSharedPreferences(activity, "city", jsonObject.getString("city"));
					Utils.saveSharedPreferences(activity, "post_num", jsonObject.getString("post_num"));
					Utils.saveSharedPreferences(activity, "reply_num", jsonObject.getString("reply_num"));
					Utils.saveSharedPreferences(activity, "collect_num", jsonObject.getString("collect_num"));
					Utils.saveSharedPreferences(activity, "latest_version", jsonObject.getString("latest_version"));
					Utils.saveSharedPreferences(activity, "down_url", jsonObject.getString("down_url"));
					Utils.saveSharedPreferences(activity, "my_sex", jsonObject.getString("sex"));
					Utils.saveSharedPreferences(activity, "view_date", jsonObject.getString("view_date"));
					Utils.saveSharedPreferences(activity, "age_type", jsonObject.getString("age_type"));
					Utils.saveSharedPreferences(activity, "num", jsonObject.getString("num"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onResume() {
        super.onResume();
        // Cleared right after starting the fetch so one request to reload causes one fetch.
        if(shouldReload){
        	qq_uid = Utils.getSharedPreferences(activity, "qq_uid");
        	getUserInfo(qq_uid);
        	shouldReload = false;
        }

        // Runs on every resume with the current qq_uid, whether or not a reload happened.
        GetRedDotUtils.getInstance().updateRedDot(qq_uid, activity);
    }

}
