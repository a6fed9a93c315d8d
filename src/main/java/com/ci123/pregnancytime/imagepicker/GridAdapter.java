package com.ci123.pregnancytime.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ci123.pregnancytime.R;

import java.util.List;

/**
 * The picked photos of a publish screen: one thumbnail per path, then an "add" cell at index
 * paths.size() while fewer than maxNum are picked. The path list is kept by reference.
 * Thumbnails go through LocalImageLoader, whose memory cache PostSuccess later reads.
 */
public class GridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<String> pathList;
	private GridView gridView;
	private int maxNum;

	public GridAdapter(Context context, List<String> pathList, GridView gridView, int maxNum) {
		this.context = context;
		this.pathList = pathList;
		this.gridView = gridView;
		this.maxNum = maxNum;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (pathList.size() < maxNum) {
			return pathList.size() + 1;
		}
		return pathList.size();
	}

	@Override
	public Object getItem(int position) {
		return position < pathList.size() ? pathList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = layoutInflater.inflate(R.layout.grid_image_item, null);
		}
		ImageView image = (ImageView) view.findViewById(R.id.grid_image);
		if (position == pathList.size()) {
			image.setTag(null);
			image.setImageResource(R.drawable.grid_add_pic);
			return view;
		}
		String path = pathList.get(position);
		// The path is the tag, so a late bitmap finds only a cell that still shows this path.
		image.setTag(path);
		Bitmap bitmap = LocalImageLoader.getInstance().loadImage(context, path, null, false,
				new LocalImageLoader.ImageCallBack() {
					@Override
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView imageView = (ImageView) gridView.findViewWithTag(path);
						if (bitmap != null && imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.post_image_default);
		}
		return view;
	}
}
