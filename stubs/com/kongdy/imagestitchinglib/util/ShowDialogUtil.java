// Stand-in for the image-stitching library's dialog helper (not served): a waiting ProgressDialog.
package com.kongdy.imagestitchinglib.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowDialogUtil {
    private ProgressDialog dialog;

    public void showWaitingDialog(Context context, String message, String title, DialogInterface.OnCancelListener cancelListener) {
        hideWaitingDialog();
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelListener != null);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    public void hideWaitingDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
