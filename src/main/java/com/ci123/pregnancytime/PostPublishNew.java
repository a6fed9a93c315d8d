/*
 * Lets a user compose a forum post with a title, body, emoticons and up to four images, then
 * uploads it on a background thread. The launching intent decides the target: a city id, a qid
 * above 20000, or an ordinary circle chosen from a grid each select a different upload endpoint
 * and parameter set. Title and body are saved to shared preferences on every keystroke. The chosen
 * image paths live in a stored selection that loadData copies back into path_list. Upload results
 * come back as messages to a main-thread handler, which opens the success screen or shows an error
 * toast.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.PubQuanAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.face.FaceConversionUtil;
import com.ci123.pregnancytime.face.FaceRelativeLayout;
import com.ci123.pregnancytime.home.MyFragment;
import com.ci123.pregnancytime.imagepicker.AlbumEntity;
import com.ci123.pregnancytime.imagepicker.AlbumHelper;
import com.ci123.pregnancytime.imagepicker.GridAdapter;
import com.ci123.pregnancytime.imagepicker.ImageEntity;
import com.ci123.pregnancytime.imagepicker.ImageGridActivity;
import com.ci123.pregnancytime.imagepicker.PreviewActivity;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.mywidget.MyGridView;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the publish, emoticon and image buttons; see onClick.
 */
public class PostPublishNew extends BaseActivity implements View.OnClickListener{

	protected static final int LINK_RESULTCODE = 0;
	/**待发布的数据*/
	private EditText title,content;
	/**
	 * qid is the circle or brand id used for the post; it comes from the launch intent and is
	 * replaced by getCircleId when the user picks a circle. pre_title holds the title of the send
	 * in progress.
	 */
	private String up_uid,qq_uid,up_title,up_content,pre_title,qid;
	/**
	 * Version name with its first dot removed, sent as cur_version; for example 2.3 becomes 23 and
	 * 1.2.5 becomes 12.5.
	 */
	String add_str = "";

	private ProgressDialog progressDialog;
	private AlbumHelper helper;
	/**已选择的图片列表*/
	List<Uri> uri_list = new ArrayList<Uri>();
	/**
	 * File paths of the selected images, in grid order. loadData refills it from the stored
	 * selection, so any change that should survive a reload must be saved with
	 * Utils.saveSelectedImags.
	 */
	List<String> path_list = new ArrayList<String>();
	private GridAdapter adapter;
	public static final int MAX_NUM = 4;//图片最多选几张
	private static final  String FOLDER_NAME = "/babytime/camera";
	ImageView[] view_list = new ImageView[2];

	/**
	 * One shared toast for the whole class, reused by showToast so a new message replaces the one
	 * on screen instead of queueing behind it.
	 */
	private static Toast toast = null;
	/**
	 * Set in onCreate and returned by getContext; the upload thread also uses it to query the
	 * connection type.
	 */
	private static Context mContext;

	private ImageView faceBtn,picBtn;
	private TextView uploadButton,line_above_face;
	private LinearLayout back_btn;
	private ImageView back;
	private FrameLayout quanFrameLayout;
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	private TextView spinner,blackBg;
	private FaceRelativeLayout faceLayout;

	/**发布内容的缓存*/
	public static String pub_title = "";
	/**
	 * Draft cache mirrored to shared preferences by textWatcher and cleared by publishSuccess;
	 * being static, the last draft stays reachable after this activity finishes.
	 */
	public static String pub_content = "";

	/**
	 * Upload endpoint, chosen in initView from the launch extras; the default is the ordinary
	 * circle endpoint.
	 */
	private String requestURL = "http://www.forum.example/ios/api/adr_post_one_test.php";//发布帖子的访问地址
	private MyGridView myGridView;//圈子分类列表
	private PubQuanAdapter pubQuanAdapter;
	private MyGridView picGridView;

