/*
 * Shows the selected baby's profile, read from per-baby preferences under the id stored as
 * "hasbaby". initView sizes the header background and the overlaid avatar block to the screen
 * width, and enables edit taps only when the stored permission is "3". Each enabled tap opens
 * AddBaby for result 10. A returned edit_success of 1 makes updateViews re-read the preferences.
 * Back returns result 1 carrying the last edit_success to the caller.
 */
package com.ci123.pregnancytime;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;

public class BabyInfo extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private ImageView back_btn, babyHead, sex_icon, info_head_bg;
    private LinearLayout back_btn_layout;
    private TextView top_title, nickname, sex_name, birthday, state, editBaby;
    private String babyId = "0", admin = "0";
    private int editSuccess = 0;
    private ImageLoaderNew imageLoaderTest;

    private FrameLayout.LayoutParams layoutParams1, layoutParams2;
    private FrameLayout babyHead_layout;
    /**
     * Built-in header backgrounds indexed by baby_type - 1, so types 1 to 5 map to info_bg1 to
     * info_bg5.
     */
    private int[] bgImgs = {R.drawable.info_bg1, R.drawable.info_bg2, R.drawable.info_bg3, R.drawable.info_bg4, R.drawable.info_bg5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_babyinfo);
        initView();

    }

    private void initView() {
        this.back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
        this.back_btn = (ImageView)findViewById(R.id.back_btn);
        this.top_title = (TextView)findViewById(R.id.top_title);
        this.editBaby = (TextView)findViewById(R.id.edit_baby);
        this.info_head_bg = (ImageView)findViewById(R.id.info_head_bg);

        this.sex_icon = (ImageView)findViewById(R.id.sex_icon);
        this.babyHead = (ImageView)findViewById(R.id.babyHead);
        this.nickname = (TextView)findViewById(R.id.nickname);
        this.birthday = (TextView)findViewById(R.id.birthday);
        this.state = (TextView)findViewById(R.id.state);
        this.sex_name = (TextView)findViewById(R.id.sex_name);
        this.babyHead_layout = (FrameLayout)findViewById(R.id.babyHead_layout);

        imageLoaderTest = ImageLoaderNew.getInstance(this);

        layoutParams1 = getLayoutParams1();
        layoutParams2 = getLayoutParams2();

        this.info_head_bg.setLayoutParams(layoutParams1);
        this.babyHead_layout.setLayoutParams(layoutParams2);

        top_title.setText("宝宝信息");
        back_btn_layout.setVisibility(View.VISIBLE);
        back_btn_layout.setOnTouchListener(this);

        // The id stored under "hasbaby" keys every per-baby preference lookup below and is passed
        // on to AddBaby.
        babyId = Utils.getSharedPreferences(this, "hasbaby");
        admin = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_permissions", "0");
        // Only permission "3" makes the fields tappable. Otherwise no click listeners are
        // attached, so onClick is never reached, and the edit label is hidden.
        if (admin.equals("3")){
            this.editBaby.setOnClickListener(this);
            this.sex_icon.setOnClickListener(this);
            this.babyHead.setOnClickListener(this);
            this.nickname.setOnClickListener(this);
            this.birthday.setOnClickListener(this);
            this.state.setOnClickListener(this);
        }else{
            this.editBaby.setVisibility(View.GONE);
        }
        updateViews();
    }

    private void updateViews() {
        String baby_type = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_type", "1");
        // baby_type defaults to "1". Type 0 means a custom background loaded from a stored URL
        // with info_bg_mr as fallback; any other value indexes bgImgs, for example 3 gives
        // info_bg3.
        int type = Integer.parseInt(baby_type);
        if (type == 0) {
            String baby_avatar_bg = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_avatar_bg", "");
            imageLoaderTest.displayImage(baby_avatar_bg, info_head_bg, R.drawable.info_bg_mr, false, false,0);
        } else {
            info_head_bg.setImageBitmap(ImageUtils.readBitMap(this, bgImgs[type - 1]));
        }
        String name = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_nickname", "");
        String headUrl = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_avatar", "");
        String ageStr = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_agestr", "");
        String babyBirthday = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_birthday", "");
        String babySex = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_sex", "0");
        nickname.setText(name);
        imageLoaderTest.displayImage(headUrl, babyHead, R.drawable.addbaby_info_default_head, true, false,0);
        state.setText(ageStr);
        birthday.setText(babyBirthday);
        // Only "1" counts as boy; any other value, including the default "0", shows the girl icon
        // and label.
        if ("1".equals(babySex)) {
            sex_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.addbaby_info_gender_boy));
            sex_name.setText("男");
        } else {
            sex_icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.addbaby_info_gender_gril));
            sex_name.setText("女");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.back_btn_layout:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
                    onBackPressed();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one goEditBaby uses. editSuccess is kept so onBackPressed can
        // report it even when no refresh was needed.
        switch (requestCode) {
            case 10:
                editSuccess = data.getIntExtra("edit_success", 0);
                if (editSuccess == 1) {
                    updateViews();
                }
                break;

            default:
                break;
        }
    }

    public FrameLayout.LayoutParams getLayoutParams1(){
        int w = Utils.getDeviceSize(this).x;//屏幕的宽度
        int wid = w;//头部背景宽
        // Keeps the background at a 480:320 ratio with integer math, multiplying before dividing;
        // for example, a width of 1080 px gives 1080 * 320 / 480 = 720 px.
        int hi = wid * 320/480;//头部等比例高
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wid, hi);//头部背景宽高
        layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        return layoutParams;
    }

    public FrameLayout.LayoutParams getLayoutParams2(){
        int w = Utils.getDeviceSize(this).x;//屏幕的宽度
        int wid = w;//头部背景宽
        int hi = wid * 320/480;//头部等比例高
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Scales the 125 dp text offset from a 175 dp design height to the real header height. At
        // density 3 with a 720 px header: 375 * 720 / 525 = 514 px after integer truncation.
        int textTopmagin = Utils.dip2px(this, 125) * hi / Utils.dip2px(this, 175);//175是背景图的高度，125是文字距离顶部的高度
        int textLeftmagin = Utils.dip2px(this, 6);
        layoutParams.setMargins(textLeftmagin,textTopmagin, 0, 0);
        layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        return layoutParams;
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as the result, so any extras it arrived with go back
        // alongside edit_success.
        Intent intent = getIntent();
        intent.putExtra("edit_success", editSuccess);
        setResult(1, intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public void onClick(View arg0) {
        // Every enabled field leads to the same edit screen.
        switch(arg0.getId()) {
            case R.id.nickname:
                goEditBaby();
                break;
            case R.id.birthday:
                goEditBaby();
                break;
            case R.id.edit_baby:
                goEditBaby();
                break;
            case R.id.state:
                goEditBaby();
                break;
            case R.id.sex_icon:
                goEditBaby();
                break;
            case R.id.babyHead:
                goEditBaby();
                break;
            default:
                break;
        }
    }

    private void goEditBaby() {
        Intent intent = new Intent(this, AddBaby.class);
        Bundle bundle = new Bundle();
        bundle.putString("baby_id", babyId);
        intent.putExtras(bundle);
        // Request code 10 must match the case handled in onActivityResult.
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
