/*
 * Progress dialog showing the given message; back and outside touches cannot cancel it.
 */
package com.example.sportsdialogdemo.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示提示文字的等待对话框
 **/
public class SpotsDialog extends ProgressDialog {

	public SpotsDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setCancelable(false);
	}
}
