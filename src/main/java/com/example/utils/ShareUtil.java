/*
 * Reads and writes strings in the private shared preferences file zhuanzt; a missing key reads as
 * null, and each write is committed synchronously.
 */
package com.example.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户信息和任务信息的共享文件
 **/
public class ShareUtil {
	private SharedPreferences preferences;

	public ShareUtil(Context context) {
		preferences = context.getSharedPreferences("zhuanzt", Context.MODE_PRIVATE);
	}

	public String GetContent(String key) {
		return preferences.getString(key, null);
	}

	public void SetContent(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
