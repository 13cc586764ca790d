/*
 * Seeds one supply post, one news item and one forum thread, then opens MainActivity and checks
 * that tapping the first row of each home block starts its detail screen with the id that the
 * publish call returned. It then checks that each section button starts its section screen.
 * opened() consumes the next started intent, so every tap must be followed by one opened() call,
 * in the same order.
 */
package com.velvalia.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.AdapterView;

/** The home overview: each block's row opens its detail screen, the section buttons their screens. */
public class HomeTest extends AppHarness {

	@Test
	public void rowsAndSectionsOpenTheirScreens() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		String gq = post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "张三", "posttel", "13800138000",
				"typeid", "2", "pinzhong", "红富士", "shangshi", "供应", "saleday", "9月", "salend", "11月", "litpic", "",
				"nativeplace", "2501.005", "description", "好苹果");
		String news = post("newsServlet?key=publishNews", "mid", "1", "content", "今年苹果丰收");
		String forum = post("forumServlet?key=publishForum", "userid", "1", "fid", "34", "title", "春耕", "content", "大家好");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AdapterView<?> grid = main.findViewById(R.id.grid_home_gongqiu), lvNews = main.findViewById(R.id.lv_home_news),
				lvForum = main.findViewById(R.id.lv_home_forum);
		// Only the forum list is waited for; the grid and news taps that follow rely on those
		// blocks having loaded by then.
		waitFor(() -> lvForum.getCount() > 0);
		grid.performItemClick(null, 0, 0);
		assertEquals(gq, opened(main, GongqiuDetailActivity.class).getStringExtra("id"));
		lvNews.performItemClick(null, 0, 0);
		assertEquals(news, opened(main, NewsDetailActivity.class).getStringExtra("newsid"));
		lvForum.performItemClick(null, 0, 0);
		assertEquals(forum, opened(main, ForumDetailActivity.class).getStringExtra("forumid"));

		// Parallel arrays: button i must start screens[i].
		int[] buttons = { R.id.btn_home_gongqiu, R.id.btn_home_baojia, R.id.btn_home_news, R.id.btn_home_forum };
		Class<?>[] screens = { GongqiuTypeActivity.class, BaojiaListActivity.class, NewsActivity.class, ForumActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			opened(main, screens[i]);
		}
	}

	static Intent opened(MainActivity main, Class<?> screen) {
		// getNextStartedActivity() removes the intent it returns, so the next call sees the
		// following start.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}
}
