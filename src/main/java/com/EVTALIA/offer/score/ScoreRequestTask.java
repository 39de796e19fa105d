/*
 * Posts the device IMEI, the stored app id and a score value to one of the score URLs on a worker
 * thread. On the main thread it then turns the numeric reply into a result broadcast or a query
 * callback. The URL passed to execute becomes action, which decides how the reply is read.
 */
package com.EVTALIA.offer.score;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.EVTALIA.offer.util.OfferConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ScoreRequestTask extends AsyncTask<Object, Object, Object> {
	/**
	 * Stays 0.0 for query and reset tasks, so those post v=0.0.
	 */
	public double score;
	String extraParam;
	public String action;
	public boolean isAdd;
	public Context context;
	/**
	 * True only for queries; it sends even a 0 or 1 reply to the callback instead of a broadcast.
	 */
	public boolean queryOnly = false;
	private SharedPreferences idPrefs;
	public String appId;

	public ScoreRequestTask(Context context, double score, boolean isAdd) {
		this.context = context;
		this.score = score;
		this.isAdd = isAdd;
	}

	public ScoreRequestTask(Context context, boolean queryOnly) {
		this.context = context;
		this.queryOnly = queryOnly;
	}

	protected String requestScore(String... params) {
		action = params[0];
		String str = null;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the result is "", which handleResponse ignores.
		if (net == null || !net.isAvailable()) {
			str = "";
		} else {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(params[0]);
				List<NameValuePair> localList = new ArrayList<NameValuePair>();
				BasicNameValuePair imeiBPValue = new BasicNameValuePair("imei",
						OfferConstants.getImei(context));
				BasicNameValuePair appidBPValue = new BasicNameValuePair("s",
						appId + "");
				BasicNameValuePair scoreBPValue = new BasicNameValuePair("v",
						score + "");
				localList.add(imeiBPValue);
				localList.add(appidBPValue);
				localList.add(scoreBPValue);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						localList, "utf-8");
				post.setEntity(entity);
				HttpResponse res = client.execute(post);
				// Any status other than 200 leaves str null, and so do the caught I/O errors.
				if (res.getStatusLine().getStatusCode() == 200) {
					StringBuilder builder = new StringBuilder();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(res.getEntity().getContent()));
					String line = bufferedReader.readLine();
					while (line != null) {
						builder.append(line);
						line = bufferedReader.readLine();
					}
					str = builder.toString();
				}
				client.getConnectionManager().shutdown();// 释放连接和应答的流
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	protected void handleResponse(String res) {
		super.onPostExecute(res);
		// The reply must be a plain number; Double.parseDouble throws on any other non-empty text.
		if (res != null && !res.equals("")) {
			double result = Double.parseDouble(res);
			// Replies 0 and 1 are result codes for change and reset; for example, a reset answered
			// "1" broadcasts type 0, result 1.
			if (result == 0 && !queryOnly) {
				if (action.equals(OfferConstants.SCORE_RESET_URL)) {
					Intent in = new Intent();
					in.setAction("com.EVTALIA.result");
					Bundle extras = new Bundle();
					extras.putInt("type", 0);
					extras.putInt("result", 0);
					in.putExtras(extras);
					context.sendBroadcast(in);
				} else {
					// Only this branch re-checks the URL; the result-1 branch below treats every
					// non-reset action as a change.
					if (action.equals(OfferConstants.SCORE_CHANGE_URL)) {
						if (isAdd) {
							Intent in = new Intent();
							in.setAction("com.EVTALIA.result");
							Bundle extras = new Bundle();
							extras.putInt("type", 1);
							extras.putInt("result", 0);
							in.putExtras(extras);
							context.sendBroadcast(in);
						} else {
							Intent in = new Intent();
							in.setAction("com.EVTALIA.result");
							Bundle extras = new Bundle();
							extras.putInt("type", 2);
							extras.putInt("result", 0);
							in.putExtras(extras);
							context.sendBroadcast(in);
						}
					}
				}
			} else if (result == 1 && !queryOnly) {
				if (action.equals(OfferConstants.SCORE_RESET_URL)) {
					Intent in = new Intent();
					in.setAction("com.EVTALIA.result");
					Bundle extras = new Bundle();
					extras.putInt("type", 0);
					extras.putInt("result", 1);
					in.putExtras(extras);
					context.sendBroadcast(in);
				} else {
					// Type 1 marks an add and type 2 a spend, the same codes ScoreManager sends
					// for rejected amounts.
					if (isAdd) {
						Intent in = new Intent();
						in.setAction("com.EVTALIA.result");
						Bundle extras = new Bundle();
						extras.putInt("type", 1);
						extras.putInt("result", 1);
						in.putExtras(extras);
						context.sendBroadcast(in);
					} else {
						Intent in = new Intent();
						in.setAction("com.EVTALIA.result");
						Bundle extras = new Bundle();
						extras.putInt("type", 2);
						extras.putInt("result", 1);
						in.putExtras(extras);
						context.sendBroadcast(in);
					}
				}
			} else if (result >= 0) {
				System.out.println("arrive request！");
				new ScoreManager(context).query(result);
			} else {
				new ScoreManager(context).query(result);
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// ScoreManager passes a String[] as the varargs array, so params keeps that runtime type
		// and the cast holds.
		return requestScore((String[])params);
	}

	@Override
	protected void onPostExecute(Object o) {
		handleResponse((String)o);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground, so appId is set when the form is built.
		idPrefs = context.getSharedPreferences("Id", Context.MODE_PRIVATE);
		appId = idPrefs.getString("appid", "");
		super.onPreExecute();
	}
}
