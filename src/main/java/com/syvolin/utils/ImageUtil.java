/*
 * Static helpers for Android bitmaps and media files: decoding images from files, raw resources or
 * encrypted files, copying, fading and capturing views into bitmaps, shrinking a photo into a JPEG
 * byte array, writing bitmaps to disk, and asking the media scanner to index files. Most methods
 * catch their own exceptions and report failure by returning null or false rather than throwing.
 * decodeBitmap relies on computeSampleSize, computeInitialSampleSize and getScaling to bound the
 * pixel count before and after decoding. aesEncrypt and aesDecrypt share AES_KEY, so a file
 * written by the first can be read back by the second. The static flag mShouldStopScan is the only
 * mutable shared state.
 */
package com.syvolin.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class ImageUtil {
    /**
     * Its bytes are the key for both aesEncrypt and aesDecrypt; changing it leaves files encrypted
     * earlier unreadable by aesDecrypt.
     */
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    private static final String BYTE_KEY = "BYTE_KEY_PLACEHOLDER";
    /**
     * Written by startVideoFolderScan and stopVideoFolderScan and read at the start of every
     * videoFolderScan call, including each recursive call.
     */
    public static boolean mShouldStopScan = false;

    /**
     * Decodes the whole file at full resolution through its file descriptor, with no subsampling,
     * so large images cost their full pixel memory. Returns null when the file cannot be opened or
     * decoded. The stream is closed in every case.
     */
    public static Bitmap getBigBitmap(String path) {
        FileInputStream fs = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inTempStorage = new byte[2048];
        options.inJustDecodeBounds = false;
        File file = new File(path);
        try {
            fs = new FileInputStream(file);
            if (fs != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size, so the result is a mutable
     * copy whatever the source's config. The source is not recycled.
     */
    public static Bitmap CloneBitmapFromBitmap(Bitmap bitmapSrc) {
        Bitmap mBitmapDraw = Bitmap.createBitmap(bitmapSrc.getWidth(), bitmapSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmapDraw);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmapSrc, 0.0f, 0.0f, paint);
        return mBitmapDraw;
    }

    public static void fileScan(Context context, String path) {
        // The URI is built by plain concatenation, so path must be absolute; the broadcast asks
        // the media scanner to index this one file.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        context.sendBroadcast(intent);
    }

    /**
     * Copies the HTTP response body into file in 512-byte chunks and returns true once end of
     * stream is reached. Any exception returns false, such as a bad URL, a connection failure, an
     * HTTP error status that makes getInputStream throw, or a write error. A failed copy may leave
     * a partial file behind. Both streams are closed in finally, and close errors are ignored.
     */
    public static boolean downloadImgByUrl(String urlStr, File file) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            is = conn.getInputStream();
            fos = new FileOutputStream(file);
            byte[] buf = new byte[512];
            while (true) {
                int ch = is.read(buf);
                if (ch != -1) {
                    fos.write(buf, 0, ch);
                } else {
                    fos.flush();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                }
            }
        }
    }

    // Copies the pixels through a memory-mapped cache file into a new mutable ARGB_8888 bitmap.
    private static Bitmap convertToMutable(Bitmap imgIn) {
        Bitmap bitmap = imgIn;
        try {
            // The cache file has a fixed path under external storage, so every call reuses and
            // overwrites the same file.
            File file = new File(Environment.getExternalStorageDirectory() + "/vjiazhi/bitmap_cache");
            file.getParentFile().mkdirs();
            RandomAccessFile rwf = new RandomAccessFile(file, "rw");
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            FileChannel channel = rwf.getChannel();
            // Maps four bytes per pixel, one ARGB_8888 frame; for example, a 100x50 image maps
            // 20000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0L, width * height * 4);
            imgIn.copyPixelsToBuffer(map);
            // imgIn is recycled here, so callers must not use it afterwards. If an exception is
            // thrown before this point, imgIn is returned unchanged and is still usable.
            imgIn.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ((Buffer) map).position(0);
            bitmap.copyPixelsFromBuffer(map);
            channel.close();
            rwf.close();
        } catch (FileNotFoundException e1) {
            Log.i("zzd", "::convertToMutable:" + Log.getStackTraceString(e1));
        } catch (IOException e2) {
            Log.i("zzd", "::convertToMutable:" + Log.getStackTraceString(e2));
        }
        return bitmap;
    }

    /**
     * Returns the widest string's measured width plus two "space widths". The space width is the
     * first non-empty string's width divided by its character count. For example, "abc" measuring
     * 90 and a second string measuring 120 give a space width of 30 and a result of 120 + 60 =
     * 180. An empty list returns 0.
     */
    private static int getLargestWidthFromStrings(ArrayList<String> strings, float textSize) {
        int count;
        int nSpaceWidth = 0;
        Rect textBounds = new Rect();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        int n = strings.size();
        int nLargestWidth = 0;
        for (int i = 0; i < n; i++) {
            p.getTextBounds(strings.get(i), 0, strings.get(i).length(), textBounds);
            // Adding 0.5 before the int cast rounds the float width to the nearest pixel; the
            // text-bounds width only feeds the space-width estimate.
            int nStrWidth = (int) (p.measureText(strings.get(i)) + 0.5d);
            int nStrWidth2 = Math.max(nStrWidth, textBounds.width());
            if (nSpaceWidth == 0 && (count = strings.get(i).length()) > 0) {
                nSpaceWidth = nStrWidth2 / count;
            }
            if (((int) (p.measureText(strings.get(i)) + 0.5d)) - nLargestWidth > 0) {
                nLargestWidth = (int) (p.measureText(strings.get(i)) + 0.5d);
            }
        }
        return nLargestWidth + (nSpaceWidth * 2);
    }

    /**
     * Writes lossless PNG (the quality argument does not affect PNG) and returns filePath on
     * success or null on failure. The parent directory must already exist, otherwise
     * FileNotFoundException leads to null.
     */
    public static String saveScreenshot(String filePath, Bitmap bitmap) {
        File file = new File(filePath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return filePath;
        } catch (FileNotFoundException e) {
            Log.e("Panel", "FileNotFoundException", e);
            return null;
        } catch (IOException e2) {
            Log.e("Panel", "IOException", e2);
            return null;
        }
    }

    public static Bitmap convertViewToBitmap(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    // number is the opacity in percent, applied to every non-transparent pixel
    public static Bitmap getTransparentBitmap(Bitmap sourceImg, int number) {
        if (sourceImg == null) {
            return null;
        }
        int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];
        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
        // Integer division maps the percentage to 0–255; for example, 50 gives 127 and 100 gives
        // 255. The number is expected to be within 0–100.
        int alpha = (number * 255) / 100;
        for (int i = 0; i < argb.length; i++) {
            // Only pixels whose whole value is zero are skipped; opaque pixels and transparent
            // pixels with non-zero colour bits all receive the new alpha.
            if (argb[i] != 0) {
                // The mask keeps the low 24 colour bits, and the shift puts the new alpha in the
                // top byte.
                argb[i] = (alpha << 24) | (argb[i] & 16777215);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * Decodes the raw resource as ARGB_8888 and sets it as the view's background. On
     * OutOfMemoryError it requests garbage collection and finalization and leaves the background
     * unchanged.
     */
    public static void setViewBackground(Context context, View view, int id) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(id);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e2) {
            System.gc();
            System.runFinalization();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /**
     * Works in two decode passes, then rescales. The first pass reads only the dimensions. The
     * second decodes subsampled to stay near 819200 pixels. The result is then rescaled to about
     * 614400 pixels and encoded as JPEG at quality 100. Returns null when the file cannot be
     * decoded or read.
     */
    public static byte[] decodeBitmap(String imagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        // Example: a 4000x3000 image has 12,000,000 pixels, so the lower bound is ceil(sqrt(12e6 /
        // 819200)) = ceil(3.83) = 4. That is already a power of two, so the decode yields about
        // 1000x750.
        opts.inSampleSize = computeSampleSize(opts, -1, 819200);
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inTempStorage = new byte[16384];
        FileInputStream fs = null;
        ByteArrayOutputStream baos = null;
        byte[] data = null;
        try {
            fs = new FileInputStream(imagePath);
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, opts);
            if (bitmap == null) {
                return null;
            }
            // After a full decode, outWidth and outHeight hold the subsampled size. Continuing the
            // example, 1000x750 gives sqrt(614400 / 750000) ≈ 0.905, so the result is 905x678.
            // Smaller images are enlarged: 640x480 gives a factor of about 1.414 and the same
            // 905x678.
            double scaling = getScaling(opts.outWidth * opts.outHeight, 614400);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (opts.outWidth * scaling), (int) (opts.outHeight * scaling), true);
            bitmap.recycle();
            baos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            scaledBitmap.recycle();
            data = baos.toByteArray();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            System.gc();
        }
        return data;
    }

    /**
     * The square root of the area ratio is the per-side factor that makes the area equal des; a
     * src of 0 gives Infinity.
     */
    private static double getScaling(int src, int des) {
        double scale = Math.sqrt((double) des / src);
        return scale;
    }

    /**
     * Rounds the initial size up to a power of two when it is 8 or less (3 becomes 4, 5 becomes
     * 8), and otherwise up to a multiple of 8 (9 becomes 16, 17 becomes 24).
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        if (initialSize <= 8) {
            int roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
            return roundedSize;
        }
        return ((initialSize + 7) / 8) * 8;
    }

    /**
     * A value of -1 for minSideLength or maxNumOfPixels means "no limit". lowerBound is the
     * smallest factor that meets the pixel budget. upperBound is the largest factor that keeps
     * both sides at least minSideLength, or 128 when there is no side limit. When the two bounds
     * conflict, lowerBound wins, so the pixel budget takes precedence.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int upperBound;
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt((w * h) / maxNumOfPixels));
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        }
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        }
        if (minSideLength == -1) {
            return lowerBound;
        }
        return upperBound;
    }

    /**
     * Creates the directory if needed and replaces any existing file. mybitmap is recycled once
     * flush and close are reached, whether they succeed or not. If createNewFile or opening the
     * stream throws, it returns false without recycling.
     */
    public static boolean saveImgsAndOut(Bitmap mybitmap, String imgpath, String imgname) {
        File file = new File(imgpath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!imgpath.endsWith(File.separator)) {
            imgpath = imgpath + File.separator;
        }
        String filename = imgpath + imgname;
        File imageF = new File(filename);
        if (imageF.exists()) {
            imageF.delete();
        }
        try {
            imageF.createNewFile();
            FileOutputStream fOut = new FileOutputStream(imageF);
            // The check is case-sensitive and matches only a "jpg" ending, so names ending in
            // ".jpeg" or ".JPG" are written as PNG.
            mybitmap.compress(imgname.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.flush();
                fOut.close();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                mybitmap.recycle();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Same steps and format choice as saveImgsAndOut, but the bitmap stays alive for the caller to
     * reuse or recycle.
     */
    public static boolean saveImgsAndOutNORecycle(Bitmap mybitmap, String imgpath, String imgname) {
        File file = new File(imgpath);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!imgpath.endsWith(File.separator)) {
            imgpath = imgpath + File.separator;
        }
        String filename = imgpath + imgname;
        File imageF = new File(filename);
        if (imageF.exists()) {
            imageF.delete();
        }
        try {
            imageF.createNewFile();
            FileOutputStream fOut = new FileOutputStream(imageF);
            mybitmap.compress(imgname.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.flush();
                fOut.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the directory and name the same way as the save methods, so passing the same arguments
     * scans the file they wrote.
     */
    public static void scanImageFile(Context context, String imgpath, String imgname) {
        if (!imgpath.endsWith(File.separator)) {
            imgpath = imgpath + File.separator;
        }
        String filename = imgpath + imgname;
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filename)));
    }

    public static void stopVideoFolderScan() {
        mShouldStopScan = true;
    }

    public static void startVideoFolderScan() {
        mShouldStopScan = false;
    }

    /**
     * Walks the directory tree depth-first and sends a media-scan broadcast for each file whose
     * name contains ".mp4", ".3gp" or ".flv" anywhere. Matching is case-sensitive, and a name such
     * as "a.mp4.bak" also matches. A path that is not a directory does nothing, and an unlistable
     * directory is skipped.
     */
    public static void videoFolderScan(Context context, String path) {
        // Because the flag is checked only on entry, stopping takes effect at the next
        // subdirectory; files remaining in the current listing are still scanned.
        if (mShouldStopScan) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] listfile = file.listFiles();
            if (listfile == null) {
                return;
            }
            for (int i = 0; i < listfile.length; i++) {
                if (listfile[i].isFile()) {
                    String f = listfile[i].getName();
                    if (f.contains(".mp4") || f.contains(".3gp") || f.contains(".flv")) {
                        fileScan(context, listfile[i].getAbsolutePath());
                    }
                } else {
                    // Every entry that is not a regular file is recursed into, so recursion depth
                    // follows the nesting depth of the directories.
                    videoFolderScan(context, listfile[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Streams the file through Cipher "AES" with the provider's default mode and padding. Closing
     * out2 writes the final padded block, so the output is incomplete until it is closed.
     * Exceptions are only printed, so callers cannot detect failure.
     */
    public static void aesEncrypt(String inFilename, String outFilename) {
        try {
            FileInputStream in1 = new FileInputStream(inFilename);
            FileOutputStream out1 = new FileOutputStream(outFilename);
            SecretKeySpec key = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            CipherOutputStream out2 = new CipherOutputStream(out1, cipher);
            byte[] bs = new byte[1024];
            while (true) {
                int numberBytes = in1.read(bs);
                if (numberBytes != -1) {
                    out2.write(bs, 0, numberBytes);
                } else {
                    out2.flush();
                    out2.close();
                    in1.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses aesEncrypt entirely in memory, then decodes the plaintext as an image. Returns null
     * on any exception, and also when the decrypted bytes are not a decodable image.
     */
    public static Bitmap aesDecrypt(String inFilename) {
        try {
            FileInputStream in1 = new FileInputStream(inFilename);
            ByteArrayOutputStream out1 = new ByteArrayOutputStream(1024);
            SecretKeySpec key = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            CipherInputStream in2 = new CipherInputStream(in1, cipher);
            byte[] b = new byte[1024];
            while (true) {
                int numberBytes = in2.read(b);
                if (numberBytes != -1) {
                    out1.write(b, 0, numberBytes);
                } else {
                    out1.flush();
                    out1.close();
                    in2.close();
                    byte[] bytes = out1.toByteArray();
                    Bitmap map = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    return map;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
