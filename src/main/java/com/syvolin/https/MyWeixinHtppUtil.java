package com.syvolin.https;

import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat's web API for the signed-in WeChat user: token check, token refresh and user info. A
 * failed call or an error answer ({"errcode":...}) gives false.
 */
public class MyWeixinHtppUtil {
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";

	/** True while WeChat still accepts the access token. */
	public static boolean isAccessTokenValid(String access_token, String openid) {
		try {
			String result = MyHttpHelper.sendGet(MyConstance.WEIXIN_HOST + "/sns/auth",
					"access_token=" + access_token + "&openid=" + openid);
			// The "" that a failed request gives throws here as well, so a network failure also
			// reads as an invalid token.
			return new JSONObject(result).getInt("errcode") == 0;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}

	/** Gets a new access token with the refresh token; the WeChat user takes the new tokens. */
	public static boolean isRefreshAccessToken(String openid, String refresh_token) {
		try {
			// The tokens are replaced one by one, so if a later key is missing, the earlier ones
			// are already overwritten when false comes back.
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.WEIXIN_HOST + "/sns/oauth2/refresh_token",
					"appid=" + APP_ID + "&grant_type=refresh_token&refresh_token=" + refresh_token));
			WeixinUser user = WeixinUser.Instance();
			user.setAccess_token(json.getString("access_token"));
			user.setRefresh_token(json.getString("refresh_token"));
			// expires_in is WeChat's lifetime in seconds as it answers it, e.g. 7200; no clock
			// time is added.
			user.setExpires_in(json.getLong("expires_in"));
			return true;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}

	/** Fills the WeChat user's profile from WeChat. */
	public static boolean getUserInfo(String access_token, long expires_in, String openid) {
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.WEIXIN_HOST + "/sns/userinfo",
					"access_token=" + access_token + "&openid=" + openid));
			WeixinUser user = WeixinUser.Instance();
			user.setNickName(json.getString("nickname"));
			user.setSex(json.getString("sex"));
			// language and unionid may be missing from the answer; optString then stores ""
			// instead of failing.
			user.setLanguage(json.optString("language"));
			// The other profile keys are required; a missing one ends the call with false, leaving
			// the fields set so far in place.
			user.setCity(json.getString("city"));
			user.setProvince(json.getString("province"));
			user.setCountry(json.getString("country"));
			user.setHeadimgurl(json.getString("headimgurl"));
			user.setUnionid(json.optString("unionid"));
			return true;
		} catch (JSONException e) {
			L.l(e.toString());
			return false;
		}
	}
}
