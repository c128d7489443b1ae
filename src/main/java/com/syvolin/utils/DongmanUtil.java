/*
 * Keeps small integer settings in one private SharedPreferences file named by Tag: the screen
 * size, a permission request count, per-feature save counts and two yes/no flags stored as ints.
 * Every public getter and setter goes through the two private helpers at the bottom, so all keys
 * share that file and any key never written reads back as 0. getScreenWidth and getScreenHeight
 * return 0 until initScreenWidthHeight has stored a positive size.
 */
package com.syvolin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

public class DongmanUtil {
    /**
     * Used as the preferences file name by both helpers, so reassigning or renaming it points all
     * reads at a different file and earlier values are no longer found.
     */
    public static String Tag = "Dongman";

    //屏幕宽度
    public static String WIDTH_STRING = "screen_width";

    //屏幕高度
    public static String HEIGHT_STRING = "screen_height";

    //拍漫画
    public static String SAVE_PAI_MN_HUA_COUNT = "save_pai_man_hua_count";
    public static int PAI_MAN_HUA_MAX_COUNT = 1;

    //拍动漫
    public static String SAVE_PAI_DONGMAN_COUNT = "save_pai_dongman_count";
    public static int PAI_DONGMAN_MAX_COUNT = 1;

    //图片动漫化
    public static String SAVE_TUPIAN_DONGMAN_HUA_COUNT = "save_tupian_dongman_hua_count";
    public static int TUPIAN_DONGMAN_HUA_MAX_COUNT = 1;

    //视频动漫化
    public static String SAVE_SHIPIN_DONGMAN_HUA_COUNT = "save_shipin_dongman_hua_count";
    public static int SHIPIN_DONGMAN_HUA_MAX_COUNT = 1;

    //权限请求次数
    public static String PERMISSION_COUNT = "permission_count";

    //是否评论
    public static String HAVE_COMMENT = "have_comment";

    //图片是否是照相获得的
    public static String PICTURE_CAMERA = "picture_camera";

    /**
     * Measures the activity's default display, but saves through the given context, so both must
     * belong to the same app for the stored size to be read back later.
     */
    public static void initScreenWidthHeight(Activity activity, Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // A zero or negative reading is skipped, so a previously stored size stays in place
        // instead of being overwritten with an unusable value.
        if (screenWidth > 0 && screenHeight > 0){
            saveIntToSharePreference(context,WIDTH_STRING,screenWidth);
            saveIntToSharePreference(context,HEIGHT_STRING,screenHeight);
        }
    }

    /**
     * Returns 0 until initScreenWidthHeight has run once with a positive measurement.
     */
    public static int getScreenWidth(Context context){
        return getIntFromSharePrefenrence(context,WIDTH_STRING,0);
    }

    public static int getScreenHeight(Context context){
        return getIntFromSharePrefenrence(context,HEIGHT_STRING,0);
    }

    /**
     * Counts are stored exactly as passed, with no range check; an unset count reads back as 0.
     */
    public static void setPermissionCount(Context context, int count){
        saveIntToSharePreference(context,PERMISSION_COUNT,count);
    }

    public static int getPermissionCount(Context context){
        return getIntFromSharePrefenrence(context,PERMISSION_COUNT,0);
    }

    public static void setPaiManHuaSaveCount(Context context, int count){
        saveIntToSharePreference(context,SAVE_PAI_MN_HUA_COUNT,count);
    }

    public static int getPaiManHuaSaveCount(Context context){
        return getIntFromSharePrefenrence(context,SAVE_PAI_MN_HUA_COUNT,0);
    }

    public static void setTupianDongmanHuaSaveCount(Context context, int count){
        saveIntToSharePreference(context,SAVE_TUPIAN_DONGMAN_HUA_COUNT,count);
    }

    public static int getTupianDongmanHuaSaveCount(Context context){
        return getIntFromSharePrefenrence(context,SAVE_TUPIAN_DONGMAN_HUA_COUNT,0);
    }

    public static void setShipinDongmanHuaSaveCount(Context context, int count){
        saveIntToSharePreference(context,SAVE_SHIPIN_DONGMAN_HUA_COUNT,count);
    }

    public static int getShipinDongmanHuaSaveCount(Context context){
        return getIntFromSharePrefenrence(context,SAVE_SHIPIN_DONGMAN_HUA_COUNT,0);
    }

    public static void setPaiDongmanSaveCount(Context context, int count){
        saveIntToSharePreference(context,SAVE_PAI_DONGMAN_COUNT,count);
    }

    public static int getPaiDongmanSaveCount(Context context){
        return getIntFromSharePrefenrence(context,SAVE_PAI_DONGMAN_COUNT,0);
    }

    public static void setComment(Context context, int isSuccess){
        saveIntToSharePreference(context,HAVE_COMMENT,isSuccess);
    }

    /**
     * Only a stored 1 yields true: 0, which is also the default for an unset key, and -1 return
     * false directly, and any other value, such as 2, falls to the else branch, where 2 == 1 is
     * false.
     */
    public static boolean getComment(Context context){
        int isSuccess = getIntFromSharePrefenrence(context,HAVE_COMMENT,0);
        if (isSuccess == 0 || isSuccess == -1){//true 表示为1 /false 表示为 0 或 -1
            return false;
        }
        else {
            return isSuccess == 1;
        }
    }

    public static void setIsCameraPicture(Context context, int isCamera){
        saveIntToSharePreference(context,PICTURE_CAMERA,isCamera);
    }

    /**
     * Decodes the same way as getComment, so a picture flag that was never set reads as false.
     */
    public static boolean getIsCameraPicture(Context context){
        int isCamera = getIntFromSharePrefenrence(context,PICTURE_CAMERA,0);
        if (isCamera == 0 || isCamera == -1){//true 表示为1 /false 表示为 0 或 -1
            return false;
        }
        else {
            return isCamera == 1;
        }
    }

    /**
     * 保存字段到SharePreference中
     * @param context
     *    上下文对象
     */
    private static void saveIntToSharePreference(Context context, String key, int value) {
        // Uses the same file name and MODE_PRIVATE as the reader, which keeps the values visible
        // only to this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes to disk synchronously and blocks the caller until it finishes; its boolean
        // success result is ignored here.
        editor.commit();

    }

    /**
     * 从SharePreference中获取字段
     * @param context
     *   上下文对象
     */
    private static int getIntFromSharePrefenrence(Context context, String key, int defaultValue){
        SharedPreferences preferences = context.getSharedPreferences(Tag, Context.MODE_PRIVATE);
        // Every write in this class uses putInt, so getInt finds an int under each key and does
        // not throw ClassCastException.
        return preferences.getInt(key,defaultValue);
    }
}
