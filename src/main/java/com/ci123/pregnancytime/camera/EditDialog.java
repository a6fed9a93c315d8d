/*
 * Full-screen activity that prefills a text field from the launching intent's "value" extra and
 * opens the soft keyboard shortly after layout. Tapping OK returns result code 1 with the caller's
 * "tag" extra and the trimmed text. Tapping cancel, the outer box or the dialog layout closes it
 * without setting a result, with a slide-down transition.
 */
package com.ci123.pregnancytime.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.utils.Utils;

public class EditDialog extends Activity implements View.OnClickListener {
	private FrameLayout rl;
	private LinearLayout dialogLayout;
	private ImageView cancelBtn;
	private ImageView okBtn;
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_edit_dialog);
		initView();
	}

	private void initView() {
		rl = (FrameLayout) findViewById(R.id.dialog_box);
		dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
		cancelBtn = (ImageView) findViewById(R.id.btn_cancel);
		edit = (EditText) findViewById(R.id.edit);
		okBtn = (ImageView) findViewById(R.id.btn_ok);
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		edit.setText(this.getIntent().getExtras().getString("value"));
		dialogLayout.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		rl.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		 edit.setFocusable(true); 
	        edit.requestFocus(); 
	        // The keyboard is requested 200 ms after focus is taken rather than immediately.
	        new Handler().postDelayed(new Runnable(){    
			    public void run() {    
			    	Utils.showInputMethod(EditDialog.this, edit, true);
			    }    
			}, 200);  
		
	}

	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.btn_ok:
			Intent intent = new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("tag", this.getIntent().getExtras().getString("tag"));
			bundle.putString("value", edit.getText().toString().trim());
			intent.putExtras(bundle);
			     // The caller's "tag" is passed back unchanged beside the new text.
			     this.setResult(1, intent);
			break;
		 }
		 // Every registered click ends the activity; only OK sets a result first.
		 this.finish();
		 this.overridePendingTransition(R.anim.normal, R.anim.push_bottom_out);
	}
 
}
