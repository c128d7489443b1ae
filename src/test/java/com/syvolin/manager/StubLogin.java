package com.syvolin.manager;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.json.JSONObject;

import java.net.URLEncoder;

/** Test helper: a web token from the stand-in server's login, sent as LoginUserActivity sends it. */
class StubLogin {

	static String token(String name, String password) throws Exception {
		String sent = URLEncoder.encode(SecurityUtil.encrypt(password, MD5.getMessageDigest(name.getBytes())), "utf-8");
		String answer = MyHttpHelper.sendPost(MyConstance.SYSTEMUSER_LOGIN_URL, "username=" + name + "&password=" + sent);
		return new JSONObject(answer).getString("web_token");
	}
}
