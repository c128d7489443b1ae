// Stand-in for the puzzle library's save callback (not served).
package com.xiaopo.flying.photolayout;

public interface Callback {
    void onSuccess();

    void onFailed();
}
