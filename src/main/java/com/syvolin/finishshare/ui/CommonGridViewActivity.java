package com.syvolin.finishshare.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the grid screens: onCreate builds the views (initView) and then loads the data
 * (InitData); the subclass is the click listener of its buttons.
 */
public abstract class CommonGridViewActivity extends Activity implements View.OnClickListener {

	protected GridView mGridView;
	protected List<File> mGridViewDataList = new ArrayList<File>();
	protected RelativeLayout myBackgroundLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, so InitData can fill the views it creates.
		initView();
		InitData();
	}

	protected abstract void initView();

	protected abstract void InitData();

	public abstract List<File> getArrayListFromDirPath(String dirPath);

	/** 按修改时间排序，最新的文件在前 */
	protected void collectionsSort(List<File> list) {
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// f2 before f1 reverses the order. Long.compare avoids the overflow of casting a
				// time difference to int.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
	}
}
