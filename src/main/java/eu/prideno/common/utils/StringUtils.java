package eu.prideno.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex text of the bytes, two digits a byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for(int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits the shift keeps. For byte 0xAB, >> 4 gives -6, masked
			// to 10, 'a'; the low nibble gives 'b'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * MD5 of the UTF-8 bytes of the text, as lower-case hex.
	 */
	public static String calculateMD5(String text) {
		try {
			return bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch(NoSuchAlgorithmException ex) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new RuntimeException(ex);
		}
	}

	public static String ensureEndsWith(String text, String suffix) {
		return text.endsWith(suffix) ? text : text + suffix;
	}

	public static String ensureStartsWith(String text, String prefix) {
		return text.startsWith(prefix) ? text : prefix + text;
	}
}
