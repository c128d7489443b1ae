/*
 * Debug helpers: l logs a message at error level, prefixed with the caller's file name and line,
 * only while the public flag is true. The title methods make an activity's status bar translucent,
 * and title_black also requests dark status-bar icons.
 */
package com.syvolin.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class L {
    public static boolean flag = true;

    public static void title_white(Activity context) {
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void title_black(Activity context) {
        Window window = context.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void l(String s) {
        if (flag) {
            // Index 1 is the caller of l, since index 0 is l itself.
            StackTraceElement element = new Throwable().getStackTrace()[1];
            Log.e("--Nil-", String.format("%s_%s_%s", element.getFileName(), element.getLineNumber(), s));
        }
    }
}
