/*
 * Shows a compose page for a new baby post with text and up to MAX_NUM pictures, and persists both
 * so a half-written post survives leaving the page. The draft text is saved to shared preferences
 * on every edit and restored in initView. The chosen picture paths live in storage handled by
 * Utils; pathList is only a copy of them, which loadData refreshes after every camera, album or
 * preview screen returns. Grid taps open either the add-photo dialog or the preview screen, and
 * the dialog leads to the camera or the album picker. Publishing checks the input, network and
 * files, then returns RESULT_CODE to the caller.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.camera.MyCamera;
import com.ci123.pregnancytime.imagepicker.AlbumEntity;
import com.ci123.pregnancytime.imagepicker.AlbumHelper;
import com.ci123.pregnancytime.imagepicker.GridAdapter;
import com.ci123.pregnancytime.imagepicker.ImageEntity;
import com.ci123.pregnancytime.imagepicker.ImageGridActivity;
import com.ci123.pregnancytime.imagepicker.PreviewActivity;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.mywidget.MyGridView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发表动态页
 */
public class PublishState extends BaseActivity implements View.OnTouchListener,View.OnClickListener{
	private ImageView back_btn;
	private LinearLayout back_btn_layout;
	private TextView top_title;
	private TextView addBaby, time;
	private EditText content;
	private MyGridView picGridView;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat	sdf		= new SimpleDateFormat("yyyy-MM-dd");
	private Date 		date	= new Date();
	private AlbumHelper helper;
	/**
	 * The adapter is built with this list, so loadData and the camera result refill this same
	 * instance and then notify the adapter instead of assigning a new list.
	 */
	private List<String> pathList = new ArrayList<String>();
	private GridAdapter adapter;
	/**
	 * The value 30 serves both as the request code and as the MAX_NUM extra in the batch-import
	 * branch of pickPhotos.
	 */
	private final static int	PI_LIANG_REQUEST_CODE	= 30;
	private final static int	MYCAMERA_REQUEST_CODE 	= 0x40;	// 相机拍摄
	public final static int		RESULT_CODE 			= 10;
	/**
	 * Caps the grid at 8 pictures; the camera result is appended only while fewer than 8 are held,
	 * and the album picker receives this limit as its MAX_NUM extra.
	 */
	private int MAX_NUM = 8;	// 图片九宫格数量
	private String saveContent = "";
	private String today = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publishstate);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		addBaby = (TextView) findViewById(R.id.addBaby);
		time = (TextView) findViewById(R.id.time);
		content = (EditText) findViewById(R.id.content);
		picGridView = (MyGridView) findViewById(R.id.picGridView);
		
		top_title.setText("宝宝新动态");
		addBaby.setText("发布");
		back_btn_layout.setVisibility(View.VISIBLE);
		addBaby.setVisibility(View.VISIBLE);
		// 获取当前时间
		today = sdf.format(date);
		time.setText(today);
		// 清除已选图片和对应时间
		Utils.clearSelectedImages(PublishState.this);
		Utils.clearSelectedImagesTime(PublishState.this);
		// 获取保存的文字内容
		saveContent = Utils.getSharedPreferencesDefault(PublishState.this, "saveContent", "");
		content.setText(saveContent);
		// Puts the cursor after the restored draft so typing continues at its end.
		content.setSelection(saveContent.length());
		
		back_btn_layout.setOnTouchListener(this);
		addBaby.setOnClickListener(this);
		// The watcher is attached after setText, so restoring the draft does not trigger a
		// redundant save.
		content.addTextChangedListener(textWatcher);

		// 获取系统相册上的照片文件
		helper = AlbumHelper.getHelper();
		// The helper must be initialised here, before pickPhotos calls getRecentPhotos.
		helper.init(getApplicationContext());
		
		picGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		adapter = new GridAdapter(this, pathList, picGridView, MAX_NUM);
		picGridView.setAdapter(adapter);
		picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The trailing cell after the pictures is treated as the add button; with 3
				// pictures, positions 0 to 2 preview and position 3 opens the dialog.
				if (position == pathList.size()) {
					// 打开添加图片页面
					openAddPhoto();
				} else {
					// 预览图片页面
					Intent intent = new Intent(PublishState.this, PreviewActivity.class);
					intent.putExtra("ID", position);
					// Request code 3 reloads the grid only when the preview screen also returns
					// result code 3.
					startActivityForResult(intent, 3);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		loadData();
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
		// Returning true consumes every touch, which lets the icon swap on ACTION_DOWN and the
		// back action fire only on ACTION_UP.
		return true;
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBaby:	// 发布按钮
			String conString = content.getText().toString().trim();
			// Publishing is refused only when both the trimmed text is empty and no picture is
			// chosen; either one alone is enough to continue.
			if(TextUtils.isEmpty(conString)&&(pathList==null||pathList.size()==0)){
				ToastUtils.getInstance().showToast(this, "您当前未进行任何操作哦~", Toast.LENGTH_LONG);
				return;
			}
			// 判断是否有网络
			if (!HttpUtils.isNetworkConnected(this)) {
				ToastUtils.getInstance().showToast(this, "网络异常，请检查网络~", Toast.LENGTH_LONG);
				return;
			}
			// 判断内存卡中的图片是否已经被删除或者损坏
			if(!Utils.photoIsExist(this)){
			    // The grid is refreshed from storage so the user sees the remaining pictures
			    // before trying again.
			    loadData(); // 重新加载图片数据
			    ToastUtils.getInstance().showToast(this, "已清除损坏图片，请重新发布", Toast.LENGTH_LONG);
			    return;
			}
			
			// 返回结果，完成发布
			Intent intent = new Intent();
			// The returned intent carries no extras; the text stays in preferences under
			// "saveContent" and the pictures stay in the stored selection.
			PublishState.this.setResult(RESULT_CODE, intent);
			PublishState.this.finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			
			break;
		}
	}
	
	/**
	 * 添加图片
	 */
	private void openAddPhoto(){
		String addPhoto[] = {"拍照获取","从相册选取"};
		// The dialog is shown only while the activity is not finishing; if it is finishing, or
		// building the dialog throws, a retry toast appears instead.
		if (!this.isFinishing()) {
			try{
				// 使用自定义的dialog
				MyDialog myDialog = new MyDialog(PublishState.this, R.style.myDialog);
				myDialog.setMyItems(addPhoto);
				myDialog.setMyDialogItemClickListener(new MyDialog.MyDialogItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The positions follow the order of the addPhoto array: 0 opens the camera
						// and 1 opens the album.
						switch (position) {
						// 拍照获取
						case 0:
							takePhoto();
							break;
						// 从相册选取
						case 1:
							pickPhotos(false);
							break;
						}
						
					}
				});
				myDialog.show();
			}catch(Exception e){
				ToastUtils.getInstance().showToast(PublishState.this,"程序异常，请后退重试", Toast.LENGTH_LONG);
			}
		} else {
			ToastUtils.getInstance().showToast(PublishState.this,"程序异常，请后退重试", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 拍照获取
	 */
	protected void takePhoto() {
		Intent intent = new Intent(PublishState.this,MyCamera.class);
		// 添加标示：fragment_time
		intent.putExtra("type", "fragment_time");
		startActivityForResult(intent, MYCAMERA_REQUEST_CODE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * 从相册选取
	 * @param select_camera_photo 批量导入
	 */
	protected void pickPhotos(boolean select_camera_photo) {
		// 最新的相册
		AlbumEntity albumEntity = helper.getRecentPhotos(true);
		// A null album means there are no photos, so the user gets a toast instead of the picker.
		if (albumEntity != null) {
			// 进入相册
			Intent intent = new Intent(PublishState.this, ImageGridActivity.class);
			List<ImageEntity> imageList = albumEntity.imageList;
			String album_name = albumEntity.albumName;
			intent.putExtra("imagelist", (Serializable) imageList);
			intent.putExtra("album_name", album_name);
			// Batch mode passes the limit of 30 and the type "piliangdaoru" under its own request
			// code; the normal mode passes MAX_NUM with request code 2.
			if(select_camera_photo){
				// 最大批量导入30张图片
				intent.putExtra("MAX_NUM", PI_LIANG_REQUEST_CODE);
				// 设置标示type：批量导入
				intent.putExtra("type", "piliangdaoru");
				startActivityForResult(intent, PI_LIANG_REQUEST_CODE);
			}else{
				intent.putExtra("MAX_NUM", MAX_NUM);
				startActivityForResult(intent, 2);
			}
			
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			Toast.makeText(this, "您还没有照片", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 监听activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MYCAMERA_REQUEST_CODE) { // 相机拍摄
			// The camera reports success with result code 11 and a "path" extra; an empty path is
			// ignored, and a new path is saved to storage before loadData reads it back.
			if (resultCode == 11) {
				String path = data.getStringExtra("path");
				if ("".equals(path)) {
					return;
				}
				if(pathList.size()<MAX_NUM){
					// 添加图片
					pathList.add(path);
					// SP存储选中的图片
					Utils.saveSelectedImags(PublishState.this, pathList);
				}
				// 重新加载数据
				loadData();
			}
		}
		
		if (requestCode == 2) {
			// The reload runs on any result code, so even a cancelled picker leaves the grid
			// matching the stored selection.
			loadData();
		}

		if (requestCode == 3 && resultCode == 3) {
			loadData();
		}
	}
	
	/**
	 * 重新加载最新数据
	 */
	private void loadData() {
		// Stored selection is the source of truth; pathList is rebuilt from it in place.
		List<String> list1 = Utils.getSeletedImages(PublishState.this);
		pathList.clear();
		for (String bb : list1) {
			pathList.add(bb);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 文本框监听
	 */
	TextWatcher textWatcher =new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 保存发布状态
			saveContent = content.getText().toString().trim();
			Utils.saveSharedPreferences(PublishState.this, "saveContent", saveContent);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	@Override
	public void onBackPressed() {
		// Leaving with back empties the stored picture selection but keeps the saved draft text.
		pathList.clear();
		Utils.saveSelectedImags(PublishState.this, pathList);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
