/*
 * Feeds a timeline ListView from a list of post JSON objects, where each row can show a date
 * header, text, up to two pictures, publisher details and up to three replies. The constructor
 * works out three picture LayoutParams from the screen width once and reads a stored user id;
 * getView then reuses those same LayoutParams objects for every row. The date header's visibility
 * comes from per-item issamemonth and issameday flags, with the first row always showing it.
 * Publisher and reply names are replaced by "我" when their user_id matches the stored id. A
 * JSONException is caught and logged, which leaves the row only partly filled.
 */
package com.ci123.pregnancytime.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.mywidget.DashedLine;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 妈妈时记的ListView的adapter
 *
 */
public class FragmentTimeAdapter extends BaseAdapter {
    //上下文
    private Context context;
    //获取LayoutInflater
    private LayoutInflater layoutInflater;
    //图片加载类
    private ImageLoaderNew imageLoaderTest;
    //自定义动态图片的layoutParams
    private LinearLayout.LayoutParams layoutParams1;
    /**
     * Width and left margin for the left picture when a post shows two pictures; built by
     * getLayoutParams2(1).
     */
    private LinearLayout.LayoutParams layoutParams2;
    /**
     * Width and left margin for the right picture; built by getLayoutParams2(2), so the gap
     * between the two pictures is w3.
     */
    private LinearLayout.LayoutParams layoutParams3;
    //listView数据源
    private List<JSONObject> jsonList = new ArrayList<JSONObject>();

    /**
     * Read once in the constructor and compared with the publisher and reply user_id values to
     * show "我" instead of the relation text.
     */
    private String qq_uid = "";

    /**
     * The LayoutParams use Utils with the context, so context must be assigned before
     * getLayoutParams1 and getLayoutParams2 are called.
     */
    public FragmentTimeAdapter(Context context, List<JSONObject> jsonList) {
        this.context = context;
        this.jsonList = jsonList;
        this.layoutInflater = LayoutInflater.from(this.context);
        imageLoaderTest = ImageLoaderNew.getInstance(this.context);
        //初始化图片的layoutParams
        layoutParams1 = getLayoutParams1();
        layoutParams2 = getLayoutParams2(1);
        layoutParams3 = getLayoutParams2(2);

        qq_uid = Utils.getSharedPreferences(context, "qq_uid");
    }

