/*
 * Unbound service that starts a FileDownloadTask for each start command with a non-empty
 * "downUrl". It passes the expected length and uses the "title" extra as the file name.
 */
package com.EVTALIA.offer.score;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.EVTALIA.offer.util.FileDownloadTask;
import com.EVTALIA.offer.util.StringUtils;

public class DownLoadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& !StringUtils.isEmpty(intent.getStringExtra("downUrl"))) {
			String url = intent.getStringExtra("downUrl");// 下载监听器已经解码过一次
			// ApkDownloadListener sets no "title" extra, so on that path the name is null.
			String name = intent.getStringExtra("title");
			// Falls back to -1 when no "length" extra was supplied.
			long length = intent.getLongExtra("length", -1L);
			FileDownloadTask downLoadTask = new FileDownloadTask(this, length,
					name);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downLoadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				downLoadTask.execute(url);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
