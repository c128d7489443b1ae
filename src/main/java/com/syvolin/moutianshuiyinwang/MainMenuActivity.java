/*
 * Builds the main menu and, on creation, restores a logged-in user from saved preferences into the
 * WeixinUser or SYWUser singleton. A saved WeChat record takes priority: its ids and tokens are
 * loaded, then WXLoginThread checks validity off the main thread. When the check passes, the
 * thread posts to mHandler, which fills the rest of the profile on the main thread. The button
 * handlers later read the singletons' web tokens to decide who is logged in, again checking WeChat
 * first.
 */
package com.syvolin.moutianshuiyinwang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.syvolin.R;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuActivity extends Activity{
	private Button userinfoButton;
	private Button alluserButton;
	private Button loginuserButton;
	private Button putongVipButton;
	private Button tongguanVipButton;
	private Button yinguanVipButton;
	/**
	 * Tag passed to WXLoginThread; run only performs the validity check when its tag equals this
	 * value (2).
	 */
	private final int YanZhengGuoQi = 2;
	/**
	 * Built while the activity is constructed, so it is bound to the main looper and handleMessage
	 * runs on the UI thread; the message's what is ignored, and any message triggers the fill.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			fillWeixinUserData();
		}
	};
	
	/**
	 * Copies the profile fields from the saved WeChat JSON into the singleton. getString and
	 * getInt throw on a missing key, so one absent field stops parsing, keeps the fields already
	 * set, skips updateUserRules and shows a toast.
	 */
	private void fillWeixinUserData(){
		String userJsonString = MyPreferenceUtil.getWeixinUserLocal(this);
		JSONObject jObject;
		try {
			jObject = new JSONObject(userJsonString);
			WeixinUser user = WeixinUser.Instance();
			user.setNickName(jObject.getString("nickname"));
			user.setSex(jObject.getString("sex"));
			user.setLanguage(jObject.getString("language"));
			user.setCity(jObject.getString("city"));
			user.setProvince(jObject.getString("province"));
			// The country value is read from the "county" key.
			user.setCountry(jObject.getString("county"));
			user.setHeadimgurl(jObject.getString("headimgurl"));
			user.setUnionid(jObject.getString("unionid"));
			user.setWebToken(jObject.getString("web_token"));
			user.setUserName(jObject.getString("username"));
			user.setGroupId(jObject.getInt("group_id"));
			user.setRules(jObject.getString("rules"));
			// Reached only after every field above has parsed.
			LoginUserManager.updateUserRules(this);
		} catch (JSONException e) {
			Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		userinfoButton = (Button)findViewById(R.id.userinfo);
		alluserButton = (Button)findViewById(R.id.no_register);
		loginuserButton = (Button)findViewById(R.id.loginuser);
		putongVipButton = (Button)findViewById(R.id.putong_vip);
		tongguanVipButton = (Button)findViewById(R.id.tongguan_vip);
		yinguanVipButton = (Button)findViewById(R.id.yinguan_vip);
		
		userinfoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(MainMenuActivity.this,UserInfoActivity.class);
				// WeChat is tested first, so "wx_login" wins when both singletons hold tokens;
				// with neither, no extra is sent and UserInfoActivity shows its not-logged-in
				// view.
				if(WeixinUser.Instance().getWebToken() != null){
					intent.putExtra("from", "wx_login");
				}else if(SYWUser.Instance().getWebToken()!=null){
					intent.putExtra("from", "syw_login");
				}
				startActivity(intent);
			}
		});
		
		alluserButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this,AllUserActivity.class);
				startActivity(intent);
			}
		});
		
		loginuserButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeixinUser weUser = WeixinUser.Instance();
				if(weUser.getWebToken()!=null){
					
				}else {
					SYWUser syUser = SYWUser.Instance();
					if(syUser.getWebToken()!=null){
					}
				}
			}
		});
		
		putongVipButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				if(WeixinUser.Instance().getWebToken()!=null || SYWUser.Instance().getWebToken()!=null){
					// Uses the WeChat user if it has a token, else the SYW user; only group id 9
					// opens PutongVipActivity, and other logged-in groups get no response.
					if((WeixinUser.Instance().getWebToken()!=null?WeixinUser.Instance():SYWUser.Instance()).getGroupId() == 9){
						intent = new Intent(MainMenuActivity.this,PutongVipActivity.class);
						startActivity(intent);
					}
				}else{
					Toast.makeText(MainMenuActivity.this, "请先登录,目前您不是vip!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Runs after all listeners are attached, so the menu is usable while validation is still
		// pending.
		initUserLogin();
	}
	
	/**
	 * The WeChat branch sets only openid, tokens and expiry here; the remaining profile fields
	 * arrive later through mHandler. Saved SYW data is read only when no WeChat record exists, and
	 * its fields are set directly without a background check.
	 */
	public void initUserLogin(){
		String weixinUser = MyPreferenceUtil.getWeixinUserLocal(this);
		JSONObject jObject;
		WeixinUser user;
		if(weixinUser!=null){
			try {
				jObject = new JSONObject(weixinUser);
				user = WeixinUser.Instance();
				user.setOpenId(jObject.getString("openid"));
				user.setAccess_token(jObject.getString("access_token"));
				user.setRefresh_token(jObject.getString("refresh_token"));
				user.setExpires_in(jObject.getLong("expires_in"));
				new WXLoginThread(user,YanZhengGuoQi).start();
			} catch (JSONException e) {
				Toast.makeText(MainMenuActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			String sywUsers = MyPreferenceUtil.getSYWUserLocal(this);
			if(sywUsers!=null){
				try {
					jObject = new JSONObject(sywUsers);
					SYWUser syUser = SYWUser.Instance();
					syUser.setUserName(jObject.getString("username"));
					syUser.setWebToken(jObject.getString("web_token"));
					syUser.setRules(jObject.getString("rules"));
					syUser.setGroupId(jObject.getInt("group_id"));
					LoginUserManager.updateUserRules(this);
				} catch (JSONException e) {
					Toast.makeText(MainMenuActivity.this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/**
	 * Background thread that runs the user-validity check so the main thread is not held during
	 * it.
	 */
	private class WXLoginThread extends Thread{
		private WeixinUser user;
		private int tag;
		
		public WXLoginThread(WeixinUser user,int tag){
			this.user = user;
			this.tag = tag;
		}
		
		@Override
		public void run() {
			
			if(tag == YanZhengGuoQi ){

				boolean flag = LoginUserManager.isUserValid(user);
				// On a failed check nothing is posted, so the singleton keeps its ids and tokens
				// but gets no profile fields.
				if(flag){
					mHandler.sendEmptyMessage(0);
				}
			}
		}
	}
  
}
