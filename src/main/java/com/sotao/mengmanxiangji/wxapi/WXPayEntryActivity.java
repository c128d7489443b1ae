package com.sotao.mengmanxiangji.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back after a payment: the answer's errCode goes to the registered
 * PayFinishInterface (the buy screen).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface PayFinishInterface {
		void sendCode(int code);
	}

	/**
	 * Static, so the buy screen can register before the payment starts.
	 */
	private static PayFinishInterface payFinishInterface;

	public static void setPayFinishInterface(PayFinishInterface i) {
		payFinishInterface = i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID").handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every answer is passed on, whatever its type or errCode. With no screen registered, the
		// answer is lost.
		if (payFinishInterface != null) {
			payFinishInterface.sendCode(resp.errCode);
		}
	}
}
