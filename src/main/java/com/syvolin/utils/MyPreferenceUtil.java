/*
 * Stores every value in one private SharedPreferences file named by Tag. The typed getters and
 * setters all go through saveInt, getInt, saveString and getString. Strings that are missing read
 * as null. Int flags default to 0, which their getters read as false, and the WeChat success flag
 * defaults to -1.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored flags and texts of the app: first use, the agreement tick, the WeChat code handed back by
 * WeChat, the stored users (JSON text) and the cached class lists. A stored text of null removes it.
 */
public class MyPreferenceUtil {
	/**
	 * Tag names the preferences file. It is public and not final, so changing it moves every later
	 * read and write to another file, and values stored under the old name are no longer seen.
	 */
	public static String Tag = "MyPreference";

	public static final String FIRST_USE = "first_use";
	public static final String SELECTED_READ_TAG = "selected_read_tag";
	public static final String WEIXIN_CODE = "weixin_code";
	public static final String WEIXIN_SUCCESS = "weixin_success";
	public static final String WEIXIN_USER_LOCAL = "weixin_user_local";
	public static final String SYW_USER_LOCAL = "syw_user_local";
	public static final String USER_LONG_CLICK_CODE = "user_long_click_code";
	public static final String ALL_STICK_CLASS_CONTENT = "all_stick_class_content";
	public static final String ALL_TEMPLATE_CLASS_CONTENT = "all_template_class_content";

	/**
	 * Any int is stored, but getFirstUse treats only 1 as true, so storing 2 reads back as false.
	 */
	public static void setFirstUse(Context context, int first) {
		saveInt(context, FIRST_USE, first);
	}

	/** True once the user has agreed to the privacy dialog. */
	public static boolean getFirstUse(Context context) {
		// Before any write the default is 0, which gives false.
		return getInt(context, FIRST_USE, 0) == 1;
	}

	public static void setSelectedReadTag(Context context, int tag) {
		saveInt(context, SELECTED_READ_TAG, tag);
	}

	/** True while the user has ticked "read and agree" on the login screen. */
	public static boolean getSelectedReadTag(Context context) {
		return getInt(context, SELECTED_READ_TAG, 0) == 1;
	}

	/**
	 * A null code removes the key, and getWeixinCode then returns null.
	 */
	public static void setWexinCode(Context context, String code) {
		saveString(context, WEIXIN_CODE, code);
	}

	public static String getWeixinCode(Context context) {
		return getString(context, WEIXIN_CODE);
	}

	public static void setWexinSuccess(Context context, int success) {
		saveInt(context, WEIXIN_SUCCESS, success);
	}

	/** 1 after WeChat handed back a code that no screen took yet, else -1. */
	public static int getWeixinSuccess(Context context) {
		// The value is -1 when the flag was never set or was never written with 1.
		return getInt(context, WEIXIN_SUCCESS, -1);
	}

	public static void setWeixinUserLocal(Context context, String user) {
		saveString(context, WEIXIN_USER_LOCAL, user);
	}

	public static String getWeixinUserLocal(Context context) {
		return getString(context, WEIXIN_USER_LOCAL);
	}

	public static void setSYWUserLocal(Context context, String user) {
		saveString(context, SYW_USER_LOCAL, user);
	}

	public static String getSYWUserLocal(Context context) {
		return getString(context, SYW_USER_LOCAL);
	}

	/**
	 * This value is written here, but this class has no getter for it.
	 */
	public static void setUserLongClickCode(Context context, int code) {
		saveInt(context, USER_LONG_CLICK_CODE, code);
	}

	/**
	 * The class list is kept as raw text; a null content removes the cached copy.
	 */
	public static void setAllStickClassContent(Context context, String content) {
		saveString(context, ALL_STICK_CLASS_CONTENT, content);
	}

	public static String getAllStickClassContent(Context context) {
		return getString(context, ALL_STICK_CLASS_CONTENT);
	}

	public static void setAllTemplateClassContent(Context context, String content) {
		saveString(context, ALL_TEMPLATE_CLASS_CONTENT, content);
	}

	public static String getAllTemplateClassContent(Context context) {
		return getString(context, ALL_TEMPLATE_CLASS_CONTENT);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(Tag, Context.MODE_PRIVATE);
	}

	private static void saveInt(Context context, String key, int value) {
		// commit writes to disk synchronously on the calling thread, and its boolean result is not
		// checked here.
		preferences(context).edit().putInt(key, value).commit();
	}

	private static int getInt(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	private static void saveString(Context context, String key, String value) {
		// A null removes the key, so a later getString returns its null default; a removed value
		// cannot be told apart from one never set.
		if (value == null) {
			preferences(context).edit().remove(key).commit();
		} else {
			preferences(context).edit().putString(key, value).commit();
		}
	}

	private static String getString(Context context, String key) {
		// null is the default for a missing key, so every string getter returns null until
		// something is stored.
		return preferences(context).getString(key, null);
	}
}
