/*
 * Shows the current baby's invitation code and sends it by SMS, WeChat or QQ. initView reads the
 * baby id stored under "hasbaby" and loads that baby's nickname and stored code. It then picks the
 * code prefix, the title and the explanation text from the invit_id extra. Each share button logs
 * an "invite" analytics event with its channel, then builds a message from the same nickname, code
 * and landing page. WeChat is reached directly through the WeChat SDK as app data, while QQ and
 * shareToWX go through the Umeng social controller held in mController.
 */
package com.ci123.pregnancytime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.Utils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;

public class InviteFriends extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener {

	private LinearLayout back_btn_layout;
	private ImageView back_btn;
	private TextView top_title;
	private LinearLayout invite_duanxin;
	private LinearLayout invite_weixin;
	private LinearLayout invite_qq;

	private TextView baby_id;
	private TextView invit_cont;

	/**
	 * Created in onCreate after initView; shareToWXApp sends through it.
	 */
	private IWXAPI wxapi;

	/** 友盟分享 */
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

	/**
	 * Stays "0" when no baby id is stored; it is also the key under which the baby-specific
	 * preferences are read.
	 */
	private String curBabyId = "0";
	private String curBabyName;
	private String invitCode = "";
	private String invitTitle = "";
	private String invitCont = "";
	/**
	 * 1 and 2 select the prefixed father and mother variants; any other value gives the general,
	 * unprefixed invitation.
	 */
	private int invitId = 0;

	// 分享出去的落地页地址
	private String clickUrl = "http://download.example/yunqi/m/time_down.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefriends);

		initView();

		wxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");

	}

	private void initView() {
		// getExtras() must return non-null, so the launching intent has to carry extras; a missing
		// invit_id key reads as 0, the general case.
		invitId = this.getIntent().getExtras().getInt("invit_id");
		curBabyId = Utils.getSharedPreferencesDefault(InviteFriends.this,
				"hasbaby", "0");
		curBabyName = Utils.getBabySharedPreferencesDefault(InviteFriends.this,
				curBabyId, "baby_nickname", "");

		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		baby_id = (TextView) findViewById(R.id.baby_id);
		invit_cont = (TextView) findViewById(R.id.invit_cont);

		// Falls back to "0" when this baby has no stored code.
		invitCode = Utils.getBabySharedPreferencesDefault(InviteFriends.this,
				curBabyId, "baby_invite_id", "0");

		// Example: a stored code 123 shows as F123 with invit_id 1, M123 with invit_id 2 and 123
		// otherwise; the same value is used in every share below.
		if (invitId == 1) {
			invitCode = "F" + invitCode;
			invitTitle = "邀请爸爸";
			invitCont = "爸爸 在“亲子时光app”中输入 邀请码 完成验证后，就能和您一起管理宝宝的空间了！";
		} else if (invitId == 2) {
			invitCode = "M" + invitCode;
			invitTitle = "邀请妈妈";
			invitCont = "妈妈 在“亲子时光app”中输入 邀请码 完成验证后，就能和您一起管理宝宝的空间了！";
		} else {
			invitTitle = "发送邀请";
			invitCont = "对方在“亲子时光app”中输入 邀请码 完成验证后，就能看到宝宝的照片及最新变化了。";
		}
		baby_id.setText(invitCode);
		top_title.setText(invitTitle);
		invit_cont.setText(invitCont);

		invite_duanxin = (LinearLayout) findViewById(R.id.invite_duanxin);
		invite_weixin = (LinearLayout) findViewById(R.id.invite_weixin);
		invite_qq = (LinearLayout) findViewById(R.id.invite_qq);

		back_btn_layout.setVisibility(View.VISIBLE);

		back_btn_layout.setOnTouchListener(this);
		invite_duanxin.setOnClickListener(this);
		invite_weixin.setOnClickListener(this);
		invite_qq.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.back_no_text_hover));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.back_no_text));
				onBackPressed();
			}
			break;
		}
		// Consuming ACTION_DOWN keeps later events coming to this listener, so ACTION_UP can run
		// the back action.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the slide-out animation replaces the default one for this exit.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 跳转到短信
		case R.id.invite_duanxin:
			MobclickAgent.onEvent(InviteFriends.this, "invite", "sms");// 统计分享的次数
			shareToSMS();
			break;

		// 分享到微信
		case R.id.invite_weixin:
			MobclickAgent.onEvent(InviteFriends.this, "invite", "weixin");// 统计分享的次数
			shareToWXApp("我在“亲子时光”中上传了{" + curBabyName + "}的照片，点击就可共同管理啦~",
					"邀请码：" + invitCode, invitCode, clickUrl);
			break;

		// 分享到QQ
		case R.id.invite_qq:
			MobclickAgent.onEvent(InviteFriends.this, "invite", "qq");// 统计分享的次数
			shareToQQ("我在“亲子时光”中上传了{" + curBabyName + "}的照片，点击就可共同管理啦~",
					"邀请码：" + invitCode, clickUrl);
			break;

		default:
			break;
		}
	}

	public void shareToSMS() {
		// The bare smsto: URI opens the messaging app with no recipient, leaving the user to pick
		// one.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		// The message carries the invite code, which the receiver enters in the app, and the landing page.
		intent.putExtra(
				"sms_body",
				"我在“亲子时光”中上传了{" + curBabyName
						+ "}的照片，点击就可共同管理啦~ 邀请码：" + invitCode + "  " + clickUrl);
		startActivity(intent);
	}

	/**
	 * The code travels twice: in the description the recipient reads, and in extInfo, the app data
	 * attached to the WeChat message.
	 */
	public void shareToWXApp(String title, String content, String code,
			String click_url) {
		WXAppExtendObject appdata = new WXAppExtendObject();
		appdata.extInfo = code;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = content;
		msg.mediaObject = appdata;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		// WXSceneSession targets a chat; when sendReq returns false, the failure toast is shown.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		if (!wxapi.sendReq(req)) {
			Toast.makeText(InviteFriends.this, "邀请失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tags the request with the type followed by the current time in milliseconds, such as
	 * "appdata" plus that time, or just the time when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Configures Umeng for WeChat with the landing page, attaches the launcher icon, title and
	 * text, then posts; in onComplete, status 200 counts as sent and any other code shows the
	 * failure toast.
	 */
	public void shareToWX(String title, String msg, String click_url) {
		String appID = "WECHAT_APP_ID"; // 填写微信appID
		mController.getConfig().supportWXPlatform(InviteFriends.this, appID,
				click_url);// 微信分享参数
		UMImage logo = new UMImage(InviteFriends.this, R.drawable.ic_launcher);// 准备图片
		WeiXinShareContent weixinContent = new WeiXinShareContent(logo);
		weixinContent.setShareContent(msg);
		weixinContent.setTitle(title);
		mController.setShareMedia(weixinContent);
		mController.postShare(InviteFriends.this, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1,
							SocializeEntity arg2) {
						if (arg1 == 200) {
							Toast.makeText(InviteFriends.this, "邀请链接已发送", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(InviteFriends.this, "邀请失败", Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	/**
	 * Works like shareToWX but for QQ, with the landing page also set as the target URL; only
	 * status 200 gives feedback, and other results show nothing.
	 */
	public void shareToQQ(String title, String msg, String click_url) {
		mController.getConfig().supportQQPlatform(InviteFriends.this, false,
				click_url);
		UMImage logo = new UMImage(InviteFriends.this, R.drawable.ic_launcher);
		QQShareContent qqMedia = new QQShareContent(logo);
		qqMedia.setShareContent(msg);
		qqMedia.setTitle(title);
		qqMedia.setTargetUrl(click_url);
		mController.setShareMedia(qqMedia);
		mController.postShare(InviteFriends.this, SHARE_MEDIA.QQ,
				new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1,
							SocializeEntity arg2) {
						if (arg1 == 200) {
							Toast.makeText(InviteFriends.this, "分享成功", Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

}
