/*
 * Posts a form to the URL passed to execute, reads the whole reply as UTF-8 and, back on the main
 * thread, stores a non-empty reply in the AdInfo properties file. form() builds the body and key
 * picks the property name, so a subclass changes what is sent and where the answer lands by
 * overriding form() and setting key.
 */
package com.EVTALIA.offer.init;

import android.content.Context;
import android.os.AsyncTask;

import com.EVTALIA.offer.util.OfferConstants;
import com.EVTALIA.offer.util.PrefsStore;
import com.EVTALIA.offer.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 请求广告列表，保存服务器的应答
 **/
public class AdRequestTask extends AsyncTask<String, Object, String> {
	protected Context context;
	protected String appId;
	private String userId;
	/**
	 * Property name for the answer; AdConfigTask sets it to config, so the two answers share one
	 * file without overwriting each other.
	 */
	protected String key = "ads";

	public AdRequestTask(Context context, String appId, String userId) {
		this.context = context;
		this.appId = appId;
		this.userId = userId;
	}

	protected String form() {
		return "appid=" + appId + "&uid=" + userId + "&imei=" + OfferConstants.getImei(context);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// The URL must be the first argument to execute; with no argument this throws, the
			// catch below turns that into null and nothing is saved.
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(form().getBytes("utf-8"));
			os.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			is.close();
			return baos.toString("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure ends as null and is skipped in onPostExecute, including an error status,
			// which makes getInputStream throw.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String answer) {
		if (!StringUtils.isEmpty(answer)) {
			// The path is the files directory with AdInfo appended directly, with no separator, so
			// readers must build the same string; saveValue merges keys, so ads and config
			// coexist.
			PrefsStore.saveValue(context.getFilesDir().getPath() + "AdInfo", key, answer, null);
		}
	}
}
