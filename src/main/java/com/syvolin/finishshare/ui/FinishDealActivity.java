/*
 * Shows the image and video files of the save folder as a selectable grid and lets the user
 * preview, share or delete the current selection. Loading goes through a Handler: InitData checks
 * that external storage is mounted and posts message 0, which fills the inherited grid list and
 * installs the adapter. The adapter reports selection changes through selectItem, which adopts its
 * list and updates the title and the select-all label. Deletion runs in an AsyncTask that removes
 * files and list entries, then posts message 1 so the view refresh happens on the Handler's
 * thread. Sharing sends image-only selections to a multi-file system chooser and video-only
 * selections to a single-file share.
 */
package com.syvolin.finishshare.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.data.GetImageFolderSingleInstance;
import com.syvolin.finishshare.ui.adapter.FinishDealAdapter;
import com.syvolin.finishshare.view.AppQuitDialog;
import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.L;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FinishDealActivity extends CommonGridViewActivity implements FinishDealAdapter.SelectInterface {

	/**
	 * Current selection, read by onClick, setTitleName and the delete task; selectItem and the
	 * delete branch replace it with the adapter's list, so it may be the same object the adapter
	 * holds.
	 */
	private List<File> mSelectedList = new ArrayList<>();
	private TextView mYulanButton;

	private Button mBackButton;
	private Button mSharePicturesButton;
	private TextView mPictureTitTextView;
	private TextView mDeleteButton;
	private TextView mAllImgButton;
	/**
	 * Created anew by each MyImgsProcessTask constructor and kept here so the handler,
	 * onPostExecute and onPause can all dismiss it.
	 */
	private ProgressDialog pdialog;

	private FinishDealAdapter mAdapter;
	private Dialog dialog = null;

	/**
	 * 分享Dialog
	 */
	AlertDialog mDlgChooseShare = null;

	String weixinAppID = "YOUR_WECHAT_APP_ID";
	String weixinAppSecret = "YOUR_WECHAT_APP_SECRET";

	/**
	 * Message 0 comes from InitData and builds the grid; message 1 comes from the delete worker
	 * thread once the files are gone, so the adapter and title updates for a delete run here
	 * instead of on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				initMyData();
			} else if (msg.what == 1) {
				// The worker already removed the deleted files from mGridViewDataList, so
				// rebinding and clearing the adapter's selection brings the grid in line with the
				// folder.
				mAdapter.setData(mGridViewDataList);
				mAdapter.clearSelectedList();
				mAdapter.notifyDataSetChanged();
				pdialog.dismiss();
				//更新单例对象中的数据
				GetImageFolderSingleInstance.Instance(FinishDealActivity.this).flashInit();
				ImageUtil.fileScan(FinishDealActivity.this, AllConstanceData.SavePath);
				Toast.makeText(FinishDealActivity.this,
						getResources().getString(R.string.delete_success),
						Toast.LENGTH_SHORT).show();
				setTitleName();
			}
		}
	};

	@Override
	public List<File> getArrayListFromDirPath(String dirPath) {
		// A missing folder yields an empty list, so the grid simply shows nothing.
		File dirfile = new File(dirPath);
		if (!dirfile.exists()){
			return new ArrayList<>();
		}
		// The filter is case-sensitive, so "a.JPG" is left out while "a.jpg" is kept;
		// Arrays.asList wraps the returned array as a fixed-size list.
		List<File> imgFiles = Arrays.asList(dirfile.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")
						|| filename.endsWith(".gif") || filename.endsWith(".mp4");
			}
		}));
		return imgFiles;
	}

	/**
	 * Appends the folder's files to the inherited mGridViewDataList rather than replacing it,
	 * sorts it, then builds the adapter over that same list object so removals made later by the
	 * delete task are seen by the adapter after it is refreshed.
	 */
	private void initMyData() {
		List<File> mDatas = getArrayListFromDirPath(AllConstanceData.SavePath);
		if (mDatas == null) {
			mDatas = new ArrayList<File>();
		}
		mGridViewDataList.addAll(mDatas);
		collectionsSort(mGridViewDataList);

		mAdapter = new FinishDealAdapter(getApplicationContext(), mGridViewDataList, R.layout.finish_deal_item);
		mAdapter.setSelectInterface(this);
		mGridView.setAdapter(mAdapter);

	}

	/**
	 * 删除指定文件的线程
	 */
	class MyImgsProcessTask extends AsyncTask<List, Integer, Boolean> {
		Context mContext;

		/**
		 * The dialog's maximum is taken from mSelectedList at construction time, so the selection
		 * must be set before the task is created, as the delete branch of onClick does.
		 */
		public MyImgsProcessTask(Context context) {
			this.mContext = context;
			pdialog = null;
			pdialog = new ProgressDialog(mContext);
			pdialog.setTitle(mContext.getString(R.string.str_processing));
			pdialog.setProgress(0);
			pdialog.setMax(mSelectedList.size());
			pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pdialog != null)
				if (!pdialog.isShowing())
					pdialog.show();
		}

		@Override
		protected Boolean doInBackground(List... params) {
			// An empty list skips deletion, so no message 1 is posted; the returned result is null
			// in every case.
			if (params[0].size() > 0) {
				this.deleteImgsByThread(params[0]);
			}
			return null;
		}

		/**
		 * 删除选中的文件，并从列表数据中移除
		 * 
		 * @param files
		 */
		public void deleteImgsByThread(List<File> files) {
			File file = null;
			// For each entry the file is deleted if it still exists and the entry is removed from
			// the grid list either way, so stale entries also disappear. The percentage is taken
			// before the item is counted: with 4 files it publishes 0, 25, 50 and 75.
			for (int i = 0; i < files.size(); i++) {
				file = files.get(i);
				if (file.exists()) {
					file.delete();
				}
				mGridViewDataList.remove(files.get(i));
				int per = (int) (i * 100.0 / files.size());
				this.publishProgress(per);
			}
			// Hands the adapter refresh, media rescan and toast to the handler's thread.
			mHandler.sendEmptyMessage(1);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The handler's message 1 has cleared the adapter's selection, so the select-all label
			// goes back to its plain text.
			pdialog.dismiss();
			mAllImgButton.setText(getResources().getString(R.string.select_all));
		}

	}

	/**
	 * 弹出对话框显示长按的条目的存储路径
	 * 
	 * @param photoFile
	 */
	protected void showDialog(File photoFile) {

		// The created dialog is kept in the dialog field so the cancel listener can dismiss it and
		// reset the field to null.
		AppQuitDialog.Builder builder2 = new AppQuitDialog.Builder(this);
		builder2.setTitle(getResources().getString(R.string.save_path));
		builder2.setMessage(photoFile.getAbsolutePath());
		builder2.setBackButton(getResources().getString(R.string.api_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FinishDealActivity.this.dialog.dismiss();
						FinishDealActivity.this.dialog = null;
					}
				});
		dialog = builder2.create();
		dialog.show();
	}

	@Override
	protected void initView() {
		// mGridView and myBackgroundLayout are inherited fields; all five buttons send their
		// clicks to onClick.
		L.title_black(this);
		setContentView(R.layout.finish_main_activity);
		mGridView = (GridView) findViewById(R.id.id_gridView);
		mSharePicturesButton = (Button) this.findViewById(R.id.share_imgs);
		mBackButton = (Button) this.findViewById(R.id.back_imgs);
		mPictureTitTextView = (TextView) this.findViewById(R.id.picture_title);
		mDeleteButton = (TextView) this.findViewById(R.id.img_delete);
		mAllImgButton = (TextView) this.findViewById(R.id.img_all);
		mYulanButton = (TextView) this.findViewById(R.id.img_yulan);
		myBackgroundLayout = (RelativeLayout) findViewById(R.id.finished_layout);

		mYulanButton.setOnClickListener(this);
		mSharePicturesButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mAllImgButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_yulan) {
			// Preview receives the selected absolute paths as a string list under "AllSelected",
			// wrapped in a Bundle stored under the extra "All_Select".
			if (mSelectedList.size() > 0) {
				Intent intent = new Intent(this,
						PicturesPreviewActivity.class);
				Bundle argment = new Bundle();
				argment.putStringArrayList("AllSelected", getArrayListFromList(mSelectedList));
				intent.putExtra("All_Select", argment);
				startActivity(intent);
			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.should_select_pic_video),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.share_imgs) {
			// size stays -1 only when mSelectedList is null, which picks the first toast.
			int size = -1;
			if (mSelectedList != null) {
				size = mSelectedList.size();
			}
			if (size == -1) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.shoudl_have_watermark),
						Toast.LENGTH_SHORT).show();
			} else if (size == 0) {
				Toast.makeText(this,
						getResources()
								.getString(R.string.shoudl_select_to_share),
						Toast.LENGTH_SHORT).show();
			} else {
					// getShareTag returns 1 for images only, 2 for videos only and 3 for a mix; a
					// mix is refused with a toast.
					int tag = getShareTag(mSelectedList);
					if (tag == 1) {
						originalShareImage(this, mSelectedList);
					} else if (tag == 2) {
						shareVideoToThirdPart(mSelectedList);
					} else {
						Toast.makeText(this,
								getResources().getString(R.string.video_picture_all_select),
								Toast.LENGTH_SHORT).show();
					}
			}
		} else if (v.getId() == R.id.back_imgs) {
			this.finish();
		} else if (v.getId() == R.id.img_delete) {
			if (mAdapter != null) {
				// Takes the selection from the adapter at the moment of the click, and this list
				// also sets the progress dialog's maximum.
				mSelectedList = mAdapter.getSelectImgsList();
				if (mSelectedList.size() > 0) {
					new MyImgsProcessTask(this)
							.execute(new List[] { mSelectedList });
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.should_select_pics),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.have_none_pic),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.img_all && mAdapter != null) {
			// Acts as a toggle. With every item selected it hands the adapter a new empty list and
			// restores the plain label; otherwise all items are selected, e.g. 3 of 5 selected
			// becomes 5 of 5 and the label ends in "(5)".
			if (mSelectedList.size() == mGridViewDataList.size()) {
				mAllImgButton.setText(getResources().getString(R.string.select_all));
				mAdapter.setSelectedImgsList(new ArrayList<File>());
				mAdapter.notifyDataSetInvalidated();
			} else {
				mAdapter.setSelectedImgsList(mGridViewDataList);
				mSelectedList.clear();
				mSelectedList.addAll(mGridViewDataList);
				mAdapter.notifyDataSetInvalidated();
				mAllImgButton.setText(getResources().getString(R.string.select_all) + "(" + mGridViewDataList.size() + ")");
			}
		}
		// Runs after every branch, so the "selected/total" count in the title follows each click.
		setTitleName();
	}

	/**
	 * 原创分享，通过系统分享多张图片
	 * 
	 * @param context
	 * @param files
	 */
	public static void originalShareImage(Context context, List<File> files) {
		Intent intent = new Intent();
		ArrayList<Uri> imageUris = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			for (File file : files) {
				Uri uri = getImageContentUri(context, file);
				imageUris.add(uri);
			}
		} else {
			for (File file : files) {
				Uri uri = Uri.fromFile(file);
				imageUris.add(uri);
			}
		}
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		// 给Uri添加读写权限
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		context.startActivity(Intent.createChooser(intent, "动漫相机分享"));
	}

	/**
	 * Looks up the MediaStore image row whose DATA column equals the absolute path and builds a
	 * content URI from its _ID; with no row, an existing file gets a new row inserted and that
	 * row's URI returned, and a missing file gives null.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	private void setTitleName() {
		if (mSelectedList.size() > 0) {
			mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic) + "(" +
					mSelectedList.size() + "/" + mGridViewDataList.size() + ")");
		} else {
			mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic));
		}
	}
	
	/**
	 * 判断分享的类型
	 * @return 0：没有选中文件；1：只有图片；2：只有视频；3：图片和视频都有
	 */
	private int getShareTag(List<File> selectedList) {
		// Each kind of file sets its own flag: any ".mp4" sets 2 and any other name sets 1, so the
		// sum tells them apart. Example: [a.jpg, b.mp4] gives 1 + 2 = 3; an empty list gives 0.
		int imgTag = 0;
		int videoTag = 0;
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i).getAbsolutePath().endsWith(".mp4")) {
				videoTag = 2;
			} else {
				imgTag = 1;
			}
		}
		return imgTag + videoTag;
	}

	/** 第三方应用分享视频  **/
	public void shareVideoToThirdPart(List<File> selectedList) {
		// Only the first selected video is shared.
		if (selectedList.size() == 0)
			return;

		new Share2.Builder(this)
				.setContentType("video/*")
				.setShareFileUri(getVideoContentUri(this, selectedList.get(0)))
				.setTitle("分享萌漫相机视频")
				.build()
				.shareBySystem();
	}

	/**
	 * Does the same lookup-or-insert as getImageContentUri, but against the MediaStore video
	 * table.
	 */
	public static Uri getVideoContentUri(Context context, File videoFile) {
		String filePath = videoFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID},
				MediaStore.Video.Media.DATA + "=? ",
				new String[] { filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/video/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) cursor.close();
			if (videoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Keeps the selection's order and uses absolute paths.
	 */
	private ArrayList<String> getArrayListFromList(List<File> selectedList) {
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < selectedList.size(); i++) {
			paths.add(selectedList.get(i).getAbsolutePath());
		}
		return paths;
	}

	@Override
	protected void InitData() {
		// SD卡不可用时提示并不加载数据
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, getResources().getString(R.string.have_no_sdcard), Toast.LENGTH_SHORT).show();
			return;
		}

		// The load is posted to the handler's queue, so it runs after this call returns.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void selectItem(List<File> mSelectedList) {
		// Adopts the adapter's list by reference instead of copying it.
		this.mSelectedList = mSelectedList;
		if (this.mSelectedList.size() > 0) {
			mPictureTitTextView.setText(getResources().getString(R.string.have_watermark_pic) + "("
					+ this.mSelectedList.size() + "/" + mGridViewDataList.size() + ")");
		} else {
			mPictureTitTextView.setText(getResources().getString(
					R.string.have_watermark_pic));
		}

		// The label shows the total only when the selection is at least as large as the grid list.
		if (this.mSelectedList.size() < mGridViewDataList.size()) {
			mAllImgButton.setText(getResources().getString(R.string.select_all));
		} else {
			mAllImgButton.setText(getResources().getString(R.string.select_all) + "(" + mGridViewDataList.size() + ")");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses only the dialog; the delete task keeps running and still posts message 1.
		if (pdialog != null && (pdialog.isShowing())) {
			pdialog.dismiss();
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the share chooser dialog if one was created.
		if (mDlgChooseShare != null) {
			mDlgChooseShare.dismiss();
		}
	}

	@Override
	public void onLongClickItem(File file) {
		// A long press shows the file's absolute path in a dialog.
		showDialog(file);
	}
	
}
