/*
 * Formats a Unix-seconds string as a local date or date-time, with one pattern for each public
 * method.
 */
package com.velvalia.net.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 服务器时间（Unix 秒，字符串）转成显示的日期；无法解析时返回 ""。
 */
public class DateUtil {

	public static String getYMD(String seconds) {
		return format(seconds, "yyyy-MM-dd");
	}

	public static String getMD(String seconds) {
		return format(seconds, "MM-dd");
	}

	public static String getYMDHM(String seconds) {
		return format(seconds, "yyyy-MM-dd HH:mm");
	}

	private static String format(String seconds, String pattern) {
		try {
			// Seconds times 1000 gives the milliseconds Date needs; null or non-numeric input is
			// caught and yields "".
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(seconds.trim()) * 1000));
		} catch (Exception e) {
			return "";
		}
	}
}
