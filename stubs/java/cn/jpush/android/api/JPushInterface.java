// Stand-in for the JPush Android client's JPushInterface (the client is not served here).
// No push service is rebuilt: init only records the call, and setting an alias or tags
// answers the callback at once with code 0 (done).
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
	private static final String TAG = "JPush stand-in";

	public static void setDebugMode(boolean debug) {
		Log.d(TAG, "debug mode " + debug);
	}

	public static void init(Context context) {
		Log.d(TAG, "init " + context.getPackageName());
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		Log.d(TAG, "alias " + alias + ", tags " + tags);
		// Answers at once on the caller's thread; real JPush answers asynchronously.
		callback.gotResult(0, alias, tags);
	}
}
