/*
 * Drives the app's publish flows under Robolectric as a logged-in member, checking the dialogs,
 * toasts, harness store and the lists and detail screens where each post appears. member() logs
 * out the previous activity kept in last, edits member row 0 in the store and logs in again.
 * Static helpers click views and idle the main looper, fill text fields, pick popup list items,
 * answer a camera or gallery request with a picture file, and search view trees for text. A
 * content provider registered before each test answers call() with a file Uri.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.velvalia.net.control.LocationApplication;

/** Publishing supply/demand posts, price quotes, news and forum threads as a logged-in member. */
public class PublishTest extends AppHarness {

	/** The device's media scanner, which the system asks for the Uri of a camera intent's output file (targetSdk < 30). */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		/**
		 * Returning true reports a successful start under the ContentProvider contract; the query
		 * and write methods below do nothing and return null or 0.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mediaScanner() {
		// Registering before each test gives every test a provider under the "media" authority,
		// which is the authority MediaStore uses.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	/**
	 * Holds the activity from the latest member() call. It is null until the first call, so that
	 * call skips the logout step.
	 */
	MainActivity last;

	/** Member lisi (registered two hours ago, store fields kv), logged in through the app (after logging out). */
	MainActivity member(String... kv) throws Exception {
		// Registration happens only while the store has no members, so repeated calls in one test
		// reuse row 0, which get(0) below relies on.
		if (store.members.isEmpty())
			register("lisi", "abc12345", "13900139000");
		// Confirms the logout dialog before logging in again, so each login starts from a
		// logged-out app.
		if (last != null) {
			last.exit(null); // the settings tab's "退出登录"
			waitForDialog("是否确定退出？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Map<String, String> m = store.members.get(0);
		// Sets the join time, in Unix seconds, to two hours before now; for example, now =
		// 1700000000 gives 1699992800. It is set before the kv pairs so that a "jointime" pair
		// overrides it.
		m.put("jointime", "" + (System.currentTimeMillis() / 1000 - 7200));
		// kv holds key/value pairs; an odd length throws on the last key. The edits stay in the
		// map for later calls in the same test, so a field changed earlier must be overwritten to
		// undo it.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return last = loginThroughApp("lisi", "abc12345");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the work the click posted to the main looper before the caller's next step
		// reads the screen.
		shadowOf(getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The newest popup window's content. */
	static View popup(Activity a) {
		// The shadow lists the window manager's views in the order they were added, so the last
		// one is the newest popup; this throws if no window was added.
		List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return v.get(v.size() - 1);
	}

	/** Opens the list popup of view id and picks item pos. */
	static void pick(Activity a, int id, int pos) {
		click(a, id);
		((ListView) popup(a).findViewById(R.id.lv_dialog)).performItemClick(null, pos, pos);
		shadowOf(getMainLooper()).idle();
	}

	/** Chooses a picture through the upload button's popup; the camera or gallery answers with a picture file. */
	static void photo(Activity a, int upload, int source) throws Exception {
		// The source id chooses the popup button: the camera path or the gallery path below.
		click(a, upload);
		popup(a).findViewById(source).performClick();
		// Consumes the intent that the popup button started; if none was started, the getAction
		// call below throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		// The path is relative to the working directory the tests run in.
		File pic = new File("stubs/server/data/img/news1.png").getAbsoluteFile();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
			Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The camera branch writes the picture to the EXTRA_OUTPUT file the app supplied and
			// returns RESULT_OK with no data, so the app must read the file it asked for.
			Files.copy(pic.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		} else
			shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// The gallery branch above returns the picture's file Uri as the result data instead.
		shadowOf(getMainLooper()).idle();
	}

	/** Whether v, its children or the rows of its lists show text. */
	static boolean has(View v, String text) {
		// The match uses contains, so "80mm" also matches a longer text such as "规格80mm".
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		// Adapter rows are built through getView with no convertView, so rows that are not laid
		// out are still searched.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			for (int i = 0; i < ((AdapterView<?>) v).getAdapter().getCount(); i++)
				if (has(((AdapterView<?>) v).getAdapter().getView(i, null, (ViewGroup) v), text))
					return true;
		// An AdapterView's own children are skipped because its rows were already checked through
		// the adapter.
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (has(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	static void waitForShown(final Activity a, final String text) throws Exception {
		// Only the activity's own window is searched, so a text that appears only in a dialog or
		// popup never matches here.
		waitFor(() -> has(a.getWindow().getDecorView(), text));
	}

	/**
	 * Consumes the next started intent, checks its target class by name, and starts that activity
	 * with the same intent so its extras arrive.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void publishTabAndButtonsOpenTheirForms() throws Exception {
		// Each form is recognized by a view that only it contains. The test returns to the home
		// tab between checks because the publish buttons sit there.
		MainActivity main = member();
		click(main, R.id.btn_manage_publish);
		assertTrue(shown(main.findViewById(R.id.gridview_publish_gongqiu)));
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_news);
		assertTrue(shown(main.findViewById(R.id.et_publish_news_content)));
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_forum);
		assertTrue(shown(main.findViewById(R.id.et_publish_forum_title)));
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_gongqiu);
		assertTrue(shown(main.findViewById(R.id.gridview_publish_gongqiu)));
		click(main, R.id.title_home_page);
		click(main, R.id.title_publish_page);
		assertTrue(shown(main.findViewById(R.id.gridview_publish_gongqiu)));
	}

	/** Chooses category radio, then its first product, on the Publish tab. */
	static void choose(MainActivity main, int radio) {
		// Opening the Publish tab first lets this work from any tab; the grid's first item is
		// always the product chosen.
		click(main, R.id.title_publish_page);
		click(main, radio);
		((AdapterView<?>) main.findViewById(R.id.gridview_publish_gongqiu)).performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void gongqiuChecksStopWithTheirMessages() throws Exception {
		// Each call changes one member field to reach the next check. member() resets jointime to
		// two hours ago unless a pair sets it, and spacesta stays "0" after the second call.
		long now = System.currentTimeMillis() / 1000;
		choose(member("spacesta", "-2"), R.id.rb_guaguo_publish_gongqiu);
		waitForDialog("违规会员无法操作！");
		choose(member("spacesta", "0", "jointime", "" + now), R.id.rb_guaguo_publish_gongqiu);
		waitForDialog("新注册用户一小时后才能发布供求信息");
		// From here jointime is back to two hours ago, so the place code alone decides which
		// message appears.
		choose(member("nativeplace", "7003.004"), R.id.rb_guaguo_publish_gongqiu);
		waitForDialog("新注册用户一周后才能发布供求信息");
		choose(member("nativeplace", "4514.009"), R.id.rb_guaguo_publish_gongqiu);
		waitForDialog("地区受限，无法发布供求信息.");
		// This place code passes the region checks, so the result now depends on the category:
		// vegetables need VIP, and fruit opens the form.
		MainActivity main = member("nativeplace", "8004.011");
		choose(main, R.id.rb_shucai_publish_gongqiu);
		waitForDialog("无法发布信息！失败原因：非VIP用户无法发布蔬菜信息.");
		choose(main, R.id.rb_guaguo_publish_gongqiu);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishGongqiuFormActivity.class.getName(), i.getComponent().getClassName());
		// The form receives the category's big type id "133" as a string extra.
		assertEquals("133", i.getStringExtra("big_type_id"));
	}

	@Test
	public void publishesGongqiuWithPhotoThenQuotesIt() throws Exception {
		MainActivity main = member();
		choose(main, R.id.rb_guaguo_publish_gongqiu);
		final PublishGongqiuFormActivity form = next(main, PublishGongqiuFormActivity.class);
		// Waits until the form's waiting view is hidden, so the picker lists below are filled.
		waitFor(() -> !shown(form.findViewById(R.id.relative_publish_gongqiu_waiting)));
		pick(form, R.id.tv_pinzhong, 0);
		// Picks positions 8 and 10 in the start and end lists.
		pick(form, R.id.tv_start, 8);
		pick(form, R.id.tv_end, 10);
		type(form, R.id.et_desc, "又大又甜的红富士");
		// The take-photo button goes through the camera branch of photo().
		photo(form, R.id.btn_upload, R.id.btn_take_photo);
		click(form, R.id.btn_publish);
		waitFor(() -> form.isFinishing());
		// litpic is stored as a full URL, and its path must be a key of store.files, which shows
		// the upload arrived.
		assertTrue(store.files.containsKey(new URL(store.gongqiu.get(0).get("litpic")).getPath()));

		PublishGongqiuSuccessActivity quote = next(form, PublishGongqiuSuccessActivity.class);
		click(quote, R.id.btn_baojia_publish);
		// Publishing with all three fields empty shows the empty-field message, and no quote is
		// sent.
		waitForDialog("规格、价格、今日行情不能为空!");
		type(quote, R.id.et_baojia_guige, "80mm");
		type(quote, R.id.et_baojia_price, "3.5");
		type(quote, R.id.et_baojia_msg, "行情平稳");
		click(quote, R.id.btn_baojia_publish);
		waitForDialog("发布报价成功！");

		// The list is opened directly with type id "2" and name "苹果", which match the form's first
		// product; the row text is variety:poster.
		GongqiuListActivity list = Robolectric.buildActivity(GongqiuListActivity.class,
				new Intent().putExtra("typeid", "2").putExtra("typename", "苹果")).setup().get();
		waitForShown(list, "红富士:lisi");
		listIn(list.findViewById(R.id.linear_gongqiu_list)).performItemClick(null, 0, 0);
		final GongqiuDetailActivity detail = next(list, GongqiuDetailActivity.class);
		// The detail's image loads asynchronously, so the test waits until the ImageView has a
		// drawable.
		waitFor(() -> ((ImageView) detail.findViewById(R.id.iv_gongqiu_info)).getDrawable() != null);
		waitForShown(detail, "80mm");
		assertTrue(has(detail.getWindow().getDecorView(), "又大又甜的红富士"));
	}

	/**
	 * Depth-first search that returns the first ListView under v, or null when there is none; a
	 * ListView found at v itself is returned without searching its children.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (listIn(((ViewGroup) v).getChildAt(i)) != null)
				return listIn(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void publishesBaojiaWithPhotoOnMyPost() throws Exception {
		register("lisi", "abc12345", "13900139000");
		// Posts a supply/demand entry straight to the server for member 1, so the manage list
		// shown after login has a row to quote on.
		post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "lisi", "posttel", "13900139000", "typeid",
				"2", "typename", "苹果", "bigtypeid", "133", "pinzhong", "红富士", "shangshi", "供应", "saleday", "9月",
				"salend", "11月", "litpic", "", "nativeplace", "2501.005", "moreaddress", "", "description", "好苹果", "ip", "");
		final MainActivity main = member();
		// member() finds the member already registered, so it only logs in; the test then waits
		// until the manage list in the main container has rows.
		waitFor(() -> listIn(main.findViewById(R.id.frame_main_container)).getCount() > 0);
		ListView rows = listIn(main.findViewById(R.id.frame_main_container));
		// Builds row 0 through the adapter and clicks its own quote button.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_manage_gonqiu_baojia).performClick();
		PublishBaojiaActivity form = next(main, PublishBaojiaActivity.class);
		click(form, R.id.publish_btn);
		waitForDialog("品种、规格、价格、计价单位都不能为空!");
		type(form, R.id.et_publish_baojia_guige, "80mm");
		type(form, R.id.et_publish_baojia_price, "3.5");
		pick(form, R.id.tv_publish_baojia_pts, 0);
		// The pick-photo button goes through the gallery branch of photo().
		photo(form, R.id.click_to_upload, R.id.btn_pick_photo);
		assertTrue(shown(form.findViewById(R.id.pic_waiting_for_upload)) && ((ImageView) form.findViewById(R.id.pic_waiting_for_upload)).getDrawable() != null);
		click(form, R.id.publish_btn);
		// The first quote brings a bonus popup of 10 "小豆", which also shows as scores "10" on the
		// member.
		waitForBonus(form, "10", "小豆");
		assertEquals("10", store.members.get(0).get("scores"));
		assertTrue(store.files.containsKey(new URL(store.baojia.get(0).get("imgpath")).getPath()));

		// The second quote shows only the success dialog.
		click(form, R.id.publish_btn);
		waitForDialog("发布报价成功！");
		click(main, R.id.rb_manage_baojia);
		waitFor(() -> has(listIn(main.findViewById(R.id.frame_main_container)), "3.5"));
		listIn(main.findViewById(R.id.frame_main_container)).performItemClick(null, 0, 0);
		final BaojiaDetailActivity quote = next(main, BaojiaDetailActivity.class);
		waitFor(() -> ((ImageView) quote.findViewById(R.id.imgpath)).getDrawable() != null);
		// Sets rank to "101" and backdates every stored quote by 90000 s (25 hours); the next
		// publish then brings a bonus of 1 "金币".
		store.members.get(0).put("rank", "101");
		for (Map<String, String> b : store.baojia)
			b.put("dtime", "" + (System.currentTimeMillis() / 1000 - 90000));
		click(form, R.id.publish_btn);
		waitForBonus(form, "1", "金币");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void quoteFormsReportFailures() throws Exception {
		member();
		// Scripts the publishBaojia request with status 0 and an empty body, the same status the
		// forum test marks as a dropped connection.
		answer("key=publishBaojia", 0, "");
		// Reflection reads the LocationClient's private listener list. It is counted before the
		// form opens and again after the form is destroyed, so the form must remove any listener
		// it added.
		Field f = LocationClient.class.getDeclaredField("listeners");
		f.setAccessible(true);
		List<?> listeners = (List<?>) f.get(((LocationApplication) RuntimeEnvironment.getApplication()).mLocationClient);
		int before = listeners.size();
		ActivityController<PublishBaojiaActivity> c = Robolectric.buildActivity(PublishBaojiaActivity.class, new Intent()
				.putExtra("gongqiu_id", "1").putExtra("gongqiu_typeid", "2").putExtra("gongqiu_typename", "苹果")
				.putExtra("gongqiu_pinzhong", "红富士")).setup();
		PublishBaojiaActivity form = c.get();
		type(form, R.id.et_publish_baojia_guige, "80mm");
		type(form, R.id.et_publish_baojia_price, "3.5");
		pick(form, R.id.tv_publish_baojia_pts, 0);
		click(form, R.id.publish_btn);
		waitForDialog("发布报价失败！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 相册返回的图片文件不存在
		File gone = File.createTempFile("gone", ".png");
		gone.delete();
		click(form, R.id.click_to_upload);
		popup(form).findViewById(R.id.btn_pick_photo).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(gone)));
		click(form, R.id.publish_btn);
		// The missing file makes the picture upload fail, and that failure is reported before any
		// quote is sent.
		waitForDialog("图片上传失败！");
		// Runs the form through pause, stop and destroy so its teardown runs before the listener
		// count is compared.
		c.pause().stop().destroy();
		assertEquals(before, listeners.size());

		// The publishBaojia answer from above is still scripted, so the success screen's quote
		// form also fails.
		PublishGongqiuSuccessActivity quote = Robolectric.buildActivity(PublishGongqiuSuccessActivity.class,
				new Intent().putExtra("aid", "1").putExtra("typeid", "2").putExtra("pinzhong", "红富士")).setup().get();
		type(quote, R.id.et_baojia_guige, "80mm");
		type(quote, R.id.et_baojia_price, "3.5");
		type(quote, R.id.et_baojia_msg, "行情平稳");
		click(quote, R.id.btn_baojia_publish);
		waitForDialog("发布报价失败！");
	}

	static void waitForBonus(final Activity a, final String num, final String type) throws Exception {
		// The popup is looked up again on each poll, because a newer window can appear while the
		// test waits.
		waitFor(() -> has(popup(a), num) && has(popup(a), type) && popup(a).findViewById(R.id.btn_bonus_button) != null);
	}

	@Test
	public void publishesNewsShownInListsAndMine() throws Exception {
		final MainActivity main = member();
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_news);
		click(main, R.id.btn_publish_news);
		// An empty content field only shows a toast, with no dialog.
		assertEquals("请输入内容!", ShadowToast.getTextOfLatestToast());
		type(main, R.id.et_publish_news_content, "今年苹果丰收价格平稳\n各地收购商云集");
		click(main, R.id.btn_publish_news);
		waitForDialog("发布成功！");
		// After a successful publish the content field is cleared.
		assertEquals("", ((TextView) main.findViewById(R.id.et_publish_news_content)).getText().toString());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
		waitForShown(news, "今年苹果丰收价格平稳");
		click(news, R.id.rb_news_menu_nongye);
		// After the tab click, the container must hold a NewsOtherFragment whose view shows the
		// new item.
		waitFor(() -> news.getSupportFragmentManager().findFragmentById(R.id.frame_news_home_container) instanceof NewsOtherFragment
				&& has(news.getSupportFragmentManager().findFragmentById(R.id.frame_news_home_container).getView(), "今年苹果丰收价格平稳"));
		click(main, R.id.title_manage_page);
		click(main, R.id.rb_manage_news);
		waitForShown(main, "今年苹果丰收价格平稳");
	}

	@Test
	public void publishesForumThreadOnItsBoard() throws Exception {
		MainActivity main = member();
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_forum);
		click(main, R.id.btn_publish_forum);
		// The board is checked first, then the title, then the content; each gap stops the publish
		// with its own toast.
		assertEquals("请选择茶社栏目!", ShadowToast.getTextOfLatestToast());
		pick(main, R.id.tv_public_forum_type, 1);
		click(main, R.id.btn_publish_forum);
		assertEquals("请输入帖子标题!", ShadowToast.getTextOfLatestToast());
		type(main, R.id.et_publish_forum_title, "代办苹果收购");
		click(main, R.id.btn_publish_forum);
		assertEquals("请输入内容!", ShadowToast.getTextOfLatestToast());
		type(main, R.id.et_publish_forum_content, "产地直收，欢迎联系");
		click(main, R.id.btn_publish_forum);
		waitForDialog("发布成功！");
		// After success the board, title and content fields are all empty.
		for (int id : new int[] { R.id.tv_public_forum_type, R.id.et_publish_forum_title, R.id.et_publish_forum_content })
			assertEquals("", ((TextView) main.findViewById(id)).getText().toString());

		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		click(forum, R.id.rb_forum_menu_daiban);
		waitForShown(forum, "代办苹果收购");
	}

	@Test
	public void forumThreadThatFailsToSendStaysOnTheForm() throws Exception {
		MainActivity main = member();
		click(main, R.id.title_home_page);
		click(main, R.id.btn_home_publish_forum);
		pick(main, R.id.tv_public_forum_type, 1);
		type(main, R.id.et_publish_forum_title, "代办苹果收购");
		type(main, R.id.et_publish_forum_content, "产地直收，欢迎联系");
		// For each status the failure dialog is confirmed and the title must still be in the
		// field; afterwards the store must have no threads.
		for (int status : new int[] { 500, 0 }) { // 服务器出错、连接断开
			answer("key=publishForum", status, "");
			click(main, R.id.btn_publish_forum);
			waitForDialog("发布失败！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("代办苹果收购", ((TextView) main.findViewById(R.id.et_publish_forum_title)).getText().toString());
		}
		assertTrue(store.threads.isEmpty());
	}
}
