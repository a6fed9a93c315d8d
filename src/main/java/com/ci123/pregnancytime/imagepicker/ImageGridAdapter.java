/*
 * Binds a list of local images to a grid of thumbnails and lets the user pick images up to a
 * limit. Each cell asks the shared LocalImageLoader for its bitmap. A cached bitmap is shown at
 * once; otherwise a placeholder is shown until the load callback finds the cell again by its path
 * tag. Taps toggle selection in two parallel lists of paths and capture times, seeded from the
 * saved selection. A count callback reports each change, and a message to the supplied handler
 * signals that the limit was reached.
 */
package com.ci123.pregnancytime.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter
{
	/**
	 * Optional; while null, selection changes are not reported.
	 */
	private TextCallback textcallback = null;
	private Context context;
	private List<ImageEntity> imageList = new ArrayList<ImageEntity>();
	/**
	 * Chosen paths and their times are kept in step: every add or remove touches both lists, and a
	 * remove drops the first equal string from each.
	 */
	private List<String> hasSelectedList = new ArrayList<String>();
	private List<String> hasSelectedTimeList = new ArrayList<String>();
	private int MAX_NUM = 4;
	private Handler mHandler;
	private GridView mGridView;

	public ImageGridAdapter(Context context, List<ImageEntity> imageList,
			Handler mHandler, GridView gridView, int maxNum)
	{
		super();
		this.context = context;
		this.imageList = imageList;
		this.mHandler = mHandler;
		this.mGridView = gridView;
		this.MAX_NUM = maxNum;
		// Replacing the lists here means an opened grid starts with the previously saved choices.
		hasSelectedList = Utils.getSeletedImages(context);
		hasSelectedTimeList = Utils.getSeletedImagesTime(context);
	}

	public int getCount()
	{
		int count = 0;
		if (imageList != null)
		{
			count = imageList.size();
		}
		return count;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		final ImageEntity item = imageList.get(position);
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_image_grid, null);
			holder.iv = (CustomImageView) convertView.findViewById(R.id.image);
			holder.selected = (ImageView) convertView
					.findViewById(R.id.isselected);
			holder.cover = (ImageView) convertView
					.findViewById(R.id.cover);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// This only sets the flag; an item already flagged stays selected even if its path has
		// since left the list.
		if (hasSelectedList.contains(item.imagePath))
		{
			item.isSelected = true;
		}

		// The path tag lets the async callback find this cell with findViewWithTag; if the view
		// was recycled for another path, the lookup does not return it and the late bitmap is not
		// set here.
		holder.iv.setTag(item.imagePath);
		Bitmap bmp = LocalImageLoader.getInstance().loadImage(context,
				item.imagePath, holder.iv.getPoint(), false,
				new LocalImageLoader.ImageCallBack()
				{
					@Override
					public void onImageLoader(Bitmap bitmap, String path)
					{
						CustomImageView mImageView = (CustomImageView) mGridView.findViewWithTag(path);
						if (bitmap != null && mImageView != null)
						{
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
		// On a cache miss the placeholder stays until the callback fires.
		if (bmp != null)
		{
			holder.iv.setImageBitmap(bmp);
		} else
		{
			holder.iv.setImageResource(R.drawable.post_image_default);
		}

		if (item.isSelected)
		{
			holder.selected.setVisibility(View.VISIBLE);
			holder.cover.setVisibility(View.VISIBLE);
		} else
		{
			holder.selected.setVisibility(View.GONE);
			holder.cover.setVisibility(View.GONE);
		}
		
		holder.iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String path = item.imagePath;
				String time = item.takeTime;
				// Below the limit a tap toggles freely. Example: with MAX_NUM 4 and 3 chosen,
				// selecting another adds it and reports 4.
				if (hasSelectedList.size() < MAX_NUM)
				{
					item.isSelected = !item.isSelected;
					if (item.isSelected)
					{
						holder.selected
								.setVisibility(View.VISIBLE);
						holder.cover
						.setVisibility(View.VISIBLE);
						hasSelectedList.add(path);
						hasSelectedTimeList.add(time);
						if (textcallback != null)
							textcallback.onListener(hasSelectedList.size());
					} else if (!item.isSelected)
					{
						holder.selected.setVisibility(View.GONE);
						holder.cover
						.setVisibility(View.GONE);
						hasSelectedList.remove(path);
						hasSelectedTimeList.remove(time);
						if (textcallback != null)
							textcallback.onListener(hasSelectedList.size());
					}
				} else if (hasSelectedList.size() >= MAX_NUM)
				{
					if (item.isSelected)
					{
						item.isSelected = !item.isSelected;
						holder.selected.setVisibility(View.GONE);
						holder.cover
						.setVisibility(View.GONE);
						hasSelectedList.remove(path);
						hasSelectedTimeList.remove(time);
						if (textcallback != null)
						{
							textcallback.onListener(hasSelectedList.size());
						}
					}
					else
					{
						Message message = Message.obtain(mHandler, 0);
						message.sendToTarget();
					}
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Returns the live list, so callers see later taps, and their own edits change this adapter's
	 * selection.
	 */
	public List<String> getSelectedImgs()
	{
		return hasSelectedList;
	}

	public List<String> getSelectedImgsTime()
	{
		return hasSelectedTimeList;
	}

	private class ViewHolder
	{
		private CustomImageView iv;
		private ImageView selected;
		private ImageView cover;
	}

	public void setTextCallback(TextCallback listener)
	{
		textcallback = listener;
	}

	public interface TextCallback
	{
		public void onListener(int count);
	}

}
