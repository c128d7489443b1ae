/*
 * Sends order requests for goods to the server. Both PostGoods entry points take username, web
 * token and agent tag from the user and pass them to postData, which builds a single URI-encoded
 * form body. The Weixin path adds the openid, while the other sends an empty one. cancelPayOrder
 * posts an order id with a token and counts only a "success" reply as done.
 */
package com.syvolin.manager;

import android.net.Uri;

import com.syvolin.goods.Goods;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

public class PostUnpayOrderManager {
	
	/**
	 * True only when the reply equals "success" ignoring case, for example "SUCCESS"; null or any
	 * other text gives false.
	 */
	public static boolean cancelPayOrder(int orderId,String weixinToken){
		String param = "";
		String url = MyConstance.CANCEL_PAY_ORDER;
		String result = "";
		param = "order_id=" + orderId + "&web_token=" + weixinToken;
		result = MyHttpHelper.sendPost(url, param);
		L.l("=========cancel pay order:" + result);
		if("success".equalsIgnoreCase(result)){
			return true;
		}
		return false;
	}
	
	public static String PostGoodsBySYW(Goods good,SYWUser user,String payMethod,int pay_tag){
		String username = user.getUsername();
		String weixinToken = user.getWebToken();
		String agent_tag = user.getAgentTag();
		return postData(good,payMethod,agent_tag,weixinToken,"",username,pay_tag);
	}
	
	private static String postData(Goods good,String payMethod,String agentTag,String weixinToken,String openId,String username,int pay_tag){
		String result = "";
		String url = MyConstance.POST_PRE_ORDER_TO_SERVER;
		String param = "";
		String name = good.getName();
		int good_id = good.getId();
		// The (int) cast truncates toward zero, so a price of 9.99 would be sent as 9.
		int price = (int) good.getPrice();
		// Without a web token nothing is posted and "" is returned.
		if (weixinToken != null) {
			param = "name=" + Uri.encode(name) + "&good_id=" + good_id + "&price=" + price
					+ "&user_openid=" + Uri.encode(openId) + "&user_name="
					+ Uri.encode(username) + "&pay_method=" + Uri.encode(payMethod)
					+ "&agent_tag=" + Uri.encode(agentTag) + "&web_token="
					+ Uri.encode(weixinToken) + "&mt_id=" + MyConstance.MT_ID + "&pay_tag=" + pay_tag;
			L.l("===url:" + url);
			result = MyHttpHelper.sendPost(url, param);
		}
		return result;
	}
	
	public static String PostGoodsByWeixin(Goods good,WeixinUser user,String payMethod,int pay_tag){
		String openId = user.getOpenid();
		String username = user.getUsername();
		String weixinToken = user.getWebToken();
		String agent_tag = user.getAgentTag();
		return postData(good,payMethod,agent_tag,weixinToken,openId,username,pay_tag);
	}
}