	private LinearLayout pic_Layout;//图片布局
	RelativeLayout ll_facechoose;//表情布局
	private String realCityId;//城市id
	private String realCityName;//城市名称
	/**
	 * File uri the camera writes to; set by takePhoto and restored in onCreate from saved state.
	 */
	private Uri mPhotoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_new);
		mContext = this;
		// Restores the camera target so a photo taken while the activity was recreated can still
		// be added in onActivityResult.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photo_uri");
		}
		// Only the first dot is dropped, by joining the text before and after it; a version name
		// with no dot leaves add_str empty.
		try {
			String tmp = Utils.getVersionName(this);
			int k = tmp.indexOf(".");
			if (k != -1) {
				add_str = tmp.substring(0, k) + tmp.substring(k + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initView();
	}

	public static Context getContext(){
		return mContext;
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		// Wires every view and listener, restores the draft, loads the image selection and picks
		// the upload target. adapter has to exist before loadData runs, because loadData calls
		// notifyDataSetChanged on it.
		final View rootView = findViewById(R.id.postpublish);
		picGridView = (MyGridView) findViewById(R.id.pic_grid_new);
		faceBtn = (ImageView) findViewById(R.id.pick_face);
		picBtn	= (ImageView) findViewById(R.id.pick_pic);
		uploadButton = (TextView) findViewById(R.id.pub_btn);
		back_btn = (LinearLayout) findViewById(R.id.back_btn_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		faceBtn.setOnClickListener(this);
		picBtn.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		line_above_face = (TextView) findViewById(R.id.line_above_face);
		ll_facechoose = (RelativeLayout) findViewById(R.id.ll_facechoose);
		// Read with getExtras, so the launching intent must carry a bundle; qid, realCityId and
		// realCityName may each be missing.
		qid = getIntent().getExtras().getString("qid");
		realCityId = getIntent().getExtras().getString("realCityId");
		realCityName = getIntent().getExtras().getString("realCityName");
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.pub_content);

		faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		faceLayout.setEditText(content);

		up_uid = Utils.getSharedPreferences(this, "uid");
		qq_uid = Utils.getSharedPreferences(this, "qq_uid");

		pub_title = Utils.getSharedPreferences(this, "pub_title");
		pub_content = Utils.getSharedPreferences(this, "pub_content");

		pic_Layout = (LinearLayout) findViewById(R.id.pic_layout);
		// Treats the root view being more than 100 pixels shorter than the window as an open soft
		// keyboard and hides the image bar then. With the keyboard closed the bar shows unless the
		// emoticon panel is open.
		rootView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						int heightDiff = rootView.getRootView().getHeight()
								- rootView.getHeight();
						if (heightDiff > 100) { // 说明键盘是弹出状态
							pic_Layout.setVisibility(View.GONE);
						} else {
							if (ll_facechoose.getVisibility() == View.VISIBLE) {
								pic_Layout.setVisibility(View.GONE);
							} else {
								pic_Layout.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		// Restores the saved draft; the text watchers are attached only later, so this restore
		// does not write the preferences again.
		title.setText(pub_title);
		title.setSelection(pub_title.length());

		if(!"".equals(pub_content)){
			// A bracket marks possible emoticon codes, which FaceConversionUtil turns into image
			// spans; plain text is set as is.
			if (pub_content.contains("[")) {
				SpannableString spannableString = FaceConversionUtil
						.getInstace().getExpressionString(this, pub_content,
								2);
				content.setText(spannableString);
			} else {
				content.setText(pub_content);
			}
		}

		// 获取相册实例
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		picGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter is given path_list itself, so loadData's in-place refill is what the grid
		// shows.
		adapter = new GridAdapter(mContext, path_list,picGridView,PostPublishNew.MAX_NUM);
		picGridView.setAdapter(adapter);
		picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 选择图片
				if(arg2 == path_list.size()){
					openAddPhoto();
				} else {
					Intent intent = new Intent(PostPublishNew.this,PreviewActivity.class);
					intent.putExtra("ID", arg2);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		loadData();

		// Circle names; position i in this array pairs with getCircleId(i), so the two must stay
		// in the same order.
		final String[] mItems = getResources().getStringArray(R.array.circle_list);
		myGridView = (MyGridView) findViewById(R.id.grid_quan_cont);
		myGridView.setStretchMode(MyGridView.STRETCH_COLUMN_WIDTH);
		myGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		pubQuanAdapter = new PubQuanAdapter(this, mItems);
		myGridView.setAdapter(pubQuanAdapter);
		quanFrameLayout = (FrameLayout) findViewById(R.id.grid_quan_box);
		spinner = (TextView) findViewById(R.id.spinner);
		blackBg = (TextView) findViewById(R.id.black_bg);
		blackBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				quanFrameLayout.setVisibility(View.GONE);
				stateAnimate(quanFrameLayout,false);
			}
		});
		spinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quanFrameLayout.setVisibility(View.VISIBLE);
				stateAnimate(quanFrameLayout,true);
			}
		});
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pubQuanAdapter.setSelectItem(position);
				pubQuanAdapter.notifyDataSetInvalidated();
				quanFrameLayout.setVisibility(View.GONE);
				stateAnimate(quanFrameLayout,false);
				qid = getCircleId(position);//设置qid的值
				spinner.setText(mItems[position]);

				// After a circle is chosen, focus moves to the first empty field, title before
				// body, and the keyboard opens on it.
				if (title.getText().toString().length() < 1) {
					title.setFocusable(true);
					title.requestFocus();
					Utils.showInputMethod(PostPublishNew.this, title, true);//显示标题的键盘
				}else if(content.getText().toString().length() < 1){
					content.setFocusable(true);
					content.requestFocus();
					Utils.showInputMethod(PostPublishNew.this, content, true);//显示内容的键盘
				}
			}
		});
		back_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Swaps the back icon to its pressed look on touch down and leaves on touch up;
				// returning true consumes every touch on this view.
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_hover));	
				}else if(arg1.getAction() == MotionEvent.ACTION_UP){
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					goToBack();
				}
				return true;
			}
		});
		
		// Both fields share one watcher, which saves both texts whichever field changed.
		content.addTextChangedListener(textWatcher);
		title.addTextChangedListener(textWatcher);
		title.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Focusing the title closes the emoticon panel, since emoticons may only go into
				// the body.
				if (arg1) {
					faceBtn.setImageResource(R.drawable.face_out);                    
					ll_facechoose.setVisibility(View.GONE);
					line_above_face.setVisibility(View.GONE);
				}
			}});
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					faceBtn.setImageResource(R.drawable.face_out);                    
					ll_facechoose.setVisibility(View.GONE);
					line_above_face.setVisibility(View.GONE);
			}
		});

		// Chooses the endpoint and picker state from the extras: a city id wins, then a qid above
		// 20000 takes the brand path with a fixed label, then any other qid preselects its circle.
		// A qid that is not a number throws here, and the empty catch skips the rest of this
		// block.
		try {
			if (realCityId == null) {
				if (qid != null && !qid.equals("")) {
					if (Integer.parseInt(qid) > 20000) {
						quanFrameLayout.setVisibility(View.GONE);
						stateAnimate(quanFrameLayout, false);
						spinner.setVisibility(View.GONE);
						TextView tv = (TextView) findViewById(R.id.pub_to);
						tv.setText("发布到：" + getIntent().getExtras().getString("qname"));
						requestURL = "http://www.forum.example/ios/api/brand_post_one.php";
					} else {
						requestURL = "http://www.forum.example/ios/api/adr_post_one_test.php";
						// circleSelectedPos maps an unknown id to position 0, so the first circle
						// is shown then.
						spinner.setText(mItems[circleSelectedPos(qid)]);
						pubQuanAdapter.setSelectItem(circleSelectedPos(qid));
						pubQuanAdapter.notifyDataSetInvalidated();
					}
					
					//展示键盘
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							title.setFocusable(true);
							title.requestFocus();
							Utils.showInputMethod(PostPublishNew.this, title, true);// 显示标题的键盘
						}
					}, 500);
				} else {
					requestURL = "http://www.forum.example/ios/api/adr_post_one_test.php";
					// With no qid the post defaults to the first circle, and message 100 opens the
					// circle picker 800 ms later.
					qid = getCircleId(0);
					spinner.setText(mItems[0]);
					pubQuanAdapter.setSelectItem(0);
					pubQuanAdapter.notifyDataSetInvalidated();
					// 显示圈子选择页
					handler.sendMessageDelayed(handler.obtainMessage(100), 800);
				}
			} else {
				quanFrameLayout.setVisibility(View.GONE);
				stateAnimate(quanFrameLayout, false);
				spinner.setVisibility(View.GONE);
				TextView tv = (TextView) findViewById(R.id.pub_to);
				// The city name is shown in the accent colour through Html.fromHtml.
				tv.setText(Html.fromHtml("发布到：" + "<font color=#FF6F84>"
						+ realCityName + "</font>"));
				requestURL = "http://www.forum.example/ios/api/city_post_one.php";

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						title.setFocusable(true);
						title.requestFocus();
						Utils.showInputMethod(PostPublishNew.this, title, true);// 显示标题的键盘
					}
				}, 500);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fades a view in or out over 500 ms. It only animates alpha, so callers set visibility
	 * themselves before calling.
	 */
	private void stateAnimate(View view, boolean isShow) {
		AlphaAnimation alphaAnimation;
		if (isShow){
			alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
		} else {
			alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
		}

		alphaAnimation.setDuration(500L);
		view.startAnimation(alphaAnimation);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pub_btn:
			// An empty stored uid stops the send before any validation.
			if (Utils.getSharedPreferences(this, "uid").length() == 0) {
				showToast("数据异常，请重新启动《妈妈社区》", Toast.LENGTH_SHORT);
				break;
			}
			// Checks run in order and only the first failure is reported; for example a
			// 3-character title with a 4-character body shows only the title message. The send
			// condition below re-checks all three limits, so the toast order does not decide
			// whether anything is sent.
			up_title = replaceBlank(title.getText().toString());
			up_content = replaceBlank(content.getText().toString());
			String pic_num = path_list.size()+"";//图片数量
			if (up_title.length() < 5) {
				showToast("标题至少五个字", Toast.LENGTH_SHORT);
				title.setFocusable(true);
				title.requestFocus();
            } else if (up_content.length() < 10) {
				showToast("内容至少十个字", Toast.LENGTH_SHORT);
				content.setFocusable(true);
				content.requestFocus();
			}  else if (up_title.length() > 24) {
				showToast("标题不能超过24个字", Toast.LENGTH_SHORT);
				title.setFocusable(true);
				title.requestFocus();
			}
			// pre_title records the title being sent, so the same title is not submitted twice; a
			// failed send clears it.
			if (up_title.length() >= 5 && up_content.length() >= 10 && up_title.length() <= 24 && !up_title.equals(pre_title)) {
				pre_title = up_title;
				progressDialog.setMessage("正在发布...");
				progressDialog.show();
				final Map<String, String> params = new HashMap<String, String>();
				// The three branches differ in the user field and extras: a city post sends
				// user_id from qq_uid, a circle post sends o_user_id with site and pic_num, and a
				// brand post sends neither site nor pic_num.
				params.put("mobile", "80");
				if (realCityId != null){
					params.put("qid", realCityId);
					params.put("title", up_title);
					params.put("content", up_content);
					params.put("user_id", qq_uid);
					params.put("pic_num", pic_num);
					params.put("cur_version", add_str);
				}else if (Integer.parseInt(qid) < 20000) {
					params.put("qid", qid);
					params.put("title", up_title);
					params.put("content", up_content);
					params.put("o_user_id", up_uid);
					params.put("site", "2");
					params.put("pic_num", pic_num);
					params.put("cur_version", add_str);
				} else {// 品牌区
					params.put("qid", qid);
					params.put("title", up_title);
					params.put("content", up_content);
					params.put("o_user_id", up_uid);
					params.put("cur_version", add_str);
					params.put("mobile", "80");
				}
				
				// Uploading blocks, so it runs off the main thread; its result reaches the UI only
				// through handler messages.
				new Thread(new Runnable(){
					@Override
					public void run() {
						int status = Utils.getConnectedType(mContext);
						JSONObject obj;
						// When the connection is anything but Wi-Fi and images are attached, the
						// result is not awaited: message 50 fires after 2 seconds and reports
						// success, and the upload's return value is dropped.
						if (status != ConnectivityManager.TYPE_WIFI
								&& (path_list.size() > 0)) { 
							
							handler.sendMessageDelayed(handler.obtainMessage(50), 2000);
							UploadUtil.upload(requestURL, params, path_list);
							
						} else {
							// On Wi-Fi, or with no images, the upload is awaited and its JSON, or
							// null, is sent as message 1.
							obj = UploadUtil.upload(requestURL, params, path_list);
							Message msg = Message.obtain();
							msg.what = 1;
							if(null != obj){
								try {
									// Title and content are copied into the response so
									// publishSuccess can pass them to PostSuccess in the data
									// extra.
									obj.put("title",params.get("title"));
									obj.put("content",params.get("content"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							msg.obj = obj;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
			break;
		case R.id.pick_face:
            // With the body focused the button toggles between the emoticon panel and the
            // keyboard; with any other focus it only shows a toast.
            if (content.isFocused()) {
            	if(ll_facechoose.getVisibility() == View.VISIBLE){
            		Utils.showInputMethod(this, content, true);
                    faceBtn.setImageResource(R.drawable.face_out);                    
                    ll_facechoose.setVisibility(View.GONE);
                    line_above_face.setVisibility(View.GONE);
            	}else{
            		Utils.showInputMethod(this, content, false);
            		faceBtn.setImageResource(R.drawable.face_in);
            		ll_facechoose.setVisibility(View.VISIBLE);
            		line_above_face.setVisibility(View.VISIBLE);
            	}
            }else{
            	showToast("标题不能添加表情", Toast.LENGTH_SHORT);
            }
         	break;
		case R.id.pick_pic:
			// The add button refuses at MAX_NUM; with 4 images selected a fifth is not offered.
			if(path_list.size()<PostPublishNew.MAX_NUM){
				openAddPhoto();
			}else{
				showToast("最多上传"+PostPublishNew.MAX_NUM+"张图片", Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * Created during field setup, which runs on the main thread, so it handles messages there and
	 * may touch views. Message 1 carries the upload result, 50 is the unawaited success, and 100
	 * opens the circle picker.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1 :
					int post_id = 0;
					// A null result means the upload produced nothing; clearing pre_title lets the
					// same title be sent again.
					if(msg.obj == null){
						pre_title = null;
						showToast("网络异常，请检查网络后重试",Toast.LENGTH_SHORT);
						progressDialog.dismiss();
						return;
					}
					try {
						// A post counts as published only when data.id is a positive integer; any
						// missing or malformed field yields 0 and takes the failure path.
						JSONObject jsonObject = ((JSONObject)msg.obj).getJSONObject("data");
						post_id = jsonObject.getInt("id");
					} catch (Exception e) {
						post_id = 0;
					}
					if(post_id > 0){
						Toast.makeText(PostPublishNew.this, "发布成功", Toast.LENGTH_SHORT).show();
						publishSuccess(post_id,(JSONObject)msg.obj);
					}else{
						pre_title = null;
						progressDialog.dismiss();
						int msg_id = 0;
						try {
							// msg_id picks the failure text; 5, 6 and any unknown or absent code
							// share one message.
							msg_id = ((JSONObject)msg.obj).getInt("msg_id");
						} catch (Exception e) {
							msg_id = 0;
						}
						
						switch(msg_id){
							case 1:
								showToast("数据异常，请重新启动《妈妈社区》",Toast.LENGTH_SHORT);
								break;
							case 2:
								showToast("发布失败，重复提交",Toast.LENGTH_SHORT);
								break;
							case 3:
								showToast("发布失败，您已被禁言",Toast.LENGTH_SHORT);
								break;
							case 4:
								showToast("发布失败,内容中含有敏感词",Toast.LENGTH_SHORT);
								break;
							case 5:
							case 6:
								showToast("发布失败,请稍后重试",Toast.LENGTH_SHORT);
								break;
							default:
								showToast("发布失败,请稍后重试",Toast.LENGTH_SHORT);
						}
						
					}
					break;
				case 50:
					progressDialog.dismiss();
					showToast("发布成功,数据正在上传到服务器!请稍后查看",Toast.LENGTH_LONG);
					// Unlike publishSuccess this leaves the draft preferences and image selection
					// untouched and passes no post id.
					Intent intent = new Intent();
					intent.setClass(PostPublishNew.this, PostSuccess.class);
					startActivityForResult(intent, 0);
					finish();
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 100://显示圈子列表
					quanFrameLayout.setVisibility(View.VISIBLE);
					stateAnimate(quanFrameLayout,true);
					break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Saves path_list as the current selection and clears the draft in both the static fields and
	 * preferences. A positive id stores the current time in milliseconds as last_action, sets
	 * PostList.hasPub and MyFragment.shouldReload, and opens PostSuccess with post_id and the
	 * response JSON; otherwise only a toast is shown.
	 */
	private void publishSuccess(int post_id,JSONObject jdata){
		//发布成功，清空缓存的发布内容
		pub_title = "";
		pub_content = "";
		Utils.saveSelectedImags(this, path_list);
		Utils.saveSharedPreferences(this, "pub_title", pub_title);
		Utils.saveSharedPreferences(this, "pub_content", pub_content);

		progressDialog.dismiss();
		if (post_id > 0) {
			PostList.hasPub = true;
			//记录最后发布的时间
			Date curDate=new Date(System.currentTimeMillis());
			Utils.saveSharedPreferences(this, "last_action", curDate.getTime()+"");
			MyFragment.shouldReload = true;

			Intent intent = new Intent(PostPublishNew.this, PostSuccess.class);
			Bundle bundle = new Bundle();
			bundle.putInt("post_id", post_id);
			bundle.putString("data", jdata.toString());
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			showToast("发布失败", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Inverse of getCircleId: maps a circle id to its position in circle_list, for example 10005
	 * to 2. Any id not listed maps to 0, and a non-numeric cid throws NumberFormatException.
	 */
	private int circleSelectedPos(String cid){
		int pos = 0;
		int cids = Integer.parseInt(cid);

		switch (cids) {
			case 10001:
				pos = 0;
				break;
			case 10007:
				pos = 1;
				break;
			case 10005:
				pos = 2;
				break;
			case 10003:
				pos = 3;
				break;
			case 10013:
				pos = 4;
				break;
			case 10006:
				pos = 5;
				break;
			case 10002:
				pos = 6;
				break;
			case 10008:
				pos = 7;
				break;
			case 10004:
				pos = 8;
				break;
			case 10011:
				pos = 9;
				break;
			case 10014:
				pos = 10;
				break;
			case 10015:
				pos = 11;
				break;
		}
		return pos;
	}

	/**
	 * Maps a grid position to its circle id, for example position 4 to 10013; positions outside 0
	 * to 11 give 10001, the id of position 0.
	 */
	private String getCircleId(int pos){
		String real_qid = "10001";
		switch (pos) {
		case 0:
			real_qid = "10001";
			break;
		case 1:
			real_qid = "10007";
			break;
		case 2:
			real_qid = "10005";
		    break;
		case 3:
			real_qid = "10003";
			break;
		case 4:
			real_qid = "10013";
		    break;
		case 5:
			real_qid = "10006";
			break;
		case 6:
			real_qid = "10002";
			break;
		case 7:
			real_qid = "10008";
			break;
		case 8:
			real_qid = "10004";
		    break;
		case 9:
			real_qid = "10011";
		    break;
		case 10:
			real_qid = "10014";
		    break;
		case 11:
			real_qid = "10015";
		    break;
		}
		return real_qid;
	}
	/**
	 * Shows a two-item dialog: item 0 starts the camera, item 1 the album picker. If the activity
	 * is finishing or the dialog fails to build, a toast appears instead.
	 */
	private void openAddPhoto() {
		final String[] addPhoto = { "拍照获取", "从相册选取" };
		if (!this.isFinishing()) {
			try{
				MyDialog myDialog = new MyDialog(this, R.style.myDialog);
				myDialog.setMyItems(addPhoto);
				myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							if (position == 0) {
								takePhoto();
							} else if (position == 1) {
								pickPhoto();
							}
					}
				});
				myDialog.show();
			}catch(Exception e){
				showToast("程序异常，请后退重试", Toast.LENGTH_SHORT);
			}
		}else{
			showToast("程序异常，请后退重试", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Needs mounted external storage. The photo goes to a new file under FOLDER_NAME, named by the
	 * current millisecond time, and the camera app is asked to save there with request code 1.
	 */
	private void takePhoto() {
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String time = String.valueOf(System.currentTimeMillis());
			Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File dirFile = new File(Environment.getExternalStorageDirectory()
					+ FOLDER_NAME);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File photoFile = new File(dirFile.getAbsolutePath(),time + ".jpg");
			Uri mPhotoUri = Uri.fromFile(photoFile);
			// Kept in the field, and in the saved state, because onActivityResult for request
			// code 1 reads the path back from it.
			this.mPhotoUri = mPhotoUri;
			takePhotoIntent.putExtra("orientation", 0);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

			startActivityForResult(takePhotoIntent, 1);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes the recent-photos album, its name and MAX_NUM to ImageGridActivity with request code
	 * 2; with no album only a toast is shown.
	 */
	private void pickPhoto(){
		Intent intent = new Intent(this,ImageGridActivity.class);
		AlbumEntity entity = helper.getRecentPhotos(true);
		if(entity != null){
			List<ImageEntity> imageList = entity.imageList;//imageList：文件夹下的文件列表
			String albumName = entity.albumName;
			intent.putExtra(EXTRA_IMAGE_LIST,(Serializable) imageList);
			intent.putExtra("album_name",albumName);
			intent.putExtra("MAX_NUM",PostPublishNew.MAX_NUM);
			startActivityForResult(intent, 2);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else{
			Toast.makeText(this, "您还没有照片", Toast.LENGTH_LONG).show();
		}
	}

	public String getString(String s) {
		String path = null;
		if (s == null)
			return "";
		for (int i = s.length() - 1; i > 0; i++) {
			s.charAt(i);
		}
		return path;
	}

	@Override
	public void onRestart(){
		// Reloads path_list from the stored selection each time the activity comes back to the
		// foreground from another screen.
		loadData();
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The camera may outlive this process; the photo's uri comes back with the new one.
		outState.putParcelable("photo_uri", mPhotoUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the camera result is handled here. The path is stored before loadData, because
		// loadData rebuilds path_list from storage and would otherwise drop it.
		if (requestCode == 1) { 
			if (path_list.size() < PostPublishNew.MAX_NUM && resultCode == RESULT_OK) {
				path_list.add(mPhotoUri.getPath());
				Utils.saveSelectedImags(this, path_list);
			}
			// The media scan is broadcast whether or not a photo was taken, so the file, if
			// written, becomes visible to the media store.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(mPhotoUri);
			sendBroadcast(intent);
			loadData();
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData(){
		//读取缓存的选中图片
		List<String> list1 = Utils.getSeletedImages(this);
		// Clears first so each load replaces the list rather than appending; an empty stored
		// selection leaves it empty.
		path_list.clear();
		for(String bb : list1){
			path_list.add(bb);
		}

		adapter.notifyDataSetChanged(); //刷新界面
	}

	/**
	 * 显示和修改toast
	 * @param msg toast对应的字符
	 * @param time toast显示的时间
	 */
	public void showToast(String msg, int time){
		if(null == toast){
			toast = Toast.makeText(this, msg, time);
		}else{
			toast.setText(msg);
			toast.setDuration(time);
		}
		toast.show();
	}

	private void goToBack(){
		//清除选择的图片
		path_list.clear();
		Utils.saveSelectedImags(this, path_list);

		progressDialog.dismiss();
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onStop() {
		// Closes the progress dialog whenever the activity stops, including after finish() in the
		// success paths.
		progressDialog.dismiss();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back goes through goToBack so the selection is cleared just as with the on-screen back
		// button.
		goToBack();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		/*** 输入时缓存标题和内容 ***/
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every change to either field and writes both texts, so the preferences
			// always hold the latest pair.
			pub_title = title.getText().toString();
			pub_content = content.getText().toString();
			Utils.saveSharedPreferences(PostPublishNew.this, "pub_title", pub_title);
			Utils.saveSharedPreferences(PostPublishNew.this, "pub_content", pub_content);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
		
	};
}
