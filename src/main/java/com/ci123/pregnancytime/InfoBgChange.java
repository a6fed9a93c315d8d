/*
 * Lets the user choose a background, either one of five built-in images or a photo from the
 * gallery or camera. A built-in choice returns BG_RESULT_CODE with extra "res" set to 1 to 5 after
 * a 500 ms delay. A photo is passed to a crop activity that writes a 600x400 JPEG to temp.jpg on
 * external storage, and its path comes back under BG_RESULT_CODE2 as "bg_path". The camera file
 * name is saved in the instance state so the photo can still be found if the activity is recreated
 * while the camera is open.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoBgChange extends BaseActivity implements View.OnClickListener {

	public static final int BG_RESULT_CODE = 10;	//成功返回码
	public static final int BG_RESULT_CODE2 = 11;	//成功返回码
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ImageView img5;
	private TextView tv6;
	private TextView backBg;
	private LinearLayout.LayoutParams layoutParams1;
	private MyDialog myDialog;

	/**
	 * Index 1 to 5 of the built-in image last tapped. It is sent back as "res".
	 */
	private int imgId = 0;
	private String[] items = {"从相册选取", "拍照获取"};
	/**
	 * Crop output location on external storage. imageUri is parsed from it and passed to the crop
	 * activity as its output.
	 */
	private String tmpImage;
	private Uri tmpUri;
	private Uri imageUri;
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmap4;
	private Bitmap bitmap5;

	private static final int IMAGE_REQUEST_CODE = 12;
	private static final int CAMERA_REQUEST_CODE = 13;
	private static final int RESULT_REQUEST_CODE = 14;

	/**
	 * Timestamped name of the file the camera writes into babytime/camera. onActivityResult
	 * rebuilds the path from this name, and onSaveInstanceState keeps it.
	 */
	private String imageFileName = "";// File name

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_bg_change);
		if (savedInstanceState != null) {
			imageFileName = savedInstanceState.getString("imageFileName", "");
		}

		tmpImage = "file://" + Environment.getExternalStorageDirectory() + "/temp.jpg";
		imageUri = Uri.parse(tmpImage);

		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		img3 = (ImageView)findViewById(R.id.img3);
		img4 = (ImageView)findViewById(R.id.img4);
		img5 = (ImageView)findViewById(R.id.img5);
		tv6 = (TextView)findViewById(R.id.tv6);

		bitmap1 = ImageUtils.readBitMap(this, R.drawable.info_bg1);
		bitmap2 = ImageUtils.readBitMap(this, R.drawable.info_bg2);
		bitmap3 = ImageUtils.readBitMap(this, R.drawable.info_bg3);
		bitmap4 = ImageUtils.readBitMap(this, R.drawable.info_bg4);
		bitmap5 = ImageUtils.readBitMap(this, R.drawable.info_bg5);
		img1.setImageBitmap(bitmap1);
		img2.setImageBitmap(bitmap2);
		img3.setImageBitmap(bitmap3);
		img4.setImageBitmap(bitmap4);
		img5.setImageBitmap(bitmap5);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenW = displayMetrics.widthPixels;
		// Each thumbnail takes a third of the screen width at a 3:2 ratio. For example, a width of
		// 1080 px gives 360 by 240 px. One LayoutParams object is shared by all six views.
		int imgW = screenW / 3;
		int imgH = imgW * 320 / 480;
		layoutParams1 = new LinearLayout.LayoutParams(imgW, imgH);
		img1.setLayoutParams(layoutParams1);
		img2.setLayoutParams(layoutParams1);
		img3.setLayoutParams(layoutParams1);
		img4.setLayoutParams(layoutParams1);
		img5.setLayoutParams(layoutParams1);
		tv6.setLayoutParams(layoutParams1);

		backBg = (TextView)findViewById(R.id.back_bg);
		backBg.setOnClickListener(this);
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		img5.setOnClickListener(this);
		tv6.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_bg:
			onBackPressed();
			break;
		case R.id.img1:
			choose(1);
			break;
		case R.id.img2:
			choose(2);
			break;
		case R.id.img3:
			choose(3);
			break;
		case R.id.img4:
			choose(4);
			break;
		case R.id.img5:
			choose(5);
			break;
		case R.id.tv6:
			openDialog();
			break;
		}
	}

	/**
	 * Item 0 opens the gallery picker and item 1 opens the camera. Both continue in
	 * onActivityResult.
	 */
	private void openDialog(){
		myDialog = new MyDialog(this, R.style.myDialog);
		myDialog.setMyItems(items);
		myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
				case 0:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_PICK);
					try {
						startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					} catch (Exception e) {
						Toast.makeText(InfoBgChange.this, "无法正常打开相册", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					boolean sdcardExist = Utils.isSdcardExisting(); // 判断sd卡是否存在
					if (sdcardExist) {
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						String fileDir = Environment.getExternalStorageDirectory() + "/babytime/camera";
						File file = new File(fileDir);
						if (!file.exists()) {
							file.mkdirs();
						}
						// The name has second precision, so two photos taken in the same second
						// share a file.
						Date date = new Date(System.currentTimeMillis());
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH-mm-ss");
						imageFileName = dateFormat.format(date) + ".jpg";
						file = new File(fileDir, imageFileName);
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
					} else {
						Toast.makeText(InfoBgChange.this, "内存卡不存在", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		});
		myDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, camera or crop returns here and leaves this activity open so the
		// user can choose again.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		} else {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery reply's data Uri is sent straight to cropping.
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				if (Utils.isSdcardExisting()) {
					String fileDir = Environment.getExternalStorageDirectory() + "/babytime/camera";
					File file = new File(fileDir);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Builds the same path the camera intent was given, using the saved
					// imageFileName, because the camera returns no data Uri when EXTRA_OUTPUT is
					// set.
					file = new File(fileDir, imageFileName);
					Uri uri = Uri.fromFile(file);
					startPhotoZoom(uri);
				} else {
					Toast.makeText(InfoBgChange.this, "未找到存储卡,无法存储照片!", Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				if(imageUri != null){
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					// The crop activity wrote its result to temp.jpg, so only that path is
					// returned and not the image itself.
					intent.putExtra("bg_path", Environment.getExternalStorageDirectory() + "/temp.jpg");
					intent.putExtras(bundle);
					setResult(BG_RESULT_CODE2, intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// Message 100 comes from choose after its 500 ms delay and returns the chosen
				// built-in index.
				Intent intent1 = new Intent();
				intent1.putExtra("res", imgId);
				setResult(BG_RESULT_CODE, intent1);
				finish();
				overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
				break;
			case 101:
				// Message 101 passes its data bundle on unchanged as the BG_RESULT_CODE2 result.
				Bundle bundle = msg.getData();
				Intent intent2 = new Intent();
				intent2.putExtras(bundle);
				setResult(BG_RESULT_CODE2, intent2);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				break;
			}
		};
	};

	private void choose(int id){
		imgId = id;
		// Each tap queues another message, so two quick taps can deliver 100 twice. The second one
		// reads whatever imgId holds by then.
		handler.sendEmptyMessageDelayed(100, 500);
	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 3:2 aspect ratio with a 600x400 output matches the thumbnail shape used in onCreate.
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// With "return-data" false, the cropped image goes only to the EXTRA_OUTPUT file and is
		// not put in the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		try {
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(InfoBgChange.this, "无法正常裁剪图片", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageFileName", imageFileName);
	}
}
