/*
 * Base of the news list rows. getType returns TYPE_TEXT or TYPE_PAGER, so a list can tell the two
 * kinds apart.
 */
package com.velvalia.net.bean;

/**
 * 新闻列表的一行：文字新闻或顶部的图片轮播。
 */
public abstract class NewsBean {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PAGER = 1;

	public abstract int getType();
}
