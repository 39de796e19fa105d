// Stand-in for the JPush Android client's InstrumentedActivity (the client is not served here):
// a plain Activity, as the push service is not rebuilt.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
