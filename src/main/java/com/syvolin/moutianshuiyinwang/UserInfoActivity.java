/*
 * Shows the profile of the user chosen by the "from" extra. With "wx_login" it shows the WeChat
 * profile, the avatar through ImageLoader and, when a password is set, the bound system
 * credentials. With "syw_login" it shows the name and group, and with any other value it shows a
 * not-logged-in message. Logout runs on a worker thread that posts BEGIN, then SUCCESS or FAIL,
 * then END to mHandler, which in that order shows a wait dialog, clears the user and closes the
 * screen or shows a toast, and finally dismisses the dialog.
 */
package com.syvolin.moutianshuiyinwang;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.R;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.GroupName;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

public class UserInfoActivity extends Activity {

	/**
	 * Message codes sent by startLogoutThread; handling them on one handler in send order
	 * guarantees the dialog is created before END dismisses it.
	 */
	private static final int BEGIN_LOGINOUT = 1;
	private static final int END_LOGINOUT = 2;
	private static final int SUCCESS_LOGOUT = 3;
	private static final int FAIL_LOGOUT = 4;

	private TextView nameTextView;
	private TextView sexTextView;
	private TextView countyTextView;
	private TextView provinceTextView;
	private TextView cityTextView;
	private TextView userGroupTextView;
	private Button returnBackButton;
	private Button logoutButton;
	private DialogPlus dialog;
	private ImageView titleImage;

	private TextView unloginTextView;

	private TextView sywUserInfoTextView;

	private RelativeLayout bottomLayout;

	/**
	 * Replaced in onCreate by the intent extra, which may be null; equalsIgnoreCase on it in
	 * clearUserInfo is reached only through the logout button, which is hidden unless the extra
	 * matched.
	 */
	private String fromActivity = "";

	private ScrollView infoScrollView;

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A new dialog is built on every BEGIN, so repeated logouts each get their own
			// instance.
			if(msg.what==BEGIN_LOGINOUT){
				createDialog();
				dialog.show();
			}else if(msg.what==END_LOGINOUT){
				dialog.dismiss();
			}else if(msg.what == SUCCESS_LOGOUT){
				clearUserInfo();
				Toast.makeText(UserInfoActivity.this, "退出登录成功!", Toast.LENGTH_SHORT).show();
			}else if(msg.what == FAIL_LOGOUT){
				Toast.makeText(UserInfoActivity.this, "退出登录失败!", Toast.LENGTH_LONG).show();
			}
		}
	};

	private void createDialog(){
		dialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}

	private void clearUserInfo(){
		// Any value other than "wx_login" clears the SYW user.
		if(fromActivity.equalsIgnoreCase("wx_login")){
			WeixinUser.Instance().clear(this);
		}else{
			SYWUser.Instance().clear(this);
		}
		// Closes this screen after clearing; the END message still reaches the handler afterward
		// and dismisses the dialog.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		titleImage = (ImageView) findViewById(R.id.titile_img);
		nameTextView = (TextView) findViewById(R.id.name);
		sexTextView = (TextView) findViewById(R.id.sex);
		countyTextView = (TextView) findViewById(R.id.county);
		provinceTextView = (TextView) findViewById(R.id.province);
		cityTextView = (TextView) findViewById(R.id.city);
		unloginTextView = (TextView) findViewById(R.id.unlogin);
		infoScrollView = (ScrollView) findViewById(R.id.scrollInfo);
		sywUserInfoTextView = (TextView) findViewById(R.id.sywuserinfo);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		userGroupTextView = (TextView) findViewById(R.id.user_group);
		returnBackButton = (Button) findViewById(R.id.returnback);
		logoutButton = (Button) findViewById(R.id.loginout);

		returnBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLogoutThread();
			}
		});

		fromActivity = getIntent().getStringExtra("from");
		// Calling equalsIgnoreCase on the constant keeps a missing extra from throwing and sends
		// it to the final branch.
		if("wx_login".equalsIgnoreCase(fromActivity)){
			logoutButton.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.VISIBLE);
			nameTextView.setText(WeixinUser.Instance().getNickname());
			sexTextView.setText(WeixinUser.Instance().getSex(false));
			countyTextView.setText(WeixinUser.Instance().getCountry());
			provinceTextView.setText(WeixinUser.Instance().getProvince());
			cityTextView.setText(WeixinUser.Instance().getCity());

			// A non-null password shows the bottom panel with the bound username and password;
			// otherwise the panel is removed from the layout.
			if(WeixinUser.Instance().getPassword() != null){
				bottomLayout.setVisibility(View.VISIBLE);
				sywUserInfoTextView.setText("首次微信授权登录,请牢记绑定的系统用户(退出重新登录,不会显示下面内容)"
						+"\n\n用户名:"+WeixinUser.Instance().getUsername()
						+"\n密码:"+WeixinUser.Instance().getPassword());
			}else{
				bottomLayout.setVisibility(View.GONE);
			}
			//创建ImageLoader配置参数  
			ImageLoaderConfiguration configuration = ImageLoaderConfiguration  
					.createDefault(this);  

			//Initialize ImageLoader with configuration.  
			ImageLoader.getInstance().init(configuration); 

			if(WeixinUser.Instance() != null){
				// The group id becomes a decimal string key, for example 9 gives "9"; an id
				// missing from maleGroupMap gives null text.
				userGroupTextView.setText(GroupName.maleGroupMap.get(""+WeixinUser.Instance().getGroupId()));
				userGroupTextView.setTextColor(Color.RED);
				// Group id 9 ends up red and every other id black, overriding the red set just
				// above.
				if(WeixinUser.Instance().getGroupId() == 9){
					userGroupTextView.setTextColor(Color.RED);
				}else{
					userGroupTextView.setTextColor(Color.BLACK);
				}
			}
			// Runs after ImageLoader was initialised above, which displayImage needs.
			ImageLoader.getInstance().displayImage(WeixinUser.Instance().getHeadimgurl(), titleImage);
		}else if("syw_login".equalsIgnoreCase(fromActivity)){
			infoScrollView.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			nameTextView.setText(SYWUser.Instance().getUsername());
			if(SYWUser.Instance() != null){
				userGroupTextView.setText(GroupName.maleGroupMap.get(""+SYWUser.Instance().getGroupId()));
				if(SYWUser.Instance().getGroupId() == 9){
					userGroupTextView.setTextColor(Color.RED);
				}else{
					userGroupTextView.setTextColor(Color.BLACK);
				}
			}
		}else{
			logoutButton.setVisibility(View.INVISIBLE);
			infoScrollView.setVisibility(View.INVISIBLE);
			unloginTextView.setVisibility(View.VISIBLE);
			unloginTextView.setText("尚未登录,没有用户信息");
		}
	}

	/**
	 * BEGIN is posted before the loginOut call so the wait dialog is up while it runs; END is
	 * always posted last, whatever the outcome. The token and username come from
	 * LoginUserManager.getLogingUser, not from the "from" extra.
	 */
	public void startLogoutThread(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				boolean flag = LoginUserManager.loginOut(LoginUserManager.getLogingUser().getWebToken(),
						LoginUserManager.getLogingUser().getUsername());
				if(flag){
					mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				}else{
					mHandler.sendEmptyMessage(FAIL_LOGOUT);
				}
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	}
}
