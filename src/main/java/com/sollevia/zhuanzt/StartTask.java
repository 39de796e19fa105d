/*
 * Launches the app named by the typeName extra if it is installed, otherwise shows a not-installed
 * toast; either way the activity finishes at once and shows nothing of its own.
 */
package com.sollevia.zhuanzt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 做任务赚钱：打开任务的应用
 **/
public class StartTask extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String typeName = getIntent().getStringExtra("typeName");
		if (typeName != null && GetAppState.isAppInstalled(this, typeName)) {
			startActivity(getPackageManager().getLaunchIntentForPackage(typeName));
		} else {
			Toast.makeText(this, "打开失败，应用程序未安装", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
