/* Part of the AndPermission replacement (see AndPermission): the answer to a request. */
package com.yanzhenjie.permission;

public interface PermissionListener {
    void onSucceed(int requestCode);

    void onFailed(int requestCode);
}
