/*
 * Drives the supply and demand screens against the stub server: helpers publish posts and quotes
 * for type 2, find pull-down lists, tap popup choices and open a post's detail the way a tap on a
 * list row does. The tests cover the category grid and its two radio groups, the list's paging and
 * its variety, sale month and kind filters, and the detail screen with quotes shown as rows or,
 * from seven quotes on, as a price chart. They also cover the chart redrawn at a new size, dialing
 * and texting the poster, the variety screen, and failed or odd server answers that keep a screen
 * usable or close it with a toast.
 */
package com.velvalia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.view.DiagramView;
import com.velvalia.net.view.PullDownLinearLayout;

/** Supply/demand jobs: category, list with filters and paging, detail with quotes and diagram, calling, variety. */
public class GongqiuScreensTest extends AppHarness {

	/** Member 1 (张三, 13800138000, 广州天河) posts on type 2 (苹果). */
	static void gongqiu(String pinzhong, String shangshi, String from, String to) throws Exception {
		register("zhangsan", "abc12345", "13800138000"); // 已注册时服务器答 -1，无妨
		// Every post is of type 2; only the variety, kind and sale months vary, which are the
		// fields the list filters act on.
		post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "张三", "posttel", "13800138000",
				"typeid", "2", "typename", "苹果", "bigtypeid", "133", "pinzhong", pinzhong, "shangshi", shangshi,
				"saleday", from, "salend", to, "litpic", "", "nativeplace", "2501.005", "moreaddress", "",
				"description", "好" + pinzhong, "ip", "");
	}

	/** A quote by member 1 on post aid. */
	static void baojia(String aid, String typeid, String pinzhong, String price) throws Exception {
		// The price string is passed through unchanged, so the trend test can send ranges such as
		// "3-9".
		post("baojiaServlet?key=publishBaojia", "mid", "1", "aid", aid, "typeid", typeid, "pinzhong", pinzhong,
				"guige", "一级", "price", price, "pts", "元/斤", "msg", "行情好", "nativeplace", "2501.005", "username",
				"张三", "phone", "13800138000", "imgpath", "", "rank", "10", "ip", "", "latitude", "0", "longitude", "0");
	}

	/** The list of a pull-down view, or of the one a container holds. */
	static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// Takes either the pull-down view's own id or a container whose first child is a pull-down
		// view.
		return ((PullDownLinearLayout) (v instanceof PullDownLinearLayout ? v : ((ViewGroup) v).getChildAt(0))).getListView();
	}

	/** Rows the list shows, -1 before its first load. */
	static int rows(Activity a, int id) {
		ListView lv = list(a, id);
		// A missing adapter means the list has not loaded yet, hence −1, so a wait for rows > 0
		// cannot pass on a blank screen; the footer is subtracted, so ten data rows plus a footer
		// count as 10.
		return lv.getAdapter() == null ? -1 : lv.getCount() - lv.getFooterViewsCount();
	}

	/** Opens a label's popup list and taps the choice. */
	static void pick(Activity a, int label, String choice) {
		a.findViewById(label).performClick();
		// The choices sit in the latest popup window's lv_dialog list.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_dialog);
		// Items are matched by equality with the label text; with no match nothing is tapped and
		// the filter stays as it was.
		for (int i = 0; i < lv.getCount(); i++)
			if (choice.equals(lv.getItemAtPosition(i)))
				lv.performItemClick(null, i, i);
	}

	/** The detail screen as the list's row tap opens it. */
	static GongqiuDetailActivity detail() throws Exception {
		// The detail screen is built from the intent that the tap on the list's first row started,
		// so its extras are the real ones.
		final GongqiuListActivity list = Robolectric.buildActivity(GongqiuListActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("typename", "苹果")).setup().get();
		waitFor(() -> rows(list, R.id.linear_gongqiu_list) > 0);
		list(list, R.id.linear_gongqiu_list).performItemClick(null, 0, 0);
		final GongqiuDetailActivity d = Robolectric.buildActivity(GongqiuDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// The waiting panel hides once the post and its quotes have loaded.
		waitFor(() -> !d.findViewById(R.id.relative_gongqiu_info_waiting).isShown());
		return d;
	}

	@Test
	public void picksCategoryAndSubType() {
		GongqiuTypeActivity a = Robolectric.buildActivity(GongqiuTypeActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.grid_gongqiu_type);
		// Grid contents depend on the checked radio button: position 1 opens 香蕉 with type 10 in
		// the default group, and position 0 opens 育苗基地 with type 225 after 种苗 is checked.
		grid.performItemClick(null, 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GongqiuListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("10", i.getStringExtra("typeid"));
		assertEquals("香蕉", i.getStringExtra("typename"));
		a.findViewById(R.id.rb_zhongmiao_gongqiu_type).performClick();
		grid.performItemClick(null, 0, 0);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals("225", i.getStringExtra("typeid"));
		assertEquals("育苗基地", i.getStringExtra("typename"));
	}

	@Test
	public void listsTypeWithFiltersRefreshAndNextPage() throws Exception {
		// 13 posts: eleven 红富士 supply, one 嘎啦 supply and one 嘎啦 demand, so pages of ten give 10,
		// then 13, and a refresh gives 10 again.
		for (int i = 0; i < 11; i++)
			gongqiu("红富士", "供应", "9月", "11月");
		gongqiu("嘎啦", "供应", "9月", "11月");
		gongqiu("嘎啦", "求购", "3月", "5月");
		final GongqiuListActivity a = Robolectric.buildActivity(GongqiuListActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("typename", "苹果")).setup().get();
		assertEquals("苹果", ((TextView) a.findViewById(R.id.tv_gongqiu_list_title)).getText().toString());
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 10);
		a.onMore();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 13);
		a.onRefresh();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 10);

		pick(a, R.id.tv_gongqiu_list_pinzhong, "嘎啦");
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 2);
		// Of the two 嘎啦 posts only the March to May one covers April.
		pick(a, R.id.tv_gongqiu_list_shangshiqi, "4月");
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 1);
		// 供应 together with 嘎啦 and April leaves nothing, since that post is a demand.
		pick(a, R.id.tv_gongqiu_list_total, "供应");
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 0);
	}

	@Test
	public void showsPostWithItsQuotes() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		baojia("1", "2", "红富士", "3.5");
		baojia("1", "2", "红富士", "4");
		GongqiuDetailActivity d = detail();
		assertEquals("广东省广州市天河区红富士:张三", ((TextView) d.findViewById(R.id.tv_gongqiu_info_title)).getText().toString());
		assertEquals("红富士", ((TextView) d.findViewById(R.id.tv_gongqiu_info_pinzhong)).getText().toString());
		assertEquals("上市期: 9月-11月", ((TextView) d.findViewById(R.id.tv_gongqiu_info_shangshiqi)).getText().toString());
		assertEquals("广东省广州市天河区", ((TextView) d.findViewById(R.id.tv_gongqiu_info_address)).getText().toString());
		ListView quotes = (ListView) d.findViewById(R.id.list_gongqiu_info_price);
		assertEquals(2, quotes.getCount());
		// Two quotes are listed as rows and no chart is added.
		assertEquals(0, ((ViewGroup) d.findViewById(R.id.linear_gongqiu_detail_add)).getChildCount());

		quotes.performItemClick(null, 1, 1);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(BaojiaDetailActivity.class.getName(), i.getComponent().getClassName());
		// The quote's price travels to the quote screen as bj_jg.
		assertEquals(((Map<?, ?>) quotes.getItemAtPosition(1)).get("price"), i.getStringExtra("bj_jg"));
		assertEquals("1", i.getStringExtra("bj_aid"));
		assertEquals("广东省广州市天河区", i.getStringExtra("bj_nativeplace"));

		// Tapping the variety opens its detail with the post's type and variety.
		d.findViewById(R.id.tv_gongqiu_info_pinzhong).performClick();
		i = shadowOf(d).getNextStartedActivity();
		assertEquals("2", i.getStringExtra("typeid"));
		assertEquals("红富士", i.getStringExtra("pinzhong"));
	}

	@Test
	public void sevenQuotesShowPriceTrend() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		// Seven quotes with ranged prices, "3-9" through "9-9"; with that many the rows list is
		// hidden and a DiagramView is the first child of the add container.
		for (int i = 0; i < 7; i++)
			baojia("1", "2", "红富士", (3 + i) + "-9");
		GongqiuDetailActivity d = detail();
		assertFalse(d.findViewById(R.id.list_gongqiu_info_price).isShown());
		ViewGroup add = (ViewGroup) d.findViewById(R.id.linear_gongqiu_detail_add);
		View chart = add.getChildAt(0);
		assertTrue(chart instanceof DiagramView);
		// Drawing at the laid-out size must complete without an error.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void listKeepsItsAdapterAndRetriesVarieties() throws Exception {
		for (int i = 0; i < 11; i++)
			gongqiu("红富士", "供应", "9月", "11月");
		gongqiu("嘎啦", "求购", "3月", "5月");
		// The variety list fails at first, so the variety label opens no popup.
		answer("key=getPzArray", 500, "");
		final GongqiuListActivity a = Robolectric.buildActivity(GongqiuListActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("typename", "苹果")).setup().get();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 10);
		a.findViewById(R.id.tv_gongqiu_list_pinzhong).performClick(); // 品种未取到：不弹出
		answer("key=getPzArray", 200, "1===红富士===oooooo2===嘎啦===");
		// After the canned variety answer is set, the next filter change lets the variety popup
		// open; 求购 leaves the single 嘎啦 demand post.
		pick(a, R.id.tv_gongqiu_list_total, "求购");
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 1);
		pick(a, R.id.tv_gongqiu_list_pinzhong, "红富士");
		// 红富士 combined with 求购 matches nothing.
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 0);

		// 全部 resets only the kind; the 红富士 filter stays, so eleven posts match: ten, then eleven
		// after one page more.
		pick(a, R.id.tv_gongqiu_list_total, "全部");
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 10);
		a.onMore();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 11);
		// A further page has nothing, so the footer reports that all rows are loaded.
		a.onMore();
		// The footer view is taken from the adapter's last position.
		final TextView footer = (TextView) list(a, R.id.linear_gongqiu_list).getAdapter()
				.getView(list(a, R.id.linear_gongqiu_list).getCount() - 1, null, null).findViewById(R.id.pulldown_footer_text);
		waitForText(footer, "全部加载完毕");
		// After a refresh, paging works again and reaches 11, so the end-of-list state does not
		// outlive a refresh.
		a.onRefresh();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 10);
		a.onMore();
		waitFor(() -> rows(a, R.id.linear_gongqiu_list) == 11);
	}

	@Test
	public void showsPostWhoseLastFieldsAreEmptyOrClosesWhenItFails() throws Exception {
		// Canned post and quote rows with empty trailing fields must still fill the title and one
		// quote row.
		answer("key=getGongqiuById", 200, "1===1===0===2===红富士===5===1700000000===NULL===9月===11月===张三===13800138000"
				+ "======好红富士======2501.005===1700000000===");
		answer("key=getBaojiaByGongqiu", 200,
				"1===1700000000===一级===3.5===元/斤===行情好===标题===张三===13800138000===2===红富士===N===2501.005===1===");
		final GongqiuDetailActivity d = Robolectric.buildActivity(GongqiuDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		waitFor(() -> !d.findViewById(R.id.relative_gongqiu_info_waiting).isShown());
		assertEquals("广东省广州市天河区红富士:张三", ((TextView) d.findViewById(R.id.tv_gongqiu_info_title)).getText().toString());
		assertEquals(1, ((ListView) d.findViewById(R.id.list_gongqiu_info_price)).getCount());

		// When the post cannot be read, the screen closes itself and shows a toast.
		answer("key=getGongqiuById", 500, "");
		final GongqiuDetailActivity e = Robolectric.buildActivity(GongqiuDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		waitFor(() -> e.isFinishing());
		assertEquals("未查询到该供求数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartRedrawnAtANewSizeShowsOnlyTheNewLine() {
		ArrayList<Double> values = new ArrayList<Double>(Arrays.asList(3.0, 5.0, 4.0));
		ArrayList<String> dates = new ArrayList<String>(Arrays.asList("01/01", "01/02", "01/03"));
		DiagramView chart = new DiagramView(RuntimeEnvironment.getApplication()), fresh = new DiagramView(RuntimeEnvironment.getApplication());
		chart.initData(values, dates);
		fresh.initData(values, dates);
		drawn(chart, 600, 300); // 旋转前
		// A chart first drawn at 600×300 and then at 300×300 must match one drawn only at 300×300,
		// so nothing from the wider drawing is left behind.
		assertTrue(drawn(chart, 300, 300).sameAs(drawn(fresh, 300, 300)));
	}

	private static Bitmap drawn(View v, int w, int h) {
		// layout() sets the size draw() uses; each call draws into a fresh bitmap.
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void callsAndTextsThePoster() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		final GongqiuDetailActivity d = Robolectric.buildActivity(GongqiuDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		ViewGroup row = (ViewGroup) d.findViewById(R.id.tv_gongqiu_info_phone).getParent();
		waitForText((TextView) d.findViewById(R.id.tv_gongqiu_info_phone), "13800138000");
		// The dial and text buttons are the phone text's siblings at child positions 2 and 3.
		row.getChildAt(2).performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:13800138000", i.getDataString());
		row.getChildAt(3).performClick();
		i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:13800138000", i.getDataString());
	}

	@Test
	public void showsVarietyOrClosesOnUnknown() throws Exception {
		final PinzhongDetailActivity p = Robolectric.buildActivity(PinzhongDetailActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("pinzhong", "红富士")).setup().get();
		waitForText((TextView) p.findViewById(R.id.tv_pinzhong_detail_title), "红富士");
		assertEquals("苹果", ((TextView) p.findViewById(R.id.tv_pinzhong_detail_type)).getText().toString());
		// The first open of the variety shows its click count as 1.
		assertEquals("点击次数：1次", ((TextView) p.findViewById(R.id.tv_pinzhong_detail_click)).getText().toString());
		assertTrue(((TextView) p.findViewById(R.id.tv_pinzhong_detail_desc)).getText().toString().startsWith("晚熟品种"));
		assertFalse(p.findViewById(R.id.relative_pinzhong_detail_waiting).isShown());

		final PinzhongDetailActivity q = Robolectric.buildActivity(PinzhongDetailActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("pinzhong", "没有这种")).setup().get();
		// An unknown variety closes the screen with a toast.
		waitFor(() -> q.isFinishing());
		assertEquals("未查询到该品种数据", ShadowToast.getTextOfLatestToast());

		// A canned variety row with one empty field must still show the title.
		answer("key=getPinzhong", 200, "2===1===红富士===1700000000======晚熟品种===");
		final PinzhongDetailActivity r = Robolectric.buildActivity(PinzhongDetailActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("pinzhong", "红富士")).setup().get();
		waitForText((TextView) r.findViewById(R.id.tv_pinzhong_detail_title), "红富士");
		// An answer that is not a variety row closes the screen.
		answer("key=getPinzhong", 200, "ok");
		final PinzhongDetailActivity t = Robolectric.buildActivity(PinzhongDetailActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("pinzhong", "红富士")).setup().get();
		// Clearing toasts before the wait ensures the assertion sees this screen's toast, not the
		// one from the earlier unknown variety.
		ShadowToast.reset();
		waitFor(() -> t.isFinishing());
		assertEquals("未查询到该品种数据", ShadowToast.getTextOfLatestToast());
	}
}
