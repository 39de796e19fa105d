/*
 * Turns on JavaScript, DOM storage and wide-viewport overview layout, so pages made for larger
 * screens fit the WebView's width.
 */
package com.EVTALIA.offer.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 广告详情页需要的 WebView 设置
 **/
public class WebViewConfigurer {

	public static void configure(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}
}
