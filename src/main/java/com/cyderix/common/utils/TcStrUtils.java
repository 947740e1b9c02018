/*
 * Two static string helpers. One gives a display width that counts chars below 0x80 as 1 and all
 * others as 2. The other zero-pads single-digit fields after the first dash.
 */
package com.cyderix.common.utils;

/**
 * 字符串工具
 */
public class TcStrUtils {

	/**
	 * 显示长度 中文等非 ASCII 字符算 2 个, ASCII 字符算 1 个
	 */
	public static int strLength(String s) {
		if (s == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			// Counts UTF-16 chars, so "ab中" gives 1 + 1 + 2 = 4, and a character outside the BMP
			// counts 4 (two surrogates of 2 each).
			length += s.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	/**
	 * 把 "2013-1" 这样的年月整理成 "2013-01" (yyyy-MM)
	 */
	public static String dateTimeFormat(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.trim().split("-");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (i > 0) {
				sb.append("-");
				// The first field is never padded, so " 2013 - 1 " becomes "2013-01"; an empty
				// field between two dashes stays empty.
				if (part.length() == 1) {
					part = "0" + part;
				}
			}
			sb.append(part);
		}
		return sb.toString();
	}
}
