/*
 * Shows one album's images in a grid for picking up to a set limit, with a title that opens
 * AlbumPopupWindow to switch albums. The starting images, album name and limit come from the
 * launching intent. ImageGridAdapter gets the list, the handler and the limit, and reports the
 * selected count back so the finish button can update. Leaving by finish or by back saves the
 * adapter's selected images and their times through Utils; only the finish path sets RESULT_CODE.
 */
package com.ci123.pregnancytime.imagepicker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 显示一个文件夹里面的所有图片类
 */
public class ImageGridActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
	public static final String ALBUM_NAME = "album_name";
	public static final String IMG_LIST_SELECTED = "selected_images";
	public static final int RESULT_CODE = 11;
	/**
	 * Default limit, replaced by the intent's MAX_NUM extra in onCreate before the adapter is
	 * made.
	 */
	private int MAX_NUM = 4;

	private LinearLayout mTitleLayout;
	private TextView mTitleView;
	private ImageView mArrowView;
	private LinearLayout mCancleView;
	private ImageView back;
	private TextView mFinishView;
	private GridView mGridView;
	private AlbumPopupWindow mPopupWindow;

	private String mAlbumName = "";

	private AlbumHelper mhelper;
	private ImageGridAdapter mAdapter;
	/**
	 * Static so repeated limit notices reuse one toast instead of stacking new ones; made on the
	 * application context so it keeps no finished screen.
	 */
	private static Toast toast = null;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (toast == null)
					toast = Toast.makeText(getApplicationContext(), "最多上传" + MAX_NUM + "张图片", Toast.LENGTH_SHORT);
					else{
						toast.setText("最多上传" + MAX_NUM + "张图片");
						toast.setDuration(Toast.LENGTH_SHORT);
					}
				toast.show();
				break;
			}
		}
	};

	private List<ImageEntity> imageList = new ArrayList<ImageEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		mTitleLayout = (LinearLayout) findViewById(R.id.album_title);
		mTitleView = (TextView) findViewById(R.id.album_title_name);
		mArrowView = (ImageView) findViewById(R.id.album_title_arrow);
		mCancleView = (LinearLayout) findViewById(R.id.back_btn_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		mFinishView = (TextView) findViewById(R.id.album_finish);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mhelper = AlbumHelper.getHelper();
		mhelper.init(getApplicationContext());

		// The list from the intent is the one handed to the adapter, so later album switches
		// refill it in place.
		imageList = (List<ImageEntity>) getIntent().getSerializableExtra("imagelist");
		mAlbumName = getIntent().getStringExtra(ALBUM_NAME);
		// Must be read before initGridView, which passes the limit to the adapter.
		MAX_NUM = getIntent().getIntExtra("MAX_NUM", 4);

		initGridView();

		mTitleView.setText(mAlbumName);
		// The finish label starts from the count of selections already saved through Utils.
		List<String> pathList = Utils.getSeletedImages(this);
		setSelectedNum(pathList.size());

		mCancleView.setOnTouchListener(this);
		mTitleLayout.setOnClickListener(this);
		mFinishView.setOnClickListener(this);
	}

	private void initGridView() {
		mAdapter = new ImageGridAdapter(this, imageList, mHandler, mGridView, MAX_NUM);
		mGridView.setAdapter(mAdapter);
		mAdapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListener(int count) {
				setSelectedNum(count);
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only redraws the grid; the adapter is given no position here.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Zero or less disables finish; otherwise, with 2 picked and a limit of 4, the label reads
	 * "完成(2/4)".
	 */
	private void setSelectedNum(int num) {
		if (num <= 0) {
			mFinishView.setEnabled(false);
			mFinishView.setText("完成");
		} else {
			mFinishView.setEnabled(true);
			mFinishView.setText("完成(" + num + "/" + MAX_NUM + ")");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps the back icon while pressed. Returning true consumes the touch, so only the
		// release triggers back.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_hover));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_title:
			// A new popup, with a fresh album query, is built on every title tap.
			mPopupWindow = new AlbumPopupWindow(ImageGridActivity.this, new AlbumPopupWindow.OnAlbumChangeListener() {
				@SuppressLint("NewApi")
				@Override
				public void onChange(final List<ImageEntity> imageItems, final String albumName) {
					mAlbumName = albumName;
					mTitleView.setText(albumName);
					// Refilled in place rather than replaced, so the list object handed to the
					// adapter stays the same; the popup album's list is copied, not kept.
					imageList.clear();
					imageList.addAll(imageItems);
					mAdapter.notifyDataSetChanged();
					mPopupWindow.dismiss();
				}
			});
			RelativeLayout upView = (RelativeLayout) findViewById(R.id.album_header);
			mArrowView.setImageResource(R.drawable.up);
			mPopupWindow.showPopupWindow(upView);
			// Set after showing; it fires after the delayed close and turns the arrow back down.
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mArrowView.setImageResource(R.drawable.down);
				}
			});
			break;
		case R.id.album_finish:
			if (mAdapter != null) {
				// Saves here and then calls the base back handling directly, because this class's
				// onBackPressed would save a second time.
				Utils.saveSelectedImags(this, mAdapter.getSelectedImgs());
				Utils.saveSelectedImagsTime(this, mAdapter.getSelectedImgsTime());
			}
			Intent intent = new Intent();
			setResult(RESULT_CODE, intent);
			super.onBackPressed();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mAdapter != null) {
			// Back also saves the picks but leaves the result unset.
			Utils.saveSelectedImags(this, mAdapter.getSelectedImgs());
			Utils.saveSelectedImagsTime(this, mAdapter.getSelectedImgsTime());
		}
	    super.onBackPressed();
	    overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
