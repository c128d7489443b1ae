/*
 * Tests AgentManager with tokens from StubLogin.token. It covers an agent's info, users, earnings
 * and draw lists, and app generation. It then checks what a non-agent and a bad token get back,
 * and how parserDrawDetail treats a malformed entry and a non-success return code.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolin.model.Agent;
import com.syvolin.model.AgentAppInfo;
import com.syvolin.model.AgentUser;

import org.junit.Test;

import java.util.ArrayList;

public class AgentManagerTest extends StubLogin {

	@Test
	public void agentSeesInfoUsersMoneyAndApp() throws Exception {
		String token = StubLogin.token("agent01", "agent123");
		Agent agent = AgentManager.getAgentUserInfo("agent01", token);
		assertEquals("a01", agent.getSelfAgentTag());
		assertEquals("35.50", agent.getAgentMoney());
		ArrayList<AgentUser> users = AgentManager.getAgentUsersList("agent01", token, "a01");
		assertEquals(1, users.size());
		assertEquals("fan01", users.get(0).getUsername());
		assertEquals(2, AgentManager.getUserMakeMoneyAgentList("agent01", token).size());
		assertEquals(1, AgentManager.getAgentDrawMoneyList("agent01", token).size());

		// An empty tag gets the default app info. No app exists for a01 until generateAgentApp has
		// run.
		assertEquals("360", AgentManager.getAgentAppInfo("").AGENT_TAG);
		assertNull(AgentManager.getAgentAppInfo("a01"));
		assertTrue(AgentManager.generateAgentApp("agent01", token, "a01"));
		AgentAppInfo app = AgentManager.getAgentAppInfo("a01");
		assertEquals("a01", app.AGENT_TAG);
		// Empty and null tags both fall back to the default apk name and promote URL.
		assertEquals("syw_360_release.apk", AgentManager.getApkName(""));
		assertTrue(AgentManager.getAgentPromoteUrl(null).endsWith("/syw_360_release.apk"));
	}

	@Test
	public void nonAgentAndBadTokenGetTheirCodes() throws Exception {
		String token = StubLogin.token("test", "test123");
		assertEquals("", AgentManager.getAgentUserInfo("test", token).getSelfAgentTag()); // return_code 2
		assertTrue(AgentManager.getAgentUsersList("test", token, "a01").isEmpty());
		assertFalse(AgentManager.generateAgentApp("test", token, "a01"));
		// A bad token gives null info and empty lists.
		assertNull(AgentManager.getAgentUserInfo("test", "bad"));
		assertTrue(AgentManager.getUserMakeMoneyAgentList("agent01", "bad").isEmpty());
		assertTrue(AgentManager.getAgentDrawMoneyList("agent01", "bad").isEmpty());
	}

	@Test
	public void drawListKeepsEntriesBeforeABrokenOne() {
		String good = "{\"name\":\"a\",\"money\":\"1\",\"partner_trade_no\":\"n\",\"update_time\":1,\"create_time\":1,"
				+ "\"status\":1,\"return_message\":\"ok\"}";
		// A broken entry, missing most fields, ends parsing. Only the good entry before it is
		// kept, not the one after it.
		assertEquals(1, AgentManager.parserDrawDetail("{\"return_code\":1,\"data\":[" + good + ",{\"name\":\"b\"}," + good + "]}").size());
		// A return_code other than 1 gives an empty list, even when the data is valid.
		assertTrue(AgentManager.parserDrawDetail("{\"return_code\":0,\"data\":[" + good + "]}").isEmpty());
	}
}
