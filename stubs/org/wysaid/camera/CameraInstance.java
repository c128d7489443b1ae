// Stand-in for the org.wysaid camera library (not served; its real build needs Android-only native
// code): the camera device behind the camera views. It opens android.hardware.Camera and reads and
// sets its parameters; only the members that the app's camera screens call.
package org.wysaid.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraInstance {
    private static CameraInstance mThisInstance;
    private Camera mCameraDevice;
    private Camera.Size mPictureSize, mPreviewSize;

    public static synchronized CameraInstance getInstance() {
        if (mThisInstance == null) {
            mThisInstance = new CameraInstance();
        }
        return mThisInstance;
    }

    /** Opens the first camera facing the given way and applies the sizes picked before. */
    public boolean tryOpenCamera(boolean backFacing) {
        stopCamera();
        int facing = backFacing ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraDevice = Camera.open(i);
                if (mPictureSize != null) {
                    setSizes(mPictureSize, mPreviewSize);
                }
                mCameraDevice.startPreview();
                return true;
            }
        }
        return false;
    }

    public Camera getCameraDevice() {
        return mCameraDevice;
    }

    public void setSizes(Camera.Size pictureSize, Camera.Size previewSize) {
        mPictureSize = pictureSize;
        mPreviewSize = previewSize;
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            params.setPictureSize(pictureSize.width, pictureSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);
            mCameraDevice.setParameters(params);
        }
    }

    public void stopCamera() {
        if (mCameraDevice != null) {
            mCameraDevice.stopPreview();
            mCameraDevice.release();
            mCameraDevice = null;
        }
    }

    public void setFocusMode(String focusMode) {
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            params.setFocusMode(focusMode);
            mCameraDevice.setParameters(params);
        }
    }

    public List<Camera.Size> getAllSupportedPictureSize() {
        return mCameraDevice == null ? null : mCameraDevice.getParameters().getSupportedPictureSizes();
    }

    public List<Camera.Size> getAllSupportedPreviewSize() {
        return mCameraDevice == null ? null : mCameraDevice.getParameters().getSupportedPreviewSizes();
    }

    /** The picture sizes as "WxH", in the order of getAllSupportedPictureSize. */
    public ArrayList<String> getAllSupportedSizeListString() {
        List<Camera.Size> sizes = getAllSupportedPictureSize();
        if (sizes == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (Camera.Size size : sizes) {
            list.add(size.width + "x" + size.height);
        }
        return list;
    }

    /** The largest preview size whose aspect ratio is nearest to the picture's. */
    public Camera.Size calculatePerfectSizeForPreview(Camera.Size pictureSize, List<Camera.Size> previewSizes) {
        float ratio = (float) pictureSize.width / pictureSize.height;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : previewSizes) {
            float diff = Math.abs((float) size.width / size.height - ratio);
            if (diff < bestDiff - 0.001f || (Math.abs(diff - bestDiff) <= 0.001f && size.width > best.width)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
