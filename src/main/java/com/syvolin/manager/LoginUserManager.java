/*
 * Handles account sessions against the web API using two process-wide user singletons, WeixinUser
 * and SYWUser. Login and refresh calls write the server's web token, group, validity times and
 * rules into these singletons. isLogin, isVIP and getLogingUser read them back, and getLogingUser
 * checks the Weixin user first. Requests go through MyHttpHelper as form parameter strings, and
 * replies are JSON carrying a status or return_code field. updateUserRules runs its network calls
 * on a new thread.
 */
package com.syvolin.manager;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.https.MyWeixinHtppUtil;
import com.syvolin.model.SYWUser;
import com.syvolin.model.VipUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserManager {
	
	/**
	 * Username and token are inserted without encoding. The raw reply is returned for
	 * updateInfoNow to parse.
	 */
	public static String updateUserGroupRules(String username,String web_token){
		String result = MyHttpHelper.sendPost(MyConstance.SYSTEMUSER_UPDATE_INFO_URL, "username=" + username + "&web_token=" + web_token);
		return result;
	}
	
	/**
	 * Returns true only for status 1. For -1, -2 or -3 the server's data text is shown in a Toast
	 * and false is returned. Any other status or a null reply also gives false, and a parse
	 * failure gives false with a generic error Toast. Because it shows Toasts, the caller's thread
	 * needs a Looper.
	 */
	public static boolean checkWebTokenValid(Context context,String username,String web_token){
		String checkResult = MyHttpHelper.sendPost(MyConstance.SYSTEMUSER_CHECK_TOKEN_URL, "username=" + username + "&web_token=" + web_token);
		if (checkResult != null) {
			try {
				JSONObject jsonObj = new JSONObject(checkResult);
				int status = jsonObj.getInt("status");
				// data is read before status is tested, so a reply without it fails even when
				// status is 1.
				String data = jsonObj.getString("data");
				if (status == 1) {
					return true;
				} else if (status == -1) {
					Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					return false;
				} else if (status == -2) {
					Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					return false;
				} else if (status == -3) {
					Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					return false;
				}
			} catch (Exception e) {
				Toast.makeText(context, "未知网络错误!", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Logged in means either singleton holds a web token.
	 */
	public static boolean isLogin(){
		return WeixinUser.Instance().getWebToken() != null
				|| SYWUser.Instance().getWebToken() != null;
	}
	
	/**
	 * Tests group id 9 on both singletons, whichever one is logged in.
	 */
	public static boolean isVIP(){
		return (WeixinUser.Instance().getGroupId() == 9
				|| SYWUser.Instance().getGroupId() == 9);
	}
	
	/**
	 * Returns the Weixin user when it holds a token, otherwise SYWUser when it holds one,
	 * otherwise null.
	 */
	public static SYWUser getLogingUser(){
		SYWUser loginUser = null;
		if(WeixinUser.Instance().getWebToken() != null){
			loginUser = WeixinUser.Instance();
		}else if(SYWUser.Instance().getWebToken() != null){
			loginUser = SYWUser.Instance();
		}
		return loginUser;
	}
	
	public static String updateUserInfo(String username,String web_token){
		return updateUserGroupRules(username,web_token);
	}
	
	/**
	 * Refreshes group and rules on a new thread, then saves the account's toString() to
	 * preferences. The Weixin user is used when it has a token. Otherwise the SYWUser branch runs
	 * whenever Instance() is non-null, without checking its token.
	 */
	public static void updateUserRules(final Context context){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				if(WeixinUser.Instance().getWebToken() != null){
					String result = updateUserGroupRules(WeixinUser.Instance().getUsername(),WeixinUser.Instance().getWebToken());
					// Fields are updated before saving so the stored string carries the new
					// values.
					updateInfoNow(WeixinUser.Instance(), result);
					MyPreferenceUtil.setWeixinUserLocal(context,WeixinUser.Instance().toString());
				}else if(SYWUser.Instance() != null){
					String result = updateUserGroupRules(SYWUser.Instance().getUsername(),SYWUser.Instance().getWebToken());
					updateInfoNow(SYWUser.Instance(), result);
					MyPreferenceUtil.setSYWUserLocal(context,SYWUser.Instance().toString());
				}
			}
			
		}).start();
	}
	
	/**
	 * Applies only a status-1 reply. All four fields are read before any is set, so a missing
	 * field or malformed JSON is logged and leaves user unchanged. The values are applied only
	 * when group_id is positive.
	 */
	public static void updateInfoNow(SYWUser user,String result){
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int status = jsonObj.getInt("status");
				if (status == 1) {
					int group_id = jsonObj.getInt("group_id");
					int from_time = jsonObj.getInt("from_time");
					int end_time = jsonObj.getInt("end_time");
					String rules = jsonObj.getString("rules");
					if (group_id > 0 && rules != null) {
						user.setGroupId(group_id);
						user.setRules(rules);
						user.setFromTime(from_time);
						user.setEndTime(end_time);
					}
				}
			} catch (JSONException e) {
				L.l("====json==e:" + e.toString());
			}
		}
	}
	
	public static String sysRegister(SYWUser user){
		return registerWebApi(MyConstance.SYSTEMUSER_REGISTER_URL, user.getUsername(), user.getPassword(), user.getAgentTag());
	}
	
	/**
	 * On success, loginWebApi fills the SYWUser singleton.
	 */
	public static boolean sywLogin(SYWUser user){
		return loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, user.getUsername(), user.getPassword());
	}
	
	/**
	 * The arguments go on in the order web_token, username.
	 */
	public static boolean loginOut(String web_token, String username){
		return loginOutApi(MyConstance.SYSTEMUSER_LOGOUT_URL, web_token, username);
	}
	
	/**
	 * A null user is invalid. Otherwise the user is valid when the access token passes the check,
	 * or when it fails but a refresh with the refresh token succeeds.
	 */
	public static boolean isUserValid(WeixinUser user){
		if(user == null){
			return false;
		}
		boolean isAccessTokenValid = MyWeixinHtppUtil.isAccessTokenValid(user.getAccess_token(), user.getOpenid());
		if(!isAccessTokenValid){
			boolean isRefreshOK = MyWeixinHtppUtil.isRefreshAccessToken(user.getOpenid(),user.getRefresh_token());
			if(!isRefreshOK){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sends the token and username by GET. Returns true for any status of 0 or more, and false for
	 * a negative status or unparseable JSON.
	 */
	public static boolean loginOutApi(String url,String web_token, String username){
		boolean isOK = false;
		String strResult = "";
		String param = "web_token=" + web_token + "&username=" + username;
		strResult = MyHttpHelper.sendGet(url, param);
		if(strResult != ""){
			try {
				JSONObject jsonObj = new JSONObject(strResult);
				int status = jsonObj.getInt("status");
				if(status < 0){
					isOK = false;
				}else{
					isOK = true;
				}
			} catch (JSONException e) {
				isOK = false;
			}
		}
		return isOK;
	}
	
	/**
	 * Each profile field is URI-encoded so spaces or non-ASCII text survive the form body. Returns
	 * true whenever sendPost returns without throwing, whatever the reply says.
	 */
	public static boolean updateWeixinUserToServer(WeixinUser user){
		boolean isSuccess = false;
		String url = MyConstance.UPDATE_WEIXIN_USER_TO_SERVER_URL;
		String param = "";
		param = "openid=" + Uri.encode(user.getOpenid()) + "&nickname=" + Uri.encode(user.getNickname()) + "&sex=" + Uri.encode(user.getSex(true)) 
				+ "&language=" + Uri.encode(user.getLanguage()) + "&city=" + Uri.encode(user.getCity()) + "&province=" + Uri.encode(user.getProvince())
				+ "&county=" + Uri.encode(user.getCountry()) + "&headimgurl=" + Uri.encode(user.getHeadimgurl()) + "&unionid=" + Uri.encode(user.getUnionid());
		try {
			MyHttpHelper.sendPost(url, param);
			isSuccess = true;
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Only the password is URL-encoded before the form body is built. MT_ID is added from
	 * constants. The raw reply is returned, or "" if UTF-8 encoding fails.
	 */
	public static String registerWebApi(String url,String username,String password,String agent_tag){
        String param = "";
        String result = "";
        try {
			password = URLEncoder.encode(password, "utf-8");
			param = "username=" + username + "&password=" + password + "&mt_id=" + MyConstance.MT_ID + "&agent_tag=" + agent_tag;
			result = MyHttpHelper.sendPost(url, param);
		} catch (UnsupportedEncodingException e1) {
			 L.l(e1.toString());
			 result = "";
		}
        return result;
	}
	
	/**
	 * A status of 0 or more fills SYWUser with username, web_token, group_id and rules. A failure
	 * reading from_time or end_time is only logged. The fields are written in order, so a missing
	 * group_id still leaves the username and token already set. A negative status or bad JSON
	 * returns false.
	 */
	public static boolean loginWebApi(String url,String username,String password){
		boolean isSuccess = false;
        String param = "";
        String result = "";
        try {
			password = URLEncoder.encode(password, "utf-8");
			param = "username=" + username + "&password=" + password + "&mt_id=" + MyConstance.MT_ID;
			result = MyHttpHelper.sendPost(url, param);
		} catch (UnsupportedEncodingException e1) {
			 L.l(e1.toString());
			 result = "";
		}
        if(result != ""){
			try {
				String resultUTF8 = new String(result.getBytes(),"UTF-8");
				JSONObject jsonObj = new JSONObject(resultUTF8);
				int status = jsonObj.getInt("status");
				if(status < 0){
					if(status == -2){
						jsonObj.getString("data");
					}
					isSuccess = false;
				}else{
					SYWUser.Instance().setUserName(username);
					SYWUser.Instance().setWebToken(jsonObj.getString("web_token"));
					SYWUser.Instance().setGroupId(jsonObj.getInt("group_id"));
					try{
						SYWUser.Instance().setFromTime(jsonObj.getInt("from_time"));
						SYWUser.Instance().setEndTime(jsonObj.getInt("end_time"));
					}catch(Exception e){
						L.l(e.toString());
					}
					SYWUser.Instance().setRules(jsonObj.getString("rules"));
					isSuccess = true;
				}
			} catch (JSONException e) {
			     L.l(e.toString());
				isSuccess = false;
			} catch (UnsupportedEncodingException e) {
				L.l(e.toString());
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Parses the Weixin authorization reply fetched from url; any missing required field returns
	 * false. Status 1 or 2 also stores the server account fields on the WeixinUser singleton. The
	 * token fields and expiry are set last, so a missing field stops before they are stored. The
	 * result then depends on MyWeixinHtppUtil.getUserInfo.
	 */
	public static boolean firstGetUserInfo(String url){
		String result = "";
		result = MyHttpHelper.sendGet(url);
		try {
			JSONObject jsonObj = new JSONObject(result);
			String access_token = jsonObj.getString("access_token");
			String openid = jsonObj.getString("openid");
			String refresh_token = jsonObj.getString("refresh_token");
			long expires_in = jsonObj.getLong("expires_in");
			WeixinUser user = WeixinUser.Instance();
			int status = jsonObj.getInt("status");
			if (status == 1 || status == 2) {  // status(1:注册新用户 2:用户登录)
				String web_token = jsonObj.getString("web_token");
				user.setWebToken(web_token);
				String username = jsonObj.getString("username");
				int group_id = jsonObj.getInt("group_id");
				int from_time = jsonObj.getInt("from_time");
				int end_time = jsonObj.getInt("end_time");
				String rules = jsonObj.getString("rules");
				String mt_id = jsonObj.getString("mt_id");
				String agentTag = jsonObj.getString("agent_tag");
				user.setUserName(username);
				user.setMtId(mt_id);
				user.setAgentTag(agentTag);
				// Only a newly registered account (status 1) carries a password.
				if (status == 1) {
					String password = jsonObj.getString("password");
					user.setPassword(password);
				}
				user.setGroupId(group_id);
				user.setRules(rules);
				user.setFromTime(from_time);
				user.setEndTime(end_time);
				user.setWebToken(web_token);
			}
			user.setAccess_token(access_token);
			user.setOpenId(openid);
			user.setRefresh_token(refresh_token);
			user.setExpires_in(expires_in);
			boolean isOKFlag = MyWeixinHtppUtil.getUserInfo(access_token, expires_in, openid);
			if (!isOKFlag) {
				return false;
			}
			return true;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}
	
	/**
	 * Posts an empty body. On any failure the result is an empty list rather than null.
	 */
	public static ArrayList<VipUser> getBefore100VIP(){
		ArrayList<VipUser> vipList = null;
		String result = MyHttpHelper.sendPost(MyConstance.GET_BEFORE_100_VIP, "");
		vipList = parserVipUserResult(result);
		return vipList;
	}
	
	/**
	 * Reads return_code, not status, and parses only when it is 1. A bad element stops the loop
	 * but keeps the users already added; if the third element lacks nickname, the list holds the
	 * first two.
	 */
	private static ArrayList<VipUser> parserVipUserResult(String result){
		
		ArrayList<VipUser> vipUserList = new ArrayList<VipUser>();
		if(result != null){
			try {
				JSONObject jsonObj = new JSONObject(result);
				int returnCode = jsonObj.getInt("return_code");
				if(returnCode == 1){
					String data = jsonObj.getString("data");
					if(data != null){
						JSONArray array = new JSONArray(data);
						for(int i = 0; i < array.length(); i++){
							JSONObject obj =  array.getJSONObject(i);
							int endTime = obj.getInt("end_time");
							String username = obj.getString("username");
							String nickname = obj.getString("nickname");
							String headimgurl = obj.getString("headimgurl");
							VipUser vipUser = new VipUser(endTime,username,nickname,headimgurl);
							vipUserList.add(vipUser);
						}
					}
				}
			} catch (JSONException e) {
				L.l("=========json exception:" + e.toString());
			}
		}
		return vipUserList;
	}
	
}
