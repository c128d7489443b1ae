package com.sotao.mengmanxiangji.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.syvolin.utils.MyPreferenceUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back after a sign-in request. A granted sign-in's code goes to the
 * registered login screen, or, with none registered, is stored for LoginUserActivity.onResume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface WeixinInterface {
		void rebackCode(String type, String code);
	}

	/**
	 * Static, so a screen can register before WeChat starts this activity. With null here, the
	 * code goes to the preferences instead.
	 */
	private static WeixinInterface weixinInterface;

	public static void setWeixinInterface(WeixinInterface i) {
		weixinInterface = i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).handleIntent(getIntent(), this);
		// This screen shows nothing; it closes as soon as the intent is handed to the WeChat API.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a granted sign-in (errCode 0) is passed on; cancelled or refused sign-ins and other
		// answer types are dropped.
		if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
			SendAuth.Resp auth = (SendAuth.Resp) resp;
			if (weixinInterface != null) {
				weixinInterface.rebackCode(auth.state, auth.code);
			} else {
				MyPreferenceUtil.setWexinCode(this, auth.code);
				MyPreferenceUtil.setWexinSuccess(this, 1);
			}
		}
	}
}
