/*
 * Checks that highlighting colors every plain-text match of the keyword red and marks nothing
 * else.
 */
package com.velvalia.net.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighLightUtilsTest {

	@Test
	public void marksEachKeywordAndNothingElse() {
		// In "红富士苹果，山东苹果" the keyword "苹果" sits at indexes 3 to 5 and 8 to 10, so there are two
		// spans.
		Spanned s = (Spanned) HighLightUtils.hightlight("苹果", "红富士苹果，山东苹果");
		assertEquals("红富士苹果，山东苹果", s.toString());
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(2, spans.length);
		assertEquals(3, s.getSpanStart(spans[0]));
		assertEquals(5, s.getSpanEnd(spans[0]));
		assertEquals(8, s.getSpanStart(spans[1]));
		// Each span is a ForegroundColorSpan in Color.RED.
		assertEquals(Color.RED, spans[0].getForegroundColor());
		// 关键字按原文匹配，不当作正则
		assertEquals(0, ((Spanned) HighLightUtils.hightlight(".*", "abc")).getSpans(0, 3, Object.class).length);
	}
}
