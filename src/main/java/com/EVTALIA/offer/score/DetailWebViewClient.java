/*
 * Keeps navigation inside the WebView by loading every clicked URL itself and returning true, and
 * hides the activity's loading view whenever any page finishes.
 */
package com.EVTALIA.offer.score;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 详情页中的链接留在 WebView 中打开，页面加载完后去掉加载视图
 **/
class DetailWebViewClient extends WebViewClient {
	final DetailActivity activity;

	DetailWebViewClient(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.loadingView.setVisibility(View.GONE);
	}
}
