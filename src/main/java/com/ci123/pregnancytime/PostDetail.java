/*
 * Shows one forum post with its paged replies and lets the user reply to it, with optional faces
 * and one photo. onCreate wires the views and starts getPostMsg. Each network call runs on a plain
 * Thread and sends its result to `handler`, which updates the views on the UI thread. setPostMsg
 * fills the shared header view, then attaches header, footer and adapter to the list. The fields
 * reply_msg, cur, has_more and replyListUrl tie the tabs, the "more" footer and scroll paging
 * together. Drafts, daily quick-reply counts and the push-launch flag persist in shared
 * preferences.
 */
package com.ci123.pregnancytime;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.PostDetailAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.bigimg.ImageShow;
import com.ci123.pregnancytime.face.FaceConversionUtil;
import com.ci123.pregnancytime.face.FaceRelativeLayout;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.home.MyFragment;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.mywidget.PostPopView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the list's touch listener so every list touch also reaches the gesture detector,
 * where a rightward fling closes the page.
 */
public class PostDetail extends BaseActivity implements
		OnTouchListener,
		OnGestureListener{	

	/**
	 * Not read anywhere in this class.
	 */
	protected static final int CHANGE_INFO_STATE = 3;
	private static final int FLING_MIN_DISTANCE = 200;
	private static final int FLING_MIN_VELOCITY = 400;
	/**
	 * Upload endpoint for a typed reply, used by toUploadFile through UploadUtil.
	 */
	private static String requestURL = "http://www.bbs-service.example/ios/api/adr_reply_add_v2.php";
	/**
	 * Static, but reassigned in every onCreate before setLocalReply uses it to inflate local reply
	 * rows.
	 */
	private static LayoutInflater inflater =null;
	/**
	 * -1 means the reply goes to the post itself. setLocalReply treats a value of 0 or more as an
	 * index into reply_msg.
	 */
	public int up_list_id = -1;
	/**
	 * "0" or "" means no quoted reply. Any other value blocks adding a photo and is sent as
	 * to_reply_id.
	 */
	public String up_reply_id = "0";
	/**
	 * Static list of full-size image URLs from the post body, appended in setPostMsg. onCreate
	 * clears it, so opening another post page also empties it for this one.
	 */
	public static List<String> items = new ArrayList<String>();
	/**
	 * Dimming overlay shown behind the reply composer and faded in or out by setBlackBg.
	 */
	public TextView black_bg;
	
	PostDetailAdapter adapter;
	FrameLayout content;
	ListView listview;
	String link = "";
	/**
	 * Account id from preferences. When it is empty, submitting is refused, and it is compared
	 * with admin ids and the post owner.
	 */
	private String yunqi_id = "";
	/**
	 * Id sent with quick replies, collecting and message visits.
	 */
	private String qq_uid = "";

	/**
	 * The submit button only reacts to touches while this is false.
	 */
	private boolean isSubmiting = false;
	EditText pub_content;

	String title;
	
	//消息类型
	private int GET_POST_MSG_SUCCESS = 31;
	/**
	 * Codes for `handler` messages. They must stay distinct from the literal codes 0, 1, 21 and 22
	 * that `handler` also switches on.
	 */
	private int GET_POST_MSG_FAILED = 32;
	private int GET_ADD_REPLY_MSG_SUCCESS = 33;
	private int GET_ADD_REPLY_MSG_FAILED = 34;
	private int GET_REPLY_MSG_SUCCESS = 35;
	private int GET_REPLY_MSG_FAILED = 36;
	private int GET_POST_IS_DELETE = 37;

	/**
	 * 0 until the post loads, then 1 (reply bar reply_box) or 2 (alternate bar reply_box2).
	 * onResume replays the slide-in for the stored state.
	 */
	int post_state = 0;
	
	LinearLayout post_content,my_reply_list;
	LinearLayout submiting_part;
	LinearLayout postdetail_head,postdetail_foot;
	RelativeLayout ll_facechoose;
	LinearLayout reply_box;
	LinearLayout reply_input;
	FrameLayout reply_box2;
	LinearLayout collect_btn;
	Button control_btn;
	TextView cancle_btn;
	ImageView loading;
	TextView reload_img,more;
	/**
	 * Built with this activity as its OnGestureListener. onTouch feeds it the list's touch events.
	 */
	GestureDetector mygesture = new GestureDetector(this);
	
	LinearLayout reply_tip;
	ImageView back_btn;
	TextView top_title;
	ImageView collect_icon;
	TextView collect_text;
	TextView new_reply;
	TextView pub_reply;
	
	/**
	 * The adapter's backing rows. They are replaced on the first page or a tab switch, and
	 * appended for later pages.
	 */
	ArrayList<JSONObject> reply_msg = new ArrayList<JSONObject>();
	TextView head_nav1,head_nav2,head_nav3;
	/**
	 * 1 when the server reports another page of replies. It drives both the footer click and
	 * scroll-to-end paging.
	 */
	private int has_more = 0;
	/**
	 * Page number of the last requested reply page. It is reset to 1 on a tab switch, incremented
	 * before each next-page request, and decremented when that request fails.
	 */
	private int cur = 1;
	private int order = 1;
    /**
     * Only increased by getAddReplyMsg. While it is 0, showMore hides the footer once there are no
     * more replies.
     */
    private int reply_page = 0;
    private TextView nav_bg;
    private FaceRelativeLayout faceLayout;
    private String up_post_id,msg_id;
    private int is_collect = 0;
    /**
     * Poster id, title and avatar kept from the loaded post. The third tab's URL uses postUid, and
     * the share popup sends the title and avatar.
     */
    private String postTitle,postUid,postHead;
    
    ImageView pub_img,pub_face;
	private String up_content;
	/**
	 * Uri of the photo being taken or picked. getPath resolves it into img_path.
	 */
	private Uri img_uri;
	/**
	 * File path of the attached photo, or null when none is attached. It decides the photo menu,
	 * the minimum-length check and the upload file list.
	 */
	private String img_path;
	private PostPopView postPopView;
	private RelativeLayout face_main_box;
	private TextView reply_num;

	/**
	 * Tab index the highlight bar currently sits at, used as the start of the next slide.
	 */
	private float navStartX = 0f;
	/**
	 * Base reply-list URL for the selected tab. getReplyMsg appends the post id and the page
	 * number in cur.
	 */
	private String replyListUrl = "http://www.bbs-service.example/ios/api/adr_reply_list.php?limit=20&order=1";
	private ImageLoaderNew imageLoaderTest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);	
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		postdetail_head = (LinearLayout)inflater.inflate(R.layout.postdetail_head, null);
		postdetail_foot = (LinearLayout)inflater.inflate(R.layout.postdetail_foot, null);
		up_list_id =-1;
		up_reply_id = "0";
		// Starts the image list empty before setPostMsg appends this post's images.
		items.clear();
		imageLoaderTest = ImageLoaderNew.getInstance(this);
		
	    // The adapter keeps this same list object, so reply_msg must be changed in place (cleared
	    // and appended), never replaced.
	    adapter = new PostDetailAdapter(PostDetail.this,reply_msg);
		yunqi_id = Utils.getSharedPreferences(PostDetail.this,"uid");
		qq_uid = Utils.getSharedPreferences(PostDetail.this, "qq_uid");
		
		listview = (ListView) findViewById(R.id.listview);		
		loading = (ImageView) findViewById(R.id.loading);
		mAnimationDrawable = (AnimationDrawable) loading.getBackground();
		// Starting the frame animation is deferred with post, so it begins after the view is
		// attached.
		loading.post(new Runnable() {
			@Override
			public void run() {
				mAnimationDrawable.start();
			}
		});
		
		black_bg = (TextView) findViewById(R.id.black_bg);
		reload_img = (TextView) findViewById(R.id.reload);
		collect_icon = (ImageView) findViewById(R.id.collect_icon);
		collect_text = (TextView) findViewById(R.id.collect_text);
		new_reply = (TextView) findViewById(R.id.new_reply);
		cancle_btn = (TextView) findViewById(R.id.cancle_btn);
		pub_reply = (TextView) findViewById(R.id.pub_reply);
		content = (FrameLayout) findViewById(R.id.content);
		pub_content = (EditText) findViewById(R.id.pub_content);
		// The watcher is attached before the draft is restored, so restoring also passes through
		// it and may save the draft again.
		pub_content.addTextChangedListener(textWatcher);
		String userReplyContent = Utils.getSharedPreferences(PostDetail.this, "user_reply_content");
		if(!"".equals(userReplyContent)){
            // A "[" means the draft may hold face codes, which FaceConversionUtil turns into image
            // spans.
            if(userReplyContent.contains("[")){  
                SpannableString spannableString = FaceConversionUtil.getInstace().  
                getExpressionString(PostDetail.this, userReplyContent,2);  
                pub_content.setText(spannableString);  
            }else{  
            	pub_content.setText(userReplyContent);  
            }  
		}
        // Puts the cursor after the restored text, using the length of the saved raw string.
        pub_content.setSelection(userReplyContent.length());
		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceLayout.setEditText(pub_content);
		ll_facechoose = (RelativeLayout) findViewById(R.id.ll_facechoose);
		reply_box = (LinearLayout) findViewById(R.id.reply_box);
		reply_input = (LinearLayout) findViewById(R.id.reply_input);
		collect_btn = (LinearLayout) findViewById(R.id.collect_btn);
		reply_tip = (LinearLayout) findViewById(R.id.reply_tip);
		reply_box2 = (FrameLayout) findViewById(R.id.reply_box2);
		pub_img = (ImageView) findViewById(R.id.pub_img);
		pub_face = (ImageView) findViewById(R.id.pub_face);
		
		my_reply_list = (LinearLayout)postdetail_head.findViewById(R.id.my_reply_list);
		post_content = (LinearLayout)postdetail_head.findViewById(R.id.post_content);
		more = (TextView) postdetail_foot.findViewById(R.id.more);
		face_main_box = (RelativeLayout) postdetail_head.findViewById(R.id.face_main_box);
		
		nav_bg = (TextView) findViewById(R.id.nav_in_bg);
		// Must run after face_main_box is looked up in the header, since it sets that box's
		// visibility.
		showQuickReply();
		head_nav1 = (TextView) findViewById(R.id.nav1);
		head_nav2 = (TextView) findViewById(R.id.nav2);	
		head_nav3 = (TextView) findViewById(R.id.nav3);
		head_nav1.setOnClickListener(listener);
		head_nav2.setOnClickListener(listener);
		head_nav3.setOnClickListener(listener);
		
		listview.setOnTouchListener(this);
		listview.setLongClickable(true);
		mygesture.setIsLongpressEnabled(true);
		
		// The starting intent must carry extras with "post_id". "msg_id" and "iscollect" are
		// optional.
		up_post_id = getIntent().getExtras().getString("post_id");
		msg_id = getIntent().getExtras().getString("msg_id");
		String collect = getIntent().getExtras().getString("iscollect");
		// Any non-empty "iscollect" value marks the post as already collected.
		if (collect != null && collect.length() > 0) {
			is_collect = 1;
		}

		back_btn = (ImageView) findViewById(R.id.back_btn);
		control_btn = (Button) findViewById(R.id.control_btn);
		control_btn.setVisibility(View.VISIBLE);
		top_title = (TextView) findViewById(R.id.top_title);		
		
		postPopView = new PostPopView(PostDetail.this, popViewOnClick);
		//显示分享按钮
		postPopView.btn2.setVisibility(View.VISIBLE);
		
		//显示pop
		control_btn.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {				
			    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			    	control_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_hover));
			    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			    	control_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.point));
			    	
			    	postPopView.showAsDropDown(control_btn,0,0);
				}
				return true;
			}
		});
		
		//快速添加回复
		new_reply.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {				
			    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			    	new_reply.setBackgroundColor(Color.LTGRAY);
			    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			    	new_reply.setBackgroundColor(Color.parseColor("#4FD4DD"));
			    	pub_content.setHint("回复楼主：");
			    	pub_content.requestFocus();
					Utils.showInputMethod(PostDetail.this, pub_content, true);
			    	up_list_id = -1;
				    up_reply_id = "0";
				}				
				return true;
			}
		});
		
		//返回上一页
		back_btn.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {				
			    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
			    	back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_hover));
			    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
			    	back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
			    	goToBack();
				}
				return true;
			}
		});
		
		//添加或取消回复图片
		pub_img.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				// Photos can only be attached to a reply to the post, not to a quoted reply.
				if(up_reply_id.equals("")||up_reply_id.equals("0")){
					openAddPhoto();
				}else{
					Toast.makeText(PostDetail.this,"引用回复不能添加照片哦！",Toast.LENGTH_SHORT).show();
				}				
			}
		});
		// The listener is empty. Its effect is to make the bar clickable, so taps on it are
		// consumed there.
		reply_box2.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {	
			}
		});
		
		//提交回复
		pub_reply.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(!isSubmiting){
				    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				    	pub_reply.setBackgroundResource(R.drawable.reply_btn_bg1);
				    } else if (arg1.getAction() == MotionEvent.ACTION_UP) {	
				    	pub_reply.setBackgroundResource(R.drawable.reply_btn_bg);
				    	// Without an account id the reply cannot be sent.
				    	if(yunqi_id.length()<1){
				    		Toast.makeText(PostDetail.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				    		return true;
				    	}	    	    	    		    	
						String content = pub_content.getText().toString();
				    		String rcon = content;
							try{
								// Drops everything up to the first full-width colon and joins the
								// remaining pieces without their colons. For example "A：hello"
								// becomes "hello", and "A：b：c" becomes "bc". Text with no colon is
								// kept whole.
								String[] result = content.split("：", -1);
								if(result.length>1){
									rcon = "";
									for(int i=1;i<result.length;i++){
										rcon += result[i];
									}
								} 
							}catch(Exception e){
							}	
							// A reply needs more than one character after replaceBlank unless a
							// photo is attached. For example "A：x" leaves "x" and is refused
							// without a photo.
							if(replaceBlank(rcon).length()<=1&&img_path==null){	
			    		    	Toast.makeText(PostDetail.this, "回复内容不能少于2个字", Toast.LENGTH_SHORT).show();
			    		    	return true;
							}				    	  
			    		    setBlackBg(black_bg,false);
			    		    pub_face.setImageResource(R.drawable.face_out);
							ll_facechoose.setVisibility(View.GONE);
							reply_input.setVisibility(View.GONE);
							reply_box.setVisibility(View.VISIBLE);
							Utils.showInputMethod(PostDetail.this, pub_content, false);
							// Queues the success toast. It runs after this touch handler returns,
							// so setLocalReply below still sees the current quote target before
							// pubReplyShow resets it. A failed upload later shows its own toast
							// through handler2.
							handler.sendEmptyMessage(1);
							// setLocalReply and toUploadFile both read pub_content, so they must
							// run before the field is cleared.
							setLocalReply();
							toUploadFile();
							pub_content.setText("");
							pub_content.clearFocus();
			    		return true;
					}
				    return true;
			    }
				// While a submit is flagged as running, the event is not consumed.
				return false;
			}
		});
		
		//重新加载
		reload_img.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				// Re-requests the post and shows the spinner again in place of the list and the
				// reload button.
				getPostMsg();
				mAnimationDrawable.start();
				loading.setVisibility(View.VISIBLE);
				reload_img.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);
			}
		});
		
		//快速回复
		reply_tip.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
			    // Opens the composer: hides the bar, dims the page and focuses the input with the
			    // keyboard up.
			    reply_box.setVisibility(View.GONE);
			    setBlackBg(black_bg,true);
			    reply_input.setVisibility(View.VISIBLE);
			    pub_content.setFocusable(true);
				pub_content.setFocusableInTouchMode(true);
			    pub_content.requestFocus();
			    Utils.showInputMethod(PostDetail.this, pub_content, true);
			}
		});
		
		//取消回复
		cancle_btn.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				setBlackBg(black_bg,false);
			    pub_face.setImageResource(R.drawable.face_out);
				ll_facechoose.setVisibility(View.GONE);
				reply_input.setVisibility(View.GONE);
				reply_box.setVisibility(View.VISIBLE);
				Utils.showInputMethod(PostDetail.this, pub_content, false);
			}
		});
		
		//添加表情
		pub_face.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				// Switches between the face picker and the soft keyboard, swapping the icon to
				// match.
				if(ll_facechoose.getVisibility()==View.VISIBLE){
					pub_face.setImageResource(R.drawable.face_out);
					ll_facechoose.setVisibility(View.GONE);
					Utils.showInputMethod(PostDetail.this, pub_content, true);
				}else{
					pub_face.setImageResource(R.drawable.face_in);
					Utils.showInputMethod(PostDetail.this, pub_content, false);
					ll_facechoose.setVisibility(View.VISIBLE);
				}
			}
		});
		
		//点击编辑区域
		pub_content.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				pub_face.setImageResource(R.drawable.face_out);
				ll_facechoose.setVisibility(View.GONE);
			}
		});
		
		//滚动
		listview.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				switch (arg1) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// The footer's clickability doubles as the in-flight guard. It is turned off
					// here and in the footer click, and turned back on when showMore sets a click
					// listener after the page arrives.
					if (arg0.getLastVisiblePosition() == (arg0.getCount() - 1) && has_more==1 && more.isClickable()) {
						more.setText("正在穿越中...");
						more.setClickable(false);
                		cur++;
					    getReplyMsg();
					}
					break;
				default:
					break;
				}
			}
        });
		getPostMsg();
	}	
 	
	/**
	 * Fades the view over 500 ms. A fade-in makes it visible first, and a fade-out hides it only
	 * when the animation ends.
	 */
	public static void setBlackBg(final View view,boolean type){
		AlphaAnimation aa = null;
		if(type){
			view.setVisibility(View.VISIBLE);
	    	aa = new AlphaAnimation(0.0f, 1.0f);
		}else{
	    	aa = new AlphaAnimation(1.0f, 0.0f);	
	    	aa.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);	
				}
			});
		}
		aa.setDuration(500);
        view.setAnimation(aa);
        aa.start();
	}
	
	/**
	 * Shows the just-submitted reply at once, without waiting for the server. A quoted reply is
	 * attached to its row; a reply to the post becomes a new row in the header.
	 */
	private void setLocalReply() {
		if(up_list_id>=0){
			JSONObject obj = reply_msg.get(up_list_id);
			try {
				// The adapter reads these "3" keys from the row object to show the nested reply.
				obj.put("nickname3", "回复 "+obj.getString("nickname")+"：");
				obj.put("content3", pub_content.getText());
				obj.put("pic3", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			adapter.notifyDataSetChanged();
		}else{
			// Builds a row from reply_item using the user's own avatar, nickname, date and city
			// from preferences.
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.reply_item, null);
			ImageView head = (ImageView) ll.findViewById(R.id.head);
			TextView nickname =  (TextView) ll.findViewById(R.id.nickname);
			TextView detail =  (TextView) ll.findViewById(R.id.detail);
			TextView text1 =  (TextView) ll.findViewById(R.id.text1);
			ImageView image1 = (ImageView) ll.findViewById(R.id.image1);
			TextView time = (TextView)ll.findViewById(R.id.time);
			TextView btn_reply = (TextView) ll.findViewById(R.id.btn_reply);
			TextView reply_city = (TextView) ll.findViewById(R.id.reply_city);
			
		    btn_reply.setVisibility(View.GONE);
			imageLoaderTest.displayImage(Utils.getSharedPreferences(this, "my_avatar"), head,R.drawable.head_default, true,false,0);
			nickname.setText(Utils.getSharedPreferences(this, "my_nickname"));
			detail.setText(Utils.getSharedPreferences(this, "view_date"));	
			reply_city.setText(Utils.getSharedPreferences(this, "city"));
			
			String content = pub_content.getText().toString();
			 if ("".equals(content)) {  
				 text1.setVisibility(View.GONE);
		    } else {   
		        if(content.contains("[")){  
		            SpannableString spannableString = FaceConversionUtil.getInstace().  
		            getExpressionString(PostDetail.this, content,1);  
		            text1.setText(spannableString);  
		        }else{  
		            text1.setText(content);  
		        }  
		        text1.setVisibility(View.VISIBLE);
		    }
    		time.setText("刚刚");	
    		// Decodes the attached photo at half width and half height in RGB_565, then rotates it
    		// by the angle ImageUtils reads from the file.
    		if(img_path!=null&&img_path.length()>0){
	       		BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[100*1024];
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inSampleSize = 2;
				options.inInputShareable = true;
				
				Bitmap bm = BitmapFactory.decodeFile(img_path,options);
				int degree = ImageUtils.readPictureDegree(img_path);
				if (degree != 0) {
					Bitmap bm2 = bm;
					bm = ImageUtils.rotaingImageView(degree, bm2);
					if ((bm2 != null) && (!bm2.isRecycled())){}
				}		       		
	       		image1.setImageBitmap(bm);
	       		image1.setVisibility(View.VISIBLE);
			}	    		    	    		
			// Index 0 puts the newest local reply at the top of the header's reply list.
			my_reply_list.addView(ll,0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the post has not loaded (post_state 0), there is nothing to animate.
		if(post_state==1){
			reply_box.setVisibility(View.VISIBLE);
			reply_box2.setVisibility(View.GONE);
			showAnim(1);
		}else if(post_state==2){
			reply_box.setVisibility(View.GONE);
			reply_box2.setVisibility(View.VISIBLE);
			showAnim(2);
		}
	}
	public void onBackPressed() {  
		goToBack();
	}  	
    /**
     * Opened from a push while app_bbs_start is "0", back goes to Home. Otherwise the page just
     * finishes. Both paths clear the from_jpush flag.
     */
    private void goToBack(){
    	String app_bbs_start = Utils.getSharedPreferencesDefault(PostDetail.this,"app_bbs_start","0");
		//由推送打开且app_bbs_start为"0"时回到首页
		if(Utils.getSharedPreferencesDefault(PostDetail.this,"from_jpush","0").equals("1")&&(app_bbs_start.equals("0"))){
			Utils.saveSharedPreferences(this, "from_jpush", "0");
			Intent intent1 = new Intent(this,Home.class);
	     	startActivity(intent1);
	     	finish();
			overridePendingTransition(R.anim.right_in,R.anim.right_out);
		}else{
			Utils.saveSharedPreferences(this, "from_jpush", "0");
			finish();
	    	overridePendingTransition(R.anim.right_in,R.anim.right_out);
		}
		
    }
	/**
	 * Reads data.is_lock, defaulting to "1" when it is missing. "1" posts message 21 (reply bar)
	 * and "2" posts 22 (alternate bar). Other values change nothing. It runs after setBottom, so a
	 * lock value of 1 or 2 overrides the bar that setBottom chose.
	 */
	public void showBottom(JSONObject obj) {
		String is_lock = "1";
		try {
			is_lock = obj.getJSONObject("data").getString("is_lock");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(is_lock.equals("1")){
			handler.sendEmptyMessage(21);
		}else if(is_lock.equals("2")){
			handler.sendEmptyMessage(22);
		}
	}	
	private void toUploadFile() {
		String content = pub_content.getText().toString();
		up_content = content;
		
		// Captures the request values now; to_reply_id keeps the quote target from before the
		// reset below.
		final Map<String, String> params = new HashMap<String, String>();
        params.put("o_user_id",yunqi_id);
        params.put("post_id",up_post_id);
        params.put("to_reply_id",new String(up_reply_id));
        params.put("site", "2");
        params.put("content", new String(up_content));
        params.put("mobile", "80");
        
        up_reply_id = "0";
        up_content = "";
		new Thread(
			new Runnable(){
				@Override
				public void run() {
					List<String> path_list = new ArrayList<String>();	
					// img_path is read when the thread runs and cleared after the upload, so a
					// photo stays attached until the request returns.
					if(img_path!=null&&img_path.length()>0){						
					    path_list.add(img_path);
					}
					int success = 0;
					JSONObject object = UploadUtil.upload(requestURL,params,path_list);
					// A missing response or a non-numeric "ret" leaves success at 0, which counts
					// as failure.
					try{success = Integer.parseInt(object.getString("ret"));}catch(Exception e){}
					if(success==1){						
						Date curDate = new Date(System.currentTimeMillis());
						// Stores the time of the last successful reply as a millisecond string.
						Utils.saveSharedPreferences(PostDetail.this,"last_action",curDate.getTime()+"");
					}else{
						handler2.sendEmptyMessage(111);
					}   	
                    img_uri = null;
	    			img_path = null;
				}
			}
		).start();
    }
	/**
	 * Only code 111 is handled: the failure toast from the upload thread.
	 */
	public Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 111:
					Toast.makeText(PostDetail.this, "回复失败，请稍后重试~", Toast.LENGTH_LONG).show();
					break;
				default:break;
			}
		}
	 };
	/**
	 * Shown when the post request returns ret 0. It stops the spinner without showing the list.
	 */
	private void showDelete() {
		Toast.makeText(PostDetail.this, "此帖已删除", Toast.LENGTH_LONG).show();
		loading.setVisibility(View.GONE);
		mAnimationDrawable.stop();
	}
	/**
	 * Shows the six quick-face buttons unless day_reply is 1, or 10 or more quick replies fall in
	 * the current 24-hour window. An empty day_reply_time counts as 0, which always starts a new
	 * window and resets the count.
	 */
	private void showQuickReply() {
		if(Utils.getSharedPreferences(PostDetail.this, "day_reply_num")==null||
			Utils.getSharedPreferences(PostDetail.this, "day_reply_num").length()<1){
			Utils.saveSharedPreferences(PostDetail.this,"day_reply_num","0");  
		}
		if(Utils.readIntSharedPreferences(PostDetail.this, "day_reply",0)==1){
			face_main_box.setVisibility(View.GONE);
		}else{
			String day_reply_time = Utils.getSharedPreferences(PostDetail.this, "day_reply_time");
			if("".equals(day_reply_time)){
				day_reply_time = "0";
			}
			Long time = Long.parseLong(day_reply_time);
			String current_time = String.valueOf(System.currentTimeMillis());
			Long time2 = Long.parseLong(current_time);
			// quickReply also stores the current time with every quick reply, so the 24 hours run
			// from the latest quick reply. For example, a reply 23 hours after the previous one
			// keeps the count growing.
			if((time2-time)>(86400*1000)){
	        	Utils.saveSharedPreferences(PostDetail.this, "day_reply_time", current_time);
				Utils.saveSharedPreferences(PostDetail.this, "day_reply_num", "0");
			}
	        if (Utils.readIntSharedPreferences(PostDetail.this, "day_reply_num",0) < 10) {
	        	face_main_box.setVisibility(View.VISIBLE);	
				ImageView face1 = (ImageView) postdetail_head.findViewById(R.id.face1);
				ImageView face2 = (ImageView) postdetail_head.findViewById(R.id.face2);
				ImageView face3 = (ImageView) postdetail_head.findViewById(R.id.face3);
				ImageView face4 = (ImageView) postdetail_head.findViewById(R.id.face4);
				ImageView face5 = (ImageView) postdetail_head.findViewById(R.id.face5);
				ImageView face6 = (ImageView) postdetail_head.findViewById(R.id.face6);
				face1.setOnClickListener(listener);
				face2.setOnClickListener(listener);
				face3.setOnClickListener(listener);
				face4.setOnClickListener(listener);
				face5.setOnClickListener(listener);
				face6.setOnClickListener(listener);
			}else{
				face_main_box.setVisibility(View.GONE);	
			}
		}
	}	
	/**
	 * Sends the face id for this post in the background, then raises the stored daily count by one
	 * and flags MyFragment for reload. The response is not checked.
	 */
	private void quickReply(final String faceNum) {
		new Thread(){
			@Override
			public void run() {
				String url = "http://app.mom-service.example/qq/sub/reply_quick_add.php?post_id="+up_post_id+"&user_id="+qq_uid+"&type=2&id="+faceNum;
				HttpUtils.getHttpJsonObject(url);
				
	        	int num = Utils.readIntSharedPreferences(PostDetail.this, "day_reply_num",0) + 1;
	        	Utils.saveSharedPreferences(PostDetail.this, "day_reply_time", String.valueOf(System.currentTimeMillis()));
	        	Utils.saveSharedPreferences(PostDetail.this, "day_reply_num", Integer.toString(num));
	        	MyFragment.shouldReload = true;
			}		
		}.start();	
	}
	/**
	 * When more pages exist, it sets a click listener that loads the next page; setting the
	 * listener also makes the footer clickable again. Otherwise the footer says there are no more
	 * and stops reacting, and it is hidden while reply_page is 0.
	 */
	private void showMore() {
		if (has_more == 1) {
			more.setText("显示下20条回帖");
			more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {	
					more.setText("正在穿越中...");
					more.setClickable(false);
            		cur++;
				    getReplyMsg();
				}
			});			
		} else {
			more.setText("没有更多回帖");
			more.setClickable(false);
	        if(reply_page==0){
	        	more.setVisibility(View.INVISIBLE);
	        } 
		}
	}
	/**
	 * Slides the given bar up from the measured height of myinner over 500 ms. Before myinner is
	 * measured the height is 0, and the bar does not move.
	 */
	private void showAnim(int i) {
		LinearLayout inner_box = (LinearLayout) findViewById(R.id.myinner);
		int y = inner_box.getMeasuredHeight(); 
		TranslateAnimation myAnimation_Translate = new TranslateAnimation(0,0,y,0);
		myAnimation_Translate.setDuration(500);
		if(i==1){
			reply_box.startAnimation(myAnimation_Translate);
		}else{
			reply_box2.startAnimation(myAnimation_Translate);
		}
	}
	/**
	 * Clears the quote target and the hint after either outcome. On success it also flags
	 * MyFragment for reload and resets the photo button icon.
	 */
	private void pubReplyShow(int type) {
		if (type == 0) {
			Toast.makeText(PostDetail.this, "回复失败", Toast.LENGTH_SHORT).show();
		} else {
			MyFragment.shouldReload = true;
			Toast.makeText(PostDetail.this, "回复成功", Toast.LENGTH_SHORT).show();
			pub_img.setImageResource(R.drawable.face_camera);
		}
		up_reply_id = "0";	
		up_list_id = -1;
		pub_content.setHint("");
	}
	/**
	 * Loads the post with its first page of replies in sort order `order`. msg_id and visit_id are
	 * added when the page was opened from a message.
	 */
	private void getPostMsg(){
		new Thread(
			new Runnable(){			
				@Override
				public void run() {
					String url = "http://www.bbs-service.example/ios/api/adr_view.php?mobile=61&id="+up_post_id+"&limit=20&order="+order;
					if(msg_id!=null&&msg_id.length()>0){
						url+= "&msg_id="+msg_id+"&visit_id="+qq_uid;
					}
					JSONObject obj = HttpUtils.getHttpJsonObject(url);
					// Starts at 1 so that an unparseable or missing "ret" is not read as deleted.
					// A null response then ends in the failure branch.
					int ret = 1;
					try{
						ret = Integer.parseInt(obj.getString("ret"));
					}catch(Exception e){}
					if(ret==0){
						handler.sendEmptyMessage(GET_POST_IS_DELETE);
					}else{
						if (obj != null){	
							try {
							    reply_msg.clear();
							    // Replaces the rows with the first page from "reply" and reads
							    // has_more. Any parse error leaves what was filled so far.
							    for (int i = 0; i < obj.getJSONArray("reply").length(); i++) {
							    	reply_msg.add(obj.getJSONArray("reply").getJSONObject(i));
							    }  
							    has_more = obj.getInt("has_more");			    
							} catch (Exception e) {}
							Message msg = Message.obtain();
							msg.what = GET_POST_MSG_SUCCESS;
							msg.obj = obj;
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(GET_POST_MSG_FAILED);
						} 
					}
				}
			}
		).start();
	}
	/**
	 * Requests page cur of the selected tab's list. The rows are changed by `handler`.
	 */
	private void getReplyMsg(){
		new Thread(
			new Runnable(){			
				@Override
				public void run() {	
					JSONObject obj = HttpUtils.getHttpJsonObject(replyListUrl+"&id="+up_post_id+"&page="+cur);				
					if (obj != null){	
						// the rows change on the UI thread, where the list reads them
						handler.sendMessage(handler.obtainMessage(GET_REPLY_MSG_SUCCESS, obj));
					}else{
						handler.sendEmptyMessage(GET_REPLY_MSG_FAILED);
					} 					
				}
			}
		).start();
	}
	private void getAddReplyMsg(){
        reply_page++;
		new Thread(
			new Runnable(){			
				@Override
				public void run() {	
					JSONObject obj = HttpUtils.getHttpJsonObject("http://www.bbs-service.example/ios/api/adr_reply_list.php?id="+up_post_id+"&limit=20&page="+(++cur)+"&order="+order);
					if (obj != null){	
						try {						
						    for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
						    	reply_msg.add(obj.getJSONArray("data").getJSONObject(i));
						    }  
						    has_more = obj.getInt("has_more");			    
						} catch (Exception e) {}
						handler.sendEmptyMessage(GET_ADD_REPLY_MSG_SUCCESS);
					}else{
						handler.sendEmptyMessage(GET_ADD_REPLY_MSG_FAILED);
					}
				}
			}
		).start();
	}	
	/**
	 * Fills the header from data: poster, title, level, counts, delete rights and the body blocks.
	 * Everything sits in one try, so the first missing key stops the filling, but the header,
	 * footer and adapter are still attached after the catch.
	 */
	private void setPostMsg(JSONObject obj){

		ImageView poster_head = (ImageView) postdetail_head.findViewById(R.id.poster_head);
		TextView poster_nickname = (TextView) postdetail_head.findViewById(R.id.poster_nickname);
		ImageView poster_level = (ImageView) postdetail_head.findViewById(R.id.poster_level);		
		TextView poster_detail = (TextView) postdetail_head.findViewById(R.id.poster_detail);
		TextView poster_city = (TextView) postdetail_head.findViewById(R.id.poster_city);
		
		TextView post_time = (TextView) postdetail_head.findViewById(R.id.post_time);		
		TextView post_title = (TextView) postdetail_head.findViewById(R.id.post_title);
		reply_num = (TextView) postdetail_head.findViewById(R.id.reply_num);
		TextView view1 = (TextView) postdetail_head.findViewById(R.id.collect);			 			
		TextView friend = (TextView) postdetail_head.findViewById(R.id.friend);				
		TextView delete = (TextView) postdetail_head.findViewById(R.id.delete);
		TextView reply = (TextView) postdetail_head.findViewById(R.id.reply);
		TextView post_from = (TextView) postdetail_head.findViewById(R.id.post_from);
		reply.setVisibility(View.GONE);
		friend.setVisibility(View.GONE);
		
		poster_head.setImageBitmap(ImageUtils.toRoundCorner(BitmapFactory.decodeResource(getResources(), R.drawable.head_default100),
				Utils.dip2px(PostDetail.this, 5),true));
		
        try{
            //发帖人qq
            postUid = obj.getJSONObject("data").getString("user_id");
            //帖子标题用于分享
            postTitle = obj.getJSONObject("data").getString("title");
            //发帖人头像用于分享
            postHead = obj.getJSONObject("data").getString("avatar");
        	post_title.setText(obj.getJSONObject("data").getString("title"));
        	
			// Server levels 1–20 map to indexes 0–19 of levelImgs and are clamped. For example
			// "25" gives 19, and "0" gives 0.
			int level = Integer.parseInt(obj.getJSONObject("data").getString("level"))-1;
			if(level<0){
				level = 0;
			}else if(level>19){
				level = 19;
			}
			poster_level.setImageBitmap(BitmapFactory.decodeResource(getResources(), levelImgs[level]));
			
			    final String avatar = obj.getJSONObject("data").getString("avatar");
			    imageLoaderTest.displayImage(avatar, poster_head,R.drawable.head_default, true,false,0);
			    final String qqId = obj.getJSONObject("data").getString("user_id");
			    final String usernickname = obj.getJSONObject("data").getString("nickname");
			    String age_str = obj.getJSONObject("data").getString("age_str");
			    String city = obj.getJSONObject("data").getString("city");
			    
			    poster_head.setTag(qqId);
			    poster_nickname.setText(usernickname);
			    poster_detail.setText(age_str);	
			    poster_city.setText(city);
			    if(city.equals("")){
			    	poster_city.setVisibility(View.GONE);
			    }
			    poster_nickname.setTag(qqId);
			    poster_detail.setTag(qqId);			    
			    
				post_time.setText(obj.getJSONObject("data").getString("show_date"));		    	  
			    reply_num.setText(obj.getJSONObject("data").getString("re_num"));
			    if(!obj.getJSONObject("data").getString("qz_name").equals("")){
			    	post_from.setText("来自" + obj.getJSONObject("data").getString("qz_name"));
			    	post_from.setVisibility(View.VISIBLE);
			    }
				
			    if(is_collect == 1){
					postPopView.btn1.setText("已收藏");
				}
				
				delete.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
					    // The poster id is read from the poster_head tag two parents above the
					    // delete view, so this relies on the header layout keeping that nesting.
					    String qq_id = (String) ((View)v.getParent().getParent()).findViewById(R.id.poster_head).getTag();
						goDelete(v,qq_id);
					}
				});
				
				// Delete is shown to ids listed in admin_list and to the post's owner.
				if (ifAdmin() || yunqi_id.equals(obj.getJSONObject("data").getString("o_user_id"))) {
					delete.setVisibility(View.VISIBLE);
				}
				//如果是自己的帖子
				if(yunqi_id.equals(obj.getJSONObject("data").getString("o_user_id"))){
					setHeadNavPosition();
				}
				
				JSONArray arr = obj.getJSONObject("data").getJSONArray("content");
				post_content.removeAllViews();		
				for (int i = 0; i < arr.length(); i++) {
					final JSONObject obj_tmp = arr.getJSONObject(i);
					// Body block types: 1 text, 2 image, 3 image link. Other types are skipped.
					if (obj_tmp.getInt("type") == 1) {
						TextView tv = new TextView(PostDetail.this);
						tv.setTextColor(0xff6d6153);	
						DisplayMetrics dm = getResources().getDisplayMetrics();
						float value = dm.scaledDensity;
						tv.setIncludeFontPadding(false);							
						// Converts 18 dp to pixels and divides by scaledDensity, so the text
						// matches 18 dp whatever the user's font scale. For example, density 2
						// with scaledDensity 2.4 gives 36 / 2.4 = 15 sp, drawn as 36 px.
						tv.setTextSize(Utils.dip2px(PostDetail.this, 18)/value);
						tv.setLineSpacing(1, 1.2f);
                        // With "a" equal to 1 the HTML keeps its links, and each URLSpan is
                        // swapped for a MyURLSpan over the same range so taps go through this
                        // page's routing.
                        if(obj_tmp.getInt("a") == 1){
                        	Spanned str = Html.fromHtml(obj_tmp.getString("content"));
                        	   tv.setText(str);
                        	   tv.setMovementMethod(LinkMovementMethod.getInstance());
                        	   CharSequence text = tv.getText();
                        	   if (text instanceof Spannable) {
                        		   
                        		    int end = text.length();
                        		    Spannable sp = (Spannable)tv.getText();
                        		    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                        		    SpannableStringBuilder style = new SpannableStringBuilder(text);
                        		    
                        		    style.clearSpans();//should clear old spans

                        		    for(URLSpan url : urls){
                        		    	
                        		        MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                        		        
                        		        style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        		    }
                        		   
                        		    tv.setText(style);
                        		}
	                        post_content.addView(tv);
                        }else{                        	
                        	// Other text is reduced to plain text, converted for faces when it
                        	// contains "[", and left out when empty after trimming.
                        	String str = Html.fromHtml(obj_tmp.getString("content")).toString().trim();
                        	if (str.length() > 0) {
                        	    if(str.contains("[")){  
                        	        SpannableString spannableString = FaceConversionUtil.getInstace().  
                        	        getExpressionString(PostDetail.this,str,1);  
                                    tv.setText(spannableString);
                        	    }else{
                        	    	tv.setText(str);
                        	    }
	                            post_content.addView(tv);
                            }
                        }
						
					} else if (obj_tmp.getInt("type") == 2) {
						ImageView iv = new ImageView(PostDetail.this);
						
						try {
							imageLoaderTest.displayImage(obj_tmp.getString("content"), iv,R.drawable.post_image_default, false,true,2);
							// The full-size URL goes into items, and a tap opens it in ImageShow
							// with type 1.
							items.add(obj_tmp.getString("big"));
						} catch (Exception e) {}
						iv.setOnClickListener(new OnClickListener() {			
							@Override
							public void onClick(View arg0) {
								try {
									openImage(obj_tmp.getString("big"),1);
								} catch (JSONException e) {}
							}
						});
						post_content.addView(iv);
					} else if (obj_tmp.getInt("type") == 3) {
						ImageView iv = new ImageView(PostDetail.this);
						try {
							imageLoaderTest.displayImage(obj_tmp.getString("img"), iv,R.drawable.post_image_default, false,true,2);
						} catch (Exception e) {}
						final String href = obj_tmp.getString("href");
						// Only links containing goto_postdetail are added to the body. A tap opens
						// a new PostDetail with the id taken from the last query parameter that
						// contains "id=".
						if(href.indexOf("goto_postdetail")!=-1){
					        iv.setOnClickListener(new OnClickListener() {			
								@Override
								public void onClick(View arg0) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									String post_id = "";
									String[] param = href.substring(href.indexOf("?")+1, href.length()).split("&");
									for(int i=0;i<param.length;i++){
										if(param[i].indexOf("id=")!=-1){
											post_id = param[i].trim().substring(3, param[i].length());
										}
									}
									Intent intent2 = new Intent(PostDetail.this,PostDetail.class);
							    	bundle.putString("post_id", post_id);
							    	intent2.putExtras(bundle);
							    	startActivity(intent2);
							    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}
							});
						    post_content.addView(iv);	
						}			
					}
				}	
        }catch(Exception e){
        	e.printStackTrace();
        }
		
		// Header and footer are added before setAdapter, which older platform versions require.
		listview.addHeaderView(postdetail_head);
		listview.addFooterView(postdetail_foot);		
		listview.setAdapter(adapter);
		if(msg_id!=null&&msg_id.length()>0){
			// Position 1 is the first row after the header, so a page opened from a message starts
			// at the replies.
			listview.setSelection(1);
		}

	}
	/**
	 * Opens the image viewer with the URL and a type code passed through to it.
	 */
	public void openImage(String src,int type){
		Intent intent = new Intent(PostDetail.this,ImageShow.class);
		Bundle bundle = new Bundle();						
		bundle.putString("url", src);
		bundle.putInt("type", type);
		intent.putExtras(bundle);
		startActivity(intent);
        overridePendingTransition(R.anim.zoom_in_pre,R.anim.zoom_out_pre);
	}
	/**
	 * Sets the page from ret: 0 shows the reload button, 1 and 2 show the list and store
	 * post_state for the matching bar. A missing "ret" counts as 0.
	 */
	private void setBottom(JSONObject obj) {
		int k = 0;
		try {
			k = obj.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		if(k == 0){
			reload_img.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}else if(k == 1){
			listview.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			mAnimationDrawable.stop();
			
			post_state = 1;
			reply_box.setVisibility(View.VISIBLE);
			reply_box2.setVisibility(View.GONE);
			showAnim(1);
		}else if(k == 2){
			listview.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			mAnimationDrawable.stop();
			
			post_state = 2;
			reply_box.setVisibility(View.GONE);
			reply_box2.setVisibility(View.VISIBLE);
			showAnim(2);
		}
	}
	
	/**
	 * Sends the same collect request whether collecting or uncollecting. The label and is_collect
	 * are already flipped locally by the caller, and the response is not checked.
	 */
	private void goCollect(){
		MyFragment.shouldReload = true;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				//提交收藏操作
				String url = "http://app.mom-service.example/yunqi/android_v4/sub/user_collect_post.php?id="+up_post_id+"&qq_id="+qq_uid;
				HttpUtils.getHttpJsonObject(url);
			}
		}).start();	
	}
	/**
	 * Deletes only after the dialog's OK button. Then it fires the request in the background,
	 * marks the button as deleted, disables it and flags MyFragment for reload.
	 */
	private void goDelete(final View v,final String puid){
        if(!isFinishing()){
        	try{
    			MyDialog myDialog = new MyDialog(this, R.style.myDialog);
    			myDialog.setMyText("确定要删除此帖吗？");
    			myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {
    				@Override
    				public void onClick(View view,TextView dialogEdit) {
    					switch(view.getId()){
						    case R.id.dialog_ok:
								new Thread(new Runnable() {			
									@Override
									public void run() {
										//删除帖子
										String url = "http://app.mom-service.example/yunqi/api/qq_post_del.php?id="+up_post_id+"&uid="+yunqi_id+"&puid="+puid;
										HttpUtils.getHttpJsonObject(url);
									}
								}).start();	
							    ((TextView) v).setText("已删除");	
							    MyFragment.shouldReload = true;
							    v.setClickable(false);
							    break;
						}
					}
				});
			    myDialog.show();
        	}catch(Exception e){
    			Toast.makeText(this, "程序异常，请后退重试", Toast.LENGTH_LONG).show();
    	    }
        }else{
			Toast.makeText(this, "程序异常，请后退重试", Toast.LENGTH_LONG).show();
		} 
	}	
	/**
	 * admin_list is a comma-separated string of ids compared with yunqi_id exactly, without
	 * trimming spaces.
	 */
	private boolean ifAdmin(){
		String[] admin_list = getResources().getString(R.string.admin_list).split(",");
		boolean ifAdmin = false;
		for(String admin_item:admin_list){
			if(admin_item.equals(yunqi_id)){
				ifAdmin = true;
				break;
			}
		}	
		return ifAdmin;
	}
	//输入框改变
	private TextWatcher textWatcher = new TextWatcher() {  
        @Override  
        public void afterTextChanged(Editable s) {    
        }  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                int after) {  
        }  
  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
        	// The draft is saved only when the trimmed text is empty or longer than 10 characters.
        	// For example, deleting from 12 characters down to 8 leaves the 11-character version
        	// stored.
        	String content = pub_content.getText().toString().trim();
        	if(content.length()>10||content.length()<=0){
	        	Utils.saveSharedPreferences(PostDetail.this, "user_reply_content", content);
        	}
        }              
    };
	//页头点击
	OnClickListener listener = new OnClickListener() {
		// Handles both the three sort tabs and the six quick faces. A face marks the box as
		// replied, shows the chosen face and sends its id, 13 to 18.
		public void onClick(View v) {
			final TextView face_title = (TextView) postdetail_head.findViewById(R.id.face_image_title);
			final LinearLayout face_image_box = (LinearLayout) postdetail_head.findViewById(R.id.face_image_box);
			final ImageView face_show_image = (ImageView) postdetail_head.findViewById(R.id.face_show_image);
			switch (v.getId()) {
			case R.id.nav1:
				more.setText("正在加载中...");
				more.setVisibility(View.VISIBLE);
				head_nav1.setTextColor(0xffffffff);
				head_nav2.setTextColor(0xff4fd4dd);		
				head_nav3.setTextColor(0xff4fd4dd);
				headNavAnimation(0);
				replyListUrl = "http://www.bbs-service.example/ios/api/adr_reply_list.php?limit=20&order=1";
				break;
			case R.id.nav2:
				more.setText("正在加载中...");
				more.setVisibility(View.VISIBLE);
				head_nav1.setTextColor(0xff4fd4dd);
				head_nav2.setTextColor(0xffffffff);
				head_nav3.setTextColor(0xff4fd4dd);
				headNavAnimation(1);
				replyListUrl = "http://www.bbs-service.example/ios/api/adr_reply_list.php?limit=20&order=0";
				break;
			case R.id.nav3:
				more.setText("正在加载中...");
				more.setVisibility(View.VISIBLE);
				head_nav1.setTextColor(0xff4fd4dd);
				head_nav2.setTextColor(0xff4fd4dd);
				head_nav3.setTextColor(0xffffffff);
				headNavAnimation(2);
				replyListUrl = "http://www.bbs-service.example/ios/api/adr_reply_list_v4.php?limit=20&order=1&user_id="+postUid;
				break;
			case R.id.face1:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a1);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("13");
				break;
			case R.id.face2:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a2);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("14");
				break;
			case R.id.face3:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a3);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("15");
				break;
			case R.id.face4:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a4);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("16");
				break;
			case R.id.face5:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a5);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("17");
				break;
			case R.id.face6:
				face_title.setText("已回复");
				face_image_box.setVisibility(View.GONE);
				face_show_image.setBackgroundResource(R.drawable.face_a6);
				face_show_image.setVisibility(View.VISIBLE);
				quickReply("18");
				break;
			default:break;	
			}
			// A tab switch restarts paging at page 1, clears the rows and the locally added
			// replies, then loads the new list and scrolls to the first row after the header.
			if(v.getId()==R.id.nav1||v.getId()==R.id.nav2||v.getId()==R.id.nav3){
				cur = 1;
				reply_msg.clear();
				
				adapter.notifyDataSetChanged();			
				my_reply_list.removeAllViews();
				getReplyMsg();
				listview.setSelection(1);
			}
		}
	};
	/**
	 * Offsets are fractions of the bar's own width, so the bar moves by whole tab widths; from tab
	 * 0 to tab 2 it moves two widths. fillAfter keeps it at the new tab.
	 */
	private void headNavAnimation(int type){
		float fromX = navStartX;
		float toX = Float.parseFloat(type+"");		
		navStartX = toX;
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF,
				toX, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(150);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		nav_bg.startAnimation(translateAnimation);
		
	}
	/**
	 * On one's own post "only the poster" (nav3) would list only the viewer's own replies, so the
	 * tab goes and the tab box (the parent of the tab row, behind which nav_in_bg slides) shrinks
	 * by its width, keeping the two tabs left centred. The post may load more than once.
	 */
	private void setHeadNavPosition(){
		if(head_nav3.getVisibility() == View.GONE){
			return;
		}
		View navBox = (View) head_nav3.getParent().getParent();
		int width = navBox.getWidth() - head_nav3.getWidth();
		head_nav3.setVisibility(View.GONE);
		// Before layout the widths are 0, so the result is not positive and only the tab is
		// hidden.
		if(width > 0){
			navBox.getLayoutParams().width = width;
			navBox.requestLayout();
		}
	}

	//弹出框点击
	private OnClickListener popViewOnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
	        // The first button flips the collect state and its label before calling goCollect. The
	        // second opens sharing with the post id, title and avatar. The popup closes after
	        // either.
	        switch(v.getId()){
	        	case R.id.pop_btn1:
					if(is_collect == 1){
						postPopView.btn1.setText("收藏");
						Toast.makeText(PostDetail.this, "已取消收藏", Toast.LENGTH_LONG).show();
						is_collect = 0;
					}else{
						postPopView.btn1.setText("已收藏");
						Toast.makeText(PostDetail.this, "已收藏", Toast.LENGTH_LONG).show();
						is_collect = 1;
					}
					goCollect();
	        		break;
            case R.id.pop_btn2: 
				Intent intent = new Intent(PostDetail.this,PostShare.class);
				intent.putExtra("type", "post_share");
				intent.putExtra("id", up_post_id);
				intent.putExtra("title", postTitle);
				intent.putExtra("head", postHead);
				startActivity(intent);
		        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
	        	break;	
			} 
	        postPopView.dismiss();
		}
	};
	/**
	 * "Remove photo" is offered only while a photo is attached. Item positions 0, 1 and 2 map to
	 * camera, gallery and remove.
	 */
	public void openAddPhoto(){
		String[] addPhoto = {"拍照获取","从相册选取","移除照片"};
		if(img_path==null){
			addPhoto = new String[]{"拍照获取","从相册选取"};
		}
        if(!isFinishing()){
        	try{
    			MyDialog myDialog = new MyDialog(this, R.style.myDialog);
    			myDialog.setMyItems(addPhoto);
    			myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					switch(position){
    						case 0:
    							takePhoto();
    							break;
    						case 1:
    							pickPhoto();
    							break;
    						case 2:
    							cancelPhoto();
    							break;
    					}
    				}
    			});
			    myDialog.show();
    	    }catch(Exception e){
    			Toast.makeText(this, "程序异常，请后退重试", Toast.LENGTH_LONG).show();
    	    }
        }else{
			Toast.makeText(this, "程序异常，请后退重试", Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * The camera writes to a timestamped file under mamabbs/camera on external storage. img_uri is
	 * stored before launch because the result for request 1 is resolved from that uri, not from
	 * the returned intent.
	 */
	public void takePhoto() {
        if (Utils.isSdcardExisting()) {  	
        	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	String time = String.valueOf(System.currentTimeMillis());
	    	File fileDir = new File(Environment.getExternalStorageDirectory()+"/mamabbs/camera");  
	        if(!fileDir.exists()){  
	        	fileDir.mkdirs();  
	        }  
	    	File file = new File(fileDir,time+".jpg");  
	    	img_uri = Uri.fromFile(file);
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);	    	
	    	startActivityForResult(intent,1);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }
	public void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, 2);
    }
	private void cancelPhoto() {
    	img_uri = null;
    	img_path = null;
		pub_img.setImageResource(R.drawable.face_camera);
	}
	/**
	 * Ignores cancelled results. Request 2 (gallery) takes its uri from the result, and both
	 * requests then resolve the path and preview the image. Any exception is only printed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)	
            return;
        if (requestCode == 2){
        	try {	
        		data.getData();
        		doPhoto(requestCode,data);
        		getPath();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        } else if (requestCode == 1){
        	try {
        		doPhoto(requestCode,data);
        		getPath();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
	/**
	 * Decodes a small preview at sample size 5 in RGB_565, rotates it by the file's stored angle,
	 * and shows it on the photo button.
	 */
	private void showImageToView(final String fileName){
           		BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[100*1024];
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inSampleSize = 5;
				options.inInputShareable = true;
				
				Bitmap bm = BitmapFactory.decodeFile(fileName,options);
				int degree = ImageUtils.readPictureDegree(fileName);
				if (degree != 0) {
					Bitmap bm2 = bm;
					bm = ImageUtils.rotaingImageView(degree, bm2);
					if ((bm2 != null) && (!bm2.isRecycled())){}
				}
				
				pub_img.setImageBitmap(bm);
    }
	private void doPhoto(int requestCode,Intent data){
		if (requestCode == 2) {
			Uri uri = data.getData();
			img_uri = uri;
			if (uri == null) {
			   Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
		    }
        }
	}
	private void getPath(){
		final String uriString = 
			img_uri.getScheme() + "://" + img_uri.getAuthority()
				+ img_uri.getPath();
		img_path = null;
        if (uriString.indexOf("file://") == -1) {
        	
        	String[] projection = new String[]{MediaStore.Images.Media.DATA};
           	Cursor cursor = managedQuery(img_uri, projection, null, null, null);
           	if(cursor == null){
        	    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
           	img_path = cursor.getString(column_index);          
            // The cursor comes from managedQuery, and it is closed here only before Ice Cream
            // Sandwich.
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cursor.close();
            }
        } else {
            img_path = uriString.toString().substring(7);
        }
        
		// Only .png, .jpg and .gif in all-lower or all-upper case are previewed, so "a.Jpg" gets
		// the error toast.
		if (img_path != null
				&& (img_path.endsWith(".png")||img_path.endsWith(".PNG")
						||img_path.endsWith(".jpg")||img_path.endsWith(".JPG")
						||img_path.endsWith(".gif")||img_path.endsWith(".GIF"))) {
			showImageToView(img_path);
		} else {
			Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
		}
	}
	public byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	/**
	 * A rightward swipe closes the page when it moves more than 200 px right, drifts less than 200
	 * px vertically and is faster than 400 px/s horizontally. For example, x 50 to 300 is 250 px.
	 * Unlike back, this finishes directly without goToBack.
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		 try {
			if (arg1.getX() - arg0.getX() > FLING_MIN_DISTANCE && Math.abs(arg1.getY() - arg0.getY()) < FLING_MIN_DISTANCE && 
					Math.abs(arg2) > FLING_MIN_VELOCITY ) {
                finish();
            	overridePendingTransition(R.anim.right_in, R.anim.right_out);
			 }
		 } catch (Exception e) {
		 }	
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {	
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		
		return false;
	}
	@Override
	public boolean onTouch(View v,MotionEvent event) {
		try{
		    mygesture.onTouchEvent(event);// 交给手势检测处理
		}catch(Exception e){}
		// Returns false so the list still scrolls and handles its own touches.
		return false;
	}

	/**
	 * Routes taps on links in the post body inside the app.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
		  mUrl = url;
		}
   
		@Override
		public void onClick(View widget) {
	      // The post id is the text after the first "=" up to the next "&". For
	      // "v?id=5&link=postview" that is "5", so the id must be the first parameter.
	      if(mUrl.contains("link=postview")){
			 String[] arr = mUrl.split("=");
	    	 Intent intent = new Intent(PostDetail.this,PostDetail.class);
			 Bundle bundle = new Bundle();
		 	 bundle.putString("post_id", arr[1].split("&")[0]);
			 intent.putExtras(bundle);
			 startActivity(intent);
		      overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	
	      }else if(mUrl.contains("link=browser")){
			   Intent intent = new Intent();  
			   intent.setAction("android.intent.action.VIEW");  
			   Uri content_url = Uri.parse(mUrl);  
			   intent.setData(content_url);  
			   startActivity(intent);	
	      }
		}
	}
     
    private AnimationDrawable mAnimationDrawable;
    /**
     * Twenty badges, matching the 0–19 clamp in setPostMsg.
     */
    private int[] levelImgs = { R.drawable.myinfo_level_lv1,
			R.drawable.myinfo_level_lv2, R.drawable.myinfo_level_lv3,
			R.drawable.myinfo_level_lv4,R.drawable.myinfo_level_lv5,
			R.drawable.myinfo_level_lv6, R.drawable.myinfo_level_lv7,
			R.drawable.myinfo_level_lv8,R.drawable.myinfo_level_lv9,
			R.drawable.myinfo_level_lv10, R.drawable.myinfo_level_lv11,
			R.drawable.myinfo_level_lv12,R.drawable.myinfo_level_lv13,
			R.drawable.myinfo_level_lv14,R.drawable.myinfo_level_lv15,
			R.drawable.myinfo_level_lv16, R.drawable.myinfo_level_lv17,
			R.drawable.myinfo_level_lv18,R.drawable.myinfo_level_lv19,
			R.drawable.myinfo_level_lv20};
	/**
	 * Runs every background result on the UI thread. Codes 0 and 1 are reply outcomes, and 21 and
	 * 22 choose the reply bar.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {// 回复失败
				pubReplyShow(0);
			}else if (msg.what == 1) {// 回复成功	
				pubReplyShow(1);
			}else if (msg.what == 21) {
				post_state = 1;
				reply_box.setVisibility(View.VISIBLE);
				reply_box2.setVisibility(View.GONE);
				showAnim(1);
			}else if (msg.what == 22) {
				post_state = 2;
				reply_box.setVisibility(View.GONE);
				reply_box2.setVisibility(View.VISIBLE);
				showAnim(2);	
			}else if (msg.what == GET_POST_MSG_SUCCESS) {
				loading.setVisibility(View.GONE);
				mAnimationDrawable.stop();
				// setPostMsg attaches the adapter before showMore and the bar choice. setBottom
				// runs before showBottom, so the lock state has the final word.
				setPostMsg((JSONObject)msg.obj);
				adapter.notifyDataSetChanged();
			    showMore();
			    setBottom((JSONObject)msg.obj);
			    showBottom((JSONObject)msg.obj);
			}else if (msg.what == GET_POST_MSG_FAILED) {
				loading.setVisibility(View.GONE);
				mAnimationDrawable.stop();
				reload_img.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}else if (msg.what == GET_ADD_REPLY_MSG_SUCCESS) {
				adapter.notifyDataSetChanged();
				showMore();
			}else if(msg.what == GET_ADD_REPLY_MSG_FAILED){
				Toast.makeText(PostDetail.this, "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
				adapter.notifyDataSetChanged();
				showMore();				
			}else if (msg.what == GET_REPLY_MSG_SUCCESS) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
				    // Page 1 (first load of a tab) replaces the rows, and later pages are
				    // appended.
				    if(cur==1){
				    	reply_msg.clear();
				    }
				    for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
				    	reply_msg.add(obj.getJSONArray("data").getJSONObject(i));
				    }  
				    has_more = obj.getInt("has_more");			    
				} catch (Exception e) {}
				adapter.notifyDataSetChanged();
				showMore();
			}else if (msg.what == GET_REPLY_MSG_FAILED) {
				// the page was not loaded, so it can be asked for again
				cur--;
				showMore();
			}else if (msg.what == GET_POST_IS_DELETE) {
				showDelete();				
			}
		}
	};
}
