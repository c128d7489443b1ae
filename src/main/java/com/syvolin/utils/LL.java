/*
 * Logging and timing helpers switched by DEBUG, plus the same status-bar helpers as L. tb stores a
 * start time under a tag in the static TimeMap, and te reads and removes it. Each tb must
 * therefore be paired with one te using the same tag before that tag can start again.
 */
package com.syvolin.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class LL {
    /**
     * Maps each open timing tag to its start time in milliseconds, stored as a decimal string.
     */
    public static HashMap<String, String> TimeMap;
    private static boolean DEBUG = true;
    private static String WDXTAG = "======Chuangshi===";

    static {
        TimeMap = new HashMap<>();
    }

    public static void logd(Context c, String msg) {
        if (DEBUG) {
            Log.d(c.getClass().getSimpleName(), msg);
        }
    }

    public static void loge(Context c, String msg) {
        if (DEBUG) {
            Log.e(c.getClass().getSimpleName(), msg);
        }
    }

    public static void l(String TAG, String msg) {
        if (DEBUG) {
            Log.i("====" + WDXTAG + TAG, msg);
        }
    }

    public static void l(String msg) {
        if (DEBUG) {
            // Index 1 is the caller of l, which supplies the file name and line in the message.
            StackTraceElement element = new Throwable().getStackTrace()[1];
            Log.e(WDXTAG, String.format("[%s][%s][%s]", element.getFileName(), element.getLineNumber(), msg));
        }
    }

    public static void detail(String msg) {
        if (DEBUG) {
            // Logs one line per frame, starting with detail itself.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                StackTraceElement element = elements[i];
                Log.e(WDXTAG, String.format("[%s][%s]%s[%s]", element.getFileName(), element.getMethodName(), element.getLineNumber(), msg));
            }
        }
    }

    /**
     * An already open tag keeps its original start time; only a warning is logged. Timing is
     * recorded even when DEBUG is false, and only the output is suppressed.
     */
    public static void tb(String tag) {
        if (!TimeMap.containsKey(tag)) {
            l("=====" + tag + "====begin!");
            long startTime = System.currentTimeMillis();
            TimeMap.put(tag, startTime + "");
            return;
        }
        l("====已经存在，请修改Tag或者封闭End====");
    }

    /**
     * Without a matching tb, the logged time is -1. Otherwise, for example, tb at 1000 ms and te
     * at 1250 ms logs 250.
     */
    public static void te(String tag) {
        long waste = -1;
        if (TimeMap.containsKey(tag)) {
            long now = System.currentTimeMillis();
            long startTime = Long.parseLong(TimeMap.get(tag));
            waste = now - startTime;
            TimeMap.remove(tag);
        } else {
            l("====请先写Begin====");
        }
        l("===" + tag + "===Waste Time:" + waste);
    }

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
}
