/*
 * Shows the splash layout, waits two seconds, then either asks the user to accept the privacy
 * policy and user agreement or, if the first-use preference is already set, goes straight to
 * MenuActivity. onCreate calls checkVersion, which calls InitData, which posts a delayed message
 * to mHander. The handler's handleMessage then calls showProtocolAndUserSecret. Choosing "同意"
 * stores the first-use flag and opens the menu, while the other button finishes the activity.
 * onDestroy clears the handler so the delayed step cannot run after the activity is gone.
 */
package com.syvolin.chuangshi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.imageedit.utils.L;
import com.syvolin.utils.DongmanUtil;
import com.syvolin.utils.MyPreferenceUtil;
import com.sotao.mengmanxiangji.R;

public class SplashActivity extends Activity {
	private RelativeLayout mRelativeLayout;

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, here the main
	 * thread, so the dialog is built and shown on the UI thread.
	 */
	Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showProtocolAndUserSecret();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_splash);
		
		DongmanUtil.initScreenWidthHeight(this,getApplicationContext());
		
		checkVersion();
	}
	
	/**
	 * 显示隐私政策和用户协议
	 */
	private void showProtocolAndUserSecret(){
		View dialogView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.alert_user_protocol, null, false);
		TextView tv_info = (TextView) dialogView.findViewById(R.id.txt_info);
		tv_info.setText(R.string.msg_privacy_protocol1);
		String part2 = getResources().getString(R.string.msg_privacy_protocol2);
		SpannableString span_part2 = new SpannableString(part2);
		// Each span covers its whole string, so a tap anywhere in that appended part opens the
		// linked screen. The appends build the text as part 1, then part 2, then part 3, then part
		// 4.
		span_part2.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, UserProtocolActivity.class);
				startActivity(intent);
			}
			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(Color.BLUE);
			}
		}, 0, part2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_info.append(span_part2);
		String part3 = getResources().getString(R.string.msg_privacy_protocol3);
		SpannableString span_part3 = new SpannableString(part3);
		span_part3.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, AboutPrivacyActivity.class);
				startActivity(intent);
			}
			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(Color.BLUE);
			}
		}, 0, part3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_info.append(span_part3);
		tv_info.append(getResources().getString(R.string.msg_privacy_protocol4));

		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
		tv_info.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog protocolDialog = new AlertDialog.Builder(SplashActivity.this)
				.setTitle(getResources().getString(R.string.privacy_title))
				.setView(dialogView)
				.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						SplashActivity.this.finish();
					}
				}).setPositiveButton("同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						MyPreferenceUtil.setFirstUse(SplashActivity.this, 1);
						goToMainActivity();
					}
				}).create();
		// With cancel disabled, Back or an outside tap cannot dismiss the dialog, so the user must
		// pick a button to leave the splash screen.
		protocolDialog.setCancelable(false);
		// The dialog is built on every launch but is shown only when getFirstUse returns false.
		// Otherwise the menu opens at once.
		if(!MyPreferenceUtil.getFirstUse(SplashActivity.this)){
			protocolDialog.show();
		}else{
			goToMainActivity();
		}
	}
	/**
	 * Any exception is printed and swallowed, so a failure here leaves the user on the splash
	 * screen.
	 */
	public void checkVersion() {
		try {
			InitData(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Reads the versionCode of this app's own package. getPackageInfo throws NameNotFoundException
	 * if the package cannot be found.
	 */
	private int getVersionCode() throws Exception {
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

		return packageInfo.versionCode;
	}

	public void InitData(int lastX) {
		Message msg = new Message();
		// An empty message whose what is 0. Any message triggers the same handler step after 2000
		// ms.
		mHander.sendMessageDelayed(msg, 2000);

	}

	private void goToMainActivity(){
		Intent i = new Intent(SplashActivity.this, MenuActivity.class);
		startActivity(i);
		// Replaces the default transition for the startActivity call just before it.
		overridePendingTransition(R.anim.splash_slide_in, R.anim.splash_slide_out);
		// Finishing removes the splash from the back stack, so pressing Back in the menu does not
		// return here.
		finish();
	}
	
	private void recycleBackgroundBitmap(View view) {
		// The cast throws ClassCastException if the background is not a BitmapDrawable. The
		// background is cleared before recycling so the view never draws a recycled bitmap.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getBackground();
		// 清除背景显示
		view.setBackgroundResource(0);
		if (bitmapDrawable != null) {
			bitmapDrawable.setCallback(null);
			bitmapDrawable.getBitmap().recycle();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending delayed message, so showProtocolAndUserSecret cannot try to show a
		// dialog for a destroyed activity.
		mHander.removeCallbacksAndMessages(null);
	}
}
