/*
 * Stand-in for the WeChat SDK and the WeChat app on the device (com.tencent.mm.sdk, not served).
 * Sign-in: sendReq(SendAuth.Req) starts <app package>.wxapi.WXEntryActivity with a code for the
 * WeChat account signed in on this device ("wxcode_" + its openid; the openid is the setting
 * mengman.weixin.openid). Payment: sendReq(PayReq) starts <app package>.wxapi.WXPayEntryActivity
 * with WXPayStandIn's answer. handleIntent hands the answer to the IWXAPIEventHandler.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    /** The WeChat app version this stand-in reports: one that supports sign-in and payment. */
    private static final int SUPPORT_API = 0x22000001;
    private static final String KIND = "_wx_kind", ERR = "_wx_errcode", CODE = "_wx_code", STATE = "_wx_state";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored here; in the SDK it makes the API check the WeChat app's
     * signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            // Always true here, even with no WeChat app; the SDK answers false when registering
            // fails.
            public boolean registerApp(String id) {
                return true;
            }

            public int getWXAppSupportAPI() {
                return SUPPORT_API;
            }

            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent();
                if (req instanceof SendAuth.Req) {
                    intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                    intent.putExtra(KIND, "auth").putExtra(ERR, 0).putExtra(STATE, ((SendAuth.Req) req).state)
                            .putExtra(CODE, "wxcode_" + System.getProperty("mengman.weixin.openid", "o_wx_test"));
                } else if (req instanceof PayReq) {
                    intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                    intent.putExtra(KIND, "pay").putExtra(ERR, WXPayStandIn.pay((PayReq) req));
                } else {
                    return false;
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                if ("auth".equals(intent.getStringExtra(KIND))) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else if ("pay".equals(intent.getStringExtra(KIND))) {
                    resp = new PayResp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(ERR, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
