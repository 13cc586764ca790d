/*
 * Keeps tabs in insertion order. selectTab replaces the content of frame_main_container with the
 * matching tab's cached Fragment, tagged with the tab's tag. An unknown tag does nothing, and with
 * duplicate tags the first one added wins.
 */
package com.velvalia.net.fragment.lib;

import android.support.v4.app.FragmentManager;

import com.velvalia.net.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理底部标签页: 选中的标签的 Fragment 放进 R.id.frame_main_container.
 */
public class TabItemController {

	private FragmentManager fragmentManager;
	private List<TabItem> tabItems = new ArrayList<TabItem>();

	public TabItemController(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void addTabItem(TabItem tabItem) {
		tabItems.add(tabItem);
	}

	public void selectTab(String tag) {
		for (TabItem item : tabItems) {
			if (item.tag.equals(tag)) {
				// replace removes the previous tab's fragment from the container, but its TabItem
				// still holds the instance for the next selection.
				fragmentManager.beginTransaction().replace(R.id.frame_main_container, item.getFragment(), tag).commit();
				return;
			}
		}
	}
}
