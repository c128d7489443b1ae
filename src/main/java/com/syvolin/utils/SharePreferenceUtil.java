/*
 * Stores and reads two camera paths, the latest photo and the latest video thumbnail, each under
 * its own key in one private SharedPreferences file. Both getters return null until the matching
 * setter has run. The setters use commit(), so the value is written before they return and a
 * getter called right after sees it.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Latest works of the camera screens: the last photo's path and the last video's thumbnail path.
 */
public class SharePreferenceUtil {
    private static final String NAME = "camera";
    private static final String CAMERA_PHOTO_PATH = "current_camera_photo_path";
    private static final String CAMERA_VIDEO_PATH = "current_camera_video_path";

    public static void setDefaultCurrentCameraPhotoPath(Context context, String path) {
        getPreferences(context).edit().putString(CAMERA_PHOTO_PATH, path).commit();
    }

    public static String getDefaultCurrentCameraPhotoPath(Context context) {
        return getPreferences(context).getString(CAMERA_PHOTO_PATH, null);
    }

    public static void setDefaultCurrentCameraVideoPath(Context context, String path) {
        getPreferences(context).edit().putString(CAMERA_VIDEO_PATH, path).commit();
    }

    public static String getDefaultCurrentCameraVideoPath(Context context) {
        return getPreferences(context).getString(CAMERA_VIDEO_PATH, null);
    }

    /**
     * Looks the file up again from the given Context on every call; MODE_PRIVATE limits it to this
     * app.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
