/*
 * Keeps one shared list of the files in the save folder, read when the instance is first made and
 * re-read by flashInit.
 */
package com.syvolin.finishshare.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 单例：保存目录 AllConstanceData.SavePath 中的作品文件；flashInit() 重新读取。
 */
public class GetImageFolderSingleInstance {

	private static GetImageFolderSingleInstance instance;

	private final List<File> mFiles = new ArrayList<File>();

	private GetImageFolderSingleInstance() {
		flashInit();
	}

	public static synchronized GetImageFolderSingleInstance Instance(Context context) {
		if (instance == null) {
			instance = new GetImageFolderSingleInstance();
		}
		return instance;
	}

	public synchronized void flashInit() {
		mFiles.clear();
		File[] files = new File(AllConstanceData.SavePath).listFiles();
		// listFiles gives null when the folder is missing, leaving the list empty.
		if (files != null) {
			mFiles.addAll(Arrays.asList(files));
		}
	}
}
