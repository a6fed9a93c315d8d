/*
 * Lets a user type an invitation code, checks it against a remote endpoint and hands the outcome
 * back to the caller. A touch on the verify label reads the field and, when it is not empty, calls
 * checkInputCode. That method shows a progress dialog and fetches JSON on a background thread. The
 * result travels in message 1 to the handler on the main thread, which dismisses the dialog,
 * stores the returned id on success and finishes. Both exits, back and success, go through goBack,
 * which gives result code 1 with a check_success extra of 0 or 1.
 */
package com.ci123.pregnancytime;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InputInvitationCode extends BaseActivity implements View.OnTouchListener{
	private LinearLayout back_btn_layout;
	private ImageView back_btn;
	private TextView top_title;
	private ProgressDialog progressDialog;
	private TextView yanzheng;
	private EditText code;
	/**
	 * Defaults to "0" and is replaced from preferences in initView; it becomes the user_id
	 * parameter of the request.
	 */
	private String qq_uid = "0";
	/**
	 * Set to 1 only after a successful check, so a back press before success reports 0 through
	 * goBack.
	 */
	private int checkSuccess=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputinvitationcode);
		progressDialog =new ProgressDialog(this);
		initView();
		
	}
	
	private void initView(){
		qq_uid = Utils.getSharedPreferencesDefault(InputInvitationCode.this, "qq_uid", "0");
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		top_title = (TextView) findViewById(R.id.top_title);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		yanzheng = (TextView) findViewById(R.id.yanzheng);
		code = (EditText) findViewById(R.id.code);
		
		top_title.setText("收到邀请");
		
		back_btn_layout.setVisibility(View.VISIBLE);

		back_btn_layout.setOnTouchListener(this);
		yanzheng.setOnTouchListener(this);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {				
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));				
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));					
				onBackPressed();
			}
			break;
		case R.id.yanzheng:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {			
				yanzheng.setBackgroundDrawable(getResources().getDrawable(R.drawable.invite_code_yanzheng_bg2));				
			}
			else if(event.getAction() == MotionEvent.ACTION_UP){
				yanzheng.setBackgroundDrawable(getResources().getDrawable(R.drawable.invite_code_yanzheng_bg));		
				String codeStr=code.getText().toString();
				if(TextUtils.isEmpty(codeStr)){
					ToastUtils.getInstance().showToast(InputInvitationCode.this, "您还未输入邀请码哦~", Toast.LENGTH_SHORT);
				}else{
					checkInputCode(codeStr);
				}
			}	
			break;				
		}
		// Returning true consumes ACTION_DOWN, so the same listener also receives ACTION_UP, where
		// the action runs; the lift point is not checked against the view.
		return true;	
	}
	
	private void checkInputCode(final String code){
		progressDialog.setMessage("正在验证邀请码~");
		progressDialog.show();
		
		// The HTTP call stays off the main thread, and only the handler touches views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The invite code is user input, so it is encoded before going into the query string
				String encodedCode = code;
				try {
					encodedCode = URLEncoder.encode(code, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String myURL = "http://api.example/ios/time/invite.php?user_id="+qq_uid+"&invite_id="+encodedCode;

				JSONObject jsonObject = null;
				jsonObject = HttpUtils.getHttpJsonObject(myURL);

				// Every answer, even none, posts message 1, whose handler dismisses the progress dialog.
				Message msg = handler.obtainMessage(1);
				msg.obj = jsonObject;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may update the dialog and toasts.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Dismissed first, so the dialog closes on a network failure and on a parse error
				// alike.
				progressDialog.dismiss();
				JSONObject jsonObject = (JSONObject) msg.obj;
				if (jsonObject == null) {
					Toast.makeText(InputInvitationCode.this, "网络不给力，请检查网络", Toast.LENGTH_SHORT).show();
					break;
				}
				// All three keys must be present even when the check fails; if one is missing,
				// getString throws, the catch only logs, and the user sees no message.
				try {
					String ret = jsonObject.getString("ret");
					String babyId = jsonObject.getString("data");
					String errorsString = jsonObject.getString("error");
					
					if(ret.equals("1")){
						// Stores the returned data under "hasbaby", the key InviteFriends reads as
						// the current baby id.
						Utils.saveSharedPreferences(InputInvitationCode.this, "hasbaby", babyId);
						Toast.makeText(InputInvitationCode.this, "验证成功", Toast.LENGTH_SHORT).show();
						checkSuccess=1;
						goBack();
					}else{
						Toast.makeText(InputInvitationCode.this, errorsString, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			} 
		};
	};
	
	@Override
	public void onBackPressed(){
		goBack();
	}
	/**
	 * Reuses the launching intent as the result; overridePendingTransition follows finish so the
	 * slide-out animation applies to this exit.
	 */
	private void goBack(){
		Intent intent = getIntent();
		intent.putExtra("check_success", checkSuccess);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
