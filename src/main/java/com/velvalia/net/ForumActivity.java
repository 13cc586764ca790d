/*
 * Hosts the forum screen: a main Fragment in frame_forum_home_container and a ForumMenuFragment on
 * a sliding menu at the right edge. onCreate restores the saved main fragment or builds a
 * ForumHomeFragment for the top-level board, then sets up the menu. switchContent swaps the main
 * fragment and closes the menu. onSaveInstanceState stores whichever fragment is current under
 * "mContent", so a recreated activity shows it again.
 */
package com.velvalia.net;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 茶社(论坛)：主页面Fragment加右侧的栏目菜单(ForumMenuFragment)，NewsActivity的孪生类。
 */
public class ForumActivity extends SlidingFragmentActivity {

	private Fragment mContent;
	/**
	 * Static, so ForumHomeFragment/ForumColumnFragment reach the menu of the latest instance.
	 */
	public static SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		setContentView(R.layout.forum_home_container);

		// 恢复保存的主页面Fragment
		if (savedInstanceState != null) {
			// Reads the key that onSaveInstanceState writes.
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		// Null both on a first start and when no fragment was saved.
		if (mContent == null) {
			// ForumHomeFragment reads fid and title from its arguments: the same values as the
			// menu's "茶社" button.
			Bundle args = new Bundle();
			args.putString("fid", "-1");
			args.putString("title", "茶社");
			mContent = new ForumHomeFragment();
			mContent.setArguments(args);
		}

		// 设置主页面视图
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_forum_home_container, mContent).commit();

		// 初始化侧滑菜单
		setBehindContentView(R.layout.forum_menu_container);
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_forum_menu_container, new ForumMenuFragment()).commit();
		mSlidingMenu = getSlidingMenu();
		// RIGHT places the menu on the right edge; TOUCHMODE_FULLSCREEN lets a swipe anywhere over
		// the content open it.
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadowright);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	}

	// 切换主页面显示的Fragment (called by ForumMenuFragment)
	public void switchContent(Fragment fragment) {
		// Kept up to date so onSaveInstanceState saves the fragment now shown.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_forum_home_container, fragment).commit();
		// Slides the menu closed so the new page is visible at once.
		mSlidingMenu.showContent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
}
