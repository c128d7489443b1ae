// Stand-in for the org.wysaid library's file helpers (not served): the library's storage folder
// on external storage, and a text file writer.
package org.wysaid.myUtils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    private static String mPath;

    /** The library's folder, fixed on first use and made when missing; recordings are saved here. */
    public static String getPath() {
        if (mPath == null) {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/libCGE";
        }
        new File(mPath).mkdirs();
        return mPath;
    }

    public static void saveTextContent(String text, String filename) {
        try {
            FileWriter writer = new FileWriter(filename);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            Log.e("wysaid", "save text failed: " + filename);
        }
    }
}
