/*
 * Holds an activity and its WebView together in package-visible final fields.
 */
package com.EVTALIA.offer.score.web;

import android.app.Activity;
import android.webkit.WebView;

/**
 * 详情页的 Activity 和 WebView
 **/
public class ScoreWebHelper {
	final Activity activity;
	final WebView webView;

	public ScoreWebHelper(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}
}
