/*
 * Builds a spinner dialog showing msg that the back key cannot cancel; the caller must show and
 * dismiss it.
 */
package com.syvolin.finishshare.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/** 等待对话框：转圈和提示文字，不可取消 */
public class WaitingProgressDialog {

	public static Dialog createWaitingProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		return dialog;
	}
}
