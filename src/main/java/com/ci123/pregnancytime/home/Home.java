/*
 * Home screen activity that hosts four fragment tabs in a bottom bar, reports each tab switch to
 * Umeng analytics, and shows or hides two first-run help overlays. TimeFragment asks for overlays
 * through the listener callbacks, and a tap on an overlay hands control back to the attached
 * fragment via homeListener. All overlay visibility changes go through the handler, which reads
 * layouts that only exist after initView has run. Preference keys needsHelp_1 and needsHelp_2 are
 * set to "1" once an overlay has been seen, tapped, or the app is exited.
 */
package com.ci123.pregnancytime.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.pregnancytime.R;
import com.ci123.pregnancytime.SimpleService;
import com.ci123.pregnancytime.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class Home extends FragmentActivity implements View.OnClickListener,TimeFragment.TimeFragmentListener{
	private FragmentTabHost fragmentTabHost;
	private LayoutInflater layoutInflater;
	/**
	 * Index i here pairs with tagArray[i] and with the inflated indicator view(i+1) when tabs are
	 * added.
	 */
	private Class<?>[] fragments = { TimeFragment.class, QuanFragment.class,
			MessageFragment.class, MyFragment.class };
	private String[] tagArray = new String[] { "tab1", "tab2", "tab3", "tab4" };
	private LinearLayout first_in_help1_layout,first_in_help2_layout;
	private View view1, view2, view3,view4;
	/**
	 * Static so other classes can reach the tab badge views; each onCreate overwrites them with
	 * the newest activity's views.
	 */
	public static TextView fragment1_update,fragment2_update,fragment3_update,fragment4_update;

	/**
	 * Message codes understood only by the handler below.
	 */
	private static final int HEPL1_VISISBLE = 1;
	private static final int HEPL1_GONE = 2;
	private static final int HEPL2_VISISBLE = 3;
	private static final int HEPL2_GONE = 4;
	/**
	 * Holds whichever HomeListener fragment attached last; onClick calls it.
	 */
	public HomeListener homeListener;
	
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// A fragment of another type throws ClassCastException here and leaves the field
			// unchanged.
			homeListener = (HomeListener) fragment;
		} catch (Exception e) {
			// fragments that are not a HomeListener are ignored
		}
		super.onAttachFragment(fragment);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
		// SimpleService's notification names the tab to open in "goto" (1-based)
		fragmentTabHost.setCurrentTab(getIntent().getIntExtra("goto", 1) - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the service decides on each start whether a message check is due
		startService(new Intent(this, SimpleService.class));
	}
	
	public void initView() {
		layoutInflater = LayoutInflater.from(this);
		fragmentTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// The tab host must be set up with the fragment manager and container before any addTab
		// call.
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		first_in_help1_layout = (LinearLayout)findViewById(R.id.first_in_help1_layout);
		first_in_help2_layout = (LinearLayout)findViewById(R.id.first_in_help2_layout);
		first_in_help1_layout.setOnClickListener(this);
		first_in_help2_layout.setOnClickListener(this);
		
		
		view1 = layoutInflater.inflate(R.layout.home_tab_bottom_item1, null);
		view2 = layoutInflater.inflate(R.layout.home_tab_bottom_item2, null);
		view3 = layoutInflater.inflate(R.layout.home_tab_bottom_item3, null);
		view4 = layoutInflater.inflate(R.layout.home_tab_bottom_item4, null);
		
		TabHost.TabSpec tabSpec1 = fragmentTabHost.newTabSpec(tagArray[0]).setIndicator(view1);
		TabHost.TabSpec tabSpec2 = fragmentTabHost.newTabSpec(tagArray[1]).setIndicator(view2);
		TabHost.TabSpec tabSpec3 = fragmentTabHost.newTabSpec(tagArray[2]).setIndicator(view3);
		TabHost.TabSpec tabSpec4 = fragmentTabHost.newTabSpec(tagArray[3]).setIndicator(view4);
		
		fragmentTabHost.addTab(tabSpec1, fragments[0], null);
		fragmentTabHost.addTab(tabSpec2, fragments[1], null);
		fragmentTabHost.addTab(tabSpec3, fragments[2], null);
		fragmentTabHost.addTab(tabSpec4, fragments[3], null);
		
		//这儿是控制更新中...的
		fragment1_update = (TextView)view1.findViewById(R.id.fragment1_update);
		fragment2_update = (TextView)view2.findViewById(R.id.fragment2_update);
		fragment3_update = (TextView)view3.findViewById(R.id.fragment3_update);
		fragment4_update = (TextView)view4.findViewById(R.id.fragment4_update);
		
		
		
		
		
		// The change listener is attached after this call, so the initial tab 0 is not logged; a
		// later switch from onCreate to another tab is.
		fragmentTabHost.setCurrentTab(0);
		fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if("tab1".equals(tabId)){
					MobclickAgent.onEvent(Home.this, "bottom_tabs", "tab1");
				}else if("tab2".equals(tabId)){
					MobclickAgent.onEvent(Home.this, "bottom_tabs", "tab2");
				}else if("tab3".equals(tabId)){
					MobclickAgent.onEvent(Home.this, "bottom_tabs", "tab3");
				}else if("tab4".equals(tabId)){
					MobclickAgent.onEvent(Home.this, "bottom_tabs", "tab4");
				}
			}
		});
	}
	@SuppressLint("HandlerLeak") Handler handler = new Handler(){
		
		// Posting a message rather than setting visibility directly queues the change on the main
		// thread after the current callback finishes.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HEPL1_VISISBLE:
				first_in_help1_layout.setVisibility(View.VISIBLE);
				break;
			case HEPL1_GONE:
				first_in_help1_layout.setVisibility(View.GONE);

				break;
			case HEPL2_VISISBLE:
				first_in_help2_layout.setVisibility(View.VISIBLE);
				break;
			case HEPL2_GONE:
				first_in_help2_layout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.first_in_help1_layout:
			// The flag is saved before notifying the fragment, so the overlay counts as seen even
			// if the fragment's follow-up work fails.
			Utils.saveSharedPreferences(this, "needsHelp_1", "1");
			homeListener.help1BeginToTimeAlbum();
			handler.sendEmptyMessage(HEPL1_GONE);
			break;
		case R.id.first_in_help2_layout:
			Utils.saveSharedPreferences(this, "needsHelp_2", "1");
			homeListener.help2BeginToPublishState();
			handler.sendEmptyMessage(HEPL2_GONE);

			break;
		}
	}
	@Override
	public void showHelp1() {
		// Help 1 is marked as seen as soon as it is shown, while help 2 is only marked when tapped
		// or on exit.
		Utils.saveSharedPreferences(this, "needsHelp_1", "1");
		handler.sendEmptyMessage(HEPL1_VISISBLE);
	}
	@Override
	public void showHelp2() {
		handler.sendEmptyMessage(HEPL2_VISISBLE);
	}
	@Override
	public void dismissHelp2() {
		handler.sendEmptyMessage(HEPL2_GONE);
	}
	/**
	 * Counts back presses within the current two-second window; 0 means the next press only warns.
	 */
	private int goback = 0;
	@Override
	public void onBackPressed() {
		// First press: goback is 0, so a toast is shown and goback becomes 1; a second press
		// before a reset finishes the activity.
		if (goback == 0) {
			Toast.makeText(this, "再按一次退出亲子时光", Toast.LENGTH_SHORT).show();
		}else {
			// Exiting marks both overlays as seen so they do not appear on the next launch.
			Utils.saveSharedPreferences(this, "needsHelp_1", "1");
			Utils.saveSharedPreferences(this, "needsHelp_2", "1");
			finish();
		}
		goback ++;
		// Each press schedules its own reset, so the window is measured from the earliest pending
		// press, about 2000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				goback = 0;
			}
		}, 2000);
	};
}
