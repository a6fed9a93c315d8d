/*
 * Shows one timeline post with its text, pictures and replies, and lets the user reply to it and,
 * when the server allows, share or delete it. The post is identified by the time_id, baby_id and
 * user_id extras. Each network call runs on a plain background thread and sends an integer code to
 * handler, which updates the views on the main thread. A reply is added to the list locally before
 * it is uploaded, so a failed upload only shows a toast. A successful delete returns time_position
 * to the caller through setResult and then closes the screen.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.CommentAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.bigimg.ImageShow;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.MyListView;
import com.ci123.pregnancytime.mywidget.PostPopView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeComment extends BaseActivity implements OnTouchListener,OnClickListener{
	
	/* 类众量 */
	public static final int RESULT_CODE = 10; 
	
	/* 控件变量 */
	private TextView content;
	private TextView author;
	private TextView date;
	private ImageView back_btn;
	private LinearLayout back_btn_layout;
	private TextView top_title;
	private TextView reply_num;
	private TextView pub_comment;
	private Button controlBtn;
	private EditText comment;
	private ImageView comment_bg;
	private ScrollView comScrollView;
	private ImageView loading;
	private TextView reload;
	private AnimationDrawable mAnimationDrawable;
	private LinearLayout picLayout;
	private ImageLoaderNew imageLoadertest;
	private MyListView comment_list;
	private CommentAdapter commentAdapter;
	private PostPopView postPopView;
	
	/* 集合变量 */
	private List<JSONObject> replyObject = new ArrayList<JSONObject>();
	/**
	 * URLs of the post's pictures from the last successful load. The first URL also serves as the
	 * share thumbnail.
	 */
	private List<String> picList = new ArrayList<String>();
	
	/* 基本变量 */
	private String baby_name = "";  
	private String time_id = "";  
	private String user_id = "";  
	private String baby_id = "";  
	/**
	 * Position supplied by the caller. It is handed back unchanged on delete so the caller can
	 * tell which entry was removed.
	 */
	private int time_position;
	private String userStr = "";  
	private String contentStr = "";
	private String authorStr = "";
	private String dateStr = "";
	private String replyNumStr = "";
	/**
	 * Filled in onClick before both setLocalReply and toUploadComment read it, so that order must
	 * be kept.
	 */
	private String commentStr = "";
	private String sexStr = "";
	/* 标记变量 */
	private int GET_COM_SUCCESS = 1;
	private int GET_COM_FAILED = 2;
	private int PUB_COM_SUCCESS = 3;
	private int PUB_COM_FAILED = 4;
	private int CLEAR_TIME = 5;  // 昭示删除
	
	/* 静态变量 */
	public static List<String> items = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_comment);
		initView();
	}

	/**
	 * 初始化控件与数据
	 */
	private void initView() {
		
		back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
		top_title = (TextView)findViewById(R.id.top_title);
		back_btn = (ImageView)findViewById(R.id.back_btn);
		controlBtn = (Button)findViewById(R.id.control_btn);
		comScrollView = (ScrollView)findViewById(R.id.com_scrollview);
		loading = (ImageView)findViewById(R.id.loading);
		reload = (TextView)findViewById(R.id.reload);
		picLayout = (LinearLayout)findViewById(R.id.pic_layout);
		
		content = (TextView)findViewById(R.id.content);
		author = (TextView)findViewById(R.id.author);
		date = (TextView)findViewById(R.id.add_date);
		reply_num = (TextView)findViewById(R.id.replynum);
		comment_list = (MyListView)findViewById(R.id.comment_list);
		comment = (EditText)findViewById(R.id.comment);
		comment_bg = (ImageView)findViewById(R.id.comment_bg);
		pub_comment = (TextView)findViewById(R.id.pub_comment);
		
		imageLoadertest = ImageLoaderNew.getInstance(this);
		// The static picture list is emptied on every creation, then refilled by setView.
		items.clear();		
		
		// getExtras() must be non-null; if time_position is missing, getInt returns 0.
		user_id = getIntent().getExtras().getString("user_id");
		baby_id = getIntent().getExtras().getString("baby_id");
		time_id = getIntent().getExtras().getString("time_id");
		baby_name = getIntent().getExtras().getString("baby_name");
		time_position = getIntent().getExtras().getInt("time_position");
		
		top_title.setText(baby_name);
		
		// The fetch starts before the listeners below are set. Its result reaches handler only
		// after onCreate returns, because the main thread is busy until then.
		getTimeComment();
		
		back_btn_layout.setVisibility(View.VISIBLE);
		// The popup hides its first button, uses btn2 for share and relabels btn3 as delete;
		// popViewOnClick handles both.
		postPopView = new PostPopView(this, popViewOnClick);
		postPopView.btn1.setVisibility(View.GONE);
		postPopView.btn3.setVisibility(View.VISIBLE);
		postPopView.btn3.setText("删除");
		
		back_btn_layout.setOnTouchListener(this);
		pub_comment.setOnClickListener(this);
		
		mAnimationDrawable = (AnimationDrawable) loading.getBackground();
		// Start is posted so the frame animation runs once the view is attached to a window.
		loading.post(new Runnable() {
		    @Override
		    public void run() {
		    	mAnimationDrawable.start();
		    }
		});
		
		// Retries the load and restores the loading state that handler replaced with the reload
		// text on failure.
		reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getTimeComment();
				mAnimationDrawable.start();
				loading.setVisibility(View.VISIBLE);
				reload.setVisibility(View.GONE);
				comScrollView.setVisibility(View.GONE);
			}
		});
		
		// Swaps the pressed drawable and opens the popup on release. Returning true consumes every
		// event, so no click listener on this button would fire.
		controlBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					controlBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_hover));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					controlBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point));
					postPopView.showAsDropDown(controlBtn, 0, 0);
				}
				return true;
			}
		});
		
		// Losing focus restores the hint, the left icon and background reply_1. Gaining focus
		// clears them and shows reply_2.
		comment.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
                if(!hasFocus) {
                    editText.setHint("写点什么");
                	Drawable drawable = getResources().getDrawable(R.drawable.p_icon);
                	editText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                	comment_bg.setBackgroundResource(R.drawable.reply_1);
                	
                } else {
                    editText.setHint("");
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    comment_bg.setBackgroundResource(R.drawable.reply_2);
                }				
			}
		});
		
		comment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Changes only the publish button's colour; onClick checks again whether the text
				// is empty.
				if (s.length() > 0) {
					pub_comment.setTextColor(0xff4fd4dd);
				} else {
					pub_comment.setTextColor(0xffadadad);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only back_btn_layout is registered with this listener. Returning true consumes the whole
		// gesture, so going back happens on ACTION_UP.
		switch (v.getId()) {
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
				onBackPressed();
			}			
			break;
		}	
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.pub_comment:
			Utils.showInputMethod(this, comment, false);
			// The trimmed text is what gets sent in full. rcon is used only to check whether it is
			// empty.
			commentStr = comment.getText().toString().trim();
			String rcon = commentStr;
			try{
				// Text after the first full-width colon counts as the reply body, with the pieces
				// joined and no colon. For example "A：b：c" gives "bc" and is accepted, while "A："
				// splits with limit -1 into ["A", ""] and is rejected as empty.
				String[] result = commentStr.split("：", -1);
				if(result.length > 1){
					rcon = "";
					for(int i = 1; i < result.length; i++){
						rcon += result[i];
					}
				}
			}catch(Exception ex){				
			}
			if(replaceBlank(rcon).length() > 0){
				if(HttpUtils.isNetworkConnected(this)){
					// Success is reported before the upload runs. The local reply is shown at
					// once, and the upload result only produces a toast if it fails.
					Toast.makeText(TimeComment.this, "回复成功", Toast.LENGTH_SHORT).show();
					setLocalReply();
					toUploadComment();
					comment.setText("");
					comment.clearFocus();
				} else {
					ToastUtils.getInstance().showToast(this, "网络异常，请检查网络~", Toast.LENGTH_LONG);
				}
			} else {
				Toast.makeText(TimeComment.this, "回复内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;	
		}
	}
	
	/**
	 * 昭示删除
	 */
	public void clearTime(){
		// The delete is a GET keyed by time_id and user_id.
		final String clearStr = "http://www.pregnancy.example/ios/time/time_del.php?time_id=" + time_id + "&user_id=" + user_id;		
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject object = HttpUtils.getHttpJsonObject(clearStr);
				// 成功或失败
				Message msg = Message.obtain();
				// Only a non-null response whose ret equals "1" counts as a delete; anything else
				// goes to PUB_COM_FAILED.
				msg.what = object != null && "1".equals(object.optString("ret")) ? CLEAR_TIME : PUB_COM_FAILED;
				handler.sendMessage(msg);
			}
		}).start();
	}	

	/**
	 * 上传评论
	 */
	private void toUploadComment() {
		final String url = "http://www.pregnancy.example/ios/time/reply_add.php";
		// 传参
		final Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user_id);
		params.put("baby_id", baby_id);
		params.put("time_id", time_id);
		params.put("content", commentStr);		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> path_list = new ArrayList<String>();
				// An empty path list means no files are attached. If the result is null or ret is
				// missing or not a number, the parse throws and success stays 0.
				JSONObject object = UploadUtil.upload(url, params, path_list);
				int success = 0;
				try {
					success = Integer.parseInt(object.getString("ret"));
				} catch (Exception e1) {
					success = 0;
				}
				if(success == 1){
					handler.sendEmptyMessage(PUB_COM_SUCCESS);
				}else{
					handler.sendEmptyMessage(PUB_COM_FAILED);
				}
			}
			
		}).start();
	}

	/**
	 * 本地模拟回复
	 */
	private void setLocalReply() {
		// The local entry goes into replyObject, the same list the adapter built in setView holds,
		// so notifying the adapter shows it.
		JSONObject obj = new JSONObject();
		try {
			obj.put("relation", "我 ");
			obj.put("content", commentStr);
			obj.put("user_id", user_id);
			replyObject.add(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 更新（数据未加载成功时还没有适配器）
		if (commentAdapter != null) {
			commentAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 获取昭示评论
	 */
	private void getTimeComment() {
		// The content stays hidden until handler gets GET_COM_SUCCESS.
		comScrollView.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://www.pregnancy.example/ios/time/time_line.php?time_id=" + time_id + "&baby_id=" + baby_id + "&user_id=" + user_id;
				JSONObject obj = HttpUtils.getHttpJsonObject(url);				
				// Only a null response counts as failure. Any other JSON goes to setView, where
				// missing keys throw JSONException and the rest of the display is skipped.
				if (obj != null) {
					// 成功
					Message msg = Message.obtain();
					msg.what = GET_COM_SUCCESS;
					msg.obj = obj;
					handler.sendMessage(msg);
				} else {
					// 失败
					handler.sendEmptyMessage(GET_COM_FAILED);
				}
			}
		}).start();	
	}
	
	/**
	 * 显示数据
	 */
	public void setView(JSONObject obj){
		try {
			JSONObject dataObject = obj.getJSONObject("data"); 
			// The delete flag sits at the top level, outside data, and decides whether the control
			// button appears.
			if(obj.getString("delete").equals("1")){
				controlBtn.setVisibility(View.VISIBLE);
			}else{
				controlBtn.setVisibility(View.GONE);
			}
			// Both lists are cleared before refilling so a repeated load does not duplicate
			// entries.
			replyObject.clear();
			picList.clear();
			
			// getJSONArray throws when the key is missing or is not an array, so in that case the
			// catch below ends the method here.
			if (dataObject.getJSONArray("reply") != null) {				
				for (int i = 0; i < dataObject.getJSONArray("reply").length(); i++) {
					replyObject.add(dataObject.getJSONArray("reply").getJSONObject(i));
				}
			}
			// A new adapter is bound to replyObject on every load; setLocalReply later changes
			// this same list.
			commentAdapter = new CommentAdapter(this, replyObject);
			comment_list.setAdapter(commentAdapter);;
			
			if (dataObject.getJSONArray("pics") != null) {
				for (int j = 0; j < dataObject.getJSONArray("pics").length(); j++) {
					picList.add(dataObject.getJSONArray("pics").getJSONObject(j).getString("url"));
				}
			}
			userStr = dataObject.getString("user_id");
			contentStr = dataObject.getString("content");
			authorStr = dataObject.getString("relate");
			dateStr = dataObject.getString("add_dated");
			replyNumStr = dataObject.getString("reply_num");
			sexStr = dataObject.getJSONObject("userinfo").getString("sex");
			if (contentStr.equals("")) {
				content.setVisibility(View.GONE);
			} else {
				content.setText(contentStr);
			}
			// Any sex value other than "1" shows the women icon beside the author.
			if (!sexStr.equals("1")) {
				author.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fragment_time__item_women_icon, 0, 0, 0);
			}
			// Shows "我" when the post's owner is the current user.
			if (user_id.equals(userStr)) {
				authorStr = "我";
			}
			author.setText(authorStr);
			date.setText(dateStr);
			reply_num.setText(replyNumStr);
			// Clears picture views from any earlier load before adding the current ones.
			picLayout.removeAllViews();
			if(picList.size() > 0){
				for(int i = 0; i < picList.size(); i++){
					// Per-iteration final copies let each click listener open its own URL.
					final String imgSrcStr = picList.get(i);
					final ImageView iv = new ImageView(this);
					imageLoadertest.displayImage(imgSrcStr, iv, R.drawable.post_image_default, false, true, 2);
					// Every shown picture URL is also appended to the static items list.
					items.add(imgSrcStr);
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openImage(imgSrcStr, 3);
						}
					});
					picLayout.addView(iv);
				}
			}
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * 显示大图
	 * @param src
	 * @param type
	 */
	public void openImage(String src ,int type){
		// Opens the full-size image screen with the URL and type in the extras, using a zoom
		// transition.
		Intent intent = new Intent(this, ImageShow.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", src);
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in_pre, R.anim.zoom_out_pre);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Every exit, including the back button and the delete path, uses the right-slide
		// transition.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_COM_SUCCESS) {
				// On success the spinner is replaced by the content before setView fills it in.
				loading.setVisibility(View.GONE);
				mAnimationDrawable.stop();
				comScrollView.setVisibility(View.VISIBLE);
				setView((JSONObject) msg.obj);
				
			} else if (msg.what == GET_COM_FAILED) {
				// On failure the content stays hidden and the reload text is shown for a retry.
				loading.setVisibility(View.GONE);
				mAnimationDrawable.stop();
				reload.setVisibility(View.VISIBLE);
				comScrollView.setVisibility(View.GONE);
			} else if (msg.what == PUB_COM_SUCCESS) {
				// 回复已在本地显示
			} else if (msg.what == PUB_COM_FAILED) {
				// Shown for both a failed reply upload and a failed delete.
				Toast.makeText(TimeComment.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
			} else if(msg.what == CLEAR_TIME){
				Toast.makeText(TimeComment.this, "已删除", Toast.LENGTH_SHORT).show();
				// The result must be set before onBackPressed finishes the activity, or the caller
				// would not receive it.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("time_position", time_position);
				intent.putExtras(bundle);
				setResult(RESULT_CODE, intent);
				onBackPressed();
			}
			
		}
	};
	
	/********************
	 * 
	 * 昭示分享与删除
	 * 
	 ********************/
	private OnClickListener popViewOnClick = new OnClickListener() {
		// Handles the popup's share and delete buttons. The popup is dismissed whichever button is
		// pressed.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_btn2:
				//分享
				Intent intent = new Intent(TimeComment.this, PostShare.class);
				intent.putExtra("type", "time_share");
				intent.putExtra("id", time_id);
				intent.putExtra("title", baby_name);				
				// The first picture is passed as the share "head"; with no pictures an empty
				// string is passed.
				if(picList.size()>0){
					intent.putExtra("head",picList.get(0));
				}else{
					intent.putExtra("head","");
				}	
				
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in , R.anim.alpha_null);
				break;
			case R.id.pop_btn3:
				//删除
				clearTime();
				break;
			}
			postPopView.dismiss();
		}
	};
	
}
