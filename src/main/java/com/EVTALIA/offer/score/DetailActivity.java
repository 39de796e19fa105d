/*
 * Full-screen WebView screen that loads the URL passed in the "detail" extra, with a LoadingView
 * laid over it. Apk links clicked in the page go through ApkDownloadListener, which fills in the
 * downloadIntent this activity owns and starts the service with it.
 */
package com.EVTALIA.offer.score;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.EVTALIA.offer.util.WebViewConfigurer;
import com.EVTALIA.offer.score.web.LoadingView;
import com.EVTALIA.offer.score.web.ScoreWebHelper;

public class DetailActivity extends Activity {
	private WebView webView;
	FrameLayout container;
	LoadingView loadingView;
	ScoreWebHelper scoreWebHelper;
	Intent downloadIntent;
	private void setupViews() {
		container = new FrameLayout(this);
		setContentView(this.container);
		webView = new WebView(this);
		WebViewConfigurer.configure(webView);
		loadingView = new LoadingView(this);
		scoreWebHelper = new ScoreWebHelper(this, webView);
		container.addView(webView);
		// FrameLayout draws later children on top, so the loading view covers the WebView.
		container.addView(loadingView);
	}

	private void loadDetailPage() {
		String detailURL = getIntent().getStringExtra("detail");
		webView.loadUrl(detailURL);
		webView.setDownloadListener(new ApkDownloadListener(this));
		webView.setWebViewClient(new DetailWebViewClient(this));
		webView.setWebChromeClient(new DetailChromeClient(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in setupViews, because requesting a window feature after
		// the content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupViews();
		// Created before the page loads, since ApkDownloadListener writes its extras into this
		// shared intent.
		downloadIntent=new Intent(DetailActivity.this, DownLoadService.class);
		loadDetailPage();
	}

	@Override
	protected void onDestroy() {
		Runtime.getRuntime().freeMemory();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
