/*
 * Hosts a news home fragment with a sliding menu that opens from the right. The content fragment
 * is restored from saved state under "mContent" or created fresh, placed in the home container,
 * and saved again in onSaveInstanceState. switchContent swaps it and closes the menu. mSlidingMenu
 * is static, so it holds the menu of the most recently created instance.
 */
package com.velvalia.net;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class NewsActivity extends SlidingFragmentActivity {
	
	private Fragment mContent;
	public static SlidingMenu mSlidingMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制竖屏
		setContentView(R.layout.news_home_container);
		
		// 恢复保存的主页面Fragment
		if (savedInstanceState != null) {
			// After recreation the fragment saved under the same key comes back, so the user keeps
			// the page they had.
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		
		if (mContent == null) {
			mContent = new NewsHomeFragment();
		}
		
		// 设置主页面视图
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_news_home_container, mContent).commit();
		
		// 初始化侧滑菜单
		initSlidingMenu(savedInstanceState);
	}
	
	private void initSlidingMenu(Bundle savedInstanceState){
		// The menu layout goes behind the content, and its container is filled with a fresh menu
		// fragment.
		setBehindContentView(R.layout.news_menu_container);
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_news_menu_container, new NewsMenuFragment()).commit();
		//customize the SlidingMenu
		mSlidingMenu = getSlidingMenu();
		// RIGHT mode opens the menu from the right edge; full-screen touch lets a swipe anywhere
		// on the content open it.
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadowright);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	}
	
	// 切换主页面显示的Fragment
	public void switchContent(Fragment fragment) {
		// Kept in mContent so onSaveInstanceState stores the page now shown.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_news_home_container, fragment).commit();
		// Closes the menu so the new content is visible.
		mSlidingMenu.showContent();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

}
