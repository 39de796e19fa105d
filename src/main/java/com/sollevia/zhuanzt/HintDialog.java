/*
 * showDialog creates and shows a fresh AlertDialog, then replaces its content with the given
 * layout (showing first means AlertDialog's own layout is already in place to be replaced) and
 * hands the window to the callback to fill in. dismissDialog closes the last one shown and must
 * follow showDialog.
 */
package com.sollevia.zhuanzt;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;

/**
 * 显示指定布局的提示对话框，由调用者填写布局中的控件
 **/
public class HintDialog {
	private Context context;
	private AlertDialog dialog;

	public interface IHintDialog {
		void showWindowDetail(Window window);
	}

	public HintDialog(Context context) {
		this.context = context;
	}

	public void showDialog(int layoutId, IHintDialog hintDialog) {
		dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(layoutId);
		hintDialog.showWindowDetail(window);
	}

	public void dismissDialog() {
		dialog.dismiss();
	}
}
