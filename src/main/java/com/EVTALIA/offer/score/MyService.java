/*
 * Given a "packageName" and "adId", loads the stored app and user ids and starts a thread that
 * runs ActivationRunnable. ActivationCheckTask shares its fields: packages collects installed
 * names for the native getInfo report, and startTime anchors the 400-second timeout.
 */
package com.EVTALIA.offer.score;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.EVTALIA.offer.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
	String appId;
	String uid;
	private String adId;
	TimerTask pollTask;
	Timer pollTimer;
	long startTime;
	private SharedPreferences idPrefs;
	private SharedPreferences screenPrefs;
	/**
	 * Holds "|" between reports; ActivationCheckTask appends "name|" and resets the value after
	 * calling getInfo.
	 */
	String packages = "|";
	
	// Implemented in libinfo.
	public native String getInfo(String adId, String packages, String deviceId, String uid, String appId);
	
	static {
		// Runs when the class is first initialised, so getInfo is linked before any call; a
		// missing library makes that initialisation fail.
		System.loadLibrary("info");
	}
    private String readIntentExtras(Intent intent) {
		String packageName = "";
		// With no package name nothing is read, so the earlier ids and startTime stay as they
		// were.
		if (StringUtils.isEmpty(intent.getStringExtra("packageName")))
			return packageName;
		packageName = intent.getStringExtra("packageName");
		adId = intent.getStringExtra("adId");
		idPrefs = getSharedPreferences("Id", MODE_PRIVATE);
		appId = idPrefs.getString("appid", "");
		uid = idPrefs.getString("uid", "");
		screenPrefs = getSharedPreferences("Screen", MODE_PRIVATE);
		// Set on each accepted start, giving every new package a fresh timeout window.
		startTime = System.currentTimeMillis();
		return packageName;
	}

	private void stopPolling() {
		if (pollTimer != null && pollTask != null) {
			pollTimer.cancel();
			pollTask.cancel();
			pollTimer = null;
			pollTask = null;
		}
	}

	private void startPolling(final String packageName, final String adId) {
		new Thread(new ActivationRunnable(this, packageName, adId)).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String packageName = readIntentExtras(intent);
			if (!StringUtils.isEmpty(packageName)) {
				startPolling(packageName, adId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopPolling();
		super.onDestroy();
	}
}
