/*
 * Stand-in for Alipay's payment SDK (com.alipay.sdk, not served): a billing stand-in.
 * payV2 answers unpaid (resultStatus "6001") unless a test's own call to setPaid(true) has set it
 * paid; then it answers "9000" with the order as result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean paid;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    /**
     * No payment runs, unlike Alipay's SDK; setPaid decides.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? orderInfo : "");
        result.put("memo", paid ? "" : "用户中途取消");
        return result;
    }
}
