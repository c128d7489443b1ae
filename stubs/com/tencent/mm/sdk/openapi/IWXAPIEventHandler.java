/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served): what IWXAPI.handleIntent hands
 * the WeChat app's answer to.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
