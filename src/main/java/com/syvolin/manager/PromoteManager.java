/*
 * Wraps the promotion endpoints. Each public method posts user_name and web_token as form text,
 * plus any extra parameter, through MyHttpHelper.sendPost. Most replies then go to a private
 * parser that reads return_code and builds a model object, a string or a list; the order list is
 * returned raw. Parse failures are logged and become null or an empty list instead of being
 * thrown, so callers must check results.
 */
package com.syvolin.manager;

import android.content.Context;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.PromoteCode;
import com.syvolin.model.PromoteUser;
import com.syvolin.model.PromoteUserInfo;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteManager {

	/**
	 * Returns the invite and comment codes, or null when return_code is not 1 or the reply cannot
	 * be parsed.
	 */
	public static PromoteCode getPromoteCode(String user_name, String web_token) {
		String strResult = MyHttpHelper.sendPost(MyConstance.GET_PROMOTE_CODE,
				"user_name=" + user_name + "&web_token=" + web_token);
		PromoteCode promoteCode = null;
		promoteCode = paraserResult(strResult);
		return promoteCode;
	}

	/**
	 * Returns the reply's data text for return_code 1 or 0 and null otherwise; code 1 also sets
	 * the long-click code preference to 1 through context.
	 */
	public static String postDataToServer(Context context, String user_name,
			String web_token, String code) {
		String strResult = MyHttpHelper.sendPost(
				MyConstance.UPDATE_CODE_TO_SERVER, "user_name=" + user_name
						+ "&web_token=" + web_token + "&invite_code=" + code);
		String strResultFromServer = null;
		strResultFromServer = parserData(context, strResult);
		return strResultFromServer;
	}

	/**
	 * Never returns null: a null reply gives an empty list, and the parser itself always returns a
	 * list.
	 */
	public static ArrayList<PromoteUser> getUserPromoteList(String user_name,
			String web_token, String secondName) {
		String strlResult = MyHttpHelper.sendPost(
				MyConstance.GET_USER_PROMOTE_LIST, "user_name=" + user_name
						+ "&web_token=" + web_token + "&second_name="
						+ secondName);
		L.l("===result:" + strlResult);
		ArrayList<PromoteUser> promoteUserList = null;
		if (strlResult != null) {
			promoteUserList = parserPromoteUserResult(strlResult);
		} else {
			promoteUserList = new ArrayList<PromoteUser>();
		}
		return promoteUserList;
	}

	/**
	 * Returns the order reply unparsed, so the caller handles both the JSON and a null reply.
	 */
	public static String getUserPromoteOrderList(String user_name,
			String web_token) {
		String strResult = MyHttpHelper.sendPost(
				MyConstance.GET_USER_PROMOTE_ORDER_LIST, "user_name="
						+ user_name + "&web_token=" + web_token);
		L.l("====orders:" + strResult);
		return strResult;
	}

	/**
	 * The preference write comes after data is read, so a code-1 reply without data throws first
	 * and leaves the flag unchanged.
	 */
	private static String parserData(Context context, String strResult) {
		String strResultFromServer = null;
		try {
			JSONObject object = new JSONObject(strResult);
			int return_code = object.getInt("return_code");
			if (return_code == 1) {
				strResultFromServer = object.getString("data");
				MyPreferenceUtil.setUserLongClickCode(context, 1);
			} else if (return_code == 0) {
				strResultFromServer = object.getString("data");
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return strResultFromServer;
	}

	private static ArrayList<PromoteUser> parserPromoteUserResult(
			String strlResult) {
		ArrayList<PromoteUser> promoteUserArrayList = new ArrayList<PromoteUser>();
		if (strlResult != null) {
			try {
				JSONObject object = new JSONObject(strlResult);
				int return_code = object.getInt("return_code");
				if (return_code == 1) {
					String strData = object.getString("data");
					if (strData != null) {
						JSONArray jsonArrayData = new JSONArray(strData);
						for (int i = 0; i < jsonArrayData.length(); i++) {
							JSONObject dataObject = jsonArrayData
									.getJSONObject(i);
							// Both times default to -1, and the inner catch keeps whatever was
							// read before it failed: a record with from_time 100 and no end_time
							// yields (100, -1).
							int fromTime = -1;
							int endTimme = -1;

							try {
								fromTime = dataObject.getInt("from_time");
								endTimme = dataObject.getInt("end_time");
							} catch (Exception e) {
								// 缺少时间字段时保留-1
							}
							// These fields are required. A missing one throws to the outer catch,
							// which ends the loop but still returns the users already added; with
							// three records where the second lacks nickname, one user comes back.
							String userName = dataObject.getString("username");
							String nickName = dataObject.getString("nickname");
							String headImgUrl = dataObject
									.getString("headimgurl");
							int groupId = dataObject.getInt("group_id");
							promoteUserArrayList.add(new PromoteUser(fromTime,
									endTimme, userName, nickName, headImgUrl,
									groupId));
						}
					}

				}
			} catch (JSONException e) {
				L.l("=========json exception:" + e.toString());
			}
		}
		return promoteUserArrayList;
	}

	/**
	 * Expects data to be a nested object; the reply is logged only once it parses as JSON.
	 */
	private static PromoteCode paraserResult(String result) {
		PromoteCode promoteCode = null;

		try {
			JSONObject rf = new JSONObject(result);
			L.l("=======code==result:" + result);
			int return_code = rf.getInt("return_code");

			if (return_code == 1) {
				JSONObject dataObject = rf.getJSONObject("data");
				String inviteCode = dataObject.getString("invite_code");
				String comment_code = dataObject.getString("comment_code");
				promoteCode = new PromoteCode(inviteCode, comment_code);
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}

		return promoteCode;
	}

	public static PromoteUserInfo getPromoteUserInfo(String user_name,
			String web_token, String code) {
		PromoteUserInfo promoteUserInfo = null;
		String strResult = MyHttpHelper.sendPost(MyConstance.GET_PROMOTE_USER,
				"user_name=" + user_name + "&web_token=" + web_token
						+ "&code=" + code);
		promoteUserInfo = paserUserInfo(strResult);
		return promoteUserInfo;
	}

	/**
	 * Reads result_code and both names from the top level of the reply rather than from a data
	 * object; any code but 1 gives null.
	 */
	private static PromoteUserInfo paserUserInfo(String result) {
		PromoteUserInfo promoteUserInfo = null;
		try {
			JSONObject rf = new JSONObject(result);
			L.l("=======code==result:" + result);
			int return_code = rf.getInt("result_code");
			if (return_code == 1) {
				String system_username = rf.getString("system_username");
				String weixin_nickname = rf.getString("weixin_nickname");
				promoteUserInfo = new PromoteUserInfo(system_username,
						weixin_nickname);
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return promoteUserInfo;
	}

}
