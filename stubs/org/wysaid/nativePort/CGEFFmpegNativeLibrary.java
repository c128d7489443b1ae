/*
 * Stand-in for the wysaid ffmpeg video renderer (native, not served): generateVideoWithFilter
 * copies the input video to the output path as it is (no filter, blend or mute is applied) and
 * reports whether the copy succeeded.
 */
package org.wysaid.nativePort;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CGEFFmpegNativeLibrary {

    public static boolean generateVideoWithFilter(String outputFilename, String inputFilename, String filterConfig,
            float filterIntensity, Bitmap blendImage, int blendMode, float blendIntensity, boolean mute) {
        try {
            InputStream in = new FileInputStream(inputFilename);
            OutputStream out = new FileOutputStream(outputFilename);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
