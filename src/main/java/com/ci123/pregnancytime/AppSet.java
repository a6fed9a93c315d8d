/*
 * Settings screen that shows the user's ID, app version and image-cache size, and sends each row
 * tap to its own page or action. onCreate opens the "bitmap" disk cache only to measure it, reads
 * saved preferences to decide which rows and badges show, and registers the activity as click and
 * touch listener. onClick dispatches by view id: it opens an invite page, a QQ binding login, the
 * store rating page, a contact web page or a download page, or clears the cache through MyTask.
 * Leaving through either back path returns result 1 with "res" set to changed, which
 * onActivityResult sets to 1 when a child screen reports edits.
 */
package com.ci123.pregnancytime;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.HttpUtils;
import com.ci123.pregnancytime.utils.ToastUtils;
import com.ci123.pregnancytime.utils.Utils;

import java.io.File;
import java.io.IOException;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 *设置前端页面 AppSet.java
 * */
public class AppSet extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private ImageView newVersionLogo, back;
	private TextView userId, appId, top_title, bindQQLine, qzoneBindLine, size;
	private String last_version, aidStr, bind_type, qzone_bind, uidStr,
			yunqi_id, qq_bind;
	private LinearLayout versionBtn, addressBtn, contBtn, remarkBtn,
			qzoneBindBtn, bindQQBtn, invite_friends, appRecommend,

			back_btn_layout,  size_box;
	private String qq_login = "";

	protected static final int BIND_QQ = 100;
	/**
	 * Set to 1 only in onActivityResult when a child reports res == 1, and sent back to the caller
	 * as "res" by goToBack.
	 */
	private int changed = 0;
	/**
	 * Static so one Toast is reused across calls and instances; checkYunqiId updates its text
	 * instead of stacking new toasts.
	 */
	private static Toast toast = null;
    /**
     * Assigned only when DiskLruCache.open succeeds, so it stays null if onCreate hits an
     * IOException, and MyTask checks for that.
     */
    private DiskLruCache diskLruCache;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_set);
		remarkBtn = (LinearLayout) findViewById(R.id.remark);
		versionBtn = (LinearLayout) findViewById(R.id.new_version);
		addressBtn = (LinearLayout) findViewById(R.id.address);
		bindQQBtn = (LinearLayout) findViewById(R.id.bindQQ);
		qzoneBindBtn = (LinearLayout) findViewById(R.id.Qzone_bind);
		contBtn = (LinearLayout) findViewById(R.id.connect);
		invite_friends = (LinearLayout) findViewById(R.id.invite_friends);
		appRecommend = (LinearLayout) findViewById(R.id.app_recommend);
		back_btn_layout = (LinearLayout)findViewById(R.id.back_btn_layout);
		top_title = (TextView)findViewById(R.id.top_title);
		back = (ImageView)findViewById(R.id.back_btn);
		newVersionLogo = (ImageView) findViewById(R.id.new_version_log);
		userId = (TextView) findViewById(R.id.user_id);
		appId = (TextView) findViewById(R.id.app_id);
		bindQQLine = (TextView) findViewById(R.id.bindQQLine);
		qzoneBindLine = (TextView) findViewById(R.id.Qzone_bind_line);

		size_box = (LinearLayout) findViewById(R.id.size_box);
		size = (TextView) findViewById(R.id.size);

        try {
            File cacheDir = Utils.getDiskCacheDir(this, "bitmap");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Value count 1 and a 60 MB cap (60 * 1024 * 1024 bytes); the app version code is
            // written into the cache journal, so a version change makes the library start an empty
            // cache.
            diskLruCache = DiskLruCache.open(cacheDir, getAppVersion(this), 1, 60 * 1024 * 1024L);
            long bitmapSize = diskLruCache.size();
            // Only the size is read here; delete() below still clears the closed cache's folder.
            diskLruCache.close();
            // Integer division picks the unit: 500,000 bytes gives 0 whole MB, so it shows 500000
            // / 1024 = "488 Kb"; 3,500,000 bytes gives 3, so it shows 3500000 / 1048576 = 3.34,
            // formatted as "3.3 M".
            if (bitmapSize / (1024 * 1024) == 0) {
                size.setText(String.valueOf(bitmapSize / 1024) + " Kb");
            }else {
                size.setText(String.format("%.1f", 1.0 * bitmapSize / (1024 * 1024)) + " M");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		// yunqi_id is the id that checkYunqiId and updateUserInfo use; the bindQQ branch reloads
		// it with a default of "0".
		yunqi_id = Utils.getSharedPreferences(this, "uid");
		uidStr = Utils.getSharedPreferences(this, "uid");
		aidStr = Utils.getVersionName(this);
		last_version = Utils.getSharedPreferences(this, "latest_version");
		bind_type = Utils.getSharedPreferences(this, "login");
		qzone_bind = Utils.getSharedPreferences(this, "qzone_bind");
		qq_login = Utils.getSharedPreferencesDefault(this, "qq_login", "");

		qq_bind = Utils.getSharedPreferencesDefault(this, "qq_bind", "0");
		// Either a stored qq_bind of "1" or a qq_login of "yes" hides the bind row and its
		// divider.
		if (qq_bind.equals("1") ) {// 已绑定QQ 就没有QQ绑定
			bindQQBtn.setVisibility(View.GONE);
			bindQQLine.setVisibility(View.GONE);
		}
		if ("yes".equals(qq_login)) {
			bindQQBtn.setVisibility(View.GONE);
			bindQQLine.setVisibility(View.GONE);
		}

		// The Qzone row and divider are hidden unconditionally, even though a listener is attached
		// to the row below.
		qzoneBindBtn.setVisibility(View.GONE);
		qzoneBindLine.setVisibility(View.GONE);
		// If no latest version was saved, last_version is not equal and the badge shows. The click
		// listener is attached only in this branch, so the new_version case in onClick fires only
		// when the versions differ.
		if (aidStr.equalsIgnoreCase(last_version)) {
			newVersionLogo.setVisibility(View.GONE);
		} else {
			newVersionLogo.setVisibility(View.VISIBLE);
			versionBtn.setOnClickListener(this);
		}
		String uid = Utils.getSharedPreferencesDefault(this, "uid", "");
		top_title.setText("设置");
		userId.setText("用户ID：" + uid);
		appId.setText("版本：" + aidStr);
		back_btn_layout.setVisibility(View.VISIBLE);
		back_btn_layout.setOnTouchListener(this);

		remarkBtn.setOnClickListener(this);
		addressBtn.setOnClickListener(this);
		bindQQBtn.setOnClickListener(this);
		qzoneBindBtn.setOnClickListener(this);
		contBtn.setOnClickListener(this);
		invite_friends.setOnClickListener(this);
		appRecommend.setOnClickListener(this);

		this.size_box.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.back_btn_layout:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text_hover));
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					back.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_no_text));
					onBackPressed();
				}
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_friends:
			Intent it = new Intent(this, InviteFriends.class);
			Bundle bundled = new Bundle();
			bundled.putInt("invit_id", 100);
			it.putExtras(bundled);
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.bindQQ:

			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A device id that is null or shorter than 3 characters becomes "0", and on tablets a
			// valid id gets a "pb" prefix, for example "12345" becomes "pb12345". An empty or null
			// subscriber id becomes "0".
			String device_id = tm.getDeviceId();
			String sim_id = tm.getSubscriberId();

			if (device_id == null || device_id.length() < 3) {
				device_id = "0";
			} else {
				if (Utils.isTablet(this)) {
					device_id = "pb" + device_id;
				}
			}
			if (sim_id == null || "".equals(sim_id)) {
				sim_id = "0";
			}

			// Re-read with a default of "0" so the uid query parameter is never null.
			yunqi_id = Utils.getSharedPreferencesDefault(this, "uid", "0");
			String url = "http://app.example/yunqi/connect/oauth/login_time_bind.php";
			url = url + "?mobile_id=" + device_id + "&sim_id=" + sim_id
					+ "&type=adr";
			url = url + "&uid=" + yunqi_id;

			Intent intent = new Intent(this, QQLogin.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("from", "appset_qqbind");
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);

			break;
		case R.id.remark:
			makeScore();

			break;
		case R.id.Qzone_bind:

			// Continues only with a usable uid. The child is started for result with BIND_QQ, so
			// onActivityResult refreshes user info when it returns.
			if (checkYunqiId()) {
				String urlString = "http://app.example/yunqi/android5/user_bind.php";
				Intent i = new Intent(this, MyWebView.class);
				Bundle b = new Bundle();
				b.putString("url", urlString);
				b.putString("title", "与QQ空间同步");
				i.putExtras(b);
				startActivityForResult(i, BIND_QQ);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}

			break;
		case R.id.connect:
			Intent in = new Intent(this, MyWebView.class);
			Bundle bl = new Bundle();
			bl.putString("url", "http://app.example/yunqi/ios2/contact.php");
			bl.putString("title", "联系客服");
			in.putExtras(bl);
			startActivity(in);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
        case R.id.size_box:
            // A new task on each tap, because an AsyncTask instance can be executed only once.
            new MyTask().execute();
            break;
		case R.id.new_version:
			getNewVersion();
			break;
		default:
			break;
		}
	}


	/**
	 * Opens this package's page through a market: URI and shows a toast when no installed app can
	 * handle it.
	 */
	private void makeScore() {

		Uri uri = Uri.parse("market://details?id="
				+ getApplication().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {

			Toast.makeText(this, "市场无法打开!", Toast.LENGTH_SHORT).show();
		}
	}

	private void getNewVersion() {

		Uri uri = Uri.parse("http://app.example/yunqi/m/down.php");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		 startActivity(intent);
	}

	/**
	 * Sends the user-info request for yunqi_id on a plain background thread so the network call
	 * stays off the main thread; the returned JSON is not read here.
	 */
	private void updateUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://app.example/yunqi/android5/getUserInfo_v4.php"
						+ "?uid=" + yunqi_id;
				HttpUtils.getHttpJsonObject(url);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// With resultCode 1, only request code 1 with res == 1 marks changed and refreshes. For
		// BIND_QQ (100), a refresh happens only when the result code is not 1, because a result of
		// 1 enters the first branch, where 100 matches no case.
		if (resultCode == 1) {
			switch (requestCode) {
			case 1:
				int res = data.getExtras().getInt("res");
				if (res == 1) { // res == 1表示用户信息有改动，刷新头像。
					changed = 1;
					updateUserInfo();
				}
				break;
			}
		} else if (requestCode == BIND_QQ) {
			updateUserInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean checkYunqiId() {
		boolean isVup = false;
		// Returns true only for a non-empty uid other than "0"; otherwise it shows the shared
		// toast and returns false.
		if (yunqi_id.length() == 0 || "0".equals(yunqi_id)) {
			if (toast == null) {
				toast = Toast.makeText(this, "网络异常，请稍后再试", Toast.LENGTH_SHORT);
			} else {
				toast.setText("网络异常，请稍后再试");
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		} else {
			isVup = true;
		}
		return isVup;
	}

    public int getAppVersion(Context context) {
        // Falls back to 1 if the package lookup fails, which still gives DiskLruCache.open a valid
        // version.
        int versionCode = 1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

	private void goToBack(){
		// Result code 1 with "res" carries changed back to the caller, and the right-slide
		// animation mirrors the push-left used when opening children.
		Intent intent = new Intent();
		intent.putExtra("res", this.changed);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onBackPressed() {
		goToBack();
	}

    public class MyTask extends AsyncTask<Void, Void, Void>{
        /**
         * Created in the constructor, which runs on the main thread when the tap handler calls new
         * MyTask(), and not cancelable, so the user waits until deletion finishes.
         */
        private ProgressDialog progressDialog = new ProgressDialog(AppSet.this);
        public MyTask(){
            progressDialog.setMessage("正在清除缓存");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (diskLruCache != null) {
                    // Runs off the main thread because delete() removes the cache directory's
                    // files. If the field is null, nothing is removed, but onPostExecute still
                    // shows "0 Kb".
                    diskLruCache.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            size.setText("0 Kb");
            ToastUtils.getInstance().showToast(AppSet.this, "缓存清除完毕", Toast.LENGTH_SHORT);
        }
    }

}
