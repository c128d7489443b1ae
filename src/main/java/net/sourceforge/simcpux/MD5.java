package net.sourceforge.simcpux;

import java.security.MessageDigest;

public class MD5 {

	/** Lower-case hex MD5 of the bytes; null when the digest is not available. */
	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
			StringBuilder sb = new StringBuilder(md.length * 2);
			for (byte b : md) {
				// Each byte becomes two hex digits, high nibble first, so leading zeros stay: 0x0a
				// gives "0a".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Callers get null on any failure and must check before use.
			return null;
		}
	}
}
