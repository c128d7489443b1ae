/*
 * Tests PromoteManager's invite codes against the stub server. Another user binds an agent's code,
 * and the test reads the agent's list of promoted users and their paid orders and looks up the
 * inviter by code. It also checks refusals for one's own or an unknown code and for bad tokens.
 * Binding is expected to store 1 under USER_LONG_CLICK_CODE in the app's preferences.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.PromoteCode;
import com.syvolin.model.PromoteUser;
import com.syvolin.model.PromoteUserInfo;
import com.syvolin.utils.MyPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.StubServer;

public class PromoteManagerTest extends StubLogin {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void inviteCodeBindsAndListsThePromotedUser() throws Exception {
		String agentToken = StubLogin.token("agent01", "agent123"), token = StubLogin.token("test", "test123");
		PromoteCode agentCode = PromoteManager.getPromoteCode("agent01", agentToken);
		// An agent with no inviter has an empty comment_code. After binding, test's comment_code
		// becomes agent01's invited_code.
		assertEquals("", agentCode.comment_code);

		assertEquals("绑定成功", PromoteManager.postDataToServer(context, "test", token, agentCode.invited_code));
		assertEquals(1, context.getSharedPreferences(MyPreferenceUtil.Tag, Context.MODE_PRIVATE)
				.getInt(MyPreferenceUtil.USER_LONG_CLICK_CODE, 0));
		assertEquals(agentCode.invited_code, PromoteManager.getPromoteCode("test", token).comment_code);

		ArrayList<PromoteUser> promoted = PromoteManager.getUserPromoteList("agent01", agentToken, "");
		// Two promoted users are listed with test first. The third argument filters the list, and
		// filtering by test is expected to give nothing.
		assertEquals(2, promoted.size());
		assertEquals("test", promoted.get(0).getUsername());
		assertTrue(PromoteManager.getUserPromoteList("agent01", agentToken, "test").isEmpty());
		String prepayId = new JSONObject(CoinManager.payCustomerOder("test", token, "1", "", "APP", "6", "张三"))
				.getJSONObject("data").getString("prepayid");
		// The order shows among agent01's orders only after the notify call marks it paid, with
		// the 6 sent as amount shown as 6.00.
		MyHttpHelper.sendPost(StubServer.start() + "/stub/wxpay_notify", "prepay_id=" + prepayId);
		JSONArray orders = new JSONObject(PromoteManager.getUserPromoteOrderList("agent01", agentToken)).getJSONArray("data");
		assertEquals(1, orders.length()); // the paid order of the user that agent01 invited
		assertEquals("6.00", orders.getJSONObject(0).getString("money"));

		PromoteUserInfo info = PromoteManager.getPromoteUserInfo("test", token, agentCode.invited_code);
		assertEquals("agent01", info.systemUserName);
		assertEquals("代理小王", info.weixinUserName);
	}

	@Test
	public void refusedCodesAndBadTokens() throws Exception {
		String token = StubLogin.token("test", "test123");
		String own = PromoteManager.getPromoteCode("test", token).invited_code;
		// One's own code and an unknown code give the same message. A bad token gives null, so
		// callers tell the two cases apart by null.
		assertEquals("邀请码无效", PromoteManager.postDataToServer(context, "test", token, own)); // return_code 0
		assertEquals("邀请码无效", PromoteManager.postDataToServer(context, "test", token, "XXXXXX"));
		assertNull(PromoteManager.postDataToServer(context, "test", "bad", own)); // return_code -1
		assertNull(PromoteManager.getPromoteCode("test", "bad"));
		assertTrue(PromoteManager.getUserPromoteList("agent01", "bad", "").isEmpty());
		// An unknown code makes getPromoteUserInfo return null even with a good token.
		assertNull(PromoteManager.getPromoteUserInfo("test", token, "XXXXXX"));
	}
}
