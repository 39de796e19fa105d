/*
 * Stores the host app and user ids, then starts two background tasks, one on the ad request URL
 * and one on the config URL. The ids are written first, to a PrefsStore file and to the "Id"
 * shared preferences, which MyService and ScoreRequestTask read later.
 */
package com.EVTALIA.offer.init;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.EVTALIA.offer.util.OfferConstants;
import com.EVTALIA.offer.util.PrefsStore;

public class AdManager {
	private Context context;
	private String appId;
	private String userId;
	private String userInfoPath;
	public AdManager(Context context, String appId, String userId) {
		this.context = context;
		this.appId = appId;
		this.userId = userId;
	}
	public void init() {
		// commit() below writes synchronously, so the "Id" preferences already hold appid and uid
		// when the tasks start.
		saveUserInfo(appId, userId);
		AdRequestTask adRequestTask = new AdRequestTask(context,appId,userId);
		// From API 11 on, plain execute() runs tasks one at a time, so the thread pool lets both
		// requests run together.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OfferConstants.AD_REQUEST_URL);
		} else {
			adRequestTask.execute(OfferConstants.AD_REQUEST_URL);
		}
		AdConfigTask adConfigTask = new AdConfigTask(context,appId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OfferConstants.AD_CONFIG_URL);
		} else {
			adConfigTask.execute(OfferConstants.AD_CONFIG_URL);
		}
	}
	private void saveUserInfo(String appId,String userId) {
		// The parts are joined with no separator, so a files dir of /data/x/files gives
		// /data/x/filesUserInfo.
		userInfoPath=context.getFilesDir().getPath() + "UserInfo";
		PrefsStore.saveValue(userInfoPath, "appid", appId, null);
		PrefsStore.saveValue(userInfoPath, "uid", userId, null);
		context.getSharedPreferences("Id", Context.MODE_PRIVATE).edit().putString("appid", appId).putString("uid", userId).commit();
	}
}
