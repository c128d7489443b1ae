/*
 * Pages through saved works by path: an image path becomes an ImageView, and an mp4 path a
 * RelativeLayout with a hidden MyVideoView, an ImageView over it and a centered play button. Video
 * pages carry a Runnable tag that setPrimaryItem runs when the page becomes current, handing those
 * views to initPlayView, and the play button calls onClickPlay. Both go through the pager's
 * listener, which must be set before video pages are shown.
 */
package com.syvolin.finishshare.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvolin.finishshare.R;

import java.util.List;

/**
 * 作品预览的 ViewPager：图片页显示图片；视频页显示 MyVideoView、首帧 ImageView 和播放按钮，
 * 成为当前显示页时交给 OnPlayVideoListener.initPlayView，点击播放按钮时调用 onClickPlay。
 */
public class ShowPicturePager extends ViewPager {

	public interface OnPlayVideoListener {
		void onClickPlay();

		void initPlayView(MyVideoView myVideoView, String videoPath, ImageView imgFirstFrame, ImageButton button);
	}

	private OnPlayVideoListener mOnPlayVideoListener;

	public ShowPicturePager(Context context) {
		super(context);
	}

	public ShowPicturePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPlayVideoListener(OnPlayVideoListener listener) {
		mOnPlayVideoListener = listener;
	}

	/**
	 * An inner class, so it needs a pager instance and reads that pager's listener.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private Context mContext;
		private List<String> mPaths;
		/**
		 * The page last made current, so its tag runs once per change, not on every setPrimaryItem
		 * call.
		 */
		private Object mPrimaryPage;

		public ViewPagerAdapter(Context context, List<String> paths) {
			mContext = context;
			mPaths = paths;
		}

		@Override
		public int getCount() {
			return mPaths == null ? 0 : mPaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view is its own key object, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String path = mPaths.get(position);
			ImageView img = new ImageView(mContext);
			View page = img;
			if (path.endsWith(".mp4")) {
				RelativeLayout layout = new RelativeLayout(mContext);
				MyVideoView video = new MyVideoView(mContext);
				ImageButton play = new ImageButton(mContext);
				RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				center.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(video, center);
				// Added after the video, so the image lies on top of it at the same centered full
				// size.
				layout.addView(img, new RelativeLayout.LayoutParams(center));
				RelativeLayout.LayoutParams button = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				button.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(play, button);
				video.setVisibility(View.INVISIBLE);
				play.setBackgroundResource(R.drawable.video_player_bg);
				play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mOnPlayVideoListener.onClickPlay();
					}
				});
				// handed to the listener when this page becomes the one shown (setPrimaryItem)
				layout.setTag(new Runnable() {
					@Override
					public void run() {
						// The path and views are captured here so the listener acts on this page's
						// own views.
						mOnPlayVideoListener.initPlayView(video, path, img, play);
					}
				});
				page = layout;
			} else {
				// Image pages are decoded at full size, with no sampling.
				img.setImageBitmap(BitmapFactory.decodeFile(path));
			}
			container.addView(page);
			return page;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (object != mPrimaryPage && ((View) object).getTag() instanceof Runnable) {
				((Runnable) ((View) object).getTag()).run();
			}
			mPrimaryPage = object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key object is the view, so it is removed directly.
			container.removeView((View) object);
		}
	}
}
