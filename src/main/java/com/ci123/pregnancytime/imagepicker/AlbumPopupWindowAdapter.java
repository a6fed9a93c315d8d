/*
 * Binds each AlbumEntity to a list row that shows a cover from the album's first image and the
 * album name with its image count. Rows are recycled through a ViewHolder tag. Cover bitmaps come
 * from LocalImageLoader, whose callback finds the target view again by its path tag inside the
 * ListView.
 */
package com.ci123.pregnancytime.imagepicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumPopupWindowAdapter extends BaseAdapter {
    private List<AlbumEntity> dataList = new ArrayList<>();// 图片集
    private Activity act;
    private View container;

    /**
     * The ListView is kept only so it can be searched for a view by tag when a cover bitmap
     * arrives.
     */
    public AlbumPopupWindowAdapter(Activity act, List<AlbumEntity> list, ListView lv) {
        this.act = act;
        this.dataList = list;
        container = lv;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        int count = 0;
        if (dataList != null) {
            count = dataList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(act, R.layout.listview_album, null);
            holder.albumCoverView = (CustomImageView) convertView.findViewById(R.id.album_cover);
            holder.albumNameView = (TextView) convertView.findViewById(R.id.album_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AlbumEntity item = dataList.get(position);
        List<ImageEntity> images = item.imageList;
        if (images != null && images.size() > 0) {
            // The first image is the cover; AlbumHelper fills albums in newest-taken order, so it
            // is the newest photo.
            String sourcePath = images.get(0).imagePath;
            // Tagging with the path lets the callback find this view. If the row is recycled for
            // another album first, its tag changes and the old bitmap finds no view.
            holder.albumCoverView.setTag(sourcePath);
            Bitmap bitmap = LocalImageLoader.getInstance().loadImage(act, sourcePath, holder.albumCoverView.getPoint(), false, new LocalImageLoader.ImageCallBack() {
                @Override
                public void onImageLoader(Bitmap bitmap, String path) {
                    ImageView mImageView = (ImageView) container.findViewWithTag(path);
                    if (bitmap != null && mImageView != null) {
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            });
            // Whatever loadImage returns here is shown at once, and the callback sets any bitmap
            // it is given onto the view still tagged with that path.
            holder.albumCoverView.setImageBitmap(bitmap);
            // Example: an album named Camera with 12 images shows "Camera(12)".
            holder.albumNameView.setText(item.albumName + "(" + item.count + ")");
        } else {
            // An album with no images gets a cleared cover and its own name so a recycled row shows
            // nothing stale.
            holder.albumCoverView.setImageBitmap(null);
            holder.albumNameView.setText(item.albumName + "(" + item.count + ")");
        }
        return convertView;
    }

    private class ViewHolder {
        private CustomImageView albumCoverView;
        private TextView albumNameView;
    }

}
