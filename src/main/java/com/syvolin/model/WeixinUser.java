/*
 * Holds the WeChat login in a lazily created singleton. MyWeixinHtppUtil fills its token and
 * profile fields through the setters. toString merges these fields into the parent's JSON for
 * storage. clear removes the stored copy and drops the singleton, so the next Instance() call
 * starts empty.
 */
package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user signed in through WeChat: the bound system user plus WeChat's token and profile. It has
 * its own singleton, apart from SYWUser's, so the two logins never share one object.
 */
public class WeixinUser extends SYWUser {
    /**
     * The private constructor means the only way to get an instance is Instance().
     */
    private WeixinUser(){}
    private static WeixinUser weixinUser = null;

    /**
     * The object is created on the first call and then returned unchanged until clear sets the
     * field back to null.
     */
    public static WeixinUser Instance() {
        if( weixinUser == null)
            weixinUser = new WeixinUser();
        return weixinUser;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenId(String openid) {
        this.openid = openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    /**
     * WeChat's code ("1" male, "2" female, else unknown) when asCode is set, else the word shown.
     */
    public String getSex(boolean asCode) {
        if(asCode)
            return sex;
        // "1".equals(sex) also handles a null sex: "1" gives 男, "2" gives 女, and null or "0" gives
        // 未知.
        return "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : "未知";
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    /**
     * Empties the stored local copy and drops the singleton.
     */
    @Override
    public void clear(Context context) {
        // Passing null makes MyPreferenceUtil remove the key instead of storing an empty text.
        MyPreferenceUtil.setWeixinUserLocal(context,null);
        // With the field null, the next Instance() builds a fresh object with every WeChat field
        // null and expires_in at 0.
        weixinUser = null;
    }

    /**
     * The system user's keys plus WeChat's, as MainMenuActivity reads them back (country under
     * "county").
     */
    @Override
    public String toString(){
        try {
            // super.toString() must be JSON text; otherwise the JSONException falls back to the
            // parent's text without any WeChat keys.
            JSONObject json = new JSONObject(super.toString());
            // keys and values are matched by index, so they must stay the same length and order;
            // the key "county" pairs with the country field.
            String[] keys = {"openid", "access_token", "refresh_token", "expires_in", "nickname", "sex",
                    "language", "city", "province", "county", "headimgurl", "unionid"};
            Object[] values = {openid, access_token, refresh_token, expires_in, nickname, sex,
                    language, city, province, country, headimgurl, unionid};
            for (int i = 0; i < keys.length; i++)
                json.put(keys[i], String.valueOf(values[i]));
            return json.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    /**
     * These fields stay null (expires_in stays 0) until the setters fill them.
     */
    private String openid;
    private String access_token;
    private String refresh_token;
    private long expires_in;
    private String nickname;
    private String sex;
    private String language;
    private String city;
    private String province;
    private String country;
    private String headimgurl;
    private String unionid;
}
