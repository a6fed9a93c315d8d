/*
 * Runs the three-page first-launch guide and signs the user in from its last page. initView reads
 * the stored uid and qq_bind flag and a device and SIM id, then sets up the pager and the two
 * login buttons on the third page. getYunqiId asks the server for an account on a worker thread,
 * saves the reply to shared preferences and reports to the main-thread handler. The handler uses
 * loginNum (requests finished so far) and loginType (which button was tapped) to decide whether to
 * stay, go to Home or open the QQLogin activity.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.GuideAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Guide extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Set to the current instance in initView.
	 */
	public static Activity activity;

	private ViewPager viewPager;
	private GuideAdapter adapter;
	private ImageView[] dots;
	private int currentIndex;
	private List<View> viewList = new ArrayList<View>();
	private LayoutInflater layoutInflater;
	private View view1;
	private View view2;
	private View view3;
	private TextView qqLogin;
	private TextView quickLogin;
	private ProgressDialog progressDialog;

	private EdgeEffectCompat leftEdge;
	private EdgeEffectCompat rightEdge;

	/**
	 * Filled in initView; "0" stands for an unknown device or SIM id, and a tablet's device id
	 * gets a "pb" prefix.
	 */
	private String device_id = "";
	private String sim_id = "";
	private String version = "";
	/**
	 * Stored uid read once in initView, where "0" means no account yet. Only goQqBind reloads it,
	 * so setCurrentDot still sees "0" after a request has saved a uid.
	 */
	private String yunqi_id = "0";
	private String qq_bind = "0";
	private static final int GET_YUNQI_ID_FAILED = 20;
	private static final int GET_YUNQI_ID_SUCCESS = 21;
	/**
	 * Number of getYunqiId requests that have finished, whether they worked or not. It is 1 after
	 * the automatic request from initView and above 1 once a tapped request finishes.
	 */
	private int loginNum = 0;
	/**
	 * 1 means quickLogin was tapped and 2 means qqLogin was tapped. The handler reads it to pick
	 * where to go.
	 */
	private int loginType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
		initDots();
	}

	private void initView(){
		activity = this;
		layoutInflater = LayoutInflater.from(this);
		viewPager = (ViewPager)findViewById(R.id.viewPager);

		version = Utils.getVersionName(this);
		yunqi_id = Utils.getSharedPreferencesDefault(this, "uid", "0");
		qq_bind = Utils.getSharedPreferencesDefault(this, "qq_bind", "0");

		// Only the third page holds the two login buttons, so both lookups go through view3 and
		// not the activity layout.
		view1 = layoutInflater.inflate(R.layout.guide_pic1, null);
		view2 = layoutInflater.inflate(R.layout.guide_pic2, null);
		view3 = layoutInflater.inflate(R.layout.guide_pic3, null);
		qqLogin = (TextView)view3.findViewById(R.id.qqLogin);
		quickLogin = (TextView)view3.findViewById(R.id.quickLogin);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		try{
			//反射获取私有edge变量
			java.lang.reflect.Field leftEdgeField = viewPager.getClass().getDeclaredField("mLeftEdge");
			java.lang.reflect.Field rightEdgeField = viewPager.getClass().getDeclaredField("mRightEdge");
			if(leftEdgeField != null && rightEdgeField != null){
				//通过true值解除私有权限
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
				leftEdge = (EdgeEffectCompat)leftEdgeField.get(viewPager);
				rightEdge = (EdgeEffectCompat)rightEdgeField.get(viewPager);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Both ids may be null and are replaced below so that the request URL never carries the
		// text "null".
		device_id = tm.getDeviceId();
		sim_id = tm.getSubscriberId();
		// An id that is null or shorter than 3 characters counts as missing and becomes "0", which
		// the length checks below also treat as missing.
		if(device_id == null || device_id.length() < 3){
			device_id = "0";
		}else{
			if(Utils.isTablet(this)){
				device_id = "pb" + device_id;
			}
		}
		if(sim_id == null || "".equals(sim_id)){
			sim_id = "0";
		}
		// Stores the current version name under "isFirstIn".
		Utils.saveSharedPreferences(this, "isFirstIn", version);

		// With a stored uid, qqLogin is hidden when the account is already bound or there is no
		// usable device id. With no uid and a device id, an account is fetched at once. With
		// neither, quickLogin is hidden.
		if(!"0".equals(yunqi_id)){
			if("1".equals(qq_bind) || device_id == null || device_id.length() < 3){
				qqLogin.setVisibility(View.GONE);
			}
		}else{
			if(device_id != null && device_id.length() >= 3){
				//如果device_id存在，必须获取yunqi_id
				getYunqiId();
			}else{
				quickLogin.setVisibility(View.GONE);
			}
		}

		adapter = new GuideAdapter(viewList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		// A limit of 3 keeps all three pages, and so the buttons on the last one, alive while the
		// user swipes.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(this);

		// With a usable device id the account is fetched first if no uid is stored, and the
		// handler then opens the bind screen. Without a device id the plain QQLogin flow starts
		// and this activity closes.
		qqLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginType = 2;
				if(device_id != null && device_id.length() >= 3){
					String uid = Utils.getSharedPreferencesDefault(Guide.this, "uid", "0");
					if("0".equals(uid)){
						progressDialog.setMessage("正在获取QQ登录信息！请稍等~");
						progressDialog.show();
						getYunqiId();
					}else{
						goQqBind();
					}
				}else{
					goQqLogin();
				}
			}
		});

		// If a uid is already stored the user goes straight to Home. Otherwise the request runs
		// and the handler navigates when it succeeds.
		quickLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uid = Utils.getSharedPreferencesDefault(Guide.this, "uid", "0");
				loginType = 1;
				if("0".equals(uid)){
					progressDialog.setMessage("快速登录中！请稍等~");
					progressDialog.show();
					getYunqiId();
				}else{
					goHome();
				}
			}
		});
	}

	/**
	 * Needs the layout "ll" to hold at least one ImageView child per page, in page order. Dot 0
	 * starts highlighted.
	 */
	private void initDots(){
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
		dots = new ImageView[viewList.size()];
		for(int i = 0; i < viewList.size(); i++){
			dots[i] = (ImageView)ll.getChildAt(i);
			dots[i].setBackgroundResource(R.drawable.guide_dot_bg1);
		}
		currentIndex = 0;
		dots[currentIndex].setBackgroundResource(R.drawable.guide_dot_bg2);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//强制让两个edge消失，以控制滑到最后一页后不滑动的问题
		if(leftEdge != null && rightEdge != null){
			leftEdge.finish();
			rightEdge.finish();
			leftEdge.setSize(0, 0);
			rightEdge.setSize(0, 0);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	public void setCurrentDot(int position){
		// Drops out-of-range positions and reselecting the current page, so the two drawables are
		// never swapped twice.
		if(position < 0 || position > viewList.size() - 1 || currentIndex == position){
			return;
		}
		dots[position].setBackgroundResource(R.drawable.guide_dot_bg2);
		dots[currentIndex].setBackgroundResource(R.drawable.guide_dot_bg1);
		currentIndex = position;
		// When the user reaches the last page before the automatic request from initView has
		// finished (loginNum still 0), a wait dialog covers the buttons. The handler dismisses it
		// on success or failure.
		if(device_id != null && device_id.length() >= 3 && loginNum == 0 && "0".equals(yunqi_id)){
			if(position == 2){
				progressDialog.setMessage("正在获取登录信息！请稍等~");
				progressDialog.show();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		// Runs on the main thread because the Handler was made there, so the worker thread reaches
		// the views only through these messages.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_YUNQI_ID_SUCCESS:
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// loginNum 1 is the automatic request, which only updates the button and never
				// navigates. For example, if that request failed and the user then taps
				// quickLogin, the second result has loginNum 2 and goes Home.
				if(loginNum == 1 && qq_bind.equals("1")){
					qqLogin.setVisibility(View.GONE);
				}
				if(loginType == 1 && loginNum > 1){
					goHome();
				}
				if(loginType == 2 && loginNum > 1){
					if(qq_bind.equals("1")){
						goHome();
					}else{
						goQqBind();
					}
				}
				break;
			case GET_YUNQI_ID_FAILED:
				Toast.makeText(Guide.this, "网络不给力，请检查网络", Toast.LENGTH_LONG).show();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			}
		};
	};

	private void getYunqiId(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both ids go into the query as they are, so a missing id is sent as "0".
				String url = "http://www.portal.example/ios/time/visit_login.php?mobile_id=" + device_id + "&sim_id=" + sim_id + "&type=61";
				JSONObject json = HttpUtils.getHttpJsonObject(url);
				// a tap can start a second request while the first still runs
				synchronized (Guide.this) {
					loginNum++;
				}
				if(json == null || "".equals(json)){
					handler.sendEmptyMessage(GET_YUNQI_ID_FAILED);
				}else{
					try {
						// A "ret" of "0" is a server-side failure. A reply that lacks any of the
						// keys read below throws JSONException and is treated the same way.
						if("0".equals(json.getString("ret"))){
							handler.sendEmptyMessage(GET_YUNQI_ID_FAILED);
						}else{
							Utils.saveSharedPreferences(Guide.this, "uid", json.getString("uid"));
							Utils.saveSharedPreferences(Guide.this, "login", json.getString("login"));
							Utils.saveSharedPreferences(Guide.this, "hasbaby", json.getString("hasbaby"));
							Utils.saveSharedPreferences(Guide.this, "qq_uid", json.getString("mama_id"));
							Utils.saveSharedPreferences(Guide.this, "qq_bind", json.getString("bind"));
							// Refreshes the field from what was just saved, so the handler's
							// qq_bind checks see the server's bind value.
							qq_bind = Utils.getSharedPreferencesDefault(Guide.this, "qq_bind", "0");
							handler.sendEmptyMessage(GET_YUNQI_ID_SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(GET_YUNQI_ID_FAILED);
					}
				}
			}
		}).start();
	}

	/**
	 * Finishing removes the guide from the back stack, so Back from Home does not return here.
	 */
	private void goHome(){
		Intent intent = new Intent(Guide.this, Home.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Reloads yunqi_id because getYunqiId may have just stored a new uid. The guide is not
	 * finished, so Back from the bind screen returns here.
	 */
	private void goQqBind(){
		yunqi_id = Utils.getSharedPreferencesDefault(Guide.this, "uid", "0");
		String url = "http://login.example/yunqi/connect/oauth/login_time_bind.php";
		url += "?mobile_id=" + device_id + "&sim_id=" + sim_id + "&type=adr" + "&uid=" + yunqi_id;
		Intent intent = new Intent(Guide.this, QQLogin.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("from", "guide_qqbind");
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * The plain login URL carries no device, SIM or uid values, and the guide is finished before
	 * the QQLogin activity takes over.
	 */
	private void goQqLogin(){
		Intent intent = new Intent(this, QQLogin.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", "http://login.example/yunqi/connect/oauth/login_time.php?mobile=61");
		bundle.putString("from", "guide_qqlogin");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
