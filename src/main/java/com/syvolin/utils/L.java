package com.syvolin.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class L {
    public static boolean flag = true;

    public static void title_white(Activity context) {
        Window window = context.getWindow();
        window.addFlags(67108864);
    }

    public static void title_black(Activity context) {
        Window window = context.getWindow();
        window.addFlags(67108864);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(8192);
    }

    public static void l(String s) {
        if (flag) {
            StackTraceElement element = new Throwable().getStackTrace()[1];
            Log.e("--Nil-", String.format("%s_%s_%s", element.getFileName(), Integer.valueOf(element.getLineNumber()), s));
        }
    }
}
