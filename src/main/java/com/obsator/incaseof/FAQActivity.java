/*
 * Shows the bundled faqPage.htm asset in a transparent WebView with JavaScript and file-URL access
 * enabled, and lets links navigate inside the view. The view is hidden while a page loads and
 * shown when loading finishes. On pause, the activity calls TorchAndTone's camera release and tone
 * stop.
 */
package com.obsator.incaseof;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.TorchAndTone;

@SuppressLint("SetJavaScriptEnabled")
public class FAQActivity extends Activity {

	public WebView webView;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_faq);

		TextView t = findViewById(R.id.appName);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		
		webView = findViewById(R.id.webViewFAQ);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("file:///android_asset/faqPage.htm");

		webView.setWebViewClient(new WebViewClient() {
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView itself load any link the page follows.
				return false;
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Hiding on start and showing on finish keeps a partly rendered page out of sight.
				view.setVisibility(WebView.INVISIBLE);
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(WebView.VISIBLE);
				super.onPageFinished(view, url);
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.faq, menu);
		return true;
	}
	@Override
	public void onPause() {
		// Runs on every pause, before super, so both TorchAndTone calls happen whenever this
		// screen leaves the foreground.
		TorchAndTone.releaseCamera();
		TorchAndTone.stopTone();
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
