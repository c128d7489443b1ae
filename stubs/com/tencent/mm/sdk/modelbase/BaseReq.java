/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served): a request the app hands to the
 * WeChat app through IWXAPI.sendReq (sign-in or payment).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
