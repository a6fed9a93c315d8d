/*
 * Lets the user enter a custom relation name and nickname and returns them to the calling screen.
 * The relation id, name and nickname arrive as the extras get_id, get_name and get_nick and
 * prefill the two fields. Saving requires both trimmed fields to be non-empty and returns them
 * together with the id. Backing out returns the same three extras as empty strings. Both paths use
 * result code 1, so only the extras tell them apart.
 */
package com.ci123.pregnancytime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OtherRelation extends Activity implements View.OnTouchListener{

	private LinearLayout back_btn;
	private ImageView back_img;
	private TextView save_btn;
	private TextView top_title;
	private EditText editRealtion;
	private EditText editNick;


	private String setId = "";
	private String setName = "";
	private String setNick = "";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_relation);
		// get_id must be present, because setId.equals below is called on it directly.
		setId = getIntent().getStringExtra("get_id");
		setName = getIntent().getStringExtra("get_name");
		setNick = getIntent().getStringExtra("get_nick");

		back_btn = (LinearLayout) findViewById(R.id.back_btn_layout);
		back_img = (ImageView) findViewById(R.id.back_btn);
		top_title = (TextView) findViewById(R.id.top_title);
		
		save_btn = (TextView) findViewById(R.id.save_btn);
		editRealtion = (EditText) findViewById(R.id.edit_relation);
		editNick = (EditText) findViewById(R.id.edit_nick);

		editRealtion.setText(setName);
		editNick.setText(setNick);
		
		// Only id "100" leaves the relation field editable; any other id locks it to the passed
		// name, while the nickname stays editable.
		if(!setId.equals("100")){
			editRealtion.setFocusable(false);
		}
		
		top_title.setText("其他关系");
		
		back_btn.setOnTouchListener(this);
	    save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The trimmed values are copied back into setName and setNick, so input made only
				// of spaces counts as empty.
				setName=editRealtion.getText().toString().trim();
				setNick=editNick.getText().toString().trim();
				
				if(setName.length()>0 && setNick.length()>0){
					Intent intent = getIntent();
					intent.putExtra("relationNickname", setNick);
					intent.putExtra("relationName", setName);
					intent.putExtra("relationId", setId);
					setResult(1, intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);					
				}else{
					Toast.makeText(OtherRelation.this, "关系和昵称不能为空", Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
	}
	


	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		switch (arg0.getId()) {
		case R.id.back_btn_layout:
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				back_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));				
			}
			else if(arg1.getAction() == MotionEvent.ACTION_UP){
				back_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));				
				onBackPressed();
			}
			break;
		}
		return true;	
	}
	
	@Override
	public void onBackPressed(){
		Intent intent = getIntent();
		intent.putExtra("relationNickname", "");
		intent.putExtra("relationName", "");
		intent.putExtra("relationId", "");
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
