/*
 * Static helpers that style an activity's status bar and write debug log lines tagged with the
 * caller's source file and position, all switched on or off by the global flag.
 */
package com.syvolin.imageedit.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Log tools
 * Modify flag to control
 */

public class L {
    /**
     * A shared mutable switch; setting it to false silences every call to l across the app.
     */
    public static boolean flag = true;

    public static void title_white(Activity activity){
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void title_black(Activity activity){
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The light-status-bar flag draws dark status icons over a light background, on top of the
        // translucency that title_white also sets.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    public static void l(String msg){
        if(flag){
            // Index 1 is the frame of whoever called l, because index 0 is l itself.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
            Log.e("--NIL LU--", String.format("[%s][%s][%s]",
                    stackTraceElement.getFileName(),
                    stackTraceElement.getLineNumber(),
                    msg));
        }
    }

}
