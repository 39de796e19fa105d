/*
 * Reports whether a package is installed by passing to AppInstallChecker, with the arguments
 * swapped into its order.
 */
package com.sollevia.zhuanzt;

import android.content.Context;

import com.EVTALIA.offer.util.AppInstallChecker;

public class GetAppState {

	public static boolean isAppInstalled(Context context, String packageName) {
		return AppInstallChecker.isInstalled(packageName, context);
	}
}
