/*
 * Runs a login page in a WebView and turns the page's redirect into stored user details. The page
 * address comes from the "url" extra; a navigation containing "getu.php" is intercepted and the id
 * after "?id=" is sent to a user-info request on a background thread. That thread writes the
 * response fields to shared preferences and posts a result code to the handler, which shows a
 * toast on the main thread. On success, the handler either restarts the app or opens Home,
 * depending on the "from" extra. A loading animation covers the page until progress reaches 70,
 * and load errors swap the content for a reload button.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseWebView;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin extends BaseWebView implements View.OnTouchListener,View.OnClickListener{
	private ImageView back_btn;
	private LinearLayout back_btn_layout;
	private TextView top_title,refresh,reload;
	private WebView webView;
	private Toast toast = null;
	private ImageView loading;
	private FrameLayout content;
	private AnimationDrawable mAnimationDrawable;	//加载动画
	/**
	 * Message codes passed from the request thread to the handler.
	 */
	private final static int GET_YUNQI_ID_FAILED = 20; 
	private final static int GET_YUNQI_ID_SUCCESS = 21;
	/**
	 * Set to false after a load error; a later refresh then restores the loading view before
	 * reloading.
	 */
	private boolean hasLoadAnimation = true;
	
	
	private String url = "";
	/**
	 * Decides whether the back button is wired and where a successful login leads.
	 */
	private String from = "";
	private int goback = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qqlogin);
		initView();
	}
	
	
	/**
	 * 初始化
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		refresh = (TextView) findViewById(R.id.refresh);
		content = (FrameLayout) findViewById(R.id.content);
		webView = (WebView) findViewById(R.id.webView);
		loading = (ImageView) findViewById(R.id.loading);
		reload = (TextView) findViewById(R.id.reload);
		
        mAnimationDrawable = (AnimationDrawable) loading.getBackground();
        // Starting the animation is deferred through post so it runs after the view has been
        // attached and laid out.
        loading.post(new Runnable() {
			@Override
			public void run() {
				mAnimationDrawable.start();
			}
		});
        
        
		// Without extras, url stays empty and no back button is wired.
		if(getIntent()!=null&&getIntent().getExtras()!=null){
			url = getIntent().getExtras().getString("url");
			from = getIntent().getExtras().getString("from");
			if("guide_qqbind".equals(from)){
				back_btn_layout.setVisibility(View.VISIBLE);
				back_btn_layout.setOnTouchListener(this);
			}
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDefaultTextEncodingName("UTF-8"); 
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);

		webView.requestFocus();
		webView.loadUrl(url);
		
		top_title.setText("QQ登录");
		refresh.setVisibility(View.VISIBLE);
		
		refresh.setOnClickListener(this);
		reload.setOnClickListener(this);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Scales the WebView's 0 to 100 progress to the activity's 0 to 10000 range, so 70
				// becomes 7000.
				QQLogin.this.setProgress(newProgress * 100);
				// The page is revealed at 70 percent, before loading fully finishes.
				if (newProgress >= 70) {
					view.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
	                mAnimationDrawable.stop();
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				if(url.indexOf("getu.php")>-1){// 获取到交互数据
					// For a URL ending in "getu.php?id=abc", start points at "?id=" and the
					// substring after its 4 characters is "abc".
					int start = url.indexOf("?id=");
					// 获取云齐用户ID
					String qq_uid = url.substring(start + 4);
					// 根据云齐ID获取所需的uid，判断绑定没，判断有无宝宝
					getUserId(qq_uid);
					// 保存QQuid
					Utils.saveSharedPreferences(QQLogin.this, "qq_uid", qq_uid);
					// Returning true keeps the WebView from loading the intercepted URL.
					result = true;
				}else{
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return  result;
			}
			
			
			// 加载webview页面发生错误时回调
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				hasLoadAnimation = false;
				//取的响应码
				if(errorCode < 0){
					// 显示重新加载
					reload.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
				}
		    }
		});
	}
	
	/**
	 * 根据云齐ID获取用户ID
	 * @param qq_uid 云齐ID
	 */
	protected void getUserId(final String qq_uid) {
		// The network call runs off the main thread, and results come back through the handler.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = "http://api.example/ios/time/get_user_info.php?user_id="+Uri.encode(qq_uid);
				JSONObject jsonObject = HttpUtils.getHttpJsonObject(url);
				if(jsonObject==null||"".equals(jsonObject)){
					handler.sendEmptyMessage(GET_YUNQI_ID_FAILED);
				}else{
					try {
						// A ret of "0" counts as failure; otherwise the five fields are saved, and
						// the stored qq_uid becomes the response's mama_id.
						if("0".equals(jsonObject.getString("ret"))){
							handler.sendEmptyMessage(GET_YUNQI_ID_FAILED);
						}else{
							Utils.saveSharedPreferences(QQLogin.this, "uid", jsonObject.getString("uid")); // 正式用户ID
							Utils.saveSharedPreferences(QQLogin.this, "login", jsonObject.getString("login")); // 是否已登录
							Utils.saveSharedPreferences(QQLogin.this, "hasbaby", jsonObject.getString("hasbaby")); // 是否已有孩子
							Utils.saveSharedPreferences(QQLogin.this, "qq_uid", jsonObject.getString("mama_id")); // 用户ID
							Utils.saveSharedPreferences(QQLogin.this, "qq_bind", jsonObject.getString("bind")); // 是否绑定QQ
							handler.sendEmptyMessage(GET_YUNQI_ID_SUCCESS);
						}
						
					} catch (JSONException e) {
						// A missing field is only logged, so no message is posted and the user
						// sees no toast.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}


	/**
	 * 处理获取用户信息的结果
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		// The handler is created on the main thread with the activity, so the toasts and
		// navigation below run there.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_YUNQI_ID_FAILED:
				Toast.makeText(QQLogin.this, "网络不给力，请检查网络", Toast.LENGTH_LONG).show();
				break;
			case GET_YUNQI_ID_SUCCESS:
				Toast.makeText(QQLogin.this, "绑定QQ成功", Toast.LENGTH_LONG).show();
				// Coming from "appset_qqbind" restarts the app; any other source opens Home and
				// also finishes the guide activity if one is held.
				if("appset_qqbind".equals(from)){
					restartApplication();
				}else{
					// 进入首页
					Intent intent = new Intent(QQLogin.this, Home.class);
					startActivity(intent);
					QQLogin.this.finish();
					if(Guide.activity!=null){
						Guide.activity.finish();
					}
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				break;
			}
		};
	};
	
	
	/**
	 * 重启程序
	 */
	private void restartApplication() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK together with CLEAR_TASK drops the current task, so the launch activity starts
		// over and reads the newly saved login values.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}


	/**
	 * 返回按钮监听
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下后图标变色
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
				onBackPressed();
			}
			break;
		}
		return true;
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reload:
			// Clearing the view and history and then reloading brings back the loading view until
			// progress reaches 70 again.
			webView.clearView();
			webView.clearHistory();
			webView.reload();
			webView.setVisibility(View.GONE);
			mAnimationDrawable.start();
			loading.setVisibility(View.VISIBLE);
			reload.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			break;
		case R.id.refresh:
			// The loading view needs restoring only after an error has hidden it; otherwise
			// refresh just reloads.
			if(!hasLoadAnimation){
				webView.setVisibility(View.GONE);
				mAnimationDrawable.start();
				loading.setVisibility(View.VISIBLE);
				reload.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				hasLoadAnimation = true;
			}
			webView.reload();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the lifecycle so the WebView resumes and pauses its processing along with the
		// activity.
		webView.onResume();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

}
