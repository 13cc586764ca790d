/*
 * Tests quote listing, quote detail and quoting right after publishing, with each screen built
 * from the intent the previous one started. Posts and quotes are seeded through
 * GongqiuScreensTest's helpers; answer then swaps in canned server replies for the parser cases.
 * The list, detail and picker screens load rows from the server in the background, so every row
 * count is awaited with waitFor before it is read, and results from the sub-type picker are handed
 * back by hand.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static com.velvalia.net.GongqiuScreensTest.baojia;
import static com.velvalia.net.GongqiuScreensTest.gongqiu;
import static com.velvalia.net.GongqiuScreensTest.list;
import static com.velvalia.net.GongqiuScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/** Quote jobs: list by category and sub-type, detail with its post's other quotes, quoting after publishing; the version screen. */
public class BaojiaScreensTest extends AppHarness {

	/**
	 * A list item is the row map the adapter holds, keyed by the server fields such as bj_pz or
	 * bj_aid.
	 */
	static Map<?, ?> row(ListView lv, int i) {
		return (Map<?, ?>) lv.getItemAtPosition(i);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listsByCategoryAndSubType() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		// Three quotes in different categories; only the first is linked to the post, and the
		// other two have an empty post id.
		baojia("1", "2", "红富士", "3.5");
		baojia("", "10", "巴西蕉", "2");
		baojia("", "87", "大白菜", "1");
		final BaojiaListActivity a = Robolectric.buildActivity(BaojiaListActivity.class).setup().get();
		// The opening tab shows two of the three quotes, leaving 大白菜 out.
		waitFor(() -> rows(a, R.id.linear_baojia_list) == 2); // 瓜果

		a.findViewById(R.id.rb_baojia_list_shucai).performClick();
		// The vegetables tab opens the sub-type picker for a result, passing the tab's own view id
		// as bigTypeId.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(R.id.rb_baojia_list_shucai, req.getIntExtra("bigTypeId", 0));
		SelectBaojiaTypeActivity s = Robolectric.buildActivity(SelectBaojiaTypeActivity.class, req).setup().get();
		AdapterView<?> grid = (AdapterView<?>) s.findViewById(R.id.gridview_select_baojia_list);
		assertEquals("白菜", ((Map<?, ?>) grid.getItemAtPosition(0)).get("name"));
		grid.performItemClick(null, 0, 0);
		assertTrue(s.isFinishing());
		// The picker's result is returned by hand, and the list reloads with just that sub-type.
		shadowOf(a).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		waitFor(() -> rows(a, R.id.linear_baojia_list) == 1);
		assertEquals("大白菜", row(list(a, R.id.linear_baojia_list), 0).get("bj_pz"));

		a.findViewById(R.id.rb_baojia_list_guaguo).performClick(); // 不选品种返回：整个分类
		req = shadowOf(a).getNextStartedActivityForResult().intent;
		// Cancelling the picker keeps the tab but shows its whole category again.
		shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
		waitFor(() -> rows(a, R.id.linear_baojia_list) == 2);
	}

	@Test
	public void showsQuoteWithTheOtherQuotesOfItsPost() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		gongqiu("嘎啦", "供应", "9月", "11月");
		baojia("1", "2", "红富士", "3");
		baojia("1", "2", "红富士", "4");
		baojia("2", "2", "嘎啦", "5");
		final BaojiaListActivity l = Robolectric.buildActivity(BaojiaListActivity.class).setup().get();
		waitFor(() -> rows(l, R.id.linear_baojia_list) == 3);
		ListView lv = list(l, R.id.linear_baojia_list);
		// Row order is not fixed, so the test picks whichever row belongs to post 1.
		int i = "1".equals(row(lv, 0).get("bj_aid")) ? 0 : 1;
		lv.performItemClick(null, i, i);
		final BaojiaDetailActivity d = Robolectric.buildActivity(BaojiaDetailActivity.class,
				shadowOf(l).getNextStartedActivity()).setup().get();
		assertEquals("红富士", text(d, R.id.pz));
		assertEquals("一级", text(d, R.id.gg));
		assertEquals(row(lv, i).get("bj_jg") + "元/斤", text(d, R.id.jg));
		assertEquals("广东省广州市天河区", text(d, R.id.area));
		assertEquals("张三 13800138000", text(d, R.id.lxr));
		assertFalse(d.findViewById(R.id.imgpath).isShown()); // 无图
		// The detail lists the quotes of the same post: the two quotes on post 1, not the one on
		// post 2.
		waitFor(() -> rows(d, R.id.list_baojia) == 2);

