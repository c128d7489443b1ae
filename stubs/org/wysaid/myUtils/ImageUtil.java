// Stand-in for the org.wysaid library's image helper (not served): saves a bitmap as a JPEG file.
package org.wysaid.myUtils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    public static void saveBitmap(Bitmap bmp, String filename) {
        try {
            FileOutputStream out = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("wysaid", "save bitmap failed: " + filename);
        }
    }
}
