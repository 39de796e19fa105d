/*
 * Turns a WebView download of an .apk into a DownLoadService start, carrying the decoded URL and
 * the content length the WebView reports.
 */
package com.EVTALIA.offer.score;

import android.os.Environment;
import android.view.Gravity;
import android.webkit.DownloadListener;
import android.widget.Toast;

import java.net.URLDecoder;

class ApkDownloadListener implements DownloadListener {
	final DetailActivity activity;
	ApkDownloadListener(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String apkUrl, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		String decodedUrl = URLDecoder.decode(apkUrl);
		// Only links that end in .apk after decoding are handled; other downloads are ignored.
		if (decodedUrl.endsWith(".apk")) {
			if (decodedUrl != null) {
				// Without mounted external storage no download starts, and a centred toast tells
				// the user an SD card is needed.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast toast = Toast.makeText(activity, "需要SD卡。", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				activity.downloadIntent.putExtra("downUrl", decodedUrl);
				activity.downloadIntent.putExtra("length", contentLength);
				activity.startService(activity.downloadIntent);
			}
		}
	}
}
