/*
 * Stand-in for WeChat pay inside the WeChat app (com.tencent.mm.sdk, not served): a billing
 * stand-in. A payment answers unpaid (errCode -2) unless a test's own call to setPaid(true) has
 * set it paid; then, as WeChat's pay notice would, it first tells the app's server
 * ({HTTP_HOST}/stub/wxpay_notify, prepay_id) that the order is paid, and answers 0.
 */
package com.tencent.mm.sdk.openapi;

import com.syvolin.utils.MyConstance;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WXPayStandIn {
    private static boolean paid;

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    static int pay(PayReq req) {
        if (!paid) {
            return -2;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(MyConstance.HTTP_HOST + "/stub/wxpay_notify").openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(("prepay_id=" + URLEncoder.encode(req.prepayId, "UTF-8")).getBytes("UTF-8"));
            out.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }
}
