/*
 * Shows the saved selection of images full screen in a pager and lets the user delete them one at
 * a time. The path and time lists are read from saved storage on create. Deletion edits them in
 * place at the current page index, and they are written back on back press or when the last image
 * is deleted. Result code 3 tells the caller that something was deleted. Each page loads its
 * full-quality image through LocalImageLoader.
 */
package com.ci123.pregnancytime.imagepicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.bigimg.TouchImageView;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends BaseActivity implements View.OnClickListener
{
	private TextView mPageNumView;
	private ViewPager pager;
	private MyPageAdapter adapter;
	private ImageView photo_bt_del;
	private ImageView photo_bt_back;
	/**
	 * Parallel to timeList by index; a deletion removes the same index from both.
	 */
	public List<String> pathList = new ArrayList<String>();
	public List<String> timeList = new ArrayList<String>();
	public int max;
	/**
	 * Index of the page shown, kept by onPageSelected and used as the delete position.
	 */
	private int currentPage = 0;
	/**
	 * Set by any delete, so that a back press reports result 3.
	 */
	private boolean hasDel = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		mPageNumView = (TextView) findViewById(R.id.photo_page_num);
		photo_bt_del = (ImageView) findViewById(R.id.photo_bt_del);
		photo_bt_back = (ImageView) findViewById(R.id.photo_bt_back);
		pager = (ViewPager) findViewById(R.id.photo_viewpager);

		pathList = Utils.getSeletedImages(PreviewActivity.this);
		timeList = Utils.getSeletedImagesTime(PreviewActivity.this);

		adapter = new MyPageAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(pageChangeListener);
		pager.setEnabled(false);

		// The "ID" extra picks the first page; with id 2 and five paths the counter reads "3/5".
		int id = getIntent().getIntExtra("ID", 0);
		mPageNumView.setText(new StringBuilder(String.valueOf(id + 1)).append("/").append(pathList.size()).toString());
		pager.setCurrentItem(id);

		photo_bt_del.setOnClickListener(this);
		photo_bt_back.setOnClickListener(this);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.photo_bt_back:
			this.onBackPressed();
			break;
		case R.id.photo_bt_del:
			hasDel = true;
			// Deleting the only image clears both lists, saves them and closes with result 3,
			// instead of leaving an empty pager.
			if (pathList.size() == 1)
			{
				pathList.clear();
				timeList.clear();

				Utils.saveSelectedImags(PreviewActivity.this, pathList);
				Utils.saveSelectedImagsTime(PreviewActivity.this, timeList);
				Intent intent = new Intent();
				setResult(3, intent);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			} else
			{
				// currentPage is updated by onPageSelected. The size checks skip a
				// remove when currentPage is past the end of a list.
				if (pathList.size() > currentPage)
				{
					pathList.remove(currentPage);
				}
				if (timeList.size() > currentPage)
				{
					timeList.remove(currentPage);
				}

				// Clearing the child views and notifying, with getItemPosition returning
				// POSITION_NONE, makes the pager rebuild its pages from the shortened list.
				pager.removeAllViews();
				adapter.notifyDataSetChanged();

				// currentPage is left unchanged, so the same index now shows the next image. Deleting
				// page 2 of 5 shows "2/4".
				mPageNumView.setText(new StringBuilder(String.valueOf(currentPage + 1)).append("/")
						.append(pathList.size()).toString());
			}
			break;

		}

	}

	/**
	 * Wrap-content params centered in a RelativeLayout, with 10-pixel margins on each side.
	 */
	public RelativeLayout.LayoutParams getLayoutParams()
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 10, 10, 10);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		return layoutParams;
	}

	class MyPageAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return pathList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE marks every page as gone on each data change, so all pages are
			// recreated from the current lists.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			View view = (View) object;
			container.removeView(view);
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup arg0, int arg1)
		{
			String imagePath = pathList.get(arg1);

			View view = LayoutInflater.from(PreviewActivity.this).inflate(R.layout.viewpage_item, null);
			final TouchImageView iv = (TouchImageView) view.findViewById(R.id.viewpager_item);
			// The path tag lets the load callback find this page with findViewWithTag; a page
			// destroyed meanwhile is not found, and its bitmap is dropped.
			iv.setTag(imagePath);
			// Passing true requests a full-quality decode through ImageUtils.getImage instead of a
			// thumbnail.
			Bitmap initialBitmap = LocalImageLoader.getInstance().loadImage(PreviewActivity.this, imagePath,
					iv.getPoint(), true, new LocalImageLoader.ImageCallBack()
					{
						@Override
						public void onImageLoader(Bitmap bitmap, String path)
						{
							TouchImageView mImageView = (TouchImageView) pager.findViewWithTag(path);
							if (bitmap != null && mImageView != null)
							{
								mImageView.setScaleType(ImageView.ScaleType.MATRIX);
								mImageView.setImageBitmap(bitmap);
							}
						}
					});
			// On a cache miss the placeholder is shown until the callback replaces it.
			if (initialBitmap == null)
			{
				// 默认图片
				initialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.post_image_default);
			}
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			iv.setImageBitmap(initialBitmap);
			arg0.addView(view);
			return view;
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int arg0)
		{
			currentPage = arg0;
			mPageNumView.setText(new StringBuilder(String.valueOf(arg0 + 1)).append("/").append(pathList.size())
					.toString());
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{

		}
	};

	@Override
	public void onBackPressed()
	{
		// The adapter is set in onCreate, so once creation has finished this saves the lists with
		// any deletions.
		if (this.adapter != null)
		{
			Utils.saveSelectedImags(PreviewActivity.this, pathList);
			Utils.saveSelectedImagsTime(PreviewActivity.this, timeList);
		}
		System.out.println("onBackPressed pathList=" + pathList.size());
		// Without a deletion no result is set, so the caller receives the default result.
		if (hasDel)
		{
			Intent intent = new Intent();
			setResult(3, intent);
		}
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

}
