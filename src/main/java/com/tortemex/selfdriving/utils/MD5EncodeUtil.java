/*
 * Hashes text to the 32-character lower-case hex MD5 of its UTF-8 bytes.
 */
package com.tortemex.selfdriving.utils;

import java.security.MessageDigest;

public class MD5EncodeUtil {

	/** The lower-case hex MD5 digest of the UTF-8 text; null for null. */
	public static String encryptData2MD5(String data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff stops negative bytes from sign-extending, and %02x pads with zeros,
				// so byte 10 gives "0a" and every byte gives two characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
