// Stand-in for ShareSDK's ShareSDK class (not served here): the share service is not rebuilt,
// stopping it does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void stopSDK(Context context) {
	}
}
