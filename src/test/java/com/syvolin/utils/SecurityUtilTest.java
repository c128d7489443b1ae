/*
 * Checks that SecurityUtil round-trips non-ASCII text and rule strings under the same key only. It
 * also checks that MD5.getMessageDigest and MD5Config.generatePassword give the same lowercase hex
 * digest.
 */
package com.syvolin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import net.sourceforge.simcpux.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {

	@Test
	public void roundTripsUnderTheSameKeyOnly() {
		String key = MD5.getMessageDigest("test".getBytes());
		String sent = SecurityUtil.encrypt("密码123", key);
		assertNotEquals("密码123", sent);
		assertEquals("密码123", SecurityUtil.decrypt(sent, key));
		assertEquals("9,40,56", SecurityUtil.decrypt(SecurityUtil.encrypt("9,40,56", "token"), "token"));
		// callers search the result (rules.contains), so a wrong key or garbage gives ""
		assertEquals("", SecurityUtil.decrypt(sent, "other"));
		assertEquals("", SecurityUtil.decrypt("not base64 at all!", key));
		// null input also gives "" instead of an exception.
		assertEquals("", SecurityUtil.decrypt(null, key));
	}

	@Test
	public void md5IsOneRoutineUnderBothNames() {
		// The expected value is the well-known MD5 of "abc", so both names must give plain
		// lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMessageDigest("abc".getBytes()));
		assertEquals(MD5.getMessageDigest("abc".getBytes()), MD5Config.generatePassword("abc"));
	}
}
