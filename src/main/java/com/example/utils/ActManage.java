/*
 * Keeps activities in a static map by name; adding under an existing name replaces the earlier
 * one.
 */
package com.example.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录运行中的界面
 **/
public class ActManage {
	private static final Map<String, Activity> activities = new HashMap<String, Activity>();

	public static void AddActivity(String name, Activity activity) {
		activities.put(name, activity);
	}
}
