// Stand-in for the org.wysaid filter library (not served; its real build is native code). Filters
// leave pixels as they are: a filtered image is a copy of the source.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bmp, Object arg);
    }

    static LoadImageCallback loadImageCallback;

    /** Kept for filter configs that name an image; the stand-in filters load none. */
    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
    }

    /** One custom filter: the plain one (native handle 0). */
    public static int cgeGetCustomFilterNum() {
        return 1;
    }

    public static long cgeCreateCustomNativeFilter(int index, float intensity) {
        return 0;
    }

    public static Bitmap filterImage_MultipleEffects(Bitmap bmp, String config, float intensity) {
        return bmp.copy(Bitmap.Config.ARGB_8888, true);
    }
}
