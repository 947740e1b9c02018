/*
 * Computes the MD5 of a string's UTF-8 bytes and returns it as 32 upper-case hex characters, or
 * null when the digest or encoding is unavailable.
 */
package com.cyderix.shou.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5 {

	private static final char[] HEX_DIGITS_UPPER = { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 字符串(UTF-8)的MD5, 32位大写十六进制
	 */
	public static String hexdigestForUpper(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			char[] str = new char[digest.length * 2];
			int k = 0;
			for (byte b : digest) {
				// Each byte yields two characters, high nibble first; masking with 0x0f drops sign
				// bits, so byte -1 gives "FF".
				str[k++] = HEX_DIGITS_UPPER[(b >>> 4) & 0x0f];
				str[k++] = HEX_DIGITS_UPPER[b & 0x0f];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
