/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served): the WeChat app's answer to a
 * request; errCode 0 is success, -2 is cancelled by the user.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
