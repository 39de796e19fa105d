/*
 * A white overlay with a centred spinner, laid over a page while it loads and hidden by the detail
 * page clients.
 */
package com.EVTALIA.offer.score.web;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 页面加载时盖在页面上的视图
 **/
public class LoadingView extends FrameLayout {

	public LoadingView(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		addView(new ProgressBar(context), new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
