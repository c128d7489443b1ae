/*
 * Lets a user sign in either with a typed username and password or through Weixin authorization,
 * and only after ticking the agreement checkbox, whose state is kept in preferences. Each attempt
 * runs its network call on a WXLoginThread. That thread reports progress and outcome as integer
 * codes through sendHandlerMessage to mHandler, which shows or dismisses the shared wait dialog,
 * toasts, and finishes with RESULT_OK and a "from" extra naming the login kind. Weixin
 * authorization codes arrive two ways: directly through rebackCode, registered with
 * WXEntryActivity at the end of onCreate, or as a flag plus code left in preferences and picked up
 * in onResume.
 */
package com.syvolin.chuangshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.R;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.LL;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.SecurityUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.sotao.mengmanxiangji.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.sourceforge.simcpux.MD5;

public class LoginUserActivity extends Activity implements WXEntryActivity.WeixinInterface{
	/**
	 * Message codes posted to mHandler, together with the ones declared further down; every value
	 * differs, so each code reaches exactly one branch of handleMessage.
	 */
	private final static int BEGIN_WEB = 6;
	private final static int END_WEB = 5;
	private final static int BEGIN_WEIXIN = 2;
	private final static int SYSTEM_USER_FAIL = 3;
	private final static int SYSTEM_USER_SUCCESS = 4;
	//开始连接服务器
	private final static int BEGIN_SERVER = 11;
	
	
	
	private Button returnBackButton; //返回按钮
	private EditText usernameEditText; ///用户名
	private EditText passwordEditText;//密码

	private Button loginButton;//登录
	private Button weixinLoginButton;//微信登录
	private Button userProtocolButton;//用户协议
	private Button userSecretButton;//隐私政策
	private ImageButton selectedReadImageButton;//已阅读协议勾选
	
	/** 支持授权登录的最低微信版本 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/** IWXAPI 是第三方app和微信通信的openapi接口 */
	private IWXAPI api;
	
	/**
	 * Task kinds passed to WXLoginThread as its tag to pick the branch in run(); they are only
	 * compared with the thread's tag, never with the handler codes.
	 */
	private int FirstShouQuan = 1;
	private int YanZhengGuoQi = 2;
	private int SYWLOGIN = 3;

	
	/**
	 * One wait dialog shared by all progress messages; it stays null until a BEGIN_WEIXIN,
	 * BEGIN_SERVER or BEGIN_WEB code creates it, and the codes that only dismiss it rely on one of
	 * those having been handled first.
	 */
	private DialogPlus dialog;
	