		ViewGroup contact = (ViewGroup) d.findViewById(R.id.lxr).getParent();
		// Children 2 and 3 of the contact row are the call and SMS actions, both aimed at the
		// seller's number.
		contact.getChildAt(2).performClick();
		assertEquals("tel:13800138000", shadowOf(d).getNextStartedActivity().getDataString());
		contact.getChildAt(3).performClick();
		assertEquals("smsto:13800138000", shadowOf(d).getNextStartedActivity().getDataString());

		list(d, R.id.list_baojia).performItemClick(null, 0, 0);
		final BaojiaDetailActivity d2 = Robolectric.buildActivity(BaojiaDetailActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		waitFor(() -> rows(d2, R.id.list_baojia) == 2); // 同一供求的报价，不是会员的全部三条
	}

	@Test
	public void showsQuotesWhoseLastFieldsAreEmpty() throws Exception {
		// A canned reply whose trailing fields are empty must still parse into one row, with an
		// empty sub-type.
		answer("key=getAllBaojia", 200, "红富士===一级===3.5===元/斤===行情好===2501.005===1700000000===N===1===1=========张三===13800138000===0===");
		final BaojiaListActivity l = Robolectric.buildActivity(BaojiaListActivity.class).setup().get();
		waitFor(() -> rows(l, R.id.linear_baojia_list) == 1);
		assertEquals("", row(list(l, R.id.linear_baojia_list), 0).get("bj_stype"));

		answer("key=getBaojiaByGongqiuForOld", 200,
				"苹果===红富士===一级===3.5===元/斤===行情好===2501.005===1700000000===N===1===1===1===标题===张三===13800138000===0===");
		// The detail is built straight from extras, and its quote list comes from the canned reply
		// for the post.
		final BaojiaDetailActivity d = Robolectric.buildActivity(BaojiaDetailActivity.class, new Intent()
				.putExtra("bj_aid", "1").putExtra("bj_mid", "1").putExtra("bj_dtime", "1700000000").putExtra("bj_imgpath", "N")
				.putExtra("bj_phone", "13800138000")).setup().get();
		waitFor(() -> rows(d, R.id.list_baojia) == 1);
	}

	@Test
	public void quotesRightAfterPublishing() throws Exception {
		gongqiu("红富士", "供应", "9月", "11月");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location("gps");
		fix.setLatitude(23.1);
		fix.setLongitude(113.3);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled("gps", true);
		// A GPS fix is simulated so that the published quote carries latitude 23.1.
		shadowOf(lm).simulateLocation(fix);
		// The extras are those a finished post hands to this screen; the title joins the type name
		// and variety.
		PublishGongqiuSuccessActivity p = Robolectric.buildActivity(PublishGongqiuSuccessActivity.class, new Intent()
				.putExtra("aid", "1").putExtra("typeid", "2").putExtra("nativeplace", "2501.005").putExtra("username", "张三")
				.putExtra("phone", "13800138000").putExtra("pinzhong", "红富士").putExtra("mid", "1").putExtra("imgpath", "")
				.putExtra("ip", "127.0.0.1").putExtra("typename", "苹果").putExtra("rank", "10")).setup().get();
		assertEquals("苹果 - 红富士", text(p, R.id.tv_gongqiu_ok_title));
		((TextView) p.findViewById(R.id.et_baojia_guige)).setText("一级果");
		((TextView) p.findViewById(R.id.et_baojia_msg)).setText("走货快");
		p.findViewById(R.id.btn_baojia_publish).performClick();
		// A missing price gives the empty-field dialog and stores no quote.
		waitForDialog("规格、价格、今日行情不能为空!");
		assertTrue(store.baojia.isEmpty());

		((TextView) p.findViewById(R.id.et_baojia_price)).setText("3.5");
		// The unit chosen here is shown in the list row as bj_jd.
		GongqiuScreensTest.pick(p, R.id.tv_baojia_pts, "元/公斤");
		p.findViewById(R.id.btn_baojia_publish).performClick();
		waitForDialog("发布报价成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(p.isFinishing());
		assertEquals("23.1", store.baojia.get(0).get("latitude"));

		final BaojiaListActivity l = Robolectric.buildActivity(BaojiaListActivity.class).setup().get();
		waitFor(() -> rows(l, R.id.linear_baojia_list) == 1);
		Map<?, ?> q = row(list(l, R.id.linear_baojia_list), 0);
		assertEquals("3.5", q.get("bj_jg"));
		assertEquals("元/公斤", q.get("bj_jd"));
		// The published quote is listed under the post it was made for.
		assertEquals("1", q.get("bj_aid"));
	}
}
