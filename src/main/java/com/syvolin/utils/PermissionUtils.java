package com.syvolin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.yanzhenjie.permission.AndPermission;

/**
 * Storage and camera permission checks, and the count of refused requests: once a request was
 * refused, the screens send the user to 【我的】 instead of asking again.
 */
public class PermissionUtils {
	public static String Tag = "PermissionUtils";

	public static final String WRITE_FAIL_COUNT = "write_permission_fail_count";

	public static final String CAMERA_FAIL_COUNT = "camera_permission_fail_count";

	/**
	 * True when reading external storage is granted. Otherwise, if isRequest is set, a request
	 * starts and its answer reaches the activity under requestCode.
	 */
	public static boolean haveGetPermissionForRead(Context context, Activity activity, int requestCode, boolean isRequest) {
		String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
		// Granted means no request is sent, whatever isRequest says.
		if (AndPermission.checkPermission(context, permissions)) {
			return true;
		}
		if (isRequest) {
			AndPermission.with(activity).requestCode(requestCode).permission(permissions).send();
		}
		// False also while a request is pending; the answer arrives later through requestCode.
		return false;
	}

	public static int getWritePermissionFailCount(Context context) {
		return getCount(context, WRITE_FAIL_COUNT);
	}

	/** Records one more refusal of the storage permission; asks again when isRequest is set. */
	public static void adjustWritePermissionFailCount(Context context, Activity activity, int requestCode, boolean isRequest) {
		// Storage requests ask for writing and reading together so one dialog covers both.
		adjustCount(context, activity, requestCode, isRequest, WRITE_FAIL_COUNT, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static int getCameraPermissionFailCount(Context context) {
		return getCount(context, CAMERA_FAIL_COUNT);
	}

	/** Records one more refusal of the camera and audio permissions; asks again when isRequest is set. */
	public static void adjustCameraPermissionFailCount(Context context, Activity activity, int requestCode, boolean isRequest) {
		adjustCount(context, activity, requestCode, isRequest, CAMERA_FAIL_COUNT, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
	}

	private static void adjustCount(Context context, Activity activity, int requestCode, boolean isRequest, String key,
			String... permissions) {
		SharedPreferences preferences = context.getSharedPreferences(Tag, Context.MODE_PRIVATE);
		// The count only grows here; 0 means the permission was never refused.
		preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
		if (isRequest) {
			// The request is sent after the count is saved, so the count is already raised when
			// the answer comes.
			AndPermission.with(activity).requestCode(requestCode).permission(permissions).send();
		}
	}

	private static int getCount(Context context, String key) {
		// A missing key reads as 0.
		return context.getSharedPreferences(Tag, Context.MODE_PRIVATE).getInt(key, 0);
	}
}
