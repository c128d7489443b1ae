/*
 * Covers LoginUserManager against the stub server. It tests registering and logging in a new user,
 * refreshing the group id held by SYWUser.Instance(), and token checks with the toast each failure
 * shows. It also checks that a VIP order changes the user info and the VIP list only once it is
 * paid. Tests that fill SYWUser.Instance() clear it at the end, so later tests do not see their
 * user.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvolin.chuangshi.AccountTest;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.SYWUser;
import com.syvolin.model.VipUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.StubServer;

public class LoginUserExtrasTest extends StubLogin {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void registeredUserLogsIn() throws Exception {
		// The password is sent encrypted with the MD5 of the user name as key, the same form
		// StubLogin.token uses.
		SYWUser user = SYWUser.Instance().setUserName("newbie").setPassword(SecurityUtil.encrypt("pw123", MD5.getMessageDigest("newbie".getBytes())));
		assertEquals(1, new JSONObject(LoginUserManager.sysRegister(user)).getInt("status"));
		assertEquals(-1, new JSONObject(LoginUserManager.sysRegister(user)).getInt("status")); // taken
		assertTrue(LoginUserManager.sywLogin(user));
		// A successful login fills SYWUser.Instance() from the server, here with group 7.
		assertEquals(7, SYWUser.Instance().getGroupId());
		SYWUser.Instance().clear(context);
	}

	@Test
	public void systemUsersRulesAreUpdated() throws Exception {
		SYWUser.Instance().setUserName("test").setWebToken(StubLogin.token("test", "test123")).setGroupId(0);
		// The update does not finish before the call returns, so the test waits for the group id
		// to move from the 0 set above to 7.
		LoginUserManager.updateUserRules(context);
		AccountTest.waitFor(() -> SYWUser.Instance().getGroupId() == 7);
		assertEquals(7, SYWUser.Instance().getGroupId());
		SYWUser.Instance().clear(context);
	}

	@Test
	public void tokenCheckAnswersEachStatus() throws Exception {
		String token = StubLogin.token("test", "test123");
		assertTrue(LoginUserManager.checkWebTokenValid(context, "test", token));
		assertFalse(LoginUserManager.checkWebTokenValid(context, "test", "bad"));
		// Each refusal shows its own toast, read back through ShadowToast: one text for a rejected
		// token and another for an unknown user.
		assertEquals("登录已失效,请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginUserManager.checkWebTokenValid(context, "nobody", token));
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(LoginUserManager.loginOut(token, "test"));
		assertFalse(LoginUserManager.checkWebTokenValid(context, "test", token)); // logged out
	}

	@Test
	public void onlyAPaidOrderMakesAVipAndPutsItOnTheList() throws Exception {
		assertTrue(LoginUserManager.getBefore100VIP().isEmpty());
		String token = StubLogin.token("test", "test123");
		// Good 3 is only ordered here, not paid. The VIP list stays empty and the rules lack 56.
		JSONObject order = new JSONObject(MyHttpHelper.sendPost(MyConstance.POST_PRE_ORDER_TO_SERVER,
				"good_id=3&user_name=test&web_token=" + token + "&pay_tag=" + MyConstance.PAY_TAG_WEIXIN));
		JSONObject info = new JSONObject(LoginUserManager.updateUserInfo("test", token));
		// Rules arrive encrypted with the web token as key and must be decrypted before searching.
		assertFalse(SecurityUtil.decrypt(info.getString("rules"), token).contains("56"));
		assertTrue(LoginUserManager.getBefore100VIP().isEmpty()); // unpaid
		// The second cancel finds no order, so a fresh order is placed for the payment step.
		assertTrue(PostUnpayOrderManager.cancelPayOrder(order.getInt("order_id"), token));
		assertFalse(PostUnpayOrderManager.cancelPayOrder(order.getInt("order_id"), token)); // gone
		order = new JSONObject(MyHttpHelper.sendPost(MyConstance.POST_PRE_ORDER_TO_SERVER,
				"good_id=3&user_name=test&web_token=" + token + "&pay_tag=" + MyConstance.PAY_TAG_WEIXIN));

		String prepayId = order.getJSONObject("data").getString("prepayid");
		// Posting the prepay id to the notify endpoint stands for the payment callback. The user
		// then becomes group 9 with a 90-day span (90 × 86400 = 7,776,000 s), gains the watermark
		// rule and heads the VIP list.
		assertEquals("success", MyHttpHelper.sendPost(StubServer.start() + "/stub/wxpay_notify", "prepay_id=" + prepayId));
		info = new JSONObject(LoginUserManager.updateUserInfo("test", token));
		assertEquals(9, info.getInt("group_id"));
		assertEquals(90 * 86400, info.getInt("end_time") - info.getInt("from_time"));
		assertTrue(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(info.getString("rules"), token)));
		ArrayList<VipUser> vips = LoginUserManager.getBefore100VIP();
		assertEquals("test", vips.get(0).getUsername());
	}
}
