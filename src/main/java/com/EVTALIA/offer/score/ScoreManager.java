/*
 * Public entry point for points. Add, spend, query and reset each send a ScoreRequestTask to a
 * server URL. Results return either as "com.EVTALIA.result" broadcasts carrying a type and result
 * code or, for queries, through the static ScoreManagers callback. The class also reads and writes
 * the private file score.set.
 */
package com.EVTALIA.offer.score;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.EVTALIA.offer.util.OfferConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ScoreManager implements ScoreManagers{
	private Context context;
	/**
	 * Static, so the callback registered by queryScore is reached from the new ScoreManager
	 * instances that ScoreRequestTask creates.
	 */
	public static ScoreManagers scoreMagager;
	public static final String FILENAME = "score.set";
	public ScoreManager(Context c) {
		this.context = c;
	}
	public void addScore(double v) {
		// Non-positive amounts never reach the server; a broadcast with type 1 and result 0 goes
		// out at once.
		if (v > 0) {
			new ScoreRequestTask(context, v, true).execute(new String[]{OfferConstants.SCORE_CHANGE_URL});
		} else {
			Intent in = new Intent();
			in.setAction("com.EVTALIA.result");
			Bundle b = new Bundle();
			b.putInt("type", 1);
			b.putInt("result", 0);
			in.putExtras(b);
			context.sendBroadcast(in);
		}
	}

	public void costScore(double v) {
		if (v > 0) {
			// Sent negated, so spending 5 posts v=-5.0 with isAdd false.
			new ScoreRequestTask(context, 0 - v, false).execute(new String[]{OfferConstants.SCORE_CHANGE_URL});
		} else {
			Intent in = new Intent();
			in.setAction("com.EVTALIA.result");
			Bundle b = new Bundle();
			b.putInt("type", 2);
			b.putInt("result", 0);
			in.putExtras(b);
			context.sendBroadcast(in);
		}
	}

	@Override
	public void query(double score) {
		System.out.println("回调a="+score);
		if (scoreMagager != null) {
			scoreMagager.query(score);
		}else{
			System.out.println("2scoreManager 为空");
		}
	}

	public void queryScore(ScoreManagers s) {
		// Registered before the request starts, so the response can find it.
		scoreMagager = s;
		System.out.println("注册回调成功!");
		new ScoreRequestTask(context, true).execute(new String[]{OfferConstants.SCORE_QUERY_URL});
		if (s == null) {
			System.out.println("S为空!");
		}else if (scoreMagager == null) {
			System.out.println("ScoreManagers为空!");
		}
	}

	public void reSet() {
		new ScoreRequestTask(context, false).execute(new String[]{OfferConstants.SCORE_RESET_URL});
	}

	public String readFiles() {
		String res = null;
		try {
			FileInputStream fis = context.openFileInput(FILENAME);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Copies 1024 bytes at a time until end of stream. Any failure, including a missing
			// file, is printed and null is returned.
			while ((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			res = baos.toString();
			fis.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void writeFiles(String value) {
		try {
			FileOutputStream fos = context.openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			fos.write(value.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
