/*
 * Shows the post just published together with up to five related posts returned by the server.
 * loadData pulls the saved title, body and picture paths from preferences, then wipes the saved
 * title and body. onCreate uses these values to fill the views and stacks each picture scaled to
 * the screen width. A background thread fetches the user's avatar and hands it to the main-thread
 * handler, which swaps it in for the default head image. If the launching intent carries a JSON
 * "data" extra, its title, body and related posts replace the locally saved text, and getString
 * highlights keywords in the related titles.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.face.FaceConversionUtil;
import com.ci123.pregnancytime.imagepicker.LocalImageLoader;
import com.ci123.pregnancytime.imagepicker.PicGridAdapter;
import com.ci123.pregnancytime.mywidget.MyGridView;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class PostSuccess extends BaseActivity {
	
	ImageView back,head;
	TextView title,content;
	TextView detial,nickname;
	PicGridAdapter adapter;
	MyGridView pic_grid_view;
	public String pub_title = ""; 
	public String pub_content = "";
	/**
	 * Post ids of the related rows, filled by index from the "other" array. The click listener
	 * reads them by row.
	 */
	int [] id_list = new int[5];
	TextView [] title_list = new TextView[5];
	TextView [] reply_num_list = new TextView[5];

	/**
	 * Picture paths copied from the saved selection by loadData. The list is emptied and saved
	 * back when the screen is left.
	 */
	List<String> path_list = new ArrayList<String>();

	LinearLayout pic_content;
	TextView part,line;
	TextView[] lines = new TextView[5];
	LinearLayout back_btn;
	LinearLayout[] post_list = new LinearLayout[5];
	
    private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Stays -1 only if the clicked view is not one of the five rows, and only those rows
			// get this listener.
			int post_id = -1;
			 switch(arg0.getId()){
			 case R.id.post0:
				 post_id = id_list[0];
				 break;
			 case R.id.post1:
				 post_id = id_list[1];
				 break;
			 case R.id.post2:
				 post_id = id_list[2];
				 break;
			 case R.id.post3:
				 post_id = id_list[3];
				 break;
			 case R.id.post4:
				 post_id = id_list[4];
				 break;
			 }
			 // Opens PostDetail with the detail URL and the same id as a string; for example, id
			 // 42 gives post_id "42".
			 String post_url = "http://app.example/yunqi/android5/qq_view.php?id="+post_id;
			 Intent intent = new Intent(PostSuccess.this,PostDetail.class);
			 Bundle bundle = new Bundle();
			 bundle.putString("url", post_url);
			 bundle.putString("post_id", post_id+"");
			 intent.putExtras(bundle);
			 startActivity(intent);
			 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	};
	

	/**
	 * Created on the main thread during construction, so messages are handled on the UI thread,
	 * where the head view can be changed. A message with what 1 carries the downloaded avatar
	 * bitmap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					head.setImageBitmap(ImageUtils.toRoundCorner((Bitmap)msg.obj, 0, false));
					break;
	
				default:
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_success);
		// Must run before the picture loop below, because that loop iterates the path_list that
		// loadData fills.
		loadData();

		back_btn = (LinearLayout) findViewById(R.id.back_btn_layout);
		back = (ImageView) findViewById(R.id.back_btn);
		head = (ImageView)findViewById(R.id.head);
		nickname = (TextView)findViewById(R.id.nickname);
		detial = (TextView)findViewById(R.id.detail);
		title = (TextView)findViewById(R.id.title);
		content = (TextView)findViewById(R.id.content);
		pic_content = (LinearLayout)findViewById(R.id.pic_content);

		title_list[0] = (TextView)findViewById(R.id.title0);
		title_list[1] = (TextView)findViewById(R.id.title1);
		title_list[2] = (TextView)findViewById(R.id.title2);
		title_list[3] = (TextView)findViewById(R.id.title3);
		title_list[4] = (TextView)findViewById(R.id.title4);

		reply_num_list[0] = (TextView)findViewById(R.id.reply_num0);
		reply_num_list[1] = (TextView)findViewById(R.id.reply_num1);
		reply_num_list[2] = (TextView)findViewById(R.id.reply_num2);
		reply_num_list[3] = (TextView)findViewById(R.id.reply_num3);
		reply_num_list[4] = (TextView)findViewById(R.id.reply_num4);
		part = (TextView) findViewById(R.id.part);
		line = (TextView)findViewById(R.id.line);
		lines[0] = (TextView)findViewById(R.id.line0);
		lines[1] = (TextView)findViewById(R.id.line1);
		lines[2] = (TextView)findViewById(R.id.line2);
		lines[3] = (TextView)findViewById(R.id.line3);
		lines[4] = (TextView)findViewById(R.id.line4);

		post_list[0] = (LinearLayout)findViewById(R.id.post0);
		post_list[1] = (LinearLayout)findViewById(R.id.post1);
		post_list[2] = (LinearLayout)findViewById(R.id.post2);
		post_list[3] = (LinearLayout)findViewById(R.id.post3);
		post_list[4] = (LinearLayout)findViewById(R.id.post4);
		
		

		
		// All five rows get the listener even when no related post fills them.
		for(int i = 0;i<post_list.length;i++){
			post_list[i].setOnClickListener(listener);
		}

		for(int j=0; j<path_list.size();j++){
			ImageView iv = new ImageView(this);
			// The return value is used directly and the callback does nothing. On a cache miss
			// (null) the picture is decoded here as the loader would.
			Bitmap bitmap = LocalImageLoader.getInstance().loadImage(PostSuccess.this, path_list.get(j) ,null, true, new LocalImageLoader.ImageCallBack() {
				@Override
				public void onImageLoader(Bitmap bitmap, String path) {
				}
			});
			if (bitmap == null) bitmap = ImageUtils.getImage(path_list.get(j));
			// The picture width is the screen width minus 20 dp, which matches the 10 dp left and
			// right margins set below.
			int width = Utils.getDeviceSize(this).x-Utils.dip2px(this, 20);
			float times = (float)width/bitmap.getWidth();
			// The height keeps the aspect ratio. With a 1020 px width and a 510×300 bitmap, times
			// is 2.0 and the height is 600.
			int height = (int) (bitmap.getHeight()*times);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.setMargins(Utils.dip2px(this, 10), Utils.dip2px(this, 10), Utils.dip2px(this, 10), Utils.dip2px(this, 10));
			lp.gravity = Gravity.CENTER;
			iv.setLayoutParams(lp);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			iv.setBackgroundDrawable(bd);
			pic_content.addView(iv);
		}

		title.setText(pub_title);
		content.setText(pub_content);
		
		// The default head is drawn first. The avatar thread below may replace it when its
		// download completes.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.addbaby_info_default_head);
		head.setImageBitmap(ImageUtils.toRoundCorner(bmp, 0, false));
		nickname.setText(Utils.getSharedPreferences(this, "my_nickname"));
		detial.setText("【"+Utils.getSharedPreferences(this, "province")+" "+Utils.getSharedPreferences(this, "city")+"】");
		
		// The listener returns true for every event, so it consumes them all. A press swaps in the
		// hover image, and the release leaves the screen.
		back_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_hover));
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
					// Clearing the list and saving it empty means the stored picture selection
					// does not outlive this screen. onBackPressed does the same.
					path_list.clear();
					Utils.saveSelectedImags(PostSuccess.this,path_list);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
				return true;
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests a larger size of the stored avatar by swapping the /50/ path segment
				// for /100/. A null bitmap sends no message, so the default head stays.
				Bitmap bitmap = HttpUtils.getHttpBitmap(Utils.getSharedPreferences(PostSuccess.this, "my_avatar").replace("/50/", "/100/"));
				if (bitmap != null) {
					Message msg = Message.obtain();
					msg.obj = bitmap;
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();		
		
		//显示最新发布的帖子和其他相关的帖子
		Intent intent = getIntent();
		
		// Without extras, the locally saved title and body set above stay on screen.
		if(intent.getExtras() == null){
		}else{

			try {
				String result = intent.getExtras().getString("data");
				JSONObject data_other = new JSONObject(result);
				
				JSONObject item = data_other.getJSONObject("data");
				item.getString("id");
				title.setText(data_other.getString("title"));
				// A '[' in the body marks possible emoticon codes, so the text is converted into a
				// spannable with images. Otherwise the body is shown as plain text.
				if(data_other.getString("content").contains("[")){
					SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, data_other.getString("content"), 2);  
					content.setText(spannableString);
					
				}else{
					content.setText(data_other.getString("content"));
				}
				
				
				// Each related entry i fills row i with its id, highlighted title, reply count and
				// divider. The section header and line become visible as soon as any entry exists.
				JSONArray items = data_other.getJSONArray("other");
				if(items!=null) {
					for (int i = 0; i < items.length(); i++) {
						part.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);
						id_list[i] = Integer.parseInt(items.getJSONObject(i).getString("id"));

						SpannableStringBuilder stringBuilder = getString(items.getJSONObject(i));
						title_list[i].setText(stringBuilder);
						
						
						title_list[i].setVisibility(View.VISIBLE);
						// The reply text is the re_num value followed by the word for replies, for
						// example "7回复".
						reply_num_list[i].setText(items.getJSONObject(i).getString("re_num")+"回复");
						reply_num_list[i].setVisibility(View.VISIBLE);
						lines[i].setVisibility(View.VISIBLE);
					}
				}
			}catch (JSONException e){e.printStackTrace();}
		}
	}
	
	//标题关键字高亮
	private SpannableStringBuilder getString(JSONObject data) {
		// Colors every non-overlapping match of each keyword. For title "宝宝宝宝" with keyword "宝宝",
		// spans cover 0–2 and 2–4; an empty keyword colours nothing. On a JSON error it returns
		// what was built so far, or null if "title" was missing.
		SpannableStringBuilder stringBuilder = null;
	    try {
	    	String string = data.getString("title");
	    	stringBuilder = new SpannableStringBuilder(string);
	    	JSONArray arr = data.getJSONArray("key_word");
	    	
			for (int i = 0; i < arr.length(); i++) {     		
				// After a match at m, the search resumes at m plus the keyword length, so matches
				// never overlap. The loop ends when fewer characters remain than the keyword
				// needs.
				for (int m = 0; arr.getString(i).length() > 0 && m <= string.length() - arr.getString(i).length(); m += arr.getString(i).length()) {
					m = string.indexOf(arr.getString(i), m);		
					if (m == -1) {
						break;
					}
					ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.key_word2));
					// Exclusive-inclusive spans would also color text inserted at the span end,
					// but the builder is not edited after this loop.
					stringBuilder.setSpan(span, m,arr.getString(i).length()+m , Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 		
				}

			}
			return stringBuilder;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return stringBuilder;
	}

	

	/**
	 * Copies the saved title, body and picture paths into fields, then writes null for the saved
	 * title and body so they are read only once. The picture selection stays stored until the
	 * screen is left.
	 */
	public void loadData(){
		
		//长帖标题 
		pub_title = Utils.getSharedPreferences(this, "pub_title");
		
		//长帖内容
		pub_content = Utils.getSharedPreferences(this, "pub_content");
		
		//上贴图片
		List<String> list1 = Utils.getSeletedImages(PostSuccess.this);
		
		
		path_list.clear();
		for(String bb :list1){

			path_list.add(bb);
		}
		//清空保存的标题和内容
		Utils.saveSharedPreferences(this, "pub_title", null);
		Utils.saveSharedPreferences(this, "pub_content", null);
	}
	
	@Override
	public void onBackPressed() {
		path_list.clear();
		Utils.saveSelectedImags(PostSuccess.this,path_list);
		// super.onBackPressed finishes the activity, and the slide transition then replaces the
		// default one.
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

}
