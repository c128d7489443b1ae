/*
 * Shows the logged-in user's name and group, or a not-logged-in text, and opens the login, user
 * info and VIP purchase screens. Each of those is started for a result, and any return redraws the
 * user line, so a login or purchase made there shows at once. The write and camera buttons ask for
 * permissions through BasePermissionActivity, whose onSucceed and onFailed callbacks come back
 * with the request codes 101 and 100.
 */
package com.syvolin.chuangshi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.GroupName;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.UserInfoActivity;
import com.syvolin.utils.PermissionUtils;
import com.sotao.mengmanxiangji.R;

/**
 * 【我的】: who is logged in and their group, login, user info, buying VIP and granting the
 * storage and camera permissions.
 */
public class AboutMeActivity extends BasePermissionActivity implements View.OnClickListener {

	/**
	 * Shared by all three started screens; onActivityResult checks neither it nor the result code.
	 */
	private static final int REQUEST_USER = 1;

	private TextView userTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_me);
		userTextView = (TextView) findViewById(R.id.about_user);
		userTextView.setOnClickListener(this);
		findViewById(R.id.about_back).setOnClickListener(this);
		findViewById(R.id.about_login).setOnClickListener(this);
		findViewById(R.id.about_buy_vip).setOnClickListener(this);
		findViewById(R.id.about_write).setOnClickListener(this);
		findViewById(R.id.about_camera).setOnClickListener(this);
		showUser();
	}

	private void showUser() {
		SYWUser user = LoginUserManager.getLogingUser();
		if (user == null) {
			userTextView.setText(R.string.about_me_unlogin);
		} else {
			// A WeChat login is the WeixinUser singleton itself, found by identity, and shows its
			// nickname; other users show their username.
			String name = user == WeixinUser.Instance() ? WeixinUser.Instance().getNickname() : user.getUsername();
			// The group id is looked up as a string key, e.g. 3 becomes "3".
			userTextView.setText(getString(R.string.about_me_user, name, GroupName.maleGroupMap.get("" + user.getGroupId())));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showUser();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.about_back) {
			finish();
		} else if (id == R.id.about_login) {
			startActivityForResult(new Intent(this, LoginUserActivity.class), REQUEST_USER);
		} else if (id == R.id.about_user && LoginUserManager.isLogin()) {
			Intent intent = new Intent(this, UserInfoActivity.class);
			// A WeChat web token being present marks a WeChat login.
			intent.putExtra("from", WeixinUser.Instance().getWebToken() != null ? "wx_login" : "syw_login");
			startActivityForResult(intent, REQUEST_USER);
		} else if (id == R.id.about_buy_vip) {
			startActivityForResult(new Intent(this, BuyVipActivity.class), REQUEST_USER);
		} else if (id == R.id.about_write) {
			// True when already granted, so the folder is prepared now; otherwise a grant arrives
			// later in onSucceed.
			if (haveGetPermissionForWrite(101, true)) {
				prepareFolder();
			}
		} else if (id == R.id.about_camera) {
			haveGetPermissionForCamera(100, true);
		}
	}

	@Override
	public void onSucceed(int requestCode) {
		if (requestCode == 101) {
			prepareFolder();
		}
	}

	@Override
	public void onFailed(int requestCode) {
		if (requestCode == 101) {
			PermissionUtils.adjustWritePermissionFailCount(this, this, 101, false);
		} else if (requestCode == 100) {
			PermissionUtils.adjustCameraPermissionFailCount(this, this, 100, false);
		}
	}
}
