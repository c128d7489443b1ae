/*
 * Shows the paths passed in the intent bundle as pages in a swipeable pager, with a
 * "current/total" counter, and plays videos inline when the pager reports a video page. Selecting
 * a page updates count and posts message 1 to mHandler, which redraws the counter. The pager hands
 * each video page's views to initPlayView, which stores them in shared fields and posts message 2
 * to show the first frame and size the video view. onClickPlay then posts message 3, which
 * switches between startPlay and stopPreviewClicked. UI work from the save thread goes through a
 * separate handler keyed by Begin, Success and Error.
 */
package com.syvolin.finishshare.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.R;
import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.finishshare.data.GetImageFolderSingleInstance;
import com.syvolin.finishshare.util.MyTimeUtils;
import com.syvolin.finishshare.view.MyVideoView;
import com.syvolin.finishshare.view.ShowPicturePager;
import com.syvolin.finishshare.view.WaitingProgressDialog;
import com.syvolin.utils.ImageUtil;
import com.syvolin.utils.L;
import com.syvolin.utils.MyCatchException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * 图片全部显示
 */

public class PicturesPreviewActivity extends MyCatchException implements
		ShowPicturePager.OnPlayVideoListener {
	private ShowPicturePager pager;
	private ShowPicturePager.ViewPagerAdapter adapter;

	/**
	 * Zero-based index of the shown page; the counter shows it plus one, so index 2 of 5 pages
	 * reads "3/5".
	 */
	private int count;// 当前图片位置

	private RelativeLayout mBackGroundLayout;

	TextView tvImageNum;
	Button btnConfirm;
	Button mDeleteButton;

	/**
	 * Created when Begin is handled and dismissed on Success or Error, so those two messages rely
	 * on Begin having been handled first.
	 */
	private Dialog waitingProgresDialog;
	private MyVideoView mMyVideoView;
	private ImageView mImgFirstFrame = null;
	private String mVideoPath;
	private ImageButton imgButton;

	/**
	 * True while a video plays; message 3 reads it to decide whether to start or stop.
	 */
	private boolean m_bIsPreviewing = false;

	/**
	 * Replaced in onCreate by the "AllSelected" list from the intent bundle when that bundle
	 * exists.
	 */
	public List<String> bmpStr = new ArrayList<String>();

	/**
	 * Message codes for mSaveHandler only; mHandler also uses 1 and 2, but the two handlers are
	 * separate objects, so the codes do not mix.
	 */
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;

	/**
	 * Built with no Looper argument, so it binds to the thread that creates the activity, and
	 * dialog and toast calls posted from the save thread run there.
	 */
	private Handler mSaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Begin) {
				waitingProgresDialog = WaitingProgressDialog
						.createWaitingProgressDialog(PicturesPreviewActivity.this,
								"正在保存，请稍等!");
				waitingProgresDialog.show();

			} else if (msg.what == Success) {
				waitingProgresDialog.dismiss();
				Toast.makeText(PicturesPreviewActivity.this, "保存成功！",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == Error) {
				waitingProgresDialog.dismiss();
				Toast.makeText(PicturesPreviewActivity.this, "保存失败！",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// mHandler codes are 1 for the counter, 2 for first-frame and size setup, 3 for the
			// play toggle and 4 to show or hide the play button.
			if (msg.what == 1) { // 显示当前位置和图片总数
				int num = bmpStr.size();
				// With no items, the confirm button is disabled and the counter text is cleared.
				if (num == 0) {
					btnConfirm.setEnabled(false);
					tvImageNum.setText("");
				} else {
					tvImageNum.setText(count + 1 + "/" + num);
				}

			} else if (msg.what == 2) { // 前一次播放，防止分辨率错误
				initVideoWidthHeight();
			} else if (msg.what == 3) { // 视频播放处理
				// Only a non-null empty path shows the toast; a null path goes on to start or
				// stop.
				if (mVideoPath != null && mVideoPath.isEmpty()) {
					Toast.makeText(PicturesPreviewActivity.this, "请先选择文件",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (m_bIsPreviewing == false) {
					startPlay();
				} else {
					stopPreviewClicked();
				}
			} else if (msg.what == 4) {
				// 隐藏显示button 的动画
				if (imgButton.getVisibility() == View.VISIBLE) {
					Animation myAnimation = AnimationUtils.loadAnimation(
							PicturesPreviewActivity.this, R.anim.splash_slide_out);
					imgButton.startAnimation(myAnimation);
					// The button becomes INVISIBLE, not GONE, so the next message 4 matches the
					// second branch and slides it back in.
					imgButton.setVisibility(View.INVISIBLE);
				} else if (imgButton.getVisibility() == View.INVISIBLE) {
					imgButton.setVisibility(View.VISIBLE);

					Animation myAnimation = AnimationUtils.loadAnimation(
							PicturesPreviewActivity.this, R.anim.splash_slide_in);
					imgButton.startAnimation(myAnimation);
				}
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			count = position;
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any scroll state change, including the start of a drag, stops a playing video and
			// resets the button to the play image.
			if (mMyVideoView != null && mMyVideoView.isPlaying()) {
				mMyVideoView.stopPlayback();
				m_bIsPreviewing = false;
				imgButton
						.setBackgroundResource(R.drawable.video_player_bg);
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		L.title_black(this);
		setContentView(R.layout.activity_pictures_preview);

		mBackGroundLayout = (RelativeLayout) findViewById(R.id.pictures_layout);

		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PicturesPreviewActivity.this.finish();
			}

		});

		mDeleteButton = (Button) findViewById(R.id.photo_bt_del);

		Intent intent = this.getIntent();
		if (intent != null) {
			// 获取Intent中的Bundle对象
			Bundle bundle = intent.getBundleExtra("All_Select");
			if (bundle != null) {
				// 获取Bundle中的数据，注意类型和key
				bmpStr = bundle.getStringArrayList("AllSelected");
				// When the list is present and "From" equals "showBaidu" (ignoring case), the
				// delete button is relabeled and shown.
				if (bmpStr != null
						&& "showBaidu".equalsIgnoreCase(bundle.getString("From"))) {
					mDeleteButton.setText("下载此图");
					mDeleteButton.setVisibility(View.VISIBLE);
					mDeleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
			}
		}

		// 初始化ViewPager
		pager = (ShowPicturePager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// ViewPagerAdapter is an inner class of ShowPicturePager, so it is created through the
		// pager instance.
		adapter = pager.new ViewPagerAdapter(this, bmpStr);

		pager.setOnPlayVideoListener(this);

		pager.setAdapter(adapter);
		// 默认位置
		count = 0;
		// Sets the first counter value, for example "1/4", because the counter is otherwise
		// updated only from onPageSelected.
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Runs on a worker thread; all UI changes go through mSaveHandler. The image at the current position
	 * count is saved under a new timestamped name in SavePath, and then the gallery is rescanned.
	 */
	private void saveBitmap() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				mSaveHandler.sendEmptyMessage(Begin);
				// The saved file's path is made once, so the scan below reaches the same file even
				// when the time or the shown page changes during the download.
				String savePath = AllConstanceData.SavePath + File.separator
						+ getSaveFileName(bmpStr.get(count));
				// Success is posted before the media scan and folder refresh, so the dialog closes
				// without waiting for them.
				if (ImageUtil.downloadImgByUrl(bmpStr.get(count),
						new File(savePath))) {
					// 提示保存成功
					mSaveHandler.sendEmptyMessage(Success);

					// 更新广播
					ImageUtil.fileScan(PicturesPreviewActivity.this,
							savePath);
					// 刷新
					GetImageFolderSingleInstance
							.Instance(PicturesPreviewActivity.this).flashInit();
				} else {
					mSaveHandler.sendEmptyMessage(Error);
				}
			}
		}).start();

	}

	/**
	 * Keeps the URL's text from its last dot onward as the extension, so ".../a.jpg" becomes
	 * APP_TAG + time string + ".jpg"; a URL with no dot makes lastIndexOf return -1, and substring
	 * then throws.
	 */
	public String getSaveFileName(String url) {
		String subStr = url.substring(url.lastIndexOf("."));
		String fileName = AllConstanceData.APP_TAG
				+ MyTimeUtils.getNowDateString() + subStr;
		return fileName;
	}

	// 查看视频
	@Override
	public void onClickPlay() {
		// Sets the same prepared and completion listeners as initPlayView, so playback starts once
		// the video is prepared and resets when it ends.
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMyVideoView.start();
			}
		});
		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPreviewClicked();
			}
		});
		mMyVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A touch-down posts message 4 after 10 ms to toggle the play button;
					// returning false leaves the event to the view.
					mHandler.sendEmptyMessageDelayed(4, 10);
				}
				return false;
			}
		});

		// Message 3 runs after 50 ms and starts playback or stops it, depending on
		// m_bIsPreviewing.
		mHandler.sendEmptyMessageDelayed(3, 50);
	}

	/**
	 * Returns the page to its idle state: the first-frame image is shown, the video view is hidden
	 * and the play button is visible again.
	 */
	void stopPreviewClicked() {
		m_bIsPreviewing = false;
		mMyVideoView.stopPlayback();
		imgButton.setVisibility(View.VISIBLE);
		imgButton.setBackgroundResource(R.drawable.video_player_bg);
		mImgFirstFrame.setVisibility(View.VISIBLE);
		mMyVideoView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void startPlay() {
		m_bIsPreviewing = true;
		imgButton.setBackgroundResource(R.drawable.video_pause_bg);
		mMyVideoView.setVisibility(View.VISIBLE);
		mImgFirstFrame.setVisibility(View.INVISIBLE);

		try {
			// Playback itself begins in the prepared listener; any exception from setting the path
			// is swallowed, leaving the view visible but not started.
			mMyVideoView.setVideoPath(mVideoPath);
		} catch (Exception e) {
		}
		// After 2 s, message 4 slides out the button if it is still visible.
		mHandler.sendEmptyMessageDelayed(4, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any playing video so playback does not outlive the activity.
		if (mMyVideoView != null) {
			if (mMyVideoView.isPlaying()) {
				mMyVideoView.stopPlayback();
			}
		}
	}

	// 防止出现播放分辨率异常
	@SuppressLint("NewApi")
	public void initVideoWidthHeight() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// With an empty path no data source is set, and the frame request below fails into the
			// catch block.
			if(!mVideoPath.isEmpty()){
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
				retriever.setDataSource(mVideoPath, header);
			}
		
			// 初始化播放分辨率
			Bitmap bitmap = retriever.getFrameAtTime();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			mImgFirstFrame.setImageBitmap(bitmap);
			mImgFirstFrame.invalidate();
			
			int iVideoViewWidth = mImgFirstFrame.getWidth();
			int iVideoViewHight = mImgFirstFrame.getHeight();
			// Fits the frame's aspect ratio into the image view's box: a 1920x1080 frame in a
			// 1000x800 view gives ratio 1.777 and height 562; a 720x1280 frame gives ratio 0.5625
			// and width 800*0.5625 = 450.
			double D_VideoW = (double) bitmapWidth / bitmapHeight;
			if (D_VideoW > 1) {
				iVideoViewHight = (int) (iVideoViewWidth / D_VideoW);
			} else {
				iVideoViewWidth = (int) (iVideoViewHight * D_VideoW);
			}
			mMyVideoView.setVideoScale(iVideoViewWidth, iVideoViewHight);
		} catch (Exception ex) {
			// Any failure from the retriever or from the frame is logged, and the video view keeps
			// its current scale.
			Log.e("SDLMain",
					"MediaMetadataRetriever exception " + ex);
		} finally {
			// Releases the retriever on every path; the catch is needed because release declares
			// IOException.
			try { retriever.release(); } catch (java.io.IOException e) { }
		}
	}

	// 初始化视频资源信息
	@Override
	public void initPlayView(MyVideoView myVideoView, String videoPath,
			ImageView imgFirstFrame, ImageButton button) {
		
		// Stores the page's views and path in fields that startPlay, stopPreviewClicked and the
		// handler messages use, so this must run before onClickPlay.
		mMyVideoView = myVideoView;
		mVideoPath = videoPath;
		mImgFirstFrame = imgFirstFrame;
		imgButton = button;
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMyVideoView.start();
			}
		});
		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPreviewClicked();
			}
		});
		// Message 2 runs initVideoWidthHeight on the handler's thread after 30 ms.
		mHandler.sendEmptyMessageDelayed(2, 30);
	}

	/*
	 * 调整用户规则
	 */
	private boolean adjustUserRules() {
		// Returns true in every case.
		boolean bAdjust = true;

		return bAdjust;

	}

}
