/*
 * Downloads a URL to a file at the top of external storage on a background thread, then on the
 * main thread opens it with an APK install view intent. A null result, from a non-200 status or
 * any exception, skips the install step.
 */
package com.EVTALIA.offer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到 SD 卡，完成后提示安装
 **/
public class FileDownloadTask extends AsyncTask<String, Integer, File> {
	private Context context;
	private String name;

	public FileDownloadTask(Context context, long length, String name) {
		this.context = context;
		this.name = name;
	}

	@Override
	protected File doInBackground(String... params) {
		String url = params[0];
		String fileName = StringUtils.isEmpty(name) ? url.substring(url.lastIndexOf('/') + 1) : name;
		// An existing file of that name is overwritten, since FileOutputStream truncates it.
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets this start an activity from a context that is not an activity, such as a
		// service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
