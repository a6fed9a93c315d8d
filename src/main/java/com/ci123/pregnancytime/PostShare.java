/*
 * Shows a bottom panel of four share targets for a post and sends the share through the Umeng
 * social SDK. initView reads the post id, title, avatar and type from the launching intent and
 * builds the link that every share points to. It also sizes the four icons to the screen and
 * slides the panel up. A tap on a target logs an analytics event and calls one share method, which
 * configures its platform on the shared mController, picks a preview image, sets the content and
 * posts it. The result arrives in a listener that shows a toast, and leaving the screen goes
 * through onBackPressed so the fade transition applies.
 */
package com.ci123.pregnancytime;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.ImageUtils;
import com.ci123.pregnancytime.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;

public class PostShare extends BaseActivity implements View.OnClickListener{
	/**
	 * A single service object is reused by all four share methods. Each method replaces the share
	 * media before posting, so what gets posted is whatever was set last.
	 */
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share",
			RequestType.SOCIAL);

	private ImageView img_icon1,img_icon2,img_icon3,img_icon4;
	private String qq_id;
	private LinearLayout.LayoutParams layoutParams;
	private TextView invite_tv;
	private LinearLayout tip_bottom,layout1,layout2,layout3,layout4;

	/**
	 * Base link. initView appends the query string to it once, during onCreate.
	 */
	private String click_url = "http://app.example/yunqi/baby_time/share_view.php";
	private String post_title = "";
	private String head_img;
	/**
	 * Stays empty unless the type is post_share and PostDetail has images. When it is empty, the
	 * share methods fall back to head_img or the launcher icon.
	 */
	private String image_url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postshare);
		initView();
	}
	
	private void initView(){
		qq_id = Utils.getSharedPreferences(this, "qq_uid");
		// All four extras come from the launching intent's bundle, so the activity has to be
		// started with extras present.
		String type =getIntent().getExtras().getString("type");
		
		String id = getIntent().getExtras().getString("id");
		post_title = getIntent().getExtras().getString("title");
		head_img = getIntent().getExtras().getString("head");
		// Both branches append the same query. Only the post_share branch also takes the first
		// picture from PostDetail's static items list as the preview image.
		if (type.equals("post_share")) {
			if (PostDetail.items.size() > 0) {
				image_url = PostDetail.items.get(0);
			}
			// Example: id 123 and a stored qq_uid of 45 give the base link followed by
			// ?mobile=61&from=babytime&id=123&uid=45.
			click_url +="?mobile=61&from=babytime&id="+id+"&uid="+qq_id;
		}else {
			click_url +="?mobile=61&from=babytime&id="+id+"&uid="+qq_id;
		}
		invite_tv=(TextView)findViewById(R.id.invite_tv);
		tip_bottom = (LinearLayout) findViewById(R.id.tip_bottom);

		layout1=(LinearLayout)findViewById(R.id.layout1);
		layout2=(LinearLayout)findViewById(R.id.layout2);
		layout3=(LinearLayout)findViewById(R.id.layout3);
		layout4=(LinearLayout)findViewById(R.id.layout4);
		img_icon1 = (ImageView) findViewById(R.id.img_icon1);
		img_icon2 = (ImageView) findViewById(R.id.img_icon2);
		img_icon3 = (ImageView) findViewById(R.id.img_icon3);
		img_icon4 = (ImageView) findViewById(R.id.img_icon4);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenH = dm.heightPixels;
		// The icon side scales with screen height, and the integer math multiplies first. A 1280
		// px screen gives 96 px, and a 1920 px screen gives 1920*96/1280 = 144 px.
		int iconW1 = screenH*96/1280;
		// One LayoutParams instance is shared by all four icons, so they stay the same square
		// size.
		layoutParams= new LinearLayout.LayoutParams(iconW1, iconW1);
		Bitmap icon1_bm = ImageUtils.readBitMap(this, R.drawable.share_icon1);
		Bitmap icon2_bm = ImageUtils.readBitMap(this, R.drawable.share_icon2);
		Bitmap icon3_bm = ImageUtils.readBitMap(this, R.drawable.share_icon3);
		Bitmap icon4_bm = ImageUtils.readBitMap(this, R.drawable.share_icon4);
		img_icon1.setImageBitmap(icon1_bm);
		img_icon2.setImageBitmap(icon2_bm);
		img_icon3.setImageBitmap(icon3_bm);
		img_icon4.setImageBitmap(icon4_bm);
		img_icon1.setLayoutParams(layoutParams);
		img_icon2.setLayoutParams(layoutParams);
		img_icon3.setLayoutParams(layoutParams);
		img_icon4.setLayoutParams(layoutParams);
		// The panel starts offset downward by 1.3 times its own height and moves to its laid-out
		// position, so it slides up into view from below.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		translateAnimation.setDuration(500);
		// Fill-after keeps the panel at its final position once the 500 ms animation ends.
		translateAnimation.setFillAfter(true);  
		translateAnimation.setFillEnabled(true);
		tip_bottom.startAnimation(translateAnimation);

		// The activity handles all clicks itself. invite_tv closes the screen, and the four
		// layouts map to the four share targets in onClick.
		invite_tv.setOnClickListener(this);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.invite_tv:
			onBackPressed();
			break;
		case R.id.layout1:
			MobclickAgent.onEvent(this, "postShare","share1");
			shareToWXTimeLine(post_title,"亲子时光：记录宝宝的点点时光，最贴心的亲友分享，最温馨的宝宝云空间",click_url,image_url,"10001");
			break;
		case R.id.layout2:
			MobclickAgent.onEvent(this, "postShare","share2");
			shareToWXSession(post_title,"亲子时光：记录宝宝的点点时光，最贴心的亲友分享，最温馨的宝宝云空间",click_url,image_url,"10001");
			break;
		case R.id.layout3:
			MobclickAgent.onEvent(this, "postShare","share3");
			// Unlike the other three calls, this one passes the fixed slogan as the title and the
			// post title as the message text.
			shareToQQ("亲子时光：记录宝宝的点点时光，最贴心的亲友分享，最温馨的宝宝云空间",post_title,click_url,image_url,"10001");
			break;
		case R.id.layout4:
			MobclickAgent.onEvent(this, "postShare","share4");
			shareToQzone(post_title,"亲子时光：记录宝宝的点点时光，最贴心的亲友分享，最温馨的宝宝云空间",click_url,image_url,"10001");
			break;


		}

	}
	/*
	 * 分享微信朋友圈
	 */
	public void shareToWXTimeLine(String title,String msg,String click_url,String image_url,String id) {
		// 添加微信朋友圈
		String appID = "WX_APP_ID_PLACEHOLDER";
		// Registers WeChat Moments with the app id and the link that the shared card opens.
		mController.getConfig().supportWXCirclePlatform(this,appID,
				click_url);
		UMImage logo;
		// The preview image is chosen in this order: image_url when it is longer than 10
		// characters, else head_img when it is not empty, else the bundled launcher icon. The same
		// order is used in every share method.
		if(image_url.length()>10){
			logo = new UMImage(this, image_url);	
		}else if(!"".equals(head_img)){
			logo = new UMImage(this, head_img);		
		}else {
			logo = new UMImage(this,R.drawable.ic_launcher);	
		}		
		CircleShareContent circleMedia = new CircleShareContent(logo);
		circleMedia.setShareContent(msg);
		circleMedia.setTitle(title);
		// The media must be set before postShare, because postShare sends whatever the shared
		// controller currently holds.
		mController.setShareMedia(circleMedia);
		mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {

			}
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
				// Status 200 counts as success, and any other code shows the failure toast. Unlike
				// the other targets, this one keeps the screen open after a successful share.
				if (arg1 == 200) {
					Toast.makeText(PostShare.this, "分享成功", Toast.LENGTH_SHORT).show();;
				} else {
					Toast.makeText(PostShare.this, "分享失败", Toast.LENGTH_SHORT).show();;
				}
			}	
		});
	}

	/**
	 * Shares the post to a WeChat chat, using the same image fallback as the Moments share, and
	 * closes the screen after a successful post.
	 */
	public void shareToWXSession(String title,String msg,String click_url,String image_url,String id){
		// 添加微信 
		String appID = "WX_APP_ID_PLACEHOLDER";
		mController.getConfig().supportWXPlatform(this,appID, click_url);
		UMImage logo;
		if(image_url.length()>10){
			logo = new UMImage(this, image_url);	

		}else if(!"".equals(head_img)){
			logo = new UMImage(this, head_img);				
		}else {
			logo = new UMImage(this,R.drawable.ic_launcher);	
		}
		WeiXinShareContent weixinContent = new WeiXinShareContent(logo);
		weixinContent.setShareContent(msg);
		weixinContent.setTitle(title);
		mController.setShareMedia(weixinContent);
		mController.postShare(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
				if (arg1 == 200) {
					Toast.makeText(PostShare.this, "分享成功", Toast.LENGTH_SHORT).show();
					// Closing through onBackPressed, rather than calling finish alone, keeps the
					// fade-out transition.
					onBackPressed();
				} else {
					Toast.makeText(PostShare.this, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/*
	 * 分享到QQ
	 */
	public void shareToQQ(String title,String msg,String click_url,String image_url,String id) {
		// The QQ platform is configured without an app id. The link is also set on the content
		// through setTargetUrl.
		mController.getConfig().supportQQPlatform(this,false,click_url);
		UMImage logo;
		if(image_url.length()>10){
			logo = new UMImage(this, image_url);	
		}else if(!"".equals(head_img)){
			logo = new UMImage(this, head_img);
		}else {
			logo = new UMImage(this,R.drawable.ic_launcher);		
		}
		QQShareContent qqMedia = new QQShareContent(logo);
		qqMedia.setShareContent(msg);
		qqMedia.setTitle(title);
		qqMedia.setTargetUrl(click_url);
		mController.setShareMedia(qqMedia);
		mController.postShare(this, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
				if (arg1 == 200) {
					Toast.makeText(PostShare.this, "分享成功", Toast.LENGTH_SHORT).show();
					onBackPressed();
				} else {
					Toast.makeText(PostShare.this, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}	
		});
	}

	/*
	 * 分享到Qzone
	 */
	public void shareToQzone(String title,String msg,String click_url,String image_url,String id) {
		// 设置分享内容
		String appID = "QZONE_APP_ID_PLACEHOLDER";
		// Qzone is enabled by installing an SSO handler built with the app id. The WeChat targets
		// use support calls on the config instead.
		mController.getConfig().setSsoHandler(new QZoneSsoHandler(
				this, appID));
		UMImage logo;
		if(image_url.length()>10){
			logo = new UMImage(this, image_url);		
		}else if(!"".equals(head_img)){
			logo = new UMImage(this, head_img);
		}else {
			logo = new UMImage(this,R.drawable.ic_launcher);		
		}
		QZoneShareContent qzoneMedia = new QZoneShareContent(logo);
		qzoneMedia.setShareContent(msg);
		qzoneMedia.setTitle(title);
		qzoneMedia.setTargetUrl(click_url);
		mController.setShareMedia(qzoneMedia);
		mController.postShare(this, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
				if (arg1 == 200) {
					Toast.makeText(PostShare.this, "分享成功", Toast.LENGTH_SHORT).show();
					onBackPressed();
				} else {
					Toast.makeText(PostShare.this, "分享失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	@Override
	public void onBackPressed() {
		// finish runs first and the transition override right after it, so the alpha animations
		// replace the default exit animation.
		finish();
		overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}
}
