/*
 * Builds a popup menu from the post_popview layout with four text buttons, and only the first is
 * visible after construction. All four buttons share the one click listener passed in, so that
 * listener has to tell them apart by view id. The buttons are public, so code holding the popup
 * can show or relabel them. The window is 100 dp wide, as tall as its content, and focusable.
 */
package com.ci123.pregnancytime.mywidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.utils.Utils;

@SuppressLint("InflateParams") public class PostPopView extends PopupWindow {

    private View mMenuView;
    public TextView btn1;
    public TextView btn2;
    public TextView btn3;
    public TextView btn4;

    public PostPopView(Activity context, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.post_popview, null);
        btn1 = (TextView) mMenuView.findViewById(R.id.pop_btn1);
        btn2 = (TextView) mMenuView.findViewById(R.id.pop_btn2);
        btn3 = (TextView) mMenuView.findViewById(R.id.pop_btn3);
        btn4 = (TextView) mMenuView.findViewById(R.id.pop_btn4);
        // Only btn1 starts visible, so any other button must be set back to VISIBLE before a user
        // can tap it.
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);

        btn1.setOnClickListener(itemsOnClick);
        btn2.setOnClickListener(itemsOnClick);
        btn3.setOnClickListener(itemsOnClick);
        btn4.setOnClickListener(itemsOnClick);
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(Utils.dip2px(context, 100f));
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new BitmapDrawable());
        // With a background drawable set just above, a touch outside the popup can dismiss it, not
        // just pass through.
        this.setOutsideTouchable(true);
        this.setFocusable(true);

    }
 
}
