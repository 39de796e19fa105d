/*
 * Reports whether a package is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as not installed.
 */
package com.EVTALIA.offer.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

	public static boolean isInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
