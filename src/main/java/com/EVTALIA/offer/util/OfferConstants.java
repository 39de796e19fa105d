/*
 * Server endpoints, all on one host and told apart by the action query parameter, plus a device id
 * read from the telephony service.
 */
package com.EVTALIA.offer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class OfferConstants {
	public static final String SERVER = "http://www.offerserver.example";
	public static final String AD_REQUEST_URL = SERVER + "/api/ad.aspx?action=list";
	public static final String AD_CONFIG_URL = SERVER + "/api/ad.aspx?action=config";
	public static final String SCORE_CHANGE_URL = SERVER + "/api/score.aspx?action=change";
	public static final String SCORE_QUERY_URL = SERVER + "/api/score.aspx?action=query";
	public static final String SCORE_RESET_URL = SERVER + "/api/score.aspx?action=reset";

	/**
	 * Returns whatever TelephonyManager.getDeviceId gives, which is null on a device without one;
	 * AdRequestTask sends it as the imei field.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Same value as getImei.
	 */
	public static String getDeviceId(Context context) {
		return getImei(context);
	}
}
