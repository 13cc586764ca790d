/*
 * Wraps text in a SpannableString and colours each found occurrence of keyword red.
 */
package com.velvalia.net.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 搜索结果中关键字标红，其余文字保持原样。
 */
public class HighLightUtils {

	public static CharSequence hightlight(String keyword, String text) {
		SpannableString s = new SpannableString(text);
		// Each search restarts after the previous match ends, so in "aaa" the keyword "aa" is
		// marked only at 0 to 2.
		for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + keyword.length())) {
			s.setSpan(new ForegroundColorSpan(Color.RED), i, i + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}
}
