/*
 * Shows the signed-in user's profile (avatar, nickname, sex, birthday, area) and lets each part be
 * edited in place. updateView fills the fields and labels from shared preferences. Each row's
 * click opens a dialog or another activity, and an accepted change updates the matching field,
 * sets changed to 1 and calls uploadUserInfo. uploadUserInfo sends all current fields, plus any
 * pending avatar file, from a background thread and passes the reply to handler on the main
 * thread. The avatar goes gallery or camera, then crop, then getImageToView, with request codes
 * linking the steps in onActivityResult.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.utils.ImageUtils;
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

/*
 * 个人中心
 */
public class UserInfo extends BaseActivity implements View.OnTouchListener,
		View.OnClickListener {
	// 个人中心顶栏控件
	private LinearLayout back_btn_layout;
	private ImageView back_btn;
	private TextView top_title;

	// 个人资料
	private RelativeLayout myHead_layout, myNickname_layout, mySex_layout,
			myBirthday_layout, myArea_layout;
	private TextView myCode, myNickname, mySex, myBirthday, myArea;
	private ImageView myhead;
	private ProgressDialog progressDialog;

	/**
	 * Produces zero-padded year-month-day text, used only for today so it can be compared as a
	 * string with a chosen birthday.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Captured when the activity is built; today is derived from it once in initView.
	 */
	private Date date = new Date();
	private String uid = "";
	private String qq_uid = "";
	private String birthday = "";
	/**
	 * "1" is shown as the first sexArr entry and any other value as the second; updateView
	 * overwrites this from preferences.
	 */
	private String sex = "1";
	private String province = "";
	private String city = "";
	private String today = "";
	/**
	 * Last accepted nickname; the nickname dialog compares against it so an unchanged name sends
	 * nothing.
	 */
	private String nameStr = "";

	private MyDialog myDialog;
	/**
	 * Order matters: onItemClick treats position 0 as gallery and 1 as camera.
	 */
	private String[] items = { "从相册选取", "拍照获取" };
	private String[] sexArr = { "男", "女" };

	private ImageLoaderNew imageLoaderTest;

	/**
	 * Starts at 0 and becomes 1 once any edit is accepted; it is never reset, and onBackPressed
	 * returns it as "res".
	 */
	private int changed = 0;
	// 用于保存拍照后图片的本地文件名
	private String imageFileName = "";

	/**
	 * These codes, plus 1000 for the area picker, route results in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 12;
	private static final int CAMERA_REQUEST_CODE = 13;
	private static final int RESULT_REQUEST_CODE = 14;

	/**
	 * Reused by every upload; all six keys are rewritten on each call, so no value from an earlier
	 * edit survives unchanged by accident.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Paths of saved avatar files waiting to go out with the next upload.
	 */
	private List<String> path_list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		initView();
	}

	private void initView() {
		// Must exist before updateView, which uses it to load the avatar.
		imageLoaderTest = ImageLoaderNew.getInstance(this);

		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);

		// 个人资料
		myHead_layout = (RelativeLayout) findViewById(R.id.myHead_layout);
		myNickname_layout = (RelativeLayout) findViewById(R.id.myNickname_layout);
		mySex_layout = (RelativeLayout) findViewById(R.id.mySex_layout);
		myBirthday_layout = (RelativeLayout) findViewById(R.id.myBirthday_layout);
		myArea_layout = (RelativeLayout) findViewById(R.id.myArea_layout);
		myhead = (ImageView) findViewById(R.id.myhead);
		myCode = (TextView) findViewById(R.id.myCode);
		myNickname = (TextView) findViewById(R.id.myNickname);
		mySex = (TextView) findViewById(R.id.mySex);
		myBirthday = (TextView) findViewById(R.id.myBirthday);
		myArea = (TextView) findViewById(R.id.myArea);
		progressDialog = new ProgressDialog(this);

		top_title.setText("个人中心");
		// Computed once, so the birthday check uses the day the screen was opened.
		today = dateFormat.format(date);

		updateView();

		back_btn_layout.setVisibility(View.VISIBLE);

		back_btn_layout.setOnTouchListener(this);
		myHead_layout.setOnClickListener(this);
		myNickname_layout.setOnClickListener(this);
		mySex_layout.setOnClickListener(this);
		myBirthday_layout.setOnClickListener(this);
		myArea_layout.setOnClickListener(this);
	}

	private void updateView() {
		uid = Utils.getSharedPreferences(this, "uid");
		qq_uid = Utils.getSharedPreferences(this, "qq_uid");
		String headUrl = Utils.getSharedPreferences(this, "my_avatar");
		nameStr = Utils.getSharedPreferences(this, "my_nickname");
		sex = Utils.getSharedPreferences(this, "my_sex");
		birthday = Utils.getSharedPreferences(this, "my_birthday");
		province = Utils.getSharedPreferences(this, "province");
		city = Utils.getSharedPreferences(this, "city");

		imageLoaderTest.displayImage(headUrl, myhead,
				R.drawable.addbaby_info_default_head, true, false, 0);
		myNickname.setText(nameStr);
		if (sex.equals("1"))
			mySex.setText(sexArr[0]);
		else
			mySex.setText(sexArr[1]);
		myCode.setText(uid);
		myBirthday.setText(birthday);
		// Province and city are joined by one space; with both empty the label holds just that
		// space.
		myArea.setText(province + " " + city);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the back layout is handled, and true is returned for every view, so this listener
		// consumes the whole touch: press shows the hover image, release restores it and goes
		// back.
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
		switch (v.getId()) {
		case R.id.myHead_layout:
			// A new dialog is created per click and stored in myDialog; the birthday listener
			// reads myDialog, so it always sees the dialog that was opened last.
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyItems(items);
			myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {

				@SuppressLint("SimpleDateFormat")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*");
						intentFromGallery.setAction(Intent.ACTION_PICK);
						// If no activity can handle the pick, the exception is caught and a toast
						// shown instead.
						try {
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
						} catch (Exception e) {
							Toast.makeText(UserInfo.this, "无法正常打开相册",
									Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						if (Utils.isSdcardExisting()) {
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The photo is written to babytime/camera on external storage;
							// imageFileName is kept in a field so onActivityResult can rebuild the
							// same path when the camera returns.
							File fileDir = new File(
									Environment.getExternalStorageDirectory()
											+ "/babytime/camera");
							if (!fileDir.exists()) {
								fileDir.mkdirs();
							}
							Date date = new Date(System.currentTimeMillis());
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy_MM_dd_HH-mm-ss");
							imageFileName = dateFormat.format(date) + ".jpg";
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(fileDir,
											imageFileName)));
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
						} else {
							Toast.makeText(UserInfo.this, "内存卡不存在",
									Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			});
			myDialog.show();
			break;
		case R.id.myNickname_layout:
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyTitle("输入昵称");
			// The editor starts with the current trimmed nickname.
			myDialog.setMyEditer(myNickname.getText().toString().trim());
			myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {

				@Override
				public void onClick(View view, TextView dialogEdit) {
					switch (view.getId()) {
					case R.id.dialog_ok:
						String name = dialogEdit.getText().toString().trim();
						// A name that is empty after trimming is rejected; one equal to nameStr is
						// ignored without an upload.
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(UserInfo.this, "昵称不可为空，请重新输入",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!name.equals(nameStr)) {
								changed = 1;
								myNickname.setText(name);
								nameStr = name;
								uploadUserInfo();
							}
						}
						break;
					}
				}
			});
			myDialog.show();
			break;
		case R.id.mySex_layout:
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyItems(sexArr);
			myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking the sex already shown does nothing.
					if (!mySex.getText().equals(sexArr[position])) {
						mySex.setText(sexArr[position]);
						// The row id gives the code: id 0 yields "1" and id 1 yields "2";
						// updateView shows only "1" as the first entry.
						sex = "" + (1 + id);
						changed = 1;
						uploadUserInfo();
					}
				}
			});
			myDialog.show();
			break;
		case R.id.myBirthday_layout:
			// Taken from the label before the dialog opens, so a rejected date can put the old
			// value back.
			birthday = myBirthday.getText().toString().trim();
			myDialog = new MyDialog(this, R.style.myDialog);
			myDialog.setMyTitle("选择日期");
			myDialog.setMyTimePicker(UserInfo.this, birthday);
			myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {

				@Override
				public void onClick(View v, TextView dialogEdit) {
					switch (v.getId()) {
					case R.id.dialog_ok:
						String dateString = myDialog.getTimeString();
						if (!myBirthday.getText().equals(dateString)) {
							// Zero-padded year-month-day text sorts like the dates themselves, so
							// when dateString uses the same form, a day after today makes order
							// negative and is refused.
							int order = today.compareTo(dateString);
							if (order < 0) {
								Toast.makeText(UserInfo.this, "您的生日不可晚于今天哦~",
										Toast.LENGTH_SHORT).show();
								myBirthday.setText(birthday);
							} else {
								changed = 1;
								myBirthday.setText(dateString);
								birthday = dateString;
								uploadUserInfo();
							}
						}
						break;
					}
				}
			});
			myDialog.show();
			break;
		case R.id.myArea_layout:
			// The picker is opened with type 1 and an empty province; its reply comes back under
			// request 1000.
			Intent intent = new Intent(UserInfo.this,
					GetAddressInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			bundle.putString("province", "");
			intent.putExtras(bundle);
			startActivityForResult(intent, 1000);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result except RESULT_CANCELED is handled, including custom codes such as the
		// picker's.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			// 如果是直接从相册获取
			case IMAGE_REQUEST_CODE:
				// The picked image's uri goes straight to the crop step.
				startPhotoZoom(data.getData());
				break;
			// 如果是调用相机拍照时
			case CAMERA_REQUEST_CODE:
				if (Utils.isSdcardExisting()) {
					File fileDir = new File(
							Environment.getExternalStorageDirectory()
									+ "/babytime/camera");
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					// Rebuilds the file the camera wrote to, from the name chosen when it was
					// launched.
					File tempFile = new File(fileDir, imageFileName);
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(this, "未找到存储卡,无法存储照片!", Toast.LENGTH_LONG)
							.show();
				}
				break;
			// 取得裁剪后的图片
			case RESULT_REQUEST_CODE:
				// The cropped bitmap arrives in the intent extras, so nothing can be done without
				// data.
				if (data != null) {
					getImageToView(data);
				}
				break;
			case 1000:
				province = data.getStringExtra("province");
				city = data.getStringExtra("city");
				// Only a non-empty province and city together update the label and trigger an
				// upload.
				if (!province.equals("") && !city.equals("")) {
					changed = 1;
					myArea.setText(province + " " + city);
					uploadUserInfo();
				}
				break;
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square crop scaled to 320 by 320, and return-data makes the bitmap come back
		// in the "data" extra read by getImageToView.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 保存裁剪之后的图片
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			changed = 1;
			// Shown with rounded corners of radius 10, saved as babytime/myHead.jpg, and its path
			// queued so the upload below sends it.
			Bitmap photo = extras.getParcelable("data");
			myhead.setImageBitmap(ImageUtils.toRoundCorner(photo, 10, true));
			String pic_path = ImageUtils.SaveImageToSd(photo,
					"/babytime/", "myHead.jpg");
			path_list.add(pic_path);
			uploadUserInfo();
		}
	}

	// 向后台上传图片与信息
	private void uploadUserInfo() {
		// Shown before the thread starts; handler dismisses it for both success and failure.
		progressDialog.setMessage("正在修改...");
		progressDialog.show();
		// user_id is sent from qq_uid, not uid; the full field set goes each time, whatever was
		// edited.
		params.put("user_id", qq_uid);
		params.put("nickname", nameStr);
		params.put("birthday", birthday);
		params.put("province", province);
		params.put("city", city);
		params.put("sex", sex);
		// The worker gets its own copies, so a later edit cannot change this request while it runs.
		final Map<String, String> fields = new HashMap<String, String>(params);
		final List<String> paths = new ArrayList<String>(path_list);
		// Cleared for every attempt, success or not, so a photo is sent at most once.
		path_list.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null reply is treated as failure and reported with code 10; otherwise the JSON
				// goes out as code 1.
				JSONObject object = UploadUtil.upload(
						"http://www.app-server.example/ios/time/user_change.php",
						fields, paths);
				if (object != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = object;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// Only ret equal to 1 gives a success toast; other values just close the
					// dialog, and a missing ret lands in the catch.
					if (obj.getInt("ret") == 1) {
						Toast.makeText(UserInfo.this, "修改成功",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(UserInfo.this, "网络异常，请检查网络后重试",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 10:
				progressDialog.dismiss();
				Toast.makeText(UserInfo.this, "网络异常，请检查网络后重试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	public void onBackPressed() {
		Intent it = new Intent();
		it.putExtra("res", changed);
		setResult(1, it);
		this.finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
