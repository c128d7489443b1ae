// Stand-in for the org.wysaid camera library (not served; its real build renders with OpenGL and
// native code): the camera preview view. It drives the camera through CameraInstance; a capture
// gives a plain frame of the camera's picture (or preview) size, and filters leave pixels as they are.
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.wysaid.camera.CameraInstance;
import org.wysaid.nativePort.CGEFrameRecorder;

public class CameraGLSurfaceView extends SurfaceView {

    public interface TakePictureCallback {
        void takePictureOK(Bitmap bmp);
    }

    public interface OnCreateCallback {
        void createOver(boolean success);
    }

    private boolean mIsCameraBackForward = true;
    private OnCreateCallback mOnCreateCallback;
    private final CGEFrameRecorder mFrameRecorder = new CGEFrameRecorder();

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void presetCameraForward(boolean isBackForward) {
        mIsCameraBackForward = isBackForward;
    }

    public boolean isCameraBackForward() {
        return mIsCameraBackForward;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        mOnCreateCallback = callback;
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    public CGEFrameRecorder getRecorder() {
        return mFrameRecorder;
    }

    public void onResume() {
        boolean opened = cameraInstance().tryOpenCamera(mIsCameraBackForward);
        if (mOnCreateCallback != null) {
            mOnCreateCallback.createOver(opened);
        }
    }

    public void onPause() {
        cameraInstance().stopCamera();
    }

    /**
     * Runs the callback at once on the calling thread and releases nothing.
     */
    public void release(Runnable releaseOKCallback) {
        if (releaseOKCallback != null) {
            releaseOKCallback.run();
        }
    }

    /**
     * Posts the runnable to this view's main-thread queue, unlike GLSurfaceView.queueEvent, which
     * runs it on the render thread.
     */
    public void queueEvent(Runnable r) {
        post(r);
    }

    public void switchCamera() {
        mIsCameraBackForward = !mIsCameraBackForward;
        cameraInstance().tryOpenCamera(mIsCameraBackForward);
    }

    public void switchCameraSizeSize(Camera.Size pictureSize, Camera.Size previewSize) {
        cameraInstance().setSizes(pictureSize, previewSize);
    }

    public boolean setFlashLightMode(String mode) {
        Camera device = cameraInstance().getCameraDevice();
        if (device == null) {
            return false;
        }
        Camera.Parameters params = device.getParameters();
        params.setFlashMode(mode);
        device.setParameters(params);
        return true;
    }

    /**
     * x and y are ignored here: the camera autofocuses with its current focus areas instead of
     * focusing at the touched point.
     */
    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback focusCallback) {
        Camera device = cameraInstance().getCameraDevice();
        if (device != null) {
            device.autoFocus(focusCallback);
        }
    }

    public void setFilterWithConfig(String config) {
    }

    public void setFilterIntensity(float intensity) {
    }

    /**
     * isFrontMirror is also ignored, so a front-camera shot is never flipped.
     */
    public void takePicture(TakePictureCallback callback, Camera.ShutterCallback shutterCallback, String config, float intensity, boolean isFrontMirror) {
        Camera device = cameraInstance().getCameraDevice();
        if (shutterCallback != null) {
            shutterCallback.onShutter();
        }
        callback.takePictureOK(device == null ? null : frame(device.getParameters().getPictureSize()));
    }

    public void takeShot(TakePictureCallback callback, boolean noDelay) {
        Camera device = cameraInstance().getCameraDevice();
        callback.takePictureOK(device == null ? null : frame(device.getParameters().getPreviewSize()));
    }

    private static Bitmap frame(Camera.Size size) {
        Bitmap bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        return bmp;
    }
}
