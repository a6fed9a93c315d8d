/*
 * Lets the user pick a relation and returns the chosen relation id, name and nickname to the
 * activity that started it. Each list row, or the separate "other" row, opens OtherRelation for
 * result with a preset id and names. A result from it with a non-empty nickname is stored and
 * passed straight back through goBack. Pressing back also goes through goBack, so the caller
 * always gets the three extras, left empty if nothing was chosen.
 */
package com.ci123.pregnancytime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ci123.pregnancytime.adapter.RelationListAdapter;

/**
 * 选择关系
 */
public class RelationList extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener{

	private ListView listView;
	private RelativeLayout other;
	private TextView top_title;
	private ImageView back_btn;
	private LinearLayout back_btn_layout;
	/**
	 * There are 18 labels, and a row's position plus one is the id sent to OtherRelation, giving
	 * ids 1 to 18.
	 */
	private String[] relationList = new String[]{"爸爸","妈妈", "爷爷","奶奶",
			"外公","外婆", 
			"舅舅","舅妈", "姨夫","姨妈",
			"姑父","姑妈", "叔叔","阿姨",
			"哥哥","姐姐","干爸","干妈"};
	/**
	 * These stay as empty strings unless OtherRelation returns a nickname, which is how the caller
	 * tells that nothing was chosen.
	 */
	private String seName = "", seId = "", seNick = "";
	private int GET_RELATION_RESULT_CODE = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relationlist);
		
		initView();
	}
	private void initView() {
		listView = (ListView) findViewById(R.id.relationship);
		other = (RelativeLayout) findViewById(R.id.other);
		back_btn_layout = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		
		RelationListAdapter adapter = new RelationListAdapter(RelationList.this, relationList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(RelationList.this);
		
		back_btn_layout.setVisibility(View.VISIBLE);
		top_title.setText("选择关系");
		
		back_btn_layout.setOnTouchListener(RelationList.this);
		
		other.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RelationList.this, OtherRelation.class);
				Bundle bundle = new Bundle();
				// The free-form row sends id "100" with an empty name and nickname, which sets it
				// apart from the 1 to 18 range of the list rows.
				bundle.putString("get_id", 100+"");
				bundle.putString("get_name", "");//关系
				bundle.putString("get_nick", "");//昵称
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.back_btn_layout:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				back_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
				onBackPressed();
			}
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView tvRelation = (TextView) view.findViewById(R.id.relation);
		Intent intent = new Intent(RelationList.this, OtherRelation.class);
		Bundle bundle = new Bundle();
		// For example, tapping the third row, "爷爷", gives position 2 and sends get_id "3", with
		// that label as both the name and the nickname.
		bundle.putString("get_id", (position+1)+"");
		bundle.putString("get_name", tvRelation.getText().toString());//关系
		bundle.putString("get_nick", tvRelation.getText().toString());//昵称
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with a non-blank nickname is accepted; anything else leaves this
		// screen open for another choice.
		if(requestCode == 1 && resultCode == 1){
			if(data.getStringExtra("relationNickname").trim().length()>0){
				seNick = data.getStringExtra("relationNickname");
				seName = data.getStringExtra("relationName");
				seId = data.getStringExtra("relationId");
				goBack();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is routed through goBack so that a result is always set, even when nothing was
		// selected.
		goBack();
	}
	
	private void goBack() {
		Intent intent = getIntent();
		intent.putExtra("relationNickname", seNick);
		intent.putExtra("relationName", seName);
		intent.putExtra("relationId", seId);
		setResult(GET_RELATION_RESULT_CODE, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