    @Override
    public int getCount() {
        return jsonList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the post's JSONObject itself, and getItemId uses the position as its id.
        return jsonList.get(position)
                ;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows reuse the holder from the tag; new rows look up every child view once.
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.fragment_time_item, null);
            viewHolder.time_layout = (LinearLayout) convertView.findViewById(R.id.time_layout);
            viewHolder.pic_layout = (FrameLayout) convertView.findViewById(R.id.pic_layout);
            viewHolder.comment_layout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
            viewHolder.publish_info_layout = (RelativeLayout) convertView.findViewById(R.id.publish_info_layout);
            viewHolder.id = (TextView) convertView.findViewById(R.id.id);
            viewHolder.auto_post = (TextView) convertView.findViewById(R.id.auto_post);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.day1 = (TextView) convertView.findViewById(R.id.day1);
            viewHolder.day2 = (TextView) convertView.findViewById(R.id.day2);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.relationship = (TextView) convertView.findViewById(R.id.relationship);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.renum = (TextView) convertView.findViewById(R.id.replyNum);
            viewHolder.comment1 = (TextView) convertView.findViewById(R.id.comment1);
            viewHolder.comment2 = (TextView) convertView.findViewById(R.id.comment2);
            viewHolder.comment3 = (TextView) convertView.findViewById(R.id.comment3);
            viewHolder.line1 = (DashedLine) convertView.findViewById(R.id.line1);
            viewHolder.line2 = (DashedLine) convertView.findViewById(R.id.line2);
            viewHolder.pic1 = (ImageView) convertView.findViewById(R.id.pic1);
            viewHolder.pic2 = (ImageView) convertView.findViewById(R.id.pic2);
            viewHolder.relationshipIcon = (ImageView) convertView.findViewById(R.id.relationshipIcon);
            viewHolder.jiangeLine = (ImageView) convertView.findViewById(R.id.jiangeLine);
            viewHolder.numBg = (ImageView) convertView.findViewById(R.id.numBg);
            viewHolder.imageNum = (TextView) convertView.findViewById(R.id.imageNum);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (jsonList != null) {
            final JSONObject jsonObject = jsonList.get(position);
            String age_type = "";
            String id = "";
            String auto_post = "";
            try {
                String issamemonth = "";
                String issameday = "";
                String view_date = "";    //用以在listView显示的日期
                String view_dated = "";    //用以在listView显示的日期
                String content = "";
                String relate = "";        //发表人与产检人的关系
                String dated = "";        //发表时间
                String reply_num = "";    //评论数量
                String pic_num = "";
                String publish_user_id = "";
                // Every key is read with getString before any view changes, so one missing key
                // throws and the whole row keeps the values of the view it reused.
                id = jsonObject.getString("id");
                issamemonth = jsonObject.getString("issamemonth");
                issameday = jsonObject.getString("issameday");
                view_date = jsonObject.getString("view_date");
                view_dated = jsonObject.getString("view_dated");
                age_type = jsonObject.getString("age_type");
                content = jsonObject.getString("content");
                relate = jsonObject.getString("relate");
                dated = jsonObject.getString("dated");
                reply_num = jsonObject.getString("reply_num");
                pic_num = jsonObject.getString("pic_num");
                publish_user_id = jsonObject.getString("user_id");
                auto_post = jsonObject.getString("auto_post");

                viewHolder.id.setText(id);
                viewHolder.auto_post.setText(auto_post);
                // Header text, header layout and divider are hidden first, then the branches below
                // decide which of them to show.
                viewHolder.tv1.setVisibility(View.GONE);
                viewHolder.time_layout.setVisibility(View.GONE);
                viewHolder.jiangeLine.setVisibility(View.GONE);
                // Example: issamemonth "0" shows tv1 and time_layout and hides jiangeLine;
                // issamemonth "1" with issameday "1" hides the header and shows jiangeLine.
                if ("0".equals(issamemonth)) {//如果和上一条数据月份不一样，则显示时间布局，否则隐藏
                    viewHolder.tv1.setVisibility(View.VISIBLE);
                    viewHolder.time_layout.setVisibility(View.VISIBLE);
                    viewHolder.jiangeLine.setVisibility(View.GONE);
                } else {
                    if ("0".equals(issameday)) {//如果月份一样，则判断日期，如果不一样则显示日期布局，否则隐藏
                        viewHolder.tv1.setVisibility(View.VISIBLE);
                        viewHolder.time_layout.setVisibility(View.VISIBLE);
                        viewHolder.jiangeLine.setVisibility(View.GONE);
                    } else {
                        viewHolder.tv1.setVisibility(View.GONE);
                        viewHolder.time_layout.setVisibility(View.GONE);
                        viewHolder.jiangeLine.setVisibility(View.VISIBLE);
                    }
                }
                // Position 0 overrides the flags: time_layout is shown while tv1 and the divider
                // stay hidden, whatever issamemonth and issameday say.
                if (position == 0) {//如果是第一条数据，则显示日期布局，但是不显示隔断
                    viewHolder.tv1.setVisibility(View.GONE);
                    viewHolder.time_layout.setVisibility(View.VISIBLE);
                    viewHolder.jiangeLine.setVisibility(View.GONE);
                }
                // An age_type of "1" puts "已出生" in front of view_date; any other value shows
                // view_date as it is.
                if ("1".equals(age_type)) {        //如果是宝宝
                    viewHolder.day1.setText("已出生" + view_date);
                } else {                        //如果是孕期
                    viewHolder.day1.setText(view_date);
                }
                viewHolder.day2.setText(view_dated);
                if ("".equals(content)) {    //如果文字内容为空，则隐藏文本框，避免留白
                    viewHolder.title.setVisibility(View.GONE);
                } else {                    //否则显示并为文本框赋值
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(content);
                }
                // Integer.parseInt throws NumberFormatException, which the JSONException handler
                // does not catch, so a value such as "" leaves getView with an exception.
                int picNum = Integer.parseInt(pic_num);
                // The count badge depends on pic_num and not on the length of the pics array; for
                // example, "3" shows numBg with the text "3", while "1" or "0" hide both views.
                if (picNum > 1) {//图片数量大于1，则显示带背景的数字，并赋值
                    viewHolder.numBg.setVisibility(View.VISIBLE);
                    viewHolder.imageNum.setText(pic_num);
                    viewHolder.imageNum.setVisibility(View.VISIBLE);
                } else {//否则隐藏
                    viewHolder.numBg.setVisibility(View.GONE);
                    viewHolder.imageNum.setVisibility(View.GONE);
                }
                // For auto posts the publisher block is hidden and its fields are left as they
                // were; userinfo is read only when the block is shown.
                if ("1".equals(auto_post)) {//自动小记不显示发布者信息
                    viewHolder.publish_info_layout.setVisibility(View.GONE);
                } else {
                    viewHolder.publish_info_layout.setVisibility(View.VISIBLE);
                    final JSONObject userinfoJsonObject = jsonObject.getJSONObject("userinfo");
                    String sex = userinfoJsonObject.getString("sex");
                    viewHolder.relationshipIcon.setVisibility(View.VISIBLE);
                    viewHolder.relationship.setVisibility(View.VISIBLE);

                    // A sex value of "1" picks the man icon; any other value picks the women icon.
                    if ("1".equals(sex)) {
                        viewHolder.relationshipIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fragment_time__item_man_icon));
                    } else {
                        viewHolder.relationshipIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fragment_time__item_women_icon));
                    }

                    // Posts by the stored user show "我" in place of the relation text from the
                    // server.
                    if(qq_uid.equals(publish_user_id)){
                        relate = "我";
                    }

                    viewHolder.relationship.setText(relate);
                    viewHolder.time.setText(dated);
                    viewHolder.renum.setText(reply_num);

                }


                JSONArray picArr = jsonObject.getJSONArray("pics");
                final int picArrLength = picArr.length();

                // LayoutParams are chosen before visibility: exactly one picture gets the
                // full-width square, and any other count gets the half-width pair.
                if (picArrLength == 1) {
                    viewHolder.pic1.setLayoutParams(layoutParams1);
                } else {
                    viewHolder.pic1.setLayoutParams(layoutParams2);
                    viewHolder.pic2.setLayoutParams(layoutParams3);
                }

                // Case 0 hides the picture frame; cases 1 and 2 show one or two image views and
                // load each pics[n].url into them, with post_image_default as the placeholder.
                switch (picArrLength) {
                    case 0:
                        viewHolder.pic_layout.setVisibility(View.GONE);
                        viewHolder.pic1.setVisibility(View.GONE);
                        viewHolder.pic2.setVisibility(View.GONE);
                        break;
                    case 1:
                        viewHolder.pic_layout.setVisibility(View.VISIBLE);
                        viewHolder.pic1.setVisibility(View.VISIBLE);
                        viewHolder.pic2.setVisibility(View.GONE);
                        imageLoaderTest.displayImage(picArr.getJSONObject(0).getString("url"), viewHolder.pic1, R.drawable.post_image_default, false, true, 1);
                        break;
                    case 2:
                        viewHolder.pic_layout.setVisibility(View.VISIBLE);
                        viewHolder.pic1.setVisibility(View.VISIBLE);
                        viewHolder.pic2.setVisibility(View.VISIBLE);
                        imageLoaderTest.displayImage(picArr.getJSONObject(0).getString("url"), viewHolder.pic1, R.drawable.post_image_default, false, false, 0);
                        imageLoaderTest.displayImage(picArr.getJSONObject(1).getString("url"), viewHolder.pic2, R.drawable.post_image_default, false, false, 0);
                        break;
                    default:
                        break;
                }
                // Up to three replies are shown, each as "relation：content". line1 sits between
                // the first and second comment and line2 between the second and third, so each
                // case shows one line fewer than its number of comments.
                JSONArray replyArr = jsonObject.getJSONArray("reply");

                switch (replyArr.length()) {
                    case 0:
                        viewHolder.comment_layout.setVisibility(View.GONE);
                        viewHolder.comment1.setVisibility(View.GONE);
                        viewHolder.line1.setVisibility(View.GONE);
                        viewHolder.comment2.setVisibility(View.GONE);
                        viewHolder.line2.setVisibility(View.GONE);
                        viewHolder.comment3.setVisibility(View.GONE);
                        break;
                    case 1:
                        viewHolder.comment_layout.setVisibility(View.VISIBLE);
                        viewHolder.comment1.setVisibility(View.VISIBLE);
                        viewHolder.line1.setVisibility(View.GONE);
                        viewHolder.comment2.setVisibility(View.GONE);
                        viewHolder.line2.setVisibility(View.GONE);
                        viewHolder.comment3.setVisibility(View.GONE);
                        // Example: a reply with relation "爸爸" and a user_id equal to qq_uid is
                        // shown as "我：" followed by its content.
                        String relationString1_1 = replyArr.getJSONObject(0).getString("relation");
                        String user_id1_1 = replyArr.getJSONObject(0).getString("user_id");
                        if(qq_uid.equals(user_id1_1)){
                            relationString1_1 = "我";
                        }
                        viewHolder.comment1.setText(relationString1_1 + "：" + replyArr.getJSONObject(0).getString("content"));
                        break;
                    case 2:
                        viewHolder.comment_layout.setVisibility(View.VISIBLE);
                        viewHolder.comment1.setVisibility(View.VISIBLE);
                        viewHolder.line1.setVisibility(View.VISIBLE);
                        viewHolder.comment2.setVisibility(View.VISIBLE);
                        viewHolder.line2.setVisibility(View.GONE);
                        viewHolder.comment3.setVisibility(View.GONE);
                        String relationString2_1 = replyArr.getJSONObject(0).getString("relation");
                        String relationString2_2 = replyArr.getJSONObject(1).getString("relation");

                        String user_id2_1 = replyArr.getJSONObject(0).getString("user_id");
                        String user_id2_2 = replyArr.getJSONObject(1).getString("user_id");

                        if(qq_uid.equals(user_id2_1)){
                            relationString2_1 = "我";
                        }
                        if(qq_uid.equals(user_id2_2)){
                            relationString2_2 = "我";
                        }

                        viewHolder.comment1.setText(relationString2_1 + "：" + replyArr.getJSONObject(0).getString("content"));
                        viewHolder.comment2.setText(relationString2_2 + "：" + replyArr.getJSONObject(1).getString("content"));
                        break;
                    case 3:
                        viewHolder.comment_layout.setVisibility(View.VISIBLE);
                        viewHolder.comment1.setVisibility(View.VISIBLE);
                        viewHolder.line1.setVisibility(View.VISIBLE);
                        viewHolder.comment2.setVisibility(View.VISIBLE);
                        viewHolder.line2.setVisibility(View.VISIBLE);
                        viewHolder.comment3.setVisibility(View.VISIBLE);
                        String relationString3_1 = replyArr.getJSONObject(0).getString("relation");
                        String relationString3_2 = replyArr.getJSONObject(1).getString("relation");
                        String relationString3_3 = replyArr.getJSONObject(2).getString("relation");

                        String user_id3_1 = replyArr.getJSONObject(0).getString("user_id");
                        String user_id3_2 = replyArr.getJSONObject(1).getString("user_id");
                        String user_id3_3 = replyArr.getJSONObject(2).getString("user_id");

                        if(qq_uid.equals(user_id3_1)){
                            relationString3_1 = "我";
                        }
                        if(qq_uid.equals(user_id3_2)){
                            relationString3_2 = "我";
                        }
                        if(qq_uid.equals(user_id3_3)){
                            relationString3_3 = "我";
                        }

                        viewHolder.comment1.setText(relationString3_1 + "：" + replyArr.getJSONObject(0).getString("content"));
                        viewHolder.comment2.setText(relationString3_2 + "：" + replyArr.getJSONObject(1).getString("content"));
                        viewHolder.comment3.setText(relationString3_3 + "：" + replyArr.getJSONObject(2).getString("content"));
                        break;
                    default:
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return convertView;
    }


    /**
     * Builds the square for a single picture: its side is the screen width minus dip(24) on each
     * side. If the screen is 1080 px and dip2px gives 72 for 24 and 42 for 14, the side is 1080 -
     * 144 = 936. The left margin is dip(14), and the top margin is a raw 10 px, not dip.
     */
    public LinearLayout.LayoutParams getLayoutParams1() {

        Point point = Utils.getDeviceSize(context);
        int screenW = point.x;
        int w1 = Utils.dip2px(context, 24);
        int marginLeft = Utils.dip2px(context, 14);

        int iconW = screenW - (w1 * 2);
        int iconH = iconW;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconW, iconH);
        layoutParams.setMargins(marginLeft, 10, 0, 0);
        return layoutParams;
    }

    /**
     * Builds the square for one of two side-by-side pictures: (screenW - 2*w1 - w3) / 2, using
     * integer division. With 1080 px, w1 = 72 and w3 = 33, that is (1080 - 144 - 33) / 2 = 451.
     * Type 1 takes the outer left margin w2; any other type takes w3 as the gap after the first
     * picture.
     */
    public LinearLayout.LayoutParams getLayoutParams2(int type) {

        Point point = Utils.getDeviceSize(context);
        int screenW = point.x;

        int w1 = Utils.dip2px(context, 24);
        int w2 = Utils.dip2px(context, 14);
        int w3 = Utils.dip2px(context, 11);

        int iconW = (screenW - (w1 * 2) - w3) / 2;
        int iconH = iconW;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconW, iconH);
        if (type == 1) {
            layoutParams.setMargins(w2, 10, 0, 0);
        } else {
            layoutParams.setMargins(w3, 10, 0, 0);
        }
        return layoutParams;
    }

    /**
     * Caches the child view lookups for one inflated row; it is stored in that row's tag and read
     * back when the row is reused.
     */
    private class ViewHolder {
        private LinearLayout time_layout;
        private FrameLayout pic_layout;
        private LinearLayout comment_layout;
        private RelativeLayout publish_info_layout;

        private TextView id;
        private TextView auto_post;
        private TextView tv1;
        private TextView day1;
        private TextView day2;
        private TextView title;
        private TextView relationship;
        private TextView time;
        private TextView renum;
        private TextView comment1;
        private TextView comment2;
        private TextView comment3;

        private DashedLine line1;
        private DashedLine line2;

        private ImageView pic1;
        private ImageView pic2;
        private ImageView relationshipIcon;
        private ImageView jiangeLine;
        private ImageView numBg;

        private TextView imageNum;
    }

}
