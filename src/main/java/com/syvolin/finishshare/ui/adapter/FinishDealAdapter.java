/*
 * Fills a grid with thumbnails of saved works and keeps a multi-selection of them. Each tap
 * toggles the file in mSelectImgs, updates that cell's check mark and passes the whole live
 * selection to SelectInterface.selectItem; a long press passes just the file to onLongClickItem.
 * Selection is matched with File.equals, so it survives setData as long as the paths stay the
 * same.
 */
package com.syvolin.finishshare.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvolin.finishshare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 作品网格的适配器：每格显示图片或视频首帧的缩略图，选中的条目显示勾选标记。
 * 点击切换选中并把选中列表交给 SelectInterface.selectItem，长按交给 onLongClickItem。
 */
public class FinishDealAdapter extends BaseAdapter {

	public interface SelectInterface {
		void selectItem(List<File> mSelectedList);

		void onLongClickItem(File file);
	}

	private Context mContext;
	private List<File> mDatas;
	private int mLayoutId;
	/**
	 * The listener and getSelectImgsList get this list itself, not a copy.
	 */
	private List<File> mSelectImgs = new ArrayList<File>();
	private SelectInterface mSelectInterface;

	public FinishDealAdapter(Context context, List<File> datas, int layoutId) {
		mContext = context;
		mDatas = datas;
		mLayoutId = layoutId;
	}

	public void setSelectInterface(SelectInterface selectInterface) {
		mSelectInterface = selectInterface;
	}

	public void setData(List<File> datas) {
		// Replaces only the reference; the caller must call notifyDataSetChanged to redraw, and
		// the selection is kept.
		mDatas = datas;
	}

	public void clearSelectedList() {
		// Neither notifies the listener nor redraws the check marks.
		mSelectImgs.clear();
	}

	public List<File> getSelectImgsList() {
		return mSelectImgs;
	}

	/** 以给定列表替换选中项（复制内容），并通知监听者 */
	public void setSelectedImgsList(List<File> selectImgs) {
		mSelectImgs.clear();
		mSelectImgs.addAll(selectImgs);
		notifySelect();
	}

	private void notifySelect() {
		if (mSelectInterface != null) {
			mSelectInterface.selectItem(mSelectImgs);
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
		}
		final File file = mDatas.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.finish_item_img);
		final ImageView select = (ImageView) convertView.findViewById(R.id.finish_item_select);
		img.setImageBitmap(getThumbnail(file.getAbsolutePath()));
		select.setVisibility(mSelectImgs.contains(file) ? View.VISIBLE : View.INVISIBLE);
		// Listeners are set again on each call so a recycled cell acts on the file it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectImgs.contains(file)) {
					mSelectImgs.remove(file);
				} else {
					mSelectImgs.add(file);
				}
				// Only this cell's mark is updated, without redrawing the grid.
				select.setVisibility(mSelectImgs.contains(file) ? View.VISIBLE : View.INVISIBLE);
				notifySelect();
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mSelectInterface != null) {
					mSelectInterface.onLongClickItem(file);
				}
				// Returning true consumes the press, so no click follows it.
				return true;
			}
		});
		return convertView;
	}

	/** 图片按约 200 像素缩小解码，视频取首帧 */
	private Bitmap getThumbnail(String path) {
		if (path.endsWith(".mp4")) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The larger side divided by 200, at least 1: a 4000x3000 picture gives 20, which the
		// decoder rounds down to the power of two 16, for 250x187; a 150-pixel picture gives 0,
		// raised to 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
