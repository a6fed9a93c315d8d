/*
 * Activity that either creates a new baby profile or edits an existing one, chosen by the
 * "baby_id" intent extra, where "0" means create. initView binds the views and listeners, and
 * checkType sets the title, the submit button and its validation for the chosen mode. Submitting
 * runs addBabyInfo or editBabyInfo on a worker thread, which uploads the form fields plus any
 * cropped avatar files in path_list and posts a result code to handler on the main thread. The
 * avatar goes gallery or camera, then a crop activity, then getImageToView, all routed through
 * onActivityResult. The outcome is returned to the caller through setResult with add_success and
 * edit_success flags.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed because handler is an anonymous Handler subclass that holds an
 * implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class AddBaby extends BaseActivity implements View.OnTouchListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/* 请求识别码 */
	private static final int INVITE_REQUEST_CODE = 1;
	/**
	 * Request code for the relation picker; its result is accepted only when the result code
	 * equals GET_RELATION_RESULT_CODE.
	 */
	private static final int REQUEST_CODE = 10;
	private static final int GET_RELATION_RESULT_CODE = 11;
	/**
	 * The photo chain: gallery and camera results both lead into a crop request, whose result is
	 * handled by getImageToView.
	 */
	private static final int IMAGE_REQUEST_CODE = 12;
	private static final int CAMERA_REQUEST_CODE = 13;
	private static final int RESULT_REQUEST_CODE = 14;
	
	// UI references.
	private LinearLayout back_btn_layout;
	private TextView top_title, addBaby, birthday, relationTv;
	private ImageView back_btn, head;
	private RelativeLayout relation_layout, head_layout;
	private LinearLayout birthday_layout;
	private EditText nickname;
	private MyDialog myDialog;
	private RadioGroup radioGroup;
	private RadioButton rd_boy, rd_girl;
	/**
	 * Both ids are read from shared preferences in initView with a default of "0"; only qq_id is
	 * sent, as user_id.
	 */
	private String yunqi_id = "0", qq_id = "0";
	private String[] items = new String[] { "从相册选取", "拍照获取" };
	/**
	 * 0 means girl and 1 means boy, the same encoding as the stored "baby_sex" value and the "sex"
	 * upload parameter.
	 */
	private int gender = 0;
	/**
	 * Timestamped name of the camera photo; it is set before the camera starts and read back when
	 * the camera result arrives.
	 */
	private String imageFileName = "";
	/**
	 * Filled only from the RelationList result; an empty relationName blocks creation.
	 */
	private String relationId = "0", relationName = "", relationNickname = "";// 关系
	private boolean hasSetBirthday = false;//是否选择了生日，没有的话不能添加
	/**
	 * Local files to upload with the form; it is cleared only when the server answers ret "1", so
	 * after a failure the same files are sent again on retry.
	 */
	private List<String> path_list = new ArrayList<String>();
	/**
	 * Both flags stay 0 until the matching server call succeeds; they are returned to the caller
	 * as extras.
	 */
	private int addSuccess = 0;
	private int editSuccess = 0;
	/**
	 * "0" selects create mode in checkType; any other id selects edit mode for that baby.
	 */
	private String babyId = "0";
	private ProgressDialog progressDialog;
	private ImageLoaderNew imageLoaderTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addbaby);
		// Restores the camera file name so that a camera result arriving after the activity was
		// recreated can still find the photo.
		if (savedInstanceState != null) {
			imageFileName = savedInstanceState.getString("imageFileName", "");
		}
        
        progressDialog = new ProgressDialog(this);
		imageLoaderTest = ImageLoaderNew.getInstance(this);
		
		initView();
	}
	
	private void initView() {
		// The mode and all per-baby preference lookups depend on this extra.
		babyId = this.getIntent().getStringExtra("baby_id");
		yunqi_id = Utils.getSharedPreferencesDefault(this, "uid", "0");
		qq_id = Utils.getSharedPreferencesDefault(this, "qq_uid", "0");
		
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		head_layout = (RelativeLayout) findViewById(R.id.head_layout);
		birthday_layout = (LinearLayout) findViewById(R.id.birthday_layout);
		relation_layout = (RelativeLayout) findViewById(R.id.relation_layout);
		top_title = (TextView) findViewById(R.id.top_title);
		birthday = (TextView) findViewById(R.id.birthday);
		relationTv = (TextView) findViewById(R.id.relation);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		head = (ImageView) findViewById(R.id.head);
		addBaby = (TextView) findViewById(R.id.addBaby);
		nickname = (EditText) findViewById(R.id.nickname);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		rd_girl = (RadioButton) findViewById(R.id.rd_girl);
		rd_boy = (RadioButton) findViewById(R.id.rd_boy);
		
		back_btn_layout.setVisibility(View.VISIBLE);
		addBaby.setVisibility(View.VISIBLE);
		
		back_btn_layout.setOnTouchListener(this);
		head_layout.setOnClickListener(this);
		birthday_layout.setOnClickListener(this);
		relation_layout.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		
		checkType();
	}
	
	private void checkType() {
		//babyId为0是添加宝宝，否则是修改信息
		if (babyId.equals("0")) {
			top_title.setText("创建宝宝");
			addBaby.setText("创建");
			// Create mode checks the nickname, then whether a birthday was picked, then the
			// relation; the first missing item shows a toast and stops submission.
			addBaby.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String nick = AddBaby.this.nickname.getText().toString().trim();
					//非空判断
					if (TextUtils.isEmpty(nick)) {
						ToastUtils.getInstance().showToast(AddBaby.this, "您还未给宝宝起小名哦~", Toast.LENGTH_SHORT);
					} else if (!hasSetBirthday) {
						ToastUtils.getInstance().showToast(AddBaby.this, "您还未设置宝宝生日哦~", Toast.LENGTH_SHORT);
					} else if (TextUtils.isEmpty(relationName)) {
						ToastUtils.getInstance().showToast(AddBaby.this, "您还未设置和宝宝的关系哦~", Toast.LENGTH_SHORT);
					} else {
						addBabyInfo();						
					}			
				}
			});
			
		} else {
			addBaby.setText("完成");
			top_title.setText("修改信息");
			// The relation row is hidden in edit mode because editBabyInfo does not send a
			// relation.
			relation_layout.setVisibility(View.GONE);
			// Prefills the form from the per-baby preferences stored under babyId.
			String name = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_nickname", "");
			String headUrl = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_avatar", "");
			String babyBirthday = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_birthday", "");
			String babySex = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_sex", "0");
			
			nickname.setText(name);
			birthday.setText(babyBirthday);
			imageLoaderTest.displayImage(headUrl, head, R.drawable.addbaby_info_default_head, true, false, 0);
			// "1" means boy; any other value, including the default "0", is shown as girl.
			if (babySex.equals("1")) {
				gender = 1;
				rd_boy.setChecked(true);
				rd_girl.setChecked(false);
			} else {
				gender = 0;
				rd_boy.setChecked(false);
				rd_girl.setChecked(true);
			}
			
			addBaby.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String nick = AddBaby.this.nickname.getText().toString().trim();
					// Edit mode validates the birthday text instead of hasSetBirthday, because the
					// prefilled birthday counts even if the date dialog was never opened.
					String birth = AddBaby.this.birthday.getText().toString().trim();
					
					//非空判断
					if (TextUtils.isEmpty(nick)) {
						ToastUtils.getInstance().showToast(AddBaby.this, "您还未给宝宝起小名哦~", Toast.LENGTH_SHORT);
					} else if (TextUtils.isEmpty(birth)) {
						ToastUtils.getInstance().showToast(AddBaby.this, "您还未设置宝宝生日哦~", Toast.LENGTH_SHORT);
					} else {
						editBabyInfo();				
					}		
				}
			});
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows the pressed image on touch down, then restores it and navigates back on touch up;
		// returning true consumes the events so that the up event is delivered.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
			onBackPressed();
		}
		return true;
	}
	
	// 添加宝宝
	private void addBabyInfo(){
		// The dialog is shown on the UI thread before the worker starts, and the handler dismisses
		// it for each of codes 1, 2 and 10.
		progressDialog.setMessage("正在生成宝宝信息~");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
		        // The relation fields come from RelationList and are non-empty here, because
		        // creation is blocked while relationName is empty.
		        params.put("user_id", qq_id);
		        params.put("nickname", nickname.getText().toString());
		        params.put("birthday", birthday.getText().toString());
		        params.put("sex", gender + "");
		        params.put("relation", relationId);
		        params.put("name", relationName);
		        params.put("nick", relationNickname);

		        // Posts the params together with the files listed in path_list; the returned JSON,
		        // or null, decides which code is sent to handler.
		        JSONObject object = UploadUtil.upload("http://www.api-host.example/ios/time/baby_add.php",
		                params, path_list);// 单文件上传
		        
		        try {
		        	// Success requires ret "1"; a null response, any other ret, or a missing "ret"
		        	// key (getString throws JSONException) all end in code 10.
		        	if (object != null && object.getString("ret").equals("1")) {
		        		path_list.clear();
		        		// The JSON is passed along so that the main thread can store the new
		        		// baby_id and invite_id.
		        		Message msg = Message.obtain();
			        	msg.what = 1;
			        	msg.obj = object;
			        	handler.sendMessage(msg);
		        	} else {
		        		handler.sendEmptyMessage(10);
		        	}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// 编辑宝宝
	private void editBabyInfo(){
		progressDialog.setMessage("正在保存宝宝信息~");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
		        params.put("baby_id", babyId);
		        params.put("nickname", nickname.getText().toString());
		        params.put("birthday", birthday.getText().toString());
		        params.put("sex", gender + "");
		        
		        JSONObject object = UploadUtil.upload("http://www.api-host.example/ios/time/baby_change.php",
		                params, path_list);// 单文件上传
		        
		        try {
		        	// On success the server's avatar URL and "view_date" are stored with the
		        	// edited fields before code 2 is sent; if either key is missing, code 10 is
		        	// sent even though ret was "1".
		        	if (object != null && object.getString("ret").equals("1")) {
		        		String avatar = object.getString("avatar");
		        		String agestr = object.getString("view_date");
		        		path_list.clear();
		        		Utils.saveBabySharedPreferences(AddBaby.this, babyId, "baby_nickname", nickname.getText().toString());
		        		Utils.saveBabySharedPreferences(AddBaby.this, babyId, "baby_birthday", birthday.getText().toString());
		        		Utils.saveBabySharedPreferences(AddBaby.this, babyId, "baby_avatar", avatar);
		        		Utils.saveBabySharedPreferences(AddBaby.this, babyId, "baby_agestr", agestr);
		        		Utils.saveBabySharedPreferences(AddBaby.this, babyId, "baby_sex", gender + "");
		        		
		        		Message msg = Message.obtain();
			        	msg.what = 2;
			        	msg.obj = object;
			        	handler.sendMessage(msg);
		        	} else {
		        		handler.sendEmptyMessage(10);
		        	}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a two-item dialog in which position 0 picks from the gallery and position 1 takes
		// a photo.
		case R.id.head_layout:
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyItems(items);
			myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0:
						Intent intentFromGallery = new Intent();
						// 设置文件类型
						intentFromGallery.setType("image/*");
						intentFromGallery.setAction(Intent.ACTION_PICK);
						try {
							startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
						} catch (Exception e) {
							Toast.makeText(AddBaby.this, "无法正常打开相册", Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						// 判断存储卡是否可以用，可用进行存储
						if (Utils.isSdcardExisting()) {
							//跳转到相机
							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The same directory is rebuilt in onActivityResult, and it is created
							// here if missing so that the camera has a place to write.
							File fileDir = new File(Environment.getExternalStorageDirectory() + "/babytime/camera");
							if (!fileDir.exists()) {
								fileDir.mkdirs();

							}
							Date date = new Date(System.currentTimeMillis());
							// The pattern gives names of the form yyyy_MM_dd_HH-mm-ss.jpg, so the
							// name changes once per second.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH-mm-ss");
							imageFileName = dateFormat.format(date) + ".jpg";
							// 指定照片保存路径（SD卡）
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileDir, imageFileName)));

							startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
						} else {
							Toast.makeText(AddBaby.this, "内存卡不存在", Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			});
			myDialog.show();
			break;

		case R.id.birthday_layout:
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyTitle("选择日期");
			// The date picker opens on the current birthday text, or on today as yyyy-MM-dd when
			// the text is empty.
			String birth = birthday.getText().toString().trim();
			if(birth.length() == 0){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				birth = dateFormat.format(new Date());
			}
			myDialog.setMyTimePicker(this, birth);
			myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {
				public void onClick(View v, TextView dialogEdit) {
					switch (v.getId()) {
					case R.id.dialog_ok:
						// Only the OK button marks the birthday as set and copies the picked date
						// into the form.
						hasSetBirthday = true;
						//获取选择的时间
						String dateString = myDialog.getTimeString();
						birthday.setText(dateString);
						break;

					default:
						break;
					}
				}
			});
			myDialog.show();
			break;
			
		case R.id.relation_layout:
			// The picker's answer arrives in onActivityResult under REQUEST_CODE.
			Intent intent = new Intent(this, RelationList.class);
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the gender group drives this listener; a check set from code, as in edit mode, also
		// passes through here and gives the same value.
		if (group == radioGroup) {
			// 获取变更后的选中项的ID
			if (checkedId == rd_girl.getId()) {
				gender = 0;
			}
			if (checkedId == rd_boy.getId()) {
				gender = 1;
			}
		}
	}

	/**
	 * Created on the main thread as a field initializer, so it runs there: code 1 means the add
	 * succeeded, 2 means the edit succeeded and 10 means a failure or a bad response.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					JSONObject jsonObject = (JSONObject)msg.obj;
					try {
						// Records the new id under "hasbaby" and stores the invite id and nickname
						// per baby; a JSON error here is only logged, and the screen still
						// finishes as a success.
						Utils.saveSharedPreferences(AddBaby.this, "hasbaby", jsonObject.getString("baby_id"));
						Utils.saveBabySharedPreferences(AddBaby.this, jsonObject.getString("baby_id"), "baby_invite_id", jsonObject.getString("invite_id"));
						Utils.saveBabySharedPreferences(AddBaby.this, jsonObject.getString("baby_id"), "baby_nickname", nickname.getText().toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(AddBaby.this, "添加成功", Toast.LENGTH_SHORT).show();
					addSuccess = 1;
					if (relationId.equals("1") || relationId.equals("2")) {
					}
					
					//传递参数，返回父页面后关闭此页面
					Intent intent = getIntent();
					intent.putExtra("add_success", addSuccess);
					AddBaby.this.setResult(1, intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
					break;
				case 2:
					progressDialog.dismiss();
					Toast.makeText(AddBaby.this, "修改成功", Toast.LENGTH_SHORT).show();
					editSuccess = 1;
					// Edit success returns through onBackPressed so that both flags reach the
					// caller.
					onBackPressed();
					break;
				case 10:
					progressDialog.dismiss();
					Toast.makeText(AddBaby.this, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//和宝宝的关系
		if (requestCode == REQUEST_CODE && resultCode == GET_RELATION_RESULT_CODE) {
			if (data.getStringExtra("relationNickname").trim().length() > 0) {
				relationNickname = data.getStringExtra("relationNickname");
				relationName = data.getStringExtra("relationName");
				relationId = data.getStringExtra("relationId");
				relationTv.setText(relationName);
			}
		}
		
		// Cancelled results are skipped; the relation result also reaches this switch but matches
		// none of its cases.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery returns the chosen image's URI in data, which is passed straight to
				// the crop.
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				// 判断存储卡是否可用，存储照片文件
				if (Utils.isSdcardExisting()) {
					File fileDir = new File(Environment.getExternalStorageDirectory() + "/babytime/camera");
					if (!fileDir.exists()) {
						fileDir.mkdirs();

					}
					// The camera result carries no path, so the file is rebuilt from the directory
					// and the saved imageFileName.
					File tempFile = new File(fileDir, imageFileName);
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(AddBaby.this, "未找到存储卡,无法存储照片!", Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				if (data != null) {
					getImageToView(data);
				}
				break;
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square 1:1 crop scaled to 320 by 320, returned as a bitmap in the "data"
		// extra because return-data is true.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		try {
			// If no app handles the crop action, the exception is caught and a toast is shown
			// instead.
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(AddBaby.this, "无法正常裁剪图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private void getImageToView(Intent data) {
		// Shows the bitmap with corners rounded at radius 10, then saves the unrounded bitmap as
		// myHead.jpg; the fixed name means a later crop overwrites the earlier file while its path
		// is added to path_list again.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			head.setImageBitmap(ImageUtils.toRoundCorner(photo, 10, true));
			String pic_path = ImageUtils.SaveImageToSd(photo, "/babytime/camera/", "myHead.jpg");
			path_list.add(pic_path);
		}
	}
	
	@Override
	public void onBackPressed() {
		// 传递参数，返回父页面后关闭此页面
		Intent intent = getIntent();
		intent.putExtra("add_success", addSuccess);
		intent.putExtra("edit_success", editSuccess);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera file name across recreation, matching the restore in onCreate.
		outState.putString("imageFileName", imageFileName);
	}

}
