/*
 * Serves as a shared base screen for video work. onCreate sets the layout, registers an asset
 * loader for the native filter library and starts analytics, and onResume and onPause report each
 * session. It also saves a frame of a finished video as a PNG thumbnail and gates features behind
 * login, VIP status and a decrypted rights string. It builds a filter menu from three
 * index-aligned arrays of titles, drawables and filter config strings. The loader has to be
 * registered before any filter config that reads image files from assets is applied.
 */
package com.syvolin.chuangshi;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.data.AllConstanceData;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.RulesAccessManager;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.LL;
import com.syvolin.utils.SecurityUtil;
import com.sotao.mengmanxiangji.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.wysaid.nativePort.CGENativeLibrary;

public class BaseActivity extends BasePermissionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LL.title_white(this);
		setContentView(R.layout.activity_base);
		
		// Registering this callback lets filter configs that name image files load them from the
		// app's assets through loadImageCallback.
		CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);
	
		MobclickAgent.setDebugMode(true);

		MobclickAgent.openActivityDurationTrack(false);

		// A gap shorter than 1000 ms between activities is counted as the same analytics session.
		MobclickAgent.setSessionContinueMillis(1000);
		MobclickAgent.startWithConfigure(
				new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY",
						"Umeng", MobclickAgent.EScenarioType.E_UM_NORMAL));


		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session timing relies on onResume and onPause being reported in pairs, so
		// subclasses that override these must still call super.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	//保存缩略图
	public void saveFinishVideoThumbnail(final String finishvideopath,
			final String finishVideoName) {
		// Example: the name "clip.mp4" gives "clip", so the PNG is written as VideoPath/clip with
		// no extension. A name without a dot makes lastIndexOf return -1, and substring then
		// throws.
		String videoName = finishVideoName.substring(0,
				finishVideoName.lastIndexOf("."));
		String savePath = AllConstanceData.VideoPath + File.separator
				+ videoName;
		
		Bitmap curBitmap = getVideoBitmap(finishvideopath);
		saveCurrentBitmap(curBitmap, savePath);
	}

	public String saveCurrentBitmap(Bitmap curBitmap, String savePath) {
		// A null bitmap, which getVideoBitmap returns for an empty path, yields an empty string
		// instead of a path.
		if (curBitmap == null) {
			return "";
		}
		File file = new File(savePath);
		File dir = new File(AllConstanceData.VideoPath);
		if (!dir.exists()) {
			boolean result = dir.mkdirs(); // 目录创建失败则返回空
			if (!result) {
				return "";
			}
		}
		// The PNG is written at quality 100. An IOException is only printed and savePath is still
		// returned, so a returned path does not by itself show that the file was written.
		try {
			file.createNewFile();
			FileOutputStream fo = new FileOutputStream(file);
			curBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
			fo.flush();
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savePath;
	}

	/**
	 * The checks run in a fixed order: login, then VIP, then rights. The first one that fails
	 * shows its own toast and returns false. The later checks can call getLogingUser only because
	 * the login check has already passed.
	 */
	protected boolean adjustUserRules(){
		
		//判断是否登录
		if(!LoginUserManager.isLogin()){
			Toast.makeText(this, R.string.need_to_login,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		
		//判断是否是VIP
		if(!LoginUserManager.isVIP()){
			Toast.makeText(this, R.string.need_to_vip,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		
		//判断是否拥有视频加水印权限
		String decryption = SecurityUtil.decrypt(LoginUserManager
				.getLogingUser().getRules(), LoginUserManager.getLogingUser().getWebToken());
		if (!RulesAccessManager.hasVipVideoWatermark(decryption)) {
			Toast.makeText(this, R.string.need_to_vip_rules,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
	
	/**
	 * Adds one button per filter to the menu, as the camera screens do: its tag holds its index
	 * into effectConfigs, and about seven fit across the screen.
	 */
	protected void addFilterButtons(LinearLayout menuLinearLayout, View.OnClickListener listener) {
		// Example: a screen 1080 pixels wide gives 1080 / 7 - 3 = 151, so each button is a
		// 151-pixel square.
		int size = DongmanUtil.getScreenWidth(this) / 7 - 3;
		// The loop runs over effectBackground but also reads effectTitle at the same index, so
		// both arrays must keep the same length.
		for (int i = 0; i != effectBackground.length; i++) {
			RelativeLayout rl = new RelativeLayout(this);
			Button cton = new Button(this);
			cton.setOnClickListener(listener);
			cton.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
			cton.setTag("" + i);
			cton.setBackgroundResource(effectBackground[i]);
			rl.addView(cton);
			// The label is added after the button inside the same RelativeLayout. With no layout
			// rules, it sits over the button's top edge on a translucent white background.
			TextView tv = new TextView(this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(10f);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
			tv.setText(effectTitle[i]);
			tv.setBackgroundColor(Color.parseColor("#44ffffff"));
			rl.addView(tv);
			menuLinearLayout.addView(rl);
		}
	}

	// 读取视频的一帧作为缩略图
	private Bitmap getVideoBitmap(String filePath) {
		Bitmap bitmap = null;
		// An empty or null path returns null before any retriever is created.
		if (TextUtils.isEmpty(filePath)) {
			return bitmap;
		}
		Uri uri = Uri.fromFile(new File(filePath));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		retriever.setDataSource(this, uri);
		bitmap = retriever.getFrameAtTime();
		// The retriever is released right after the single frame is taken, so its native resources
		// do not outlive this call.
		try { retriever.release(); } catch (IOException e) { }

		return bitmap;
	}
	
    public CGENativeLibrary.LoadImageCallback loadImageCallback = new CGENativeLibrary.LoadImageCallback() {

        @Override
        public Bitmap loadImage(String name, Object arg) {
            Log.i("wysaid", "Loading file: " + name);

            // The name is opened as a path inside the app's assets. A missing asset is logged and
            // returns null to the native side.
            AssetManager am = getAssets();
            InputStream is = null;
            try {
                is = am.open(name);
            } catch (IOException e) {
                Log.e("wysaid", "Can not open file " + name);
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try { is.close(); } catch (IOException e) { }
            return bitmap;
        }

        @Override
        public void loadImageOK(Bitmap img, Object arg) {
            Log.i("wysaid", "Loading bitmap over, you can choose to recycle or cache");
            // The bitmap is recycled as soon as the native side reports that loading is finished,
            // so it is neither cached nor reused.
            img.recycle();
        }
    };
    
	public static final String[] effectTitle = { "无", "美颜", "细腻", "网格", "底片", "彩光", "经典" };

	public final static int[] effectBackground = new int[] {
			R.drawable.filter_0, R.drawable.filter_1,
			R.drawable.filter_13, R.drawable.filter_19, R.drawable.filter_20,
			R.drawable.filter_21, R.drawable.filter_22,};
	
	/**
	 * Each entry is the native filter config at the same index as its title and drawable, and the
	 * button tag set in addFilterButtons selects it.
	 */
	public final static String[] effectConfigs = new String[] {
		"", "@beautify face 1 480 640", "#unpack @style sketch 0.9", "@style crosshatch 0.01 0.003 ", "@style edge 1 2 ",
	"@style edge 1 2 @curve RGB(0, 255)(255, 0) ", "@style edge 1 2 @curve RGB(0, 255)(255, 0) @adjust saturation 0 @adjust level 0.33 0.71 0.93 "};
	
}
