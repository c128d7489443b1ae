/*
 * Exercises CoinManager against the stub server with the test account's token. It covers the
 * balance, the earning and withdrawal lists, pay orders, withdrawals, refusals, and how the list
 * parsers cope with broken entries. The server is reset before each test, so the first test can
 * count on a 2.00 balance and an empty withdrawal list.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class CoinManagerTest extends StubLogin {

	@Test
	public void balanceListsOrdersAndWithdrawal() throws Exception {
		String token = StubLogin.token("test", "test123");
		assertEquals("2.00", CoinManager.getCoinInfo("test", token).totalMoney);
		assertEquals("签到奖励", CoinManager.getUserMakeMoneyList("test", token).get(0).getName());
		assertTrue(CoinManager.getUserDrawMoneyList("test", token).isEmpty());

		// pay orders are recorded, unpaid: the balance stays
		JSONObject order = new JSONObject(CoinManager.payCustomerOder("test", token, "1", "", "APP", "6", "张三"));
		assertEquals(1, order.getInt("return_code"));
		assertFalse(order.getJSONObject("data").getString("prepayid").isEmpty());
		assertEquals(1, new JSONObject(CoinManager.payAgentOderPre("test", token, "1", "", "APP", "99", "张三", "t01")).getInt("return_code"));
		assertEquals("2.00", CoinManager.getCoinInfo("test", token).totalMoney);

		JSONObject adjust = new JSONObject(CoinManager.getPrepayAdjust("test", token, 0)).getJSONObject("data");
		assertEquals("2.00", adjust.getString("balance"));
		// The last argument picks an amount tier rather than giving a sum. Tier 1 takes 1.00,
		// leaving 1.00, and becomes the first withdrawal entry. Tier 2 asks for 5.00, as the
		// refusal test shows.
		assertEquals(1, new JSONObject(CoinManager.getPrepayCoin("test", token, 1)).getInt("return_code"));
		assertEquals("1.00", CoinManager.getCoinInfo("test", token).totalMoney);
		assertEquals("1.00", CoinManager.getUserDrawMoneyList("test", token).get(0).getMoney());
	}

	@Test
	public void refusalsAndErrorCodes() throws Exception {
		String token = StubLogin.token("test", "test123");
		assertEquals(0, new JSONObject(CoinManager.getPrepayCoin("test", token, 2)).getInt("return_code")); // 5.00 > 2.00
		// A negative amount is refused with return_code 0. So is an agent order placed by the
		// agent account itself.
		assertEquals(0, new JSONObject(CoinManager.payCustomerOder("test", token, "1", "", "APP", "-1", "")).getInt("return_code"));
		assertEquals(0, new JSONObject(CoinManager.payAgentOderPre("agent01", StubLogin.token("agent01", "agent123"),
				"1", "", "APP", "99", "", "a01")).getInt("return_code"));
		// With a bad token, getCoinInfo gives null but the list getters give empty lists, so
		// callers must handle both shapes.
		assertNull(CoinManager.getCoinInfo("test", "bad"));
		assertTrue(CoinManager.getUserMakeMoneyList("test", "bad").isEmpty());
		assertTrue(CoinManager.getUserDrawMoneyList("test", "bad").isEmpty());
	}

	@Test
	public void listsKeepEntriesBeforeABrokenOne() {
		String money = "{\"name\":\"a\",\"money\":\"1\",\"update_time\":1}";
		// Parsing keeps the entries before the first broken one. An empty object second in three
		// leaves one, and a numeric name third leaves two. An empty string gives an empty list
		// rather than an exception.
		assertEquals(1, CoinManager.parserMoneyDetail("{\"return_code\":1,\"data\":[" + money + ",{}," + money + "]}").size());
		String draw = "{\"name\":\"a\",\"money\":\"1\",\"partner_trade_no\":\"n\",\"update_time\":1,\"create_time\":1}";
		assertEquals(2, CoinManager.parserDrawDetail("{\"return_code\":1,\"data\":[" + draw + "," + draw + ",{\"name\":1}]}").size());
		assertTrue(CoinManager.parserMoneyDetail("").isEmpty());
	}
}