	/**
	 * Dismisses any instance still showing before building a new one, so two wait overlays never
	 * stack; callers set the info text and show it themselves.
	 */
	private void createDialog(){
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = DialogPlus.newDialog(this).setContentHolder(new ViewHolder(com.syvolin.finishshare.R.layout.logout_wait_layout)).setGravity(Gravity.CENTER).create();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LL.title_black(this);
		setContentView(com.sotao.mengmanxiangji.R.layout.activity_login_user);
		usernameEditText = (EditText) this.findViewById(com.sotao.mengmanxiangji.R.id.username);
		passwordEditText = (EditText) this.findViewById(com.sotao.mengmanxiangji.R.id.password);
		loginButton = (Button) this.findViewById(com.sotao.mengmanxiangji.R.id.login);
		weixinLoginButton = (Button) this.findViewById(com.sotao.mengmanxiangji.R.id.weixinlogin);
		returnBackButton = (Button) this.findViewById(com.syvolin.finishshare.R.id.returnback);
		userProtocolButton = (Button) this.findViewById(com.sotao.mengmanxiangji.R.id.user_privacy);
		userSecretButton = (Button) this.findViewById(com.sotao.mengmanxiangji.R.id.user_secret);
		
		selectedReadImageButton = (ImageButton) this.findViewById(com.sotao.mengmanxiangji.R.id.selected_image_button);
		
		// Restores the checkbox image from the stored agreement flag, so the choice survives
		// across launches.
		if(! MyPreferenceUtil.getSelectedReadTag(this)){
		   selectedReadImageButton.setBackgroundResource(com.sotao.mengmanxiangji.R.drawable.secret_unselected);
		}else {
		 selectedReadImageButton.setBackgroundResource(com.sotao.mengmanxiangji.R.drawable.secret_selected);
		}
		
		selectedReadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LL.l("=====click===come===");
				// Toggles by reading the stored flag, not the image, and writes 1 or 0 back; the
				// preference is what both login buttons check.
				if(MyPreferenceUtil.getSelectedReadTag(LoginUserActivity.this)){
					selectedReadImageButton.setBackgroundResource(com.sotao.mengmanxiangji.R.drawable.secret_unselected);
					MyPreferenceUtil.setSelectedReadTag(LoginUserActivity.this,0);
				}else {
					selectedReadImageButton.setBackgroundResource(com.sotao.mengmanxiangji.R.drawable.secret_selected);
					MyPreferenceUtil.setSelectedReadTag(LoginUserActivity.this,1);
				}
			}
		});
		
		returnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_CANCELED with an empty intent, which the caller can tell
				// apart from a login result carrying the "from" extra.
				Intent i = new Intent();
				LoginUserActivity.this.setResult(Activity.RESULT_CANCELED, i);
				LoginUserActivity.this.finish();
			}
		});
		
		// The handle must be created and registered before the Weixin button can query the
		// installed version or send an authorization request.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WEIXIN_APP_ID");
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(MyPreferenceUtil.getSelectedReadTag(LoginUserActivity.this)){
				String username = usernameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				// If either field is empty, nothing happens and no message is shown.
				if(!username.isEmpty() && !password.isEmpty()){
					// The MD5 digest of the username bytes is the key for encrypting the password.
					// The shared SYWUser singleton is filled in here and handed to the thread,
					// which reads that same instance.
					String md5 = MD5.getMessageDigest(username.getBytes());
					SYWUser.Instance().setUserName(username).setPassword(SecurityUtil.encrypt(password, md5));
					new WXLoginThread(SYWUser.Instance(),SYWLOGIN).start();
				}
				}else {
					Toast.makeText(LoginUserActivity.this, "先勾选阅读同意下面的协议！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		weixinLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MyPreferenceUtil.getSelectedReadTag(LoginUserActivity.this)){
				// Authorization is tried only when the installed Weixin reports an API level at or
				// above TIMELINE_SUPPORTED_VERSION; otherwise the toast shows the reported level
				// in hex.
				int wxSdkVersion = api.getWXAppSupportAPI();
				if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "carjob_wx_login";
					// sendReq only hands the request over to Weixin, and the code comes back later
					// via rebackCode or preferences. The wait dialog is shown only when the
					// handoff returns true; false is just logged.
					boolean Tag = api.sendReq(req);
					LL.l("============Tag:" + Tag);
					if (Tag) {
						LL.l("=======1=====Tag:" + Tag);
						sendHandlerMessage(BEGIN_WEIXIN);
					} else {
						LL.l("======2======Tag:" + Tag);
					}
				} else {
					Toast.makeText(
							LoginUserActivity.this,
							"wxSdkVersion = "
									+ Integer.toHexString(wxSdkVersion)
									+ "\n微信版本过低不支持,请更新微信", Toast.LENGTH_LONG)
							.show();
				}
				}else {
					Toast.makeText(LoginUserActivity.this, "先勾选阅读同意下面的协议！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		userSecretButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(LoginUserActivity.this,AboutPrivacyActivity.class);
				LoginUserActivity.this.startActivity(i);
			}
		});
		
		userProtocolButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginUserActivity.this,UserProtocolActivity.class);
				LoginUserActivity.this.startActivity(i);
				
			}
		});
		
		// Registers this activity to receive authorization codes, after api has been set up.
		WXEntryActivity.setWeixinInterface(this);
	}

	public void onResume() {
		super.onResume();
		LL.l("========onResume======");
		// Handles a code stored in preferences (flag 1 plus a non-null code) instead of delivered
		// through rebackCode. If the flag is 1 but the code is null, the flag stays set.
		if(MyPreferenceUtil.getWeixinSuccess(LoginUserActivity.this) == 1){
			LL.l("=======go====");
			if(MyPreferenceUtil.getWeixinCode(LoginUserActivity.this) != null){
			LL.l("========onResume==start====");
			// The URL is WEB_ACCESS_URL followed by the query: with code "abc" it reads
			// code=abc&mt_id= and then MT_ID.
			new WXLoginThread(MyConstance.WEB_ACCESS_URL + "code=" + MyPreferenceUtil.getWeixinCode(LoginUserActivity.this) + "&mt_id="
							+ MyConstance.MT_ID, FirstShouQuan).start();
			// Both values are cleared right after the thread starts, so the same code is not
			// submitted again on the next resume.
			MyPreferenceUtil.setWexinSuccess(LoginUserActivity.this, -1);
			MyPreferenceUtil.setWexinCode(LoginUserActivity.this, null);
			}
		}
	}
	
	// ************************************************//
	// Weixin的回调函数
	// ************************************************//
	@Override
	public void rebackCode(String type, String code) {
		// Builds the same URL as onResume and starts a first-authorization thread; the type
		// argument is not used.
		LL.l("======begin===reback===");
		new WXLoginThread(MyConstance.WEB_ACCESS_URL + "code=" + code + "&mt_id="
				+ MyConstance.MT_ID, FirstShouQuan).start();
	}

	/**
	 * Ends the screen with RESULT_OK; from is "wx_login" for both Weixin paths and "syw_login" for
	 * the system-account path.
	 */
	private void finishLoginUserActivity(String from) {
		Intent i = new Intent();
		i.putExtra("from",from);
		LoginUserActivity.this.setResult(RESULT_OK, i);
		LoginUserActivity.this.finish();
	}

	private final static int AUTH_FAIL = 9;
	private final static int AUTH_SUCCESS = 10;
	private final static int VALIDATE_TOKEN_FAIL = 7;
	private final static int VALIDATE_TOKEN_SUCCESS = 8;
	
	/**
	 * Created in a field initializer on the activity's thread, so every branch runs there and may
	 * touch views and the dialog, even though WXLoginThread posts the codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == AUTH_SUCCESS) {
				dialog.dismiss();
				finishLoginUserActivity("wx_login");
				// The nickname is read from the WeixinUser singleton at the moment this message is
				// handled.
				Toast.makeText(LoginUserActivity.this,
						WeixinUser.Instance().getNickname() + "授权成功登录!",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == AUTH_FAIL) {
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this,
						"授权登录失败!", Toast.LENGTH_SHORT).show();
			} else if (msg.what == VALIDATE_TOKEN_SUCCESS) {
				// A still-valid token finishes the screen with no toast and no dialog change.
				finishLoginUserActivity("wx_login");
			} else if (msg.what == VALIDATE_TOKEN_FAIL) {
				// Only a toast is shown; the screen stays open so the user can authorize again.
				Toast.makeText(LoginUserActivity.this,
						WeixinUser.Instance().getNickname() + "验证刷新认证登录失败,重新授权...",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == BEGIN_WEIXIN) {
				// Each BEGIN_WEIXIN, BEGIN_SERVER or BEGIN_WEB code recreates the dialog and sets
				// its info text before showing it.
				createDialog();
				((TextView)dialog.findViewById(R.id.info)).setText("启动微信授权中...");
				dialog.show();
			}else if(msg.what == BEGIN_SERVER){
				createDialog();
				((TextView)dialog.findViewById(R.id.info)).setText("微信用户连接服务器中...");
				dialog.show();
			}else if (msg.what == BEGIN_WEB) {
				createDialog();
				((TextView)dialog.findViewById(R.id.info)).setText("系统用户登录中...");
				dialog.show();
			} else if (msg.what == END_WEB) {
				dialog.dismiss();
			}else if (msg.what == SYSTEM_USER_SUCCESS) {
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this,
						SYWUser.Instance().getUsername() + " 系统用户成功登录中!",
						Toast.LENGTH_SHORT).show();
				finishLoginUserActivity("syw_login");
			} else if (msg.what == SYSTEM_USER_FAIL) {
				dialog.dismiss();
				Toast.makeText(LoginUserActivity.this,
						"系统用户登录失败!", Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Runs one login task off the main thread. The constructor chosen decides which field is set,
	 * and tag must match it: FirstShouQuan needs url, YanZhengGuoQi needs user, SYWLOGIN needs
	 * sywUser.
	 */
	private class WXLoginThread extends Thread {
		private String url;
		private WeixinUser user;
		private SYWUser sywUser;
		private int tag; // 第一次是1 //验证过期 2//系统用户登录 3

		public WXLoginThread(String path, int tag) {
			this.url = path;
			this.tag = tag;
		}

		public WXLoginThread(WeixinUser user, int tag) {
			this.user = user;
			this.tag = tag;
		}
		
		public WXLoginThread(SYWUser sywUser,int tag){
			this.sywUser = sywUser;
			this.tag = tag;
		}

		@Override
		public void run() {
			// Posts the progress code first, then blocks on the network call, which posts the
			// outcome code itself.
			if (tag == FirstShouQuan) {
				sendHandlerMessage(BEGIN_SERVER); //先和服务器连接
				weixinShouQuan(url);
			} else if (tag == YanZhengGuoQi) {
				// Only the validation outcome is posted; this task shows no progress dialog.
				boolean wxExpire = LoginUserManager.isUserValid(user);
				if (wxExpire) {
					sendHandlerMessage(VALIDATE_TOKEN_SUCCESS);
				} else {
					sendHandlerMessage(VALIDATE_TOKEN_FAIL);
				}
			}else if (tag == SYWLOGIN) {
				sendHandlerMessage(BEGIN_WEB);
				systemUserLogin(sywUser);
			}
		}

		private void systemUserLogin(SYWUser sywUser){
			boolean loginTag = LoginUserManager.sywLogin(sywUser);
			// The success code is posted before the user is saved to preferences, so the activity
			// may already be finishing while this thread writes the record.
			if(loginTag){
				sendHandlerMessage(SYSTEM_USER_SUCCESS);
				//记录当前登录用户
				MyPreferenceUtil.setSYWUserLocal(LoginUserActivity.this, SYWUser.Instance().toString());
			}else {
				sendHandlerMessage(SYSTEM_USER_FAIL);
			}
		}
		/**
		 * 微信授权登录
		 * @param url
		 */
		private void weixinShouQuan(String url) {
			boolean s = LoginUserManager.firstGetUserInfo(url);
			// The result is posted first. Saving the Weixin user locally and pushing it to the
			// server follow on this background thread, after the activity may have finished.
			if (s) {
				// 授权登录成功，保存本地用户
				sendHandlerMessage(AUTH_SUCCESS);
				MyPreferenceUtil.setWeixinUserLocal(LoginUserActivity.this, WeixinUser.Instance().toString());
				LoginUserManager.updateWeixinUserToServer(WeixinUser.Instance());
			} else {
				sendHandlerMessage(AUTH_FAIL);
			}
		}
	}

	// 发送消息
	private void sendHandlerMessage(int tag) {
		// sendMessage queues the code for the handler's thread, which is why the worker thread can
		// call this directly.
		Message m = new Message();
		m.what = tag;
		mHandler.sendMessage(m);
	}
}
