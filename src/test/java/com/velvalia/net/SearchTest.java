/*
 * Tests search from the home page. A member, a supply/demand post and a forum thread are posted
 * first. An empty query must start nothing, and a padded query opens SearchActivity and clears the
 * box. The same keyword is then searched as posts, news and threads, switching type through the
 * search popup. For each type, found() checks that the single result highlights the keyword and
 * opens a detail screen with the same title. A keyword with no results shows the none view.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.view.PullDownLinearLayout;

/** Search from the home page over supply/demand posts, news and forum threads. */
public class SearchTest extends AppHarness {
	private SearchActivity a;

	private ListView list() {
		// The result list is the first child of linear_search, read as a PullDownLinearLayout; any
		// other first child makes the cast throw.
		return ((PullDownLinearLayout) ((LinearLayout) a.findViewById(R.id.linear_search)).getChildAt(0)).getListView();
	}

	/** Picks a type in the popup under the type text. */
	private void pick(int position) {
		// The type popup is read as the application's latest popup window, so it must open before
		// the lookup.
		a.findViewById(R.id.tv_search_type).performClick();
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_dialog_search_type);
		types.performItemClick(null, position, 0);
	}

	/** Waits for the one found row, checks its marked title and that it opens a detail showing that title. */
	private void found(int rowTitle, String title, Class<? extends Activity> detail, int detailTitle) throws Exception {
		// Waits for exactly one result, so a type that matches more items fails here.
		waitFor(() -> items(list()) == 1);
		Spanned t = (Spanned) ((TextView) list().getAdapter().getView(0, null, list()).findViewById(rowTitle)).getText();
		assertEquals(title, t.toString());
		ForegroundColorSpan[] marks = t.getSpans(0, t.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		// Exactly one red span must start at the keyword; for "红颜草莓大量供应" the keyword starts at
		// index 2.
		assertEquals(title.indexOf("草莓"), t.getSpanStart(marks[0]));
		list().performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(detail.getName(), i.getComponent().getClassName());
		Activity d = Robolectric.buildActivity(detail, i).setup().get();
		waitForText((TextView) d.findViewById(detailTitle), title);
	}

	@Test
	public void findsPostsNewsAndThreadsByType() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "张三", "posttel", "13800138000", "typeid", "2",
				"typename", "草莓", "bigtypeid", "133", "pinzhong", "红颜", "shangshi", "供应", "saleday", "1月", "salend",
				"4月", "litpic", "", "nativeplace", "2501.005", "moreaddress", "", "description", "", "title", "红颜草莓大量供应",
				"ip", "");
		post("forumServlet?key=publishForum", "userid", "1", "fid", "76", "title", "大棚草莓种植经验", "content", "分享");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView et = (TextView) main.findViewById(R.id.et_home_search);
		// A query of only spaces starts no activity.
		et.setText("  ");
		main.findViewById(R.id.btn_home_search).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		et.setText(" 草莓 ");
		main.findViewById(R.id.btn_home_search).performClick();
		// The padded keyword is accepted, and the home search box is cleared after the search.
		assertEquals("", et.getText().toString());
		a = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		found(R.id.tv_gongqiu_item_title, "红颜草莓大量供应", GongqiuDetailActivity.class, R.id.tv_gongqiu_info_title);
		pick(1);
		assertEquals("新闻", ((TextView) a.findViewById(R.id.tv_search_type)).getText().toString());
		// Switching to type 1 sets the label to "新闻"; this news item is not posted by this test.
		found(R.id.tv_news_title, "春季草莓集中上市 产地价格稳中有降", NewsDetailActivity.class, R.id.tv_news_detail_title);
		pick(2);
		found(R.id.tv_forum_home_subject, "大棚草莓种植经验", ForumDetailActivity.class, R.id.tv_forum_detail_title);

		((TextView) a.findViewById(R.id.et_search)).setText("榴莲");
		a.findViewById(R.id.btn_search).performClick();
		// The keyword "榴莲" matches nothing, so the test waits for the none view.
		waitFor(() -> a.findViewById(R.id.tv_search_none).isShown());
		// Idles once more so work still posted after the none view appears runs before the test
		// ends.
		shadowOf(getMainLooper()).idle();
	}
}
