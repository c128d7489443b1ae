/*
 * Pairs the system user name with the weixin user name, kept in public fields as given.
 */
package com.syvolin.model;

public class PromoteUserInfo {
    public PromoteUserInfo(String usrName, String weixinUserName) {
        this.systemUserName = usrName;
        this.weixinUserName = weixinUserName;
    }

    public String systemUserName = null;
    public String weixinUserName = null;
}
