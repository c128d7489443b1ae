// Stand-in for the org.wysaid camera library (not served; its real build is native code): the frame
// renderer behind the camera view. Custom filters leave pixels as they are.
package org.wysaid.nativePort;

public class CGEFrameRecorder {
    public void setNativeFilter(long nativeFilter) {
    }
}
