/*
 * Checks red packets. Asking again before opening returns the same packet, and opening needs the
 * matching redpacket_id and works once. Opening credits 0.88 (2.00 to 2.88), after which the next
 * packet has redpacket_id 2.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;

import com.syvolin.model.RedpacketOrder;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

public class RedpacketManagerTest extends StubLogin {

	@Test
	public void orderThenOpenCreditsTheCoins() throws Exception {
		String token = StubLogin.token("test", "test123");
		JSONObject packet = new JSONObject(RedpacketManager.getPreRedpacketOrder("test", token)).getJSONObject("data");
		assertEquals(packet.getInt("id"), new JSONObject(RedpacketManager.getPreRedpacketOrder("test", token))
				.getJSONObject("data").getInt("id")); // still unopened: the same packet
		int id = packet.getInt("id"), kind = packet.getInt("redpacket_id");
		assertEquals(0, code(RedpacketManager.openPreRedpacket("test", token, id, kind + 1)));
		assertEquals(1, code(RedpacketManager.openPreRedpacket("test", token, id, kind)));
		assertEquals("2.88", CoinManager.getCoinInfo("test", token).totalMoney);
		assertEquals(0, code(RedpacketManager.openPreRedpacket("test", token, id, kind))); // opened once only
		assertEquals(2, new JSONObject(RedpacketManager.getPreRedpacketOrder("test", token)).getJSONObject("data").getInt("redpacket_id"));
		assertEquals(-1, code(RedpacketManager.getPreRedpacketOrder("test", "bad")));

		RedpacketOrder opened = new RedpacketOrder(); // an afternoon opening shows on the 24-hour clock
		Calendar at = Calendar.getInstance();
		at.set(2024, Calendar.JANUARY, 2, 13, 5, 7);
		// open_time holds seconds, hence the division by 1000. The expected text pads minutes and
		// seconds but not month or day, and ends with a space.
		opened.open_time = (int) (at.getTimeInMillis() / 1000);
		assertEquals("2024/1/2 13:05:07 ", opened.getOpenTime());
	}

	/**
	 * Reads return_code. In these tests 1 means success, 0 a refusal and -1 a bad token.
	 */
	private static int code(String answer) throws Exception {
		return new JSONObject(answer).getInt("return_code");
	}
}
