// Stand-in for the org.wysaid camera library (not served; its real build encodes video with native
// code): the camera view that records. A recording creates its file at the given path and reports
// back; the stand-in encoder writes no frames into it.
package org.wysaid.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {

    public interface StartRecordingCallback {
        void startRecordingOver(boolean success);
    }

    public interface EndRecordingCallback {
        void endRecordingOK();
    }

    private FileOutputStream mOutput;

    public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in encoder writes no frames, so the recording size has no use. */
    public void presetRecordingSize(Camera.Size pictureSize, Camera.Size previewSize) {
    }

    public boolean isRecording() {
        return mOutput != null;
    }

    /**
     * Calls back before returning and needs a callback, unlike the library, which calls back later
     * on its GL thread and skips a null callback.
     */
    public void startRecording(String filename, StartRecordingCallback callback) {
        try {
            mOutput = new FileOutputStream(new File(filename));
        } catch (IOException e) {
            Log.e("wysaid", "start recording failed: " + filename);
        }
        callback.startRecordingOver(mOutput != null);
    }

    public void endRecording(EndRecordingCallback callback) {
        try {
            mOutput.close();
        } catch (IOException e) {
            Log.e("wysaid", "end recording failed");
        }
        mOutput = null;
        callback.endRecordingOK();
    }
}
