package com.evlevia.homecontrol.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing shared by the server and the sensor nodes, which compute the same value.
 */
public class Cryptography {

	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes of text as lowercase hex.
	 */
	public static String getHash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
