/*
 * Publishes one supply post, starts MainActivity and waits for the home news list, then checks
 * that the supply grid holds that one post. It taps each title tab without a login and idles the
 * main looper after every tap so that the switch is applied before visibility is checked. The
 * publish and manage tabs show the login button, the settings tab does not, and the home tab shows
 * the news list again.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.widget.GridView;
import android.widget.ListView;

/** The start job: the launcher opens MainActivity on the home tab with the server's overview. */
public class MainActivityTest extends AppHarness {

	@Test
	public void startsOnHomeAndSwitchesTabs() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "张三", "posttel", "13800138000", "typeid",
				"2", "typename", "苹果", "bigtypeid", "133", "pinzhong", "红富士", "shangshi", "供应", "saleday", "9月",
				"salend", "11月", "litpic", "", "nativeplace", "2501.005", "moreaddress", "", "description", "好苹果", "ip", "");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting on the news list lets the home overview load before the grid count is read.
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_home_news)).getCount() > 0);
		assertEquals(1, ((GridView) main.findViewById(R.id.grid_home_gongqiu)).getCount());

		main.findViewById(R.id.title_publish_page).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main.findViewById(R.id.loginBtn)));
		main.findViewById(R.id.title_manage_page).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main.findViewById(R.id.loginBtn)));
		main.findViewById(R.id.title_setting_page).performClick();
		shadowOf(getMainLooper()).idle();
		// The settings tab needs no login, so the login button is not shown there.
		assertTrue(shown(main.findViewById(R.id.loginBtn)) == false);
		main.findViewById(R.id.title_home_page).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main.findViewById(R.id.lv_home_news)));
	}
}
