/*
 * Main menu that routes each tapped tile to its feature screen through one shared click listener,
 * and gates the camera and works entries on runtime permissions. Half a second after creation, a
 * handler message starts the storage-write check. If permission is granted, the folder is
 * prepared; otherwise an explanation dialog appears, unless the user already declined it, as
 * recorded by DongmanUtil. Permission results return through onSucceed and onFailed with request
 * code 101 for write storage and 100 for camera. The back key opens a quit dialog with a randomly
 * chosen message instead of leaving directly.
 */
package com.syvolin.chuangshi;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.finishshare.ui.FinishDealActivity;
import com.syvolin.finishshare.view.AppQuitDialog;
import com.syvolin.imageedit.activity.MainPuzzleActivity;
import com.syvolin.imageedit.activity.MainStylizeTensorActivity;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.PermissionUtils;
import com.sotao.mengmanxiangji.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class MenuActivity extends BaseActivity {

	Button mSoftButton; //软件推荐
	ImageView mTakeCamera; //拍摄动漫
	
	LinearLayout mVideoCarton; //视频漫画
	LinearLayout mPictureCarton; //图片漫画
	
	LinearLayout mAboutMe; 
	LinearLayout mWork;
	
	LinearLayout mStylize;
	LinearLayout mEdit;
	
	
	/**
	 * Stored permission-count value meaning the user tapped the decline button in the storage
	 * explanation dialog; once stored, that dialog is replaced by a toast.
	 */
	public static final int PERMISSION_COUNT = 1;
	
	MyListener listener = new MyListener();

	/**
	 * Any message to this handler runs the storage check; the delayed empty message from onCreate
	 * is the one sent here.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			showWritePermissionDialog();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_menu);
		mSoftButton = (Button)this.findViewById(R.id.app_recomend);
		mTakeCamera = (ImageView)this.findViewById(R.id.main_camera);
		mPictureCarton = (LinearLayout)this.findViewById(R.id.picture_dongman_layout);
		mVideoCarton = (LinearLayout)this.findViewById(R.id.video_dongman_layout);
		mAboutMe = (LinearLayout)this.findViewById(R.id.about_layout);
		mWork = (LinearLayout)this.findViewById(R.id.work_layout);
		mAboutMe = (LinearLayout)this.findViewById(R.id.about_layout);
		
		mStylize = (LinearLayout)this.findViewById(R.id.stylize_layout);  //风格化
		mEdit = (LinearLayout)this.findViewById(R.id.edit_layout); //图片编辑
		
		mSoftButton.setOnClickListener(listener);
		mTakeCamera.setOnClickListener(listener);
		mWork.setOnClickListener(listener);
		mPictureCarton.setOnClickListener(listener);
		mVideoCarton.setOnClickListener(listener);
		mAboutMe.setOnClickListener(listener);
		
		mStylize.setOnClickListener(listener);
		mEdit.setOnClickListener(listener);
	
		// Delays the storage check by 500 ms so it runs after onCreate returns; onDestroy drops it
		// if the screen closes first.
		mHandler.sendMessageDelayed(new Message(), 500);
	}

	@Override
	public void onSucceed(int requestCode) {
		// 101 is the storage-write request and 100 the camera request; any other code is ignored.
		if(requestCode == 101){ //存储写入权限
			prepareFolder();
		}else if(requestCode  == 100){ //相机权限
			Intent it = new Intent(MenuActivity.this,CameraVideoActivity.class);
			MenuActivity.this.startActivity(it);
		}
	}

	@Override
	public void onFailed(int requestCode) {
		// Passes the refusal to PermissionUtils with the matching code. Its fail counts are what
		// the camera tile and the consent dialog read before asking again.
		if(requestCode == 101){
			PermissionUtils.adjustWritePermissionFailCount(MenuActivity.this, MenuActivity.this, 101, false);
		}else if(requestCode  == 100){
			PermissionUtils.adjustCameraPermissionFailCount(MenuActivity.this, MenuActivity.this, 100, false);
		}
		
	}
	
	public void onResume(){
		super.onResume();
		// Reports session start and pause to the analytics agent, paired with onPause.
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending delayed check so it cannot fire after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private void showWritePermissionDialog(){
		// false only checks without requesting; the positive dialog button makes the actual
		// request with true.
		boolean canGotPermission = haveGetPermissionForWrite(101, false);
		if(canGotPermission){ //有权限了
			prepareFolder();
		}else {
			int permissionCount = DongmanUtil.getPermissionCount(MenuActivity.this);
			// Once the user has tapped the decline button, later launches show only this toast
			// instead of the dialog.
			if(permissionCount == PERMISSION_COUNT){ //已经拒绝存储 授权了
				Toast.makeText(MenuActivity.this, "您已经拒绝授权【存储】权限，软件可能无法正常运行。", Toast.LENGTH_LONG).show();
			}else {
				View view = LayoutInflater.from(MenuActivity.this).inflate(R.layout.alert_write_dialog, null, false);
				TextView info = (TextView)view.findViewById(R.id.txt_info);
				info.setText(R.string.msg_privacy_write);
				new AlertDialog.Builder(MenuActivity.this).setTitle(getResources().getString(R.string.write_title)).
				setView(view).
				setNegativeButton("暂不授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DongmanUtil.setPermissionCount(MenuActivity.this, PERMISSION_COUNT);
					}
				}).
				setPositiveButton("同意授权", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The system request is made only when no write refusal is recorded;
						// otherwise the user is sent to the app's own settings screen or system
						// settings.
						if(PermissionUtils.getWritePermissionFailCount(MenuActivity.this) == 0){ //没有拒绝过
							haveGetPermissionForWrite(101, true);
						}else { //已经拒绝了
							Toast.makeText(MenuActivity.this, "此前已经拒绝过授权，可到【我的】或系统设置授权", Toast.LENGTH_SHORT).show();
						}
					}
				}).create().show();
			}
		}
	}
	
	
	/**
	 * One listener for all tiles; it dispatches by comparing the clicked view's identity against
	 * the stored fields.
	 */
	class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(mSoftButton == v){ //软件推荐
					Intent i = new Intent(MenuActivity.this,AppRecommendActivity.class);
					MenuActivity.this.startActivity(i);
			}else if(mTakeCamera == v){//视频录制拍摄动漫
				// Checks without requesting. When permission is missing, it asks only if no
				// earlier camera refusal is recorded, and a grant then opens the recorder through
				// onSucceed.
				boolean flag = haveGetPermissionForCamera(100, false);
				if(flag){
						Intent it = new Intent(MenuActivity.this,CameraVideoActivity.class);
						MenuActivity.this.startActivity(it);
				}else {
					int cameraPermission = PermissionUtils.getCameraPermissionFailCount(MenuActivity.this);
					if(cameraPermission != 0){ //已经拒绝过相机权限
						Toast.makeText(MenuActivity.this, "您已拒绝过授权相机和录音，请到【我的】打开权限。", Toast.LENGTH_LONG).show();
					}else {
						haveGetPermissionForCamera(100, true);
					}
				}
			}else if(mPictureCarton == v){ //图片动漫
					Intent i = new Intent(MenuActivity.this,PictureDealActivity.class);
					MenuActivity.this.startActivity(i);
			}else if(mVideoCarton == v){ //视频动漫
					Intent i = new Intent(MenuActivity.this,VideoDealActivity.class);
					MenuActivity.this.startActivity(i);
			}else if(mWork == v){ //作品
				// Read permission is only checked here, never requested; request code 0 is passed
				// with false.
				boolean flag = PermissionUtils.haveGetPermissionForRead(MenuActivity.this, MenuActivity.this, 0,false);
				if(flag){
					Intent i = new Intent(MenuActivity.this,FinishDealActivity.class);
					MenuActivity.this.startActivity(i);
				}else {
					Toast.makeText(MenuActivity.this, "没有获取【存储读出】权限，无法获取内容，请到【我的】授权", Toast.LENGTH_SHORT).show();
				}
			}else if(mAboutMe == v){
					Intent i = new Intent(MenuActivity.this,AboutMeActivity.class);
					MenuActivity.this.startActivity(i);
			}else if(mStylize == v){ //风格化
				Intent i = new Intent(MenuActivity.this,MainStylizeTensorActivity.class);
				MenuActivity.this.startActivity(i);
			}else if(mEdit ==  v){ //图片编辑
				Intent i = new Intent(MenuActivity.this,MainPuzzleActivity.class);
				MenuActivity.this.startActivity(i);
			}
		}
		
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back so the activity does not close on its own; the quit dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	 public void exit() {
	        showDialog();
	    }

	Dialog dialog = null;

	protected void showDialog() {
		
		String[] msg = {getResources().getString(com.syvolin.finishshare.R.string.dialog_msg1),getResources().getString(com.syvolin.finishshare.R.string.dialog_msg2)
				,getResources().getString(com.syvolin.finishshare.R.string.dialog_msg3)};
		
		Random r = new Random();
		// Picks uniformly among the three messages, index 0 to 2, each time the dialog opens.
		int index = r.nextInt(msg.length);
		
		// Any previous quit dialog is dismissed and dropped, so repeated back presses never stack
		// dialogs.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}

		AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(getResources().getString(com.syvolin.R.string.app_name) + "--" + getResources().getString(R.string.app_version));
		builder.setMessage(msg[index]);

		// 设置按钮
		builder.setBackButton(getResources().getString(com.syvolin.finishshare.R.string.dialog_comment), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Opens this app's store page; ActivityNotFoundException means nothing handles
					// market: links, and a toast says so.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.sotao.mengmanxiangji"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 设置按钮
		builder.setConfirmButton(getResources().getString(com.syvolin.finishshare.R.string.dialog_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Refers to the activity's dialog field, not the callback parameter (named
				// dialogInterface); it is dismissed and cleared before the activity finishes.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				MenuActivity.this.finish();
			}
		});

		dialog = builder.create();
		dialog.show();
	}


}
