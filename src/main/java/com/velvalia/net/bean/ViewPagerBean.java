/*
 * Immutable data for one carousel page: news id, title and image URL. ViewPagerAdapter reads it to
 * fill and link its page.
 */
package com.velvalia.net.bean;

/**
 * 轮播中的一页新闻：id、标题、图片地址。
 */
public class ViewPagerBean {
	private String id, title, litpic;

	public ViewPagerBean(String id, String title, String litpic) {
		this.id = id;
		this.title = title;
		this.litpic = litpic;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLitpic() {
		return litpic;
	}
}
