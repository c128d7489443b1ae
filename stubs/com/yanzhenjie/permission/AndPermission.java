/*
 * Small working replacement for the AndPermission runtime-permission library (its served versions
 * have another listener API than the one this app calls). It checks and asks through the platform's
 * own runtime-permission calls and hands the answer to a PermissionListener.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class AndPermission {

    /** True when every permission is granted. */
    public static boolean checkPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the system would explain one of the permissions, i.e. it may still ask for it. */
    public static boolean getShouldShowRationalePermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    /** Hands a system answer to the listener: onSucceed when all were granted, else onFailed. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults, PermissionListener listener) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onFailed(requestCode);
                return;
            }
        }
        if (grantResults.length == 0) {
            listener.onFailed(requestCode);
        } else {
            listener.onSucceed(requestCode);
        }
    }

    public static class Request implements Rationale {
        private final Activity activity;
        private int requestCode;
        private RationaleListener rationaleListener;
        private String[] permissions = {};

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Request rationale(RationaleListener listener) {
            this.rationaleListener = listener;
            return this;
        }

        public Request permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /** Explains first when the system says so and a rationale listener is set, else asks. */
        public void send() {
            if (rationaleListener != null && getShouldShowRationalePermissions(activity, permissions)) {
                rationaleListener.showRequestPermissionRationale(requestCode, this);
            } else {
                resume();
            }
        }

        @Override
        public void resume() {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
