/*
 * News row of type TYPE_PAGER. getPagers returns the live list, so adding to it changes this row's
 * pages directly.
 */
package com.velvalia.net.bean;

import java.util.ArrayList;

/**
 * 新闻列表顶部的图片轮播，页面由调用者加入 getPagers()。
 */
public class PagerNewsBean extends NewsBean {
	private ArrayList<ViewPagerBean> pagers = new ArrayList<ViewPagerBean>();

	@Override
	public int getType() {
		return TYPE_PAGER;
	}

	public ArrayList<ViewPagerBean> getPagers() {
		return pagers;
	}
}
