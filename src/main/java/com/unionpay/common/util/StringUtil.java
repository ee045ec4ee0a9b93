/*
 * Null-tolerant blank check and trim, and prefixing a string with its zero-padded length.
 */
package com.unionpay.common.util;

public class StringUtil {

	/**
	 * @return null或只含空白时为true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return 去掉首尾空白的字符串,null时为""
	 */
	public static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * 在字符串前加上n位的长度,如lenPrefix("48020000", 2)为"0848020000"
	 */
	public static String lenPrefix(String s, int n) {
		String len = String.valueOf(s.length());
		// A length longer than n digits is kept whole: a 12-character string with n = 1 gets the
		// prefix "12".
		while (len.length() < n) {
			len = "0" + len;
		}
		return len + s;
	}
}
