package com.syvolin.finishshare.data;

import android.os.Environment;

import org.wysaid.myUtils.FileUtil;

/**
 * Folders of the app on external storage. The works are saved where the camera library records
 * its videos, so the gallery lists both.
 */
public class AllConstanceData {
	public static final String APP_TAG = "mengmanxiangji";

	/**
	 * Computed once at class load, e.g. <external storage>/mengmanxiangji.
	 */
	public static final String RootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_TAG;

	public static final String SavePath = FileUtil.getPath();

	/**
	 * The thumbnail folder under RootPath, e.g. <external storage>/mengmanxiangji/thumbnail.
	 */
	public static final String VideoPath = RootPath + "/thumbnail";
}
