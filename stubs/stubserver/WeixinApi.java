/*
 * Part of the stand-in server (see StubServer): WeChat's web API as the app's MyWeixinHtppUtil calls
 * it, in WeChat's JSON (errcode 0 = valid, other errcodes as WeChat gives them). Tokens are issued
 * when the company server's WeChat login takes a code; an access token lasts WX_EXPIRES seconds, a
 * refresh gives a new one.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class WeixinApi {

    /** New access and refresh tokens for openid (an authorisation by code). */
    static JSONObject authorize(String openid) throws JSONException {
        JSONObject t = new JSONObject().put("openid", openid)
                .put("refresh_token", "wxrt_" + Long.toHexString(StubServer.random.nextLong()));
        StubServer.wx.put(openid, t);
        return fresh(t);
    }

    private static JSONObject fresh(JSONObject t) throws JSONException {
        return t.put("access_token", "wxat_" + Long.toHexString(StubServer.random.nextLong())).put("time", StubServer.now());
    }

    static Object answer(String path, Map<String, String> p) throws JSONException {
        JSONObject t = StubServer.wx.get(String.valueOf(p.get("openid")));
        boolean valid = t != null && t.getString("access_token").equals(p.get("access_token"))
                && StubServer.now() - t.getInt("time") < StubServer.WX_EXPIRES;
        switch (path) {
            case "/sns/auth":
                return valid ? error(0, "ok") : error(40001, "invalid credential, access_token is invalid or not latest");
            case "/sns/oauth2/refresh_token":
                // Only refresh_token is checked here; appid and grant_type are ignored, unlike
                // WeChat, which requires them. A refresh token here never expires, while WeChat's
                // lasts thirty days.
                for (JSONObject each : StubServer.wx.values()) {
                    if (each.getString("refresh_token").equals(p.get("refresh_token"))) {
                        fresh(each);
                        return new JSONObject().put("access_token", each.getString("access_token"))
                                .put("expires_in", StubServer.WX_EXPIRES).put("refresh_token", each.getString("refresh_token"))
                                .put("openid", each.getString("openid")).put("scope", "snsapi_userinfo");
                    }
                }
                return error(40030, "invalid refresh_token");
            case "/sns/userinfo":
                if (!valid) {
                    return error(40001, "invalid credential, access_token is invalid or not latest");
                }
                String openid = p.get("openid");
                JSONObject profile = StubServer.data.getJSONObject("wechat").optJSONObject(openid);
                if (profile == null) {
                    profile = new JSONObject().put("nickname", openid).put("sex", 0).put("province", "").put("city", "")
                            .put("country", "").put("headimgurl", "").put("unionid", "un_" + openid);
                }
                return new JSONObject(profile.toString()).put("openid", openid).put("privilege", new JSONArray());
            default:
                return null;
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }
}
