/*
 * News row of type TYPE_TEXT carrying the id, title, date, color, abstract and image URL, all
 * fixed at construction.
 */
package com.velvalia.net.bean;

/**
 * 文字新闻。date 已是显示格式（MM-dd）；keyword 非空时标题中的关键字高亮。
 */
public class TextNewsBean extends NewsBean {
	/**
	 * keyword is the only field with a setter, and it stays null until setKeyword is called.
	 */
	private String id, title, date, color, abs, litpic, keyword;

	public TextNewsBean(String id, String title, String date, String color, String abs, String litpic) {
		this.id = id;
		this.title = title;
		this.date = date;
		this.color = color;
		this.abs = abs;
		this.litpic = litpic;
	}

	@Override
	public int getType() {
		return TYPE_TEXT;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getColor() {
		return color;
	}

	public String getAbs() {
		return abs;
	}

	public String getLitpic() {
		return litpic;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
