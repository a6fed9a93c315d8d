/*
 * Shows the page named by the "url" extra in a WebView, under a title bar set from "title".
 * JavaScript is enabled, and both the on-screen back button and the system back close the activity
 * with the slide-out animation.
 */
package com.ci123.pregnancytime;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ci123.pregnancytime.base.BaseActivity;

/**
 * A web page with a title bar; opened with the Bundle extras "title" and "url".
 */
public class MyWebView extends BaseActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_web_view);
		Bundle extras = getIntent().getExtras();
		String title = extras.getString("title");
		String url = extras.getString("url");

		((TextView) findViewById(R.id.top_title)).setText(title);
		findViewById(R.id.back_btn_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		WebView webView = (WebView) findViewById(R.id.my_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back always finishes the activity; it does not step back through the WebView's page
		// history.
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
