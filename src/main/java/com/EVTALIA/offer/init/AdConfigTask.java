/*
 * Reuses the request task but posts only the app id, and files the server's answer under the key
 * config instead of ads.
 */
package com.EVTALIA.offer.init;

import android.content.Context;

/**
 * 请求广告配置，保存服务器的应答
 **/
public class AdConfigTask extends AdRequestTask {

	public AdConfigTask(Context context, String appId) {
		super(context, appId, null);
		key = "config";
	}

	@Override
	protected String form() {
		return "appid=" + appId;
	}
}
