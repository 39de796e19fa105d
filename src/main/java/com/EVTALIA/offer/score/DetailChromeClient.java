/*
 * Hides the detail activity's loading view only when progress reaches 100; lower values leave it
 * showing, and DetailWebViewClient's onPageFinished is a second way to clear it.
 */
package com.EVTALIA.offer.score;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 页面加载完成时去掉加载视图
 **/
class DetailChromeClient extends WebChromeClient {
	final DetailActivity activity;

	DetailChromeClient(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100) {
			activity.loadingView.setVisibility(View.GONE);
		}
	}
}
