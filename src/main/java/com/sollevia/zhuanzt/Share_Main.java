/*
 * Shows the page named by the SiteUrl extra in a full-screen WebView with JavaScript on; the plain
 * WebViewClient keeps followed links inside the WebView rather than handing them to a browser.
 */
package com.sollevia.zhuanzt;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 分享首页
 **/
public class Share_Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("SiteUrl"));
	}
}
