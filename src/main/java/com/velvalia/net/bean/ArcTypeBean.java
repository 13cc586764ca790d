/*
 * One category of supply or price listings: numeric id, display name and icon resource id. The id
 * is handed out as a String, so 12 becomes "12".
 */
package com.velvalia.net.bean;

/**
 * 供求/报价分类：id、名称、图标（-1 表示无图标）。id 以 String 交给 Intent 与 SimpleAdapter。
 */
public class ArcTypeBean {
	private int id;
	private String name;
	private int imgid;

	public ArcTypeBean(int id, String name, int imgid) {
		this.id = id;
		this.name = name;
		this.imgid = imgid;
	}

	public String getId() {
		return String.valueOf(id);
	}

	public String getName() {
		return name;
	}

	public int getImgid() {
		return imgid;
	}
}
