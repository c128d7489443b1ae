/*
 * Posts two red-packet requests with the user's name and web_token and returns each raw reply
 * unparsed, leaving JSON handling and null checks to the caller.
 */
package com.syvolin.manager;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.MyConstance;

public class RedpacketManager {

	public static String getPreRedpacketOrder(String user_name, String web_token) {
		String strResult = MyHttpHelper.sendPost(
				MyConstance.GET_PRE_REDPACKET_ORDER, "user_name=" + user_name
						+ "&web_token=" + web_token);
		return strResult;
	}

	/**
	 * The two ids are appended as decimal text after the credentials.
	 */
	public static String openPreRedpacket(String user_name, String web_token,
			int redpacket_id, int redpacket_class_id) {
		String strResult = MyHttpHelper.sendPost(MyConstance.OPEN_PRE_REDPACKET, "user_name=" + user_name
						+ "&web_token=" + web_token + "&redpacket_id="
						+ redpacket_id + "&redpacket_class_id="
						+ redpacket_class_id);
		return strResult;
	}

}
