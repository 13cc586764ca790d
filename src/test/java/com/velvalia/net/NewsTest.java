/*
 * Robolectric tests of the news screens: the front page with its picture carousel and headlines,
 * categories chosen from the toggle menu, an article's detail with its inline picture, and posting
 * comments. Lists sit inside PullDownLinearLayout. Pulling down refreshes and pulling up loads
 * more. Helpers scroll a row into view before reading it, and read the started intent to learn
 * which article was opened. Other tests stub server answers to cover short feeds, empty trailing
 * fields and failed requests.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Instrumentation;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.view.PullDownLinearLayout;

/** The news jobs: front page, categories through the menu, an article, a comment. */
public class NewsTest extends AppHarness {

	static NewsActivity openNews() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_home_news).performClick();
		// The guest MainActivity's news button records an intent, and NewsActivity is built from
		// that intent.
		return Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static ListView list(android.app.Activity a, int pulldown) {
		// pulldown picks the wrapper, pulldown_news_home or pulldown_news_other, and the ListView
		// is taken from inside it.
		return ((PullDownLinearLayout) a.findViewById(pulldown)).getListView();
	}

	static String title(ListView lv, int position) {
		// Scrolls so the row exists, then runs the looper so layout happens. The child index is
		// position minus the first visible one: for example, position 19 with 15 first visible is
		// child 4.
		lv.setSelection(position);
		shadowOf(getMainLooper()).idle();
		return ((TextView) lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.tv_news_title)).getText().toString();
	}

	static String opened(NewsActivity news) {
		// Takes the next started intent, checks that it targets NewsDetailActivity, and returns
		// its newsid extra.
		Intent i = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("newsid");
	}

	static boolean dot(View row, int id) {
		// True when the indicator's drawable was created from news_home_point_selected.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.news_home_point_selected;
	}

	@Test
	public void frontPageCarouselHeadlinesRefreshAndMore() throws Exception {
		NewsActivity news = openNews();
		final ListView lv = list(news, R.id.pulldown_news_home);
		waitFor(() -> items(lv) == 11);
		// Row 0 holds the carousel pager.
		View row = lv.getChildAt(0), pager = row.findViewById(R.id.viewpager_news_home), root = news.getWindow().getDecorView();
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// y is the pager's vertical middle in window coordinates, so every drag below runs across
		// the pager.
		float y = at[1] + pager.getHeight() / 2;
		// A drag that starts and ends at the same point acts as a tap: it opens news 1 and leaves
		// the first dot selected.
		drag(root, 100, y, 100, y);
		assertEquals("1", opened(news));
		assertTrue(dot(row, R.id.iv_news_home_dot1));
		// A right-to-left swipe moves to the second picture, and the selected dot moves with it.
		drag(root, pager.getWidth() - 10, y, 10, y);
		assertTrue(dot(row, R.id.iv_news_home_dot2) && !dot(row, R.id.iv_news_home_dot1));
		assertFalse(shown(news.findViewById(R.id.rg_news_menu)));
		assertEquals("蔬菜批发市场行情周报：叶菜价格回落", title(lv, 2));
		// The child is found with the same offset arithmetic as title(), since the list may be
		// scrolled.
		lv.performItemClick(lv.getChildAt(2 - lv.getFirstVisiblePosition()), 2, 2);
		assertEquals("2", opened(news));

		register("zhangsan", "abc12345", "13800138000");
		// The first line of content becomes the title. This post therefore shows up as 今日新闻.
		post("newsServlet?key=publishNews", "mid", "1", "content", "今日新闻\n正文");
		// Pulling down refreshes, and the new item becomes the first headline, at position 1.
		pull(lv, true);
		waitFor(() -> title(lv, 1).equals("今日新闻"));
		pull(lv, false);
		// Pulling up loads one more page, taking the list to 20 items.
		waitFor(() -> items(lv) == 20);
		assertEquals("农业气象：注意防范强对流天气", title(lv, 19));
		// With nothing left, a further pull only changes the footer text.
		pull(lv, false);
		waitForText((TextView) news.findViewById(R.id.pulldown_footer_text), "全部加载完毕");
	}

	@Test
	public void categoryThroughTheMenu() throws Exception {
		NewsActivity news = openNews();
		View toggle = news.findViewById(R.id.btn_news_home_toggle);
		toggle.performClick();
		assertTrue(shown(news.findViewById(R.id.rg_news_menu)));
		toggle.performClick();
		assertFalse(shown(news.findViewById(R.id.rg_news_menu)));
		toggle.performClick();
		// Choosing a category closes the menu, retitles the screen and switches to the category
		// list.
		news.findViewById(R.id.rb_news_menu_shucai).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(shown(news.findViewById(R.id.rg_news_menu)));
		assertEquals("蔬菜行情", ((TextView) news.findViewById(R.id.tv_news_other_title)).getText().toString());
		final ListView lv = list(news, R.id.pulldown_news_other);
		waitFor(() -> items(lv) == 2);
		assertEquals("大蒜新蒜上市 价格低开", title(lv, 1));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		assertEquals("11", opened(news));

		news.findViewById(R.id.btn_news_other_toggle).performClick();
		// Choosing the front page again brings back the home list with its eleven items, and it
		// must be visible.
		news.findViewById(R.id.rb_news_menu_shouye).performClick();
		shadowOf(getMainLooper()).idle();
		final ListView home = list(news, R.id.pulldown_news_home);
		waitFor(() -> items(home) == 11 && shown(home));
	}

	@Test
	public void articleWithPictureAndComments() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		// A comment by member 1 on article 1 exists before the article is opened.
		post("newsServlet?key=publishNewsComment", "aid", "1", "mid", "1", "note", "不错");
		// The body becomes HTML: a paragraph plus one img whose src is under the server's /img/
		// path.
		store.news.get(0).put("body", "<p>草莓上市</p><img src=\"" + com.velvalia.net.utils.GetConnParams.getConnUri() + "/img/news2.png\">");
		final NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("newsid", "1")).setup().get();
		final TextView body = (TextView) d.findViewById(R.id.tv_news_detail_body);
		final ListView comments = (ListView) d.findViewById(R.id.list_news_detail_comment);
		waitFor(() -> items(comments) == 1);
		assertFalse(shown(d.findViewById(R.id.relative_news_detail_waiting)));
		assertEquals("春季草莓集中上市 产地价格稳中有降", ((TextView) d.findViewById(R.id.tv_news_detail_title)).getText().toString());
		assertEquals("农业信息网", ((TextView) d.findViewById(R.id.tv_news_detail_source)).getText().toString());
		// The click count reads 1 after this single open.
		assertEquals("点击:1", ((TextView) d.findViewById(R.id.tv_news_detail_click)).getText().toString());
		assertTrue(body.getText().toString().contains("草莓上市"));
		// The picture arrives later as an ImageSpan, and its drawable is scaled to exactly the
		// display's width in pixels.
		waitFor(() -> {
			ImageSpan[] img = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class);
			return img.length == 1 && img[0].getDrawable().getBounds().width() == d.getResources().getDisplayMetrics().widthPixels;
		});
		assertEquals("不错", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_news_comment_note)).getText().toString());
	}

	@Test
	public void commentOnAnArticle() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		// A MainActivity is set up once before the detail screens are built.
		Robolectric.buildActivity(MainActivity.class).setup();
		new Instrumentation().setInTouchMode(true); // 如在手机上
		NewsDetailActivity none = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("newsid", "3")).setup().get();
		// A down and up pair of the back key finishes article 3's screen.
		none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(none.isFinishing());
		NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("newsid", "2")).setup().get();
		final ListView comments = (ListView) d.findViewById(R.id.list_news_detail_comment);
		TextView et = (TextView) d.findViewById(R.id.et_news_detail_comment);
		View send = d.findViewById(R.id.btn_news_detail_comment);
		send.performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		type(d, et, "行情很准");
		// Typing while logged out already raises the login toast. The reset lets the send click
		// below show a toast of its own.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		send.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		// Logging in through the app is enough: the detail screen still open accepts the send
		// without being reopened.
		loginThroughApp("zhangsan", "abc12345");
		send.performClick();
		waitFor(() -> items(comments) == 1);
		// The first comment shows a popup naming both the success and the reward.
		assertTrue(PublishTest.has(PublishTest.popup(d), "发表评论成功") && PublishTest.has(PublishTest.popup(d), "小豆"));
		assertEquals("zhangsan:", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_news_comment_username)).getText().toString());
		assertEquals("行情很准", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_news_comment_note)).getText().toString());
		type(d, et, "再说一句");
		send.performClick();
		waitFor(() -> items(comments) == 2);
		// The second comment gets a plain toast instead of the popup.
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
	}

	/** A news record as the server sends it: id, typeid, sortrank, title, litpic, color, description. */
	static String news(String id, String title, String litpic, String color, String description) {
		// typeid and sortrank are fixed, and the seven fields are joined by ===.
		return id + "===199===1700000000===" + title + "===" + litpic + "===" + color + "===" + description;
	}

	@Test
	public void fewPicturesAndEmptyTrailingFields() throws Exception {
		String pic = com.velvalia.net.utils.GetConnParams.getConnUri() + "/img/news1.png";
		// Two pictured records are joined by oooooo, the record separator.
		answer("key=getAllNews", 200, news("1", "甲", pic, "", "") + "oooooo" + news("2", "乙", pic, "", ""));
		NewsActivity news = openNews();
		final ListView lv = list(news, R.id.pulldown_news_home);
		waitFor(() -> items(lv) == 1); // 只有两条图片新闻
		String five = "";
		for (int i = 1; i <= 5; i++)
			five += news("" + i, "图" + i, pic, "", "") + "oooooo";
		// Five pictured records, then a sixth whose litpic, color and description are all empty,
		// so the record ends in empty fields. It must still parse and appear as the one headline
		// after the carousel row.
		answer("key=getAllNews", 200, five + news("6", "无摘要", "", "", ""));
		pull(lv, true);
		waitFor(() -> items(lv) == 2);
		assertEquals("无摘要", title(lv, 1));

		news.findViewById(R.id.btn_news_home_toggle).performClick();
		news.findViewById(R.id.rb_news_menu_shucai).performClick();
		shadowOf(getMainLooper()).idle();
		final ListView other = list(news, R.id.pulldown_news_other);
		// The category list holds all six records, pictured ones included, with the one without a
		// summary last at position 5.
		waitFor(() -> items(other) == 6);
		assertEquals("无摘要", title(other, 5));
	}

	@Test
	public void failedCommentsAndAnArticleThatFailsToLoad() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		loginThroughApp("zhangsan", "abc12345");
		new Instrumentation().setInTouchMode(true); // 如在手机上
		NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("newsid", "2")).setup().get();
		// Waits for the article to finish loading, so the failures below come only from posting.
		waitFor(() -> !shown(d.findViewById(R.id.relative_news_detail_waiting)));
		TextView et = (TextView) d.findViewById(R.id.et_news_detail_comment);
		for (int status : new int[] { 500, 0 }) { // 服务器出错、连接断开
			answer("key=publishNewsComment", status, "");
			type(d, et, "行情很准");
			// The reset means waitFor cannot match a toast left from the previous round.
			ShadowToast.reset();
			d.findViewById(R.id.btn_news_detail_comment).performClick();
			waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
			// A failed post keeps the typed text, so it can be sent again.
			assertEquals("行情很准", et.getText().toString());
		}
		// Neither failure stored a comment.
		assertTrue(store.newsComments.isEmpty());

		answer("key=getNewsDetail", 500, "");
		NewsDetailActivity none = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("newsid", "3")).setup().get();
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed article load shows a toast and still hides the waiting overlay.
		assertFalse(shown(none.findViewById(R.id.relative_news_detail_waiting)));
	}
}
