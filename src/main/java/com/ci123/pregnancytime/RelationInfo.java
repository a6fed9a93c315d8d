/*
 * Shows one person's relation to the current baby (relation name and nickname) and lets the user
 * change or delete it on the server. onCreate calls initView, which reads the baby, user and host
 * ids from shared preferences and the original values from the launching intent, then shows the
 * edit and delete buttons according to who is viewing. Choosing a relation in RelationList or
 * typing a nickname only changes the working copies; checkInfo validates them before saveInfo
 * uploads them. Network calls run on worker threads and report back through the handler, which
 * closes the screen with edit_success or del_success flags for the caller.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.mywidget.MyDialog;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.UploadUtil;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationInfo extends BaseActivity implements View.OnTouchListener, View.OnClickListener{
	private LinearLayout back_btn_layout, nameBtn, nickBtn;
	private ImageView back_btn, right1, right2;
	private TextView reName, reNick, editBtn, delBtn;
	private ProgressDialog progressDialog;
	/**
	 * The get* values are the originals from the intent, and the set* values are working copies
	 * that edits overwrite. checkInfo compares the two sets to detect a change, and the ids
	 * default to "0" until initView fills them.
	 */
	private String getName, getNick, getReid, setName, setNick, setReid, 
	babyId = "0", admin = "0", getUid = "0", qq_uid = "0", hostUId = "0";
	private List<String> path_list = new ArrayList<String>();
	/**
	 * These flags are returned to the caller in onBackPressed; the handler sets one of them to 1
	 * just before closing.
	 */
	private int editSuccess = 0, delSuccess = 0;//0：没有更改；1:修改成功
	private MyDialog myDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relation_info);
		
		progressDialog = new ProgressDialog(RelationInfo.this);
		
		initView();
	}

	private void initView() {
		babyId = Utils.getSharedPreferencesDefault(RelationInfo.this, "hasbaby", "0");
		qq_uid = Utils.getSharedPreferencesDefault(RelationInfo.this, "qq_uid", "0");
		admin = Utils.getBabySharedPreferencesDefault(RelationInfo.this, babyId, "baby_permissions", "0");
		hostUId = Utils.getBabySharedPreferencesDefault(RelationInfo.this, babyId, "baby_host", "0");
		getName = getIntent().getStringExtra("get_name");
		getNick = getIntent().getStringExtra("get_nick");
		getUid = getIntent().getStringExtra("get_uid");
		getReid = getIntent().getStringExtra("get_reid");
		setName = getName;
		setNick = getNick;
		setReid = getReid;
		
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		nameBtn = (LinearLayout) findViewById(R.id.name_btn);
		nickBtn = (LinearLayout) findViewById(R.id.nick_btn);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		right1 = (ImageView) findViewById(R.id.right1);
		right2 = (ImageView) findViewById(R.id.right2);
		editBtn = (TextView) findViewById(R.id.edit_btn);
		delBtn = (TextView) findViewById(R.id.del_btn);
		reName = (TextView) findViewById(R.id.re_name);
		reNick = (TextView) findViewById(R.id.re_nick);
		reName.setText(getName);
		reNick.setText(getNick);
		back_btn_layout.setOnTouchListener(RelationInfo.this);
		delBtn.setOnClickListener(RelationInfo.this);
		editBtn.setOnClickListener(RelationInfo.this);
		
		// Only the baby's host can delete, and never their own entry: the button shows when the
		// viewer is the host and the shown user is someone else.
		if(hostUId.equals(qq_uid) && !getUid.equals(qq_uid)){
			delBtn.setVisibility(View.VISIBLE);
		}else{
			delBtn.setVisibility(View.GONE);
		}
		
		// Editing is allowed to the host or to the shown user themselves. Only in that case do the
		// name and nickname rows get click listeners and arrow icons.
		if(!hostUId.equals(qq_uid) && !getUid.equals(qq_uid)){
			editBtn.setVisibility(View.GONE);
		}else{
			editBtn.setVisibility(View.VISIBLE);
			nameBtn.setOnClickListener(RelationInfo.this);
			nickBtn.setOnClickListener(RelationInfo.this);
			right1.setVisibility(View.VISIBLE);
			right2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_btn:
			checkInfo();
			break;
		case R.id.name_btn://关系
			Intent intent = new Intent(RelationInfo.this, RelationList.class);
			// Request code 1 is what onActivityResult checks to take the chosen relation.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.nick_btn://昵称
			showEditDialog();
			break;
		case R.id.del_btn:
			makeSure();
			break;
		}
	}
	
	/**
	 * 验证删除
	 */
	private void makeSure() {
		myDialog = new MyDialog(RelationInfo.this, R.style.myDialog);
		myDialog.setMyText("确定删除该关系？");
		myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {
			
			@Override
			public void onClick(View v, TextView et) {
				switch (v.getId()) {
				case R.id.dialog_ok:
					progressDialog.setMessage("删除中~");
					progressDialog.show();
					// The request runs off the main thread. The result goes to the handler as what
					// 2 (deleted) or 10 (failed), with the response attached.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String url = "http://www.babytime.example/ios/time/baby_del.php" 
									+ "?user_id=" + getUid + "&baby_id=" + babyId;
							JSONObject jo = HttpUtils.getHttpJsonObject(url);
							
							Message msg = Message.obtain();
							// optString gives an empty string when "ret" is absent, so a response
							// without "ret" counts as a failure, like a null one.
							msg.what = jo != null && "1".equals(jo.optString("ret")) ? 2 : 10;
							msg.obj = jo;
							handler.sendMessage(msg);
						}
					}).start();
					break;
				}
			}
		});
		myDialog.show();
	}
	
	/**
	 * 验证填写
	 */
	private void checkInfo() {
		// The checks run in order: empty fields, then no change at all, then a relation id still
		// at "0". Only input that passes all three is sent.
		if(setName.length() == 0 || setNick.length() == 0){
			Toast.makeText(RelationInfo.this, "关系、昵称不能为空！", Toast.LENGTH_SHORT).show();
		}else{
			if(setName.equals(getName) && setNick.equals(getNick) && setReid.equals(getReid)){
				Toast.makeText(RelationInfo.this, "关系没有变化！", Toast.LENGTH_SHORT).show();
			}else{
				if(setReid.equals("0")){
					Toast.makeText(RelationInfo.this, "请选择关系！", Toast.LENGTH_SHORT).show();
				}else{
					saveInfo();
				}
			}
		}
	}
	
	/**
	 * 保存关系信息
	 */
	private void saveInfo() {
		progressDialog.setMessage("正在保存关系信息~");
		progressDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// All five form fields come from the working copies, so anything picked or typed
				// since opening is what gets saved.
				Map<String,String> fields = new HashMap<String, String>();
				fields.put("user_id", getUid);
				fields.put("baby_id", babyId);
				fields.put("relate_id", setReid);
				fields.put("name", setName);
				fields.put("nickname", setNick);
				JSONObject jo = UploadUtil.upload("http://www.babytime.example/ios/time/relate_change.php", fields, path_list);
				path_list.clear();
				try {
					// getString throws when "ret" is missing. The catch below still sends what 10,
					// so the progress dialog is always dismissed.
					if (jo == null || !jo.getString("ret").equals("1")) {
						Message msg = Message.obtain();
						msg.what = 10;
						msg.obj = jo;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = jo;
						handler.sendMessage(msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(10, jo).sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Message codes: 1 means the save succeeded, 2 means the delete succeeded, and 10 means
	 * failure. Success cases set their flag and leave through onBackPressed so the caller receives
	 * it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				Toast.makeText(RelationInfo.this, "修改成功", Toast.LENGTH_SHORT).show();
				editSuccess = 1;
				onBackPressed();
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(RelationInfo.this, "删除成功", Toast.LENGTH_SHORT).show();
				delSuccess = 1;
				onBackPressed();
				break;
			case 10:
				progressDialog.dismiss();
				// no response from the server, nothing to show
				if (msg.obj == null) {
					break;
				}
				// The server's "error" text is shown. If that key is absent, getString throws and
				// a generic network message is shown instead.
				try {
					Toast.makeText(RelationInfo.this, ((JSONObject)msg.obj).getString("error"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RelationInfo.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.back_btn_layout:
			// The pressed drawable shows on ACTION_DOWN. The normal drawable comes back and the
			// screen closes only on ACTION_UP.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
				onBackPressed();
			}
			
			break;
		}
		// Returning true consumes the touch, so the layout keeps receiving the later ACTION_UP
		// after ACTION_DOWN.
		return true;
	}
	
	/**
	 * 弹出昵称输入对话框
	 */
	private void showEditDialog() {
		myDialog = new MyDialog(RelationInfo.this, R.style.myDialog);
		myDialog.setMyTitle("输入您的昵称");
		myDialog.setMyEditer("可以是宝宝对您的称呼");
		myDialog.setMyDialogClickListener(new MyDialog.MyDialogClickListener() {
			
			@Override
			public void onClick(View v, TextView et) {
				switch (v.getId()) {
				case R.id.dialog_ok:
					String nick = et.getText().toString().trim();
					// An empty or all-space entry returns early, so the working nickname stays as
					// it was.
					if (TextUtils.isEmpty(nick)) {
						Toast.makeText(RelationInfo.this, "昵称不可为空，请重新输入", Toast.LENGTH_SHORT).show();
						return;
					}
					reNick.setText(nick);
					// This only updates the working copy; nothing is sent until the edit button
					// runs checkInfo.
					setNick = nick;
					break;
				}
			}
		});
		myDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// resultCode is not checked (RelationList returns 11). Leaving RelationList without a
		// choice returns empty strings, which this nickname test filters out.
		if(requestCode == 1 && data.getStringExtra("relationNickname").trim().length()>0){//关系
			setNick = data.getStringExtra("relationNickname");
			setName = data.getStringExtra("relationName");
			setReid = data.getStringExtra("relationId");
			reName.setText(setName);
			reNick.setText(setNick);
			// Validating right away means that picking a different relation saves at once, without
			// pressing the edit button.
			checkInfo();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// The launching intent is reused as the result, so the caller gets back its own extras
		// plus the two flags.
		intent.putExtra("edit_success", editSuccess);
		intent.putExtra("del_success", delSuccess);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
