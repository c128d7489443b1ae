/* Part of the AndPermission replacement (see AndPermission): asked to explain before a request. */
package com.yanzhenjie.permission;

public interface RationaleListener {
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
