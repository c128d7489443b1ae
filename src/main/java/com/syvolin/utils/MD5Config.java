package com.syvolin.utils;

import net.sourceforge.simcpux.MD5;

public class MD5Config {

	/** MD5 hex of the text; used for cache file names. */
	public static String generatePassword(String text) {
		// The same text always gives the same name, so a cached file is found again across runs.
		return MD5.getMessageDigest(text.getBytes());
	}
}
