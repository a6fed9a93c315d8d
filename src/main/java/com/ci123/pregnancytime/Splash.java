/*
 * Shows a launch screen for three seconds and then opens Home or Guide, chosen by message code.
 * Message 1 (Home) is sent only when a stored uid exists and the saved isFirstIn value equals the
 * current version name; any other case sends 2 (Guide). Before routing, the handler adds a
 * launcher shortcut unless the "create_logo_ok" flag is already saved.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.home.Home;
import com.ci123.pregnancytime.utils.Utils;


public class Splash extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		initView();
	}

	public void initView() {
		String isFirstIn = Utils.getSharedPreferences(Splash.this, "isFirstIn");
		String version = Utils.getVersionName(Splash.this);
		String uid = Utils.getSharedPreferencesDefault(Splash.this, "uid", "");
		
		// Posted on the screen's own handler, which onDestroy empties if the user leaves first.
		handler.postDelayed(new Runnable() {
			public void run() {
				
				// A uid of "0" or an empty one always leads to Guide, whatever the version.
				if("0".equals(uid) || uid.length()<=0){
					Splash.this.handler.sendEmptyMessage(2);
				}else{
					// isFirstIn holds a version name, so Home opens only when it matches the
					// version installed now.
					if(isFirstIn.equals(version)){
						Splash.this.handler.sendEmptyMessage(1);
					}else{
						Splash.this.handler.sendEmptyMessage(2);
					}
				}
			}
		}, 3000);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Checked on each message, but the flag saved at the end of addShortcutToDesktop stops
			// repeats.
			if (!"create_logo_ok".equals(Utils.getSharedPreferences(Splash.this, "create_logo_ok"))) {
				addShortcutToDesktop();
			}
			switch (msg.what) {
			case 1:
				Intent it = new Intent(Splash.this, Home.class);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_out_slow);
				break;
			case 2:
				Intent it2 = new Intent(Splash.this, Guide.class);
				startActivity(it2);
				finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_out_slow);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	private void addShortcutToDesktop() {
		// The uninstall broadcast goes first, so a shortcut with the same name is removed before
		// the new one is added.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
	   
	    // getLocalClassName is relative to the package, so this names this activity's full class.
	    String appClass = getPackageName() + "." + getLocalClassName();  
		ComponentName comp_tmp=new ComponentName(getPackageName(), appClass);
		Intent intent_tmp=new Intent(Intent.ACTION_MAIN).setComponent(comp_tmp);
		
	    intent_tmp.addCategory(Intent.CATEGORY_LAUNCHER);

	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent_tmp);  
	    shortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		sendBroadcast(shortcut);
		
		Intent shortcut1 = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// duplicate false asks the launcher not to add a second shortcut with the same name.
		shortcut1.putExtra("duplicate", false);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_NAME,
		getString(R.string.app_name));
		ShortcutIconResource iconRes = ShortcutIconResource.fromContext(Splash.this, R.drawable.ic_launcher);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		String app = getPackageName() + "." + getLocalClassName();
		ComponentName comp = new ComponentName(getPackageName(), app);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcut1.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		
		sendBroadcast(shortcut1);
		
		// The flag is saved once both broadcasts are sent, whether or not the launcher acted on
		// them.
		Utils.saveSharedPreferences(Splash.this, "create_logo_ok", "create_logo_ok");
	}

}
