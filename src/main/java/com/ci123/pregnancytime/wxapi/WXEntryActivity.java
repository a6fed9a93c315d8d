package com.ci123.pregnancytime.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ci123.pregnancytime.Splash;
import com.ci123.pregnancytime.utils.Utils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's entry into the app. An invite sent by InviteFriends carries its code (e.g. "F1234")
 * as the extInfo of a WXAppExtendObject; it is saved as "wx_code", which the timeline checks on
 * start, and the app is opened.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
		wxapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		if (req instanceof ShowMessageFromWX.Req) {
			WXAppExtendObject appdata = (WXAppExtendObject) ((ShowMessageFromWX.Req) req).message.mediaObject;
			Utils.saveSharedPreferences(this, "wx_code", appdata.extInfo);
			startActivity(new Intent(this, Splash.class));
		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
	}
}
