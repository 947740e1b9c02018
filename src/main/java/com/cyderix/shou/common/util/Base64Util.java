package com.cyderix.shou.common.util;

import android.util.Base64;

/**
 * Base64 编码
 */
public class Base64Util {

	/**
	 * 编码为一行 Base64 字符串 (不换行)
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
