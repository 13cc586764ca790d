/*
 * Static regex checks on registration input. Every regex goes through String.matches, so the whole
 * string must match, not just a part of it.
 */
package com.velvalia.net.utils;

/**
 * 注册信息校验。
 */
public class DataCheck {

	// 全部是中文字符（空串为 false）
	public static boolean isChinese(String str) {
		return str.matches("[\\u4e00-\\u9fa5]+");
	}

	// 同一个字符重复，如 111111
	public static boolean equalStr(String str) {
		return str.matches("(.)\\1*");
	}

	// 递增的连续数字，如 123456
	public static boolean isOrderNumeric(String str) {
		return isOrder(str, 1);
	}

	// 递减的连续数字，如 654321
	public static boolean isOrderNumeric_(String str) {
		return isOrder(str, -1);
	}

	/**
	 * A step of 1 checks ascending digits and -1 checks descending ones. For example, "1234"
	 * passes with 1, while "1243" fails at 4 to 3, a difference of -1. A single digit passes in
	 * both directions.
	 */
	private static boolean isOrder(String str, int step) {
		if (!str.matches("[0-9]+")) {
			return false;
		}
		for (int i = 1; i < str.length(); i++) {
			if (str.charAt(i) - str.charAt(i - 1) != step) {
				return false;
			}
		}
		return true;
	}

	// 大陆手机号：11 位，1 开头，第二位 3-9
	public static boolean isMobile(String str) {
		return str.matches("1[3-9][0-9]{9}");
	}
}
