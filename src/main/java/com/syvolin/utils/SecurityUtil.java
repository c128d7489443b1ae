package com.syvolin.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's text encoding, shared with the server: AES under the MD5 digest of the key
 * string, as Base64 text. The login password goes under MD5(username), the rules under the web
 * token.
 */
public class SecurityUtil {

	public static String encrypt(String text, String key) {
		try {
			// NO_WRAP keeps the Base64 on one line so it fits in one form value; a 5-byte text
			// pads to 16 bytes and gives 24 characters.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure gives "", which an empty result cannot be told apart from.
			return "";
		}
	}

	/** Gives "" for text that was not encrypted under this key, since callers search the result. */
	public static String decrypt(String text, String key) {
		try {
			// Base64 must be NO_WRAP on the other side as well, so both ends handle the same text.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// Both ends must use the same mode and padding, or the server cannot read the text.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The MD5 digest is always 16 bytes, so every key string gives an AES-128 key.
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return cipher;
	}
}
