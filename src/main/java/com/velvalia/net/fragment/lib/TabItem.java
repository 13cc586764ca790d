/*
 * Pairs a tab tag with a Fragment class name. The Fragment is created once through
 * Fragment.instantiate on the first getFragment call, and later calls return the same instance.
 */
package com.velvalia.net.fragment.lib;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 一个底部标签页: 标签名和它的 Fragment 类名, Fragment 在第一次选中时创建.
 */
public class TabItem {

	private Context context;
	/**
	 * tag is package-private so TabItemController can match tabs by it.
	 */
	String tag;
	private String className;
	private Fragment fragment;

	public TabItem(Context context, String tag, String className) {
		this.context = context;
		this.tag = tag;
		this.className = className;
	}

	Fragment getFragment() {
		if (fragment == null) {
			fragment = Fragment.instantiate(context, className);
		}
		return fragment;
	}
}
