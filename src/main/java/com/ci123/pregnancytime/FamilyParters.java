/*
 * Shows the family members of the baby stored under "hasbaby": a father card, a mother card, a
 * grid of missing relations and a list of other joined members. initView first renders any cached
 * group JSON for this baby. getFamily then fetches that JSON on a background thread, saves it and
 * posts it to the handler, which renders it again or shows a network toast. The invite button, the
 * empty slots and the grid open the invite screen only when the stored baby_permissions value is
 * "3". Tapping a member opens their details, and an edit or delete result from there triggers
 * another fetch.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.adapter.FamilyGridAdapter;
import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.imageloader.ImageLoaderNew;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyParters extends BaseActivity implements View.OnTouchListener,View.OnClickListener{
	private ImageLoaderNew imageLoaderTest;
	private GridView lastGrid;
	private LinearLayout back_btn_layout;
	private LinearLayout mmN;
	private LinearLayout bbN;
	private ImageView back_btn;
	private ImageView mmHead;
	private ImageView bbHead;
	private TextView mmNum;
	private TextView bbNum;
	private TextView mmDate;
	private TextView bbDate;
	private TextView inviteBtn;
	
	private ImageView mmHost;
	private ImageView bbHost;
	
	private ImageView mmWo;
	private ImageView bbWo;
	
	private FrameLayout bbY;
	private FrameLayout mmY;
	
	private LinearLayout mainView;
	private LinearLayout joinMembers;
	private LayoutInflater layoutInflater;
	
	private String babyId = "0";
	private String qqUid = "0";
	private String admin = "0";
	private FamilyGridAdapter familyGridAdapter;
	/**
	 * Relation ids from "last" other than 1 and 2; shared with the grid adapter and refilled in
	 * place.
	 */
	private List<Integer> newList = new ArrayList<Integer>();
	/**
	 * Set when initView found cached data, so the first getFamily skips the progress dialog.
	 */
	private boolean hasCache = false;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_familyparters);
		imageLoaderTest = ImageLoaderNew.getInstance(this);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created before initView because initView ends by calling getFamily, which may show this
		// dialog.
		progressDialog = new ProgressDialog(this);
		initView();
	}
	private ProgressDialog progressDialog;
	
	private void initView(){
		babyId = Utils.getSharedPreferencesDefault(this, "hasbaby", "0");
		qqUid = Utils.getSharedPreferencesDefault(this, "qq_uid", "0");
		// The permission value is stored per baby, keyed by babyId.
		admin = Utils.getBabySharedPreferencesDefault(this, babyId, "baby_permissions", "0");
		
		mmY = (FrameLayout)findViewById(R.id.mm_y);
		mmWo = (ImageView)findViewById(R.id.mm_wo);
		mmHost = (ImageView)findViewById(R.id.mm_host);
		mmN = (LinearLayout)findViewById(R.id.mm_n);
		bbY = (FrameLayout)findViewById(R.id.bb_y);
		bbWo = (ImageView)findViewById(R.id.bb_wo);
		bbHost = (ImageView)findViewById(R.id.bb_host);
		bbN = (LinearLayout)findViewById(R.id.bb_n);
		
		back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
		
		mainView = (LinearLayout)findViewById(R.id.main_view);
		joinMembers = (LinearLayout)findViewById(R.id.join_members);
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		inviteBtn = (TextView)findViewById(R.id.invite_btn);
		lastGrid = (GridView)findViewById(R.id.last_members);
		
		mmHead = (ImageView)findViewById(R.id.mm_head);
		bbHead = (ImageView)findViewById(R.id.bb_head);
		mmNum = (TextView)findViewById(R.id.mm_num);
		bbNum = (TextView)findViewById(R.id.bb_num);
		mmDate = (TextView)findViewById(R.id.mm_date);
		bbDate = (TextView)findViewById(R.id.bb_date);
		
		back_btn_layout.setOnTouchListener(this);
		lastGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); 
		lastGrid.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		familyGridAdapter = new FamilyGridAdapter(this, newList);
	    lastGrid.setAdapter(familyGridAdapter);
	    lastGrid.setVisibility(View.VISIBLE);
		// Any other permission value hides the invite button and leaves the empty slots and the
		// grid without click handlers.
		if(admin.equals("3")){
			inviteBtn.setOnClickListener(this);
			mmN.setOnClickListener(this);
			bbN.setOnClickListener(this);
			
			lastGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// Every grid cell opens the same invite code, 100, whichever relation was
					// tapped.
					goInvite(100);
				}
			});
			
			inviteBtn.setVisibility(View.VISIBLE);
		}else{
			inviteBtn.setVisibility(View.GONE);
		}
		
		// The cache file is per baby; when it exists the screen shows data at once, and the fetch
		// below replaces it.
		JSONObject jsonobj = HttpUtils.readJsonData(this, "baby_family_"+babyId+".txt");
		if(jsonobj!=null){
			hasCache = true;
			updateViews(jsonobj);
		}
		getFamily();
	}
	
	private void getFamily(){
		if(!hasCache){
			progressDialog.setMessage("正在获取亲友信息~");
			progressDialog.show();
		}
		// Reset so later calls, such as after returning from RelationInfo, show the progress
		// dialog.
		hasCache = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonobj = HttpUtils.getHttpJsonObject("http://www.babyapp.example/ios/time/group.php"+"?baby_id="+babyId);
				// The response is passed to saveJsonData even when it is null; the message code is
				// 1 for a response and 2 for null.
				HttpUtils.saveJsonData(FamilyParters.this, "baby_family_"+babyId+".txt", jsonobj);
				Message msg = handler.obtainMessage(jsonobj!=null ? 1 : 2);
				msg.obj = jsonobj;
				msg.sendToTarget();
			}
		}).start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					updateViews((JSONObject)msg.obj);
					break;
				case 2:
					progressDialog.dismiss();
					Toast.makeText(FamilyParters.this, "网络不给力，请检查网络", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.back_btn_layout:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
					onBackPressed();
				}
				break;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// The number passed to goInvite reaches InviteFriends as "invit_id": 100 for the button, 2
		// for the empty mother slot and 1 for the empty father slot.
		switch (v.getId()) {
			case R.id.invite_btn:
				goInvite(100);
				break;
			case R.id.mm_n:
				goInvite(2);
				break;
			case R.id.bb_n:
				goInvite(1);
				break;
		}
	}
	
	/**
	 * Builds every member view from one group object with the keys "other", "last", "father" and
	 * "mother". Ids in "last" mark empty slots: 1 hides the father card and shows its empty slot,
	 * 2 does the same for the mother, and any other id goes to the grid. For last = [1, 5], the
	 * father slot shows bbN, the mother card is filled and the grid shows one cell for 5.
	 */
	private void updateViews(JSONObject jsonobj){
		JSONArray otherJsonArray = null;
		JSONArray lastJsonArray = null;
		boolean hasMother = true;
		boolean hasFather = true;
		try {
			otherJsonArray = jsonobj.getJSONArray("other");
			lastJsonArray = jsonobj.getJSONArray("last");
			// Cleared first because this can run twice, once from the cache and once from the
			// network.
			newList.clear();
			int len = lastJsonArray.length();
			if(len > 0){
				for (int i= 0; i<len; i++) {
					int relateId = lastJsonArray.getInt(i);
					if(relateId == 1){
						hasFather = false;
					}else if(relateId == 2){
						hasMother = false;
					}else{
						newList.add(relateId);
					}
				}
			}
			familyGridAdapter.notifyDataSetChanged();
			// Father data fills the bb views and mother data fills the mm views.
			if(hasFather){
				JSONObject jsonObject = jsonobj.getJSONObject("father");
				imageLoaderTest.displayImage(jsonObject.getString("avatar"), bbHead, R.drawable.addbaby_info_default_head, true, false, 0);
				bbNum.setText("来过"+jsonObject.getString("visit_time")+"次");
				bbDate.setText("最近: "+jsonObject.getString("last_visit"));
				bbY.setVisibility(View.VISIBLE);
				bbN.setVisibility(View.GONE);
				
				// The wo marker shows only on the current user's own card, and the host marker
				// only when is_create is "1".
				if(jsonObject.getString("user_id").equals(qqUid)){
					bbWo.setVisibility(View.VISIBLE);
				}else{
					bbWo.setVisibility(View.GONE);
				}
				
				if(jsonObject.getString("is_create").equals("1")){
					bbHost.setVisibility(View.VISIBLE);
				}else{
					bbHost.setVisibility(View.GONE);
				}
				
				final String getName = jsonObject.getString("name");
				final String getNick = jsonObject.getString("nickname");
				final String getUid = jsonObject.getString("user_id");
				final String getReid = jsonObject.getString("relate_id");
				
				// The fields are copied into final locals so each listener opens the details of
				// its own member.
				bbY.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						goInfo(getUid,getName,getNick,getReid);
					}
				});
			}else{
				bbY.setVisibility(View.GONE);
				bbN.setVisibility(View.VISIBLE);
			}
			if(hasMother){
				JSONObject jsonObject = jsonobj.getJSONObject("mother");
				imageLoaderTest.displayImage(jsonObject.getString("avatar"), mmHead, R.drawable.addbaby_info_default_head, true, false, 0);
				mmNum.setText("来过"+jsonObject.getString("visit_time")+"次");
				mmDate.setText("最近: "+jsonObject.getString("last_visit"));
				mmY.setVisibility(View.VISIBLE);
				mmN.setVisibility(View.GONE);
				
				if(jsonObject.getString("user_id").equals(qqUid)){
					mmWo.setVisibility(View.VISIBLE);
				}else{
					mmWo.setVisibility(View.GONE);
				}
				if(jsonObject.getString("is_create").equals("1")){
					mmHost.setVisibility(View.VISIBLE);
				}else{
					mmHost.setVisibility(View.GONE);
				}
				final String getName = jsonObject.getString("name");
				final String getNick = jsonObject.getString("nickname");
				final String getUid = jsonObject.getString("user_id");
				final String getReid = jsonObject.getString("relate_id");
				
				mmY.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						goInfo(getUid,getName,getNick,getReid);
					}
				});
			}else{
				mmY.setVisibility(View.GONE);
				mmN.setVisibility(View.VISIBLE);
			}
			
			// Rows from an earlier render are removed so a second call does not duplicate members;
			// when "other" is empty, the container keeps its earlier visibility.
			joinMembers.removeAllViews();
			if(otherJsonArray.length()>0){
				View vi;
				for(int i = 0; i<otherJsonArray.length(); i++){
					// Each member gets its own inflated row, with name and nickname joined by a
					// space.
					vi = layoutInflater.inflate(R.layout.family_item, null);
					ImageView head = (ImageView)vi.findViewById(R.id.other_head);
					ImageView itemWo = (ImageView)vi.findViewById(R.id.item_wo);
					ImageView itemHost = (ImageView)vi.findViewById(R.id.item_host);
					TextView name = (TextView)vi.findViewById(R.id.other_name);
					TextView dated = (TextView)vi.findViewById(R.id.other_log);
					JSONObject jsonObject = (JSONObject) otherJsonArray.get(i);
					imageLoaderTest.displayImage(jsonObject.getString("avatar"), head, R.drawable.addbaby_info_default_head, true, false, 0);
					name.setText(jsonObject.getString("name")+" "+jsonObject.getString("nickname"));
					dated.setText("来过"+jsonObject.getString("visit_time")+"次 最近: "+jsonObject.getString("last_visit"));
					
					if(jsonObject.getString("user_id").equals(qqUid)){
						itemWo.setVisibility(View.VISIBLE);
					}else{
						itemWo.setVisibility(View.GONE);
					}
					
					if(jsonObject.getString("is_create").equals("1")){
						itemHost.setVisibility(View.VISIBLE);
					}else{
						itemHost.setVisibility(View.GONE);
					}
					
					final String getName = jsonObject.getString("name");
					final String getNick = jsonObject.getString("nickname");
					final String getUid = jsonObject.getString("user_id");
					final String getReid = jsonObject.getString("relate_id");
					
					vi.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							goInfo(getUid,getName,getNick,getReid);
						}
					});
					
					joinMembers.addView(vi);
				}
				joinMembers.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mainView.setVisibility(View.VISIBLE);
	}
	
	private void goInvite(int id){
		Intent intent = new Intent(FamilyParters.this,InviteFriends.class);
		Bundle bundle = new Bundle();
		bundle.putInt("invit_id", id);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * Started with request code 1, which onActivityResult checks for edit_success or del_success
	 * before fetching again.
	 */
	private void goInfo(String uid,String name,String nick,String reid){
		Intent intent = new Intent(this,RelationInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString("get_name", name);
		bundle.putString("get_nick", nick);
		bundle.putString("get_uid", uid);
		bundle.putString("get_reid", reid);
		intent.putExtras(bundle);
		startActivityForResult(intent,1);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results with no Intent or no extras are ignored.
		if(requestCode == 1 && intent!=null && intent.getExtras()!=null){
			if(intent.getIntExtra("edit_success", 0) == 1 ||
					intent.getIntExtra("del_success", 0) == 1)
			getFamily();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, and the right-slide animation replaces the default exit.
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
