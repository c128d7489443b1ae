/*
 * Helpers that find or create the app's picture folder on external storage, write bitmaps into it
 * as JPEG files, measure folder sizes, and render a PuzzleView into a bitmap that savePuzzle
 * writes out and registers with the system media store. createFolders is the shared starting point
 * for saveBitmap and getEmptyFile. getNewFile instead builds a timestamped path under the public
 * Pictures directory, or under the app's private files directory when external storage is not
 * mounted. All methods are static and keep no state, and failures are printed and reported through
 * null, an empty string or a Callback.
 */
package com.syvolin.imageedit.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.xiaopo.flying.photolayout.Callback;
import com.xiaopo.flying.puzzle.PuzzleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * The leading slash matters because the name is appended straight to the external storage root
     * without a separator.
     */
    public static final String FOLDER_NAME = "/动漫相机";
    private static final String TAG = "FileUtils";
    /**
     * Returns the folder under the external storage root and creates it with mkdirs when it is
     * absent. When mkdirs fails, a File for the same path is still returned, so the result may not
     * exist on disk.
     */
    public static File createFolders() {
        String dirPath = Environment.getExternalStorageDirectory() + FOLDER_NAME;
		if (dirPath == null) {
			return new File(Environment.getExternalStorageDirectory() + FOLDER_NAME);
		}
		File dirFile = new File(dirPath);  //目录转化成文件夹
		if (dirFile.exists()) {                //如果文件夹已存在
			return dirFile;                  //直接返回
		}

		if (dirFile.isFile()) {
			// 同名的文件存在，把文件删除
			dirFile.delete();
		}
		// 创建文件夹
		boolean created = dirFile.mkdirs();
		if (!created) {
			dirFile = new File(Environment.getExternalStorageDirectory() + FOLDER_NAME);
		}

        return dirFile;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the app folder under the given name. An
     * existing file of that name is truncated and overwritten. Returns the absolute path, or null
     * when the file can't be written.
     */
    public static String saveBitmap(String fileName, Bitmap mBitmap) {
        String savePath;
        File filePic;
        File foldFile = createFolders();
        // The file is placed in whatever createFolders returned, so the write below fails with
        // IOException and returns null if that folder could not be made.
        filePic = new File(foldFile.getAbsolutePath(),fileName);
        FileOutputStream fos = null;
        try {
            // createNewFile returns false without error when the file already exists, and the
            // stream opened next then truncates it.
            filePic.createNewFile();
            fos = new FileOutputStream(filePic);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        savePath = filePic.getAbsolutePath();
        return savePath;
    }

    /**
     * 获取文件大小
     *
     * @param f
     * @return
     * @throws Exception
     */
    public static long getFolderSize(File f) throws Exception {
        // Adds up file lengths in bytes and recurses into subfolders. For example, a folder
        // holding a 300-byte file and a subfolder with 200 bytes of files gives 500. Any
        // exception, such as listFiles returning null for an unreadable folder, is printed, and
        // the sum gathered so far is returned.
        long size = 0;
        try {
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 在上面方法中是以字节为单位的，可以转换成MB为单位来显示.
     *
     * @param size
     * @return
     */
    public static String getFormatSize(double size) {
        // Divides by 1024 twice and truncates toward zero. For example, 3,670,016 bytes is 3.5 and
        // gives "3MB", and anything under 1,048,576 bytes gives "0MB".
        return (int) (size / 1024 / 1024) + "MB";
    }

    /**
     * 获得外部存储文件夹中的文件
     *
     * @param froName 文件名
     * @return 文件
     */
    public static File getEmptyFile(String froName) {
        // Only builds a File handle and creates nothing on disk. It returns null when the folder
        // from createFolders fails exists().
        File foldFile = createFolders();
        if (foldFile != null && foldFile.exists()) {
            return new File(foldFile, froName);
        }
        return null;
    }

    /**
     * 获得外部存储已创建文件夹,不存在则自动创建
     *
     * @param folderName 文件夹名字
     * @return 已创建文件夹绝对地址
     */
    public static String getFolderName(String folderName) {
        String folderPath;
        // Unlike createFolders, this resolves the folder under the public Pictures directory.
        final String parenthPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File folderPicFile = new File(parenthPath, folderName);
        if (!folderPicFile.exists()) {
            //文件夹可以递归创建
            boolean hasMakeFolder = folderPicFile.mkdirs();
            // A folder that already exists skips creation. A failed mkdirs returns "" rather than
            // null.
            if (!hasMakeFolder) {
                //创建不成功,返回一个空文件夹名
                return "";
            }
        }
        folderPath = folderPicFile.getAbsolutePath();
        return folderPath;
    }

    /**
     * 判断SD卡是否可用
     *
     * @return 可用返回true
     */
    private static boolean isSDAvailable() {
        // True only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
        // unavailable.
        boolean status = true;
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            status = false;
        }
        return status;
    }


    /**
     * 根据输入的文件夹名，返回一个以当前时间命名的jpg文件，文件夹允许N层递归创建
     *
     * @param path
     * @return 以当前时间命名的文件
     */
    public static File getNewFile(Context context, String path) {
        File file;
        // The name has one-second resolution in the form yyyyMMdd_HHmmss plus .jpg, so two calls
        // within the same second produce the same path.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        String fileName = str + ".jpg";
        String filePath;
        // Mounted storage puts the file under Pictures/path. Otherwise it goes directly into the
        // app's private files directory, and path is not used.
        if (isSDAvailable()) {
            //有SD卡
            filePath = getFolderName(path) + File.separator + fileName;
        } else {
            //没SD卡
            filePath = context.getFilesDir().getPath() + File.separator + fileName;
        }

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Only a handle is returned; the file itself is not created here.
        file = new File(filePath);

        return file;
    }

    /**
     * Draws the view at its current laid-out size into an ARGB_8888 bitmap, which takes 4 bytes
     * per pixel, so a 1080 by 1080 view needs 4,665,600 bytes. Bitmap.createBitmap throws when the
     * view's width or height is zero, for example before layout.
     */
    public static Bitmap createBitmap(PuzzleView puzzleView){
        puzzleView.clearHandling();
        puzzleView.invalidate();

        Bitmap bitmap = Bitmap.createBitmap(puzzleView.getWidth(), puzzleView.getHeight(), Bitmap
                .Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        puzzleView.draw(canvas);
        return bitmap;
    }

    /**
     * 将拼图保存为jpg文件并通知系统相册
     *
     * @param puzzleView
     * @param newFile
     * @param quality
     * @param callback
     */
    public static void savePuzzle(PuzzleView puzzleView, File newFile, int quality, Callback callback){
        // Writes the rendered puzzle as a JPEG at the given quality, inserts it into the
        // MediaStore, and broadcasts a media scan for the file. A non-null callback gets onSuccess
        // after those steps, or onFailed only when the output stream cannot be opened. The early
        // return for a missing file calls neither.
        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        try {
            bitmap = createBitmap(puzzleView);
            outputStream = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            if (!newFile.exists()){
                Log.e(TAG, "notifySystemGallery: the file do not exist." );
                return;
            }
            try {
                // A failure here is only printed; the scan broadcast and the success callback
                // still run.
                MediaStore.Images.Media.insertImage(puzzleView.getContext().getContentResolver(),
                        newFile.getAbsolutePath(), newFile.getName(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            puzzleView.getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(newFile)));
            if (callback != null){
                callback.onSuccess();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null){
                callback.onFailed();
            }
        }finally {
            // The finally block runs on every path, including the early return, and it recycles
            // the bitmap, so the bitmap from createBitmap must not be used after this call.
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
