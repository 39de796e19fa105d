/*
 * Two blocking network helpers, so both must be called off the main thread: a form POST that
 * returns the reply text, and an image loader.
 */
package com.example.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * 以表单方式提交数据，返回服务器的应答；没有应答时返回空字符串
	 **/
	public String SendPost(String url, String content) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			// The body is sent exactly as given in UTF-8, so content must already be form-encoded,
			// e.g. a=1&b=2.
			os.write(content.getBytes("utf-8"));
			os.close();
			// Any status but 200, like a connect or read timeout after 15 s, also yields the empty
			// string, so to callers a failure and an empty reply look the same.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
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
			return "";
		}
	}

	/**
	 * 加载网络图片
	 **/
	public static Bitmap GetLocalOrNetBitmap(String url) {
		try {
			InputStream is = new URL(url).openStream();
			// decodeStream returns null for data it cannot decode, so null means either a failed
			// fetch or a reply that is not an image.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
