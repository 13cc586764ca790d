/*
 * Checks the date and input-check helpers. Unix-second strings are formatted in a fixed zone, and
 * bad input gives an empty string. Names, mobile numbers and weak passwords are accepted or
 * rejected by DataCheck.
 */
package com.velvalia.net.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void dateUtilShowsUnixSecondsInTheDeviceZone() {
		// The default zone is saved and restored in finally, so other tests keep the zone they
		// expect.
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// 1400000000 s = 2014-05-13 16:53:20 UTC = 2014-05-14 00:53:20 in Beijing
			assertEquals("2014-05-14", DateUtil.getYMD("1400000000"));
			assertEquals("05-14", DateUtil.getMD("1400000000"));
			// Surrounding spaces are trimmed before the number is read.
			assertEquals("2014-05-14 00:53", DateUtil.getYMDHM(" 1400000000 "));
			// An empty or non-numeric value gives an empty string instead of throwing.
			assertEquals("", DateUtil.getYMD(""));
			assertEquals("", DateUtil.getMD("abc"));
		} finally {
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void dataCheckAcceptsAndRefuses() {
		assertTrue(DataCheck.isChinese("张三"));
		assertFalse(DataCheck.isChinese("张san"));
		assertFalse(DataCheck.isChinese(""));

		assertTrue(DataCheck.isMobile("13812345678"));
		// A mobile number must be exactly 11 digits; "128…" is refused even though it has 11
		// digits.
		assertFalse(DataCheck.isMobile("12812345678"));
		assertFalse(DataCheck.isMobile("1381234567"));
		assertFalse(DataCheck.isMobile("138123456789"));

		// 太简单的密码
		assertTrue(DataCheck.equalStr("111111"));
		assertTrue(DataCheck.isOrderNumeric("123456"));
		assertTrue(DataCheck.isOrderNumeric_("654321"));
		// 可以接受的密码
		String[] ok = { "112233", "135790", "abcdef", "a12345", "123457" };
		for (String p : ok) {
			assertFalse(p, DataCheck.equalStr(p) || DataCheck.isOrderNumeric(p) || DataCheck.isOrderNumeric_(p));
		}
	}
}
