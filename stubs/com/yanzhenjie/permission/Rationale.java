/* Part of the AndPermission replacement (see AndPermission): goes on with a request. */
package com.yanzhenjie.permission;

public interface Rationale {
    void resume();
}
