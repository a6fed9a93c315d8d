/*
 * Shows a full-screen popup listing the device's albums, lets the user pick one, and reports the
 * pick through OnAlbumChangeListener. The constructor sizes everything from the screen metrics and
 * loads a fresh album list from the shared AlbumHelper, which must already be initialised. dismiss
 * plays an exit animation on the list and then closes the window after a short delay, and
 * showPopupWindow toggles between showing and that animated close.
 */
package com.ci123.pregnancytime.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ci123.pregnancytime.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumPopupWindow extends PopupWindow {

    private View mContentView;
    private ListView mListView;
    private TextView mHiddenView;

    private List<AlbumEntity> mAlbums = new ArrayList<>();
    private AlbumPopupWindowAdapter mAdapter;
    private OnAlbumChangeListener mListener;
    private Activity mActivity;;

    /**
     * Used by the listener constructor to create the base PopupWindow; on its own it leaves the
     * list, footer and activity unset.
     */
    public AlbumPopupWindow(Context contex) {
        super(contex);
    }

    public AlbumPopupWindow(Activity activity, final OnAlbumChangeListener listener) {
        this(activity);
        mActivity = activity;
        mListener = listener;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mContentView = inflater.inflate(R.layout.popup_album_list, null);
        mListView = (ListView) mContentView.findViewById(R.id.list_album);
        mHiddenView = (TextView) mContentView.findViewById(R.id.list_footer);

        setContentView(mContentView);

        // The window covers the whole screen, and the translucent background shows around the
        // list.
        setWidth(dm.widthPixels);
        setHeight(dm.heightPixels);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        setAnimationStyle(R.style.NoPopupwindowAnimation); // 动画效果，需要自定义动画
        // The alpha byte 0x7D makes the gray background roughly half transparent.
        ColorDrawable dw = new ColorDrawable(0x7DC0C0C0);
        setBackgroundDrawable(dw);

        // The list takes 60% of the screen height and the footer the remaining 40%; on a screen
        // 1920 pixels tall that is 1152 and 768 pixels.
        ViewGroup.LayoutParams lp = mListView.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = (int) (dm.heightPixels * 0.6);
        mListView.setLayoutParams(lp);

        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.listview_enter);
        animation.setDuration(600);
        mListView.setAnimation(animation);

        // Refresh is true, so each new popup queries the media store again.
        mAlbums = AlbumHelper.getHelper().getAlbumList(true);
        mAdapter = new AlbumPopupWindowAdapter(mActivity, mAlbums, mListView); // 将listview放入adapter中

        mListView.setAdapter(mAdapter);

        // Tapping this footer area closes the popup.
        ViewGroup.LayoutParams layoutParams = mHiddenView.getLayoutParams();
        layoutParams.width = dm.widthPixels;
        layoutParams.height = (int) (dm.heightPixels * 0.4);
        mHiddenView.setLayoutParams(layoutParams);
        mHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addListener();
    }

    public void showPopupWindow(View parent) {
        if (!isShowing()) {
            // dismiss() hid the list and the footer; a popup shown again needs them back.
            mListView.setVisibility(View.VISIBLE);
            mHiddenView.setVisibility(View.VISIBLE);
            // The x offset is half the parent's layout width; a MATCH_PARENT width of -1 gives 0
            // by integer division.
            showAsDropDown(parent, parent.getLayoutParams().width / 2, 0);
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // The list and footer hide at once while the exit animation runs. The real close waits 605
        // ms, just past the 600 ms animation, so any dismiss listener runs only after that delay.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.listview_exit);
        animation.setDuration(600);
        mListView.startAnimation(animation);
        mListView.setVisibility(View.INVISIBLE);
        mHiddenView.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayDismiss();
            }
        }, 605);
    }

    private void delayDismiss() {
        super.dismiss();
    }

    private void addListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands over the album's own image list, not a copy; the receiver decides what to
                // do with it and whether to dismiss.
                List<ImageEntity> imageItems = mAlbums.get(position).imageList;
                String albumName = mAlbums.get(position).albumName;
                mListener.onChange(imageItems, albumName);
            }
        });

    }

    public interface OnAlbumChangeListener {
        void onChange(final List<ImageEntity> imageItems, String albumName);
    }
}
