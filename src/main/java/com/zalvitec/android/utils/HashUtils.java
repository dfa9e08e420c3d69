/*
 * Hashes text with MD5 over its UTF-8 bytes and writes the 16-byte digest as hex.
 */
package com.zalvitec.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of text values.
 */
public class HashUtils {

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of the value as 32 lower-case hex digits. Push
	 * messages carry the hash of the user name they are meant for.
	 */
	public static String hash(String value) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(value.getBytes(java.nio.charset.Charset.forName("UTF-8")));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking turns a negative byte such as -1 into 255, so it prints as "ff" and every
			// byte gives exactly two digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
