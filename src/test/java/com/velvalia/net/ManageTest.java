/*
 * Covers the My tab after logging in through the app. Member rows are edited in the store before
 * login so the session carries the changed values. The tests cover the account summary and face
 * download, the lists of my posts, quotes, news and threads with paging, refresh and row taps, a
 * quote list loaded while another list's request is still pending, editing a post with field
 * checks, a picked or canceled photo and failing saves, and bumping a post for a gold coin. The
 * helpers return the latest popup's content, the manage list, and the id of a newly published
 * post.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;
import com.velvalia.net.view.PullDownLinearLayout;

import stubserver.Store;

/** The My tab: account summary, my lists, editing and bumping a post. */
public class ManageTest extends AppHarness {

	@Test
	public void showsTheAccountSummaryFromTheSession() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		Map<String, String> m = store.members.get(0);
		// These values must reach the summary through the session: rank 101 maps to the 金牌VIP
		// label and its color.
		m.put("rank", "101");
		m.put("money", "25");
		m.put("scores", "7");
		m.put("xinyong", "3");
		m.put("face", GetConnParams.getConnUri() + "/img/news1.png");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		TextView rank = (TextView) main.findViewById(R.id.tv_manage_rank);
		assertEquals("金牌VIP", rank.getText().toString());
		assertEquals(0xffdab009, rank.getCurrentTextColor());
		assertEquals("zhangsan", ((TextView) main.findViewById(R.id.tv_manage_name)).getText().toString());
		assertEquals("25", ((TextView) main.findViewById(R.id.tv_manage_jinbi)).getText().toString());
		assertEquals("7", ((TextView) main.findViewById(R.id.tv_manage_xiaodou)).getText().toString());
		assertEquals("3", ((TextView) main.findViewById(R.id.tv_manage_xinyong)).getText().toString());
		final ImageCacheUtil cache = new ImageCacheUtil(main);
		// The face downloads into the image cache under "touxiang"; a non-empty path means it has
		// been stored.
		waitFor(() -> !cache.isImgExists("touxiang", m.get("face")).isEmpty());
	}

	@Test
	public void listsMyItemsByKind() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		// Eleven posts give one page of ten plus one.
		for (int i = 0; i < 11; i++)
			gongqiu();
		String news = post("newsServlet?key=publishNews", "mid", "1", "content", "今年苹果丰收");
		String thread = post("forumServlet?key=publishForum", "userid", "1", "fid", "34", "title", "苹果园", "content", "欢迎");
		final MainActivity main = loginThroughApp("zhangsan", "abc12345");
		final ListView list = list(main);
		waitFor(() -> items(list) == 10);
		// 下一页: 滚到底, 点列表脚
		list.setSelection(list.getCount() - 1);
		shadowOf(getMainLooper()).idle();
		// Once scrolled to the bottom, the last child is the list footer, and clicking it loads
		// the next page.
		list.getChildAt(list.getChildCount() - 1).performClick();
		waitFor(() -> items(list) == 11);

		// 下拉刷新: 新发的一条排在最前
		list.setSelection(0);
		shadowOf(getMainLooper()).idle();
		// The twelfth post has id 12; after the pull-down refresh it is first, the list being
		// newest first.
		gongqiu();
		pull(list, true);
		waitFor(() -> "12".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("gongqiu_id")));
		list.performItemClick(null, 0, 0);
		assertEquals("12", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

		// 没有报价: 提示面板, 无发布按钮
		main.findViewById(R.id.rb_manage_baojia).performClick();
		waitFor(() -> shown(main.findViewById(R.id.linear_manage_info)));
		assertFalse(shown(main.findViewById(R.id.btn_manage_publish)));
		main.findViewById(R.id.rb_manage_news).performClick();
		waitFor(() -> items(list(main)) == 1);
		assertFalse(shown(main.findViewById(R.id.linear_manage_info)));
		list(main).performItemClick(null, 0, 0);
		assertEquals(news, shadowOf(main).getNextStartedActivity().getStringExtra("newsid"));
		main.findViewById(R.id.rb_manage_forum).performClick();
		waitFor(() -> items(list(main)) == 1);
		list(main).performItemClick(null, 0, 0);
		assertEquals(thread, shadowOf(main).getNextStartedActivity().getStringExtra("forumid"));
		// On the forum kind, the publish button opens the thread form.
		main.findViewById(R.id.btn_manage_publish).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(shown(main.findViewById(R.id.et_publish_forum_title)));
	}

	@Test
	public void myQuotesAfterATabSwitch() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		gongqiu();
		// 报价末尾字段为空
		answer("key=getUserBaojia", 200, "苹果===红富士===80mm===3.5===元/斤===行情平稳===2501.005===1700000000===N===1===1===1"
				+ "===红富士上市===zhangsan===13800138000===0======");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		// 供求结果未到时切到报价: 不显示在报价栏目
		Thread.sleep(1500);
		main.findViewById(R.id.rb_manage_baojia).performClick();
		shadowOf(getMainLooper()).idle();
		// Right after the switch the list is empty: the supply result that arrives late must not
		// be shown under quotes; only then does the one quote row appear.
		assertEquals(0, items(list(main)));
		waitFor(() -> items(list(main)) == 1);
		assertEquals("3.5", ((Map<?, ?>) list(main).getItemAtPosition(0)).get("bj_jg"));
	}

	@Test
	public void editsMyPost() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		// An end month of "--月" counts as unset, so saving asks for the sale period once the title
		// is filled in.
		post("gongqiuServlet?key=publishGongqiu", "mid", "1", "typeid", "2", "typename", "苹果", "pinzhong", "红富士",
				"saleday", "9月", "salend", "--月", "nativeplace", "2501.006", "description", "好苹果好苹果", "title", "红富士");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		waitFor(() -> items(list(main)) == 1);
		list(main).getChildAt(0).findViewById(R.id.btn_manage_gonqiu_modify).performClick();
		UpdateGongqiuFormActivity edit = Robolectric.buildActivity(UpdateGongqiuFormActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TextView title = (TextView) edit.findViewById(R.id.et_update_gongqiu_title);
		waitForText(title, "红富士");
		// The stored place code is shown as its district.
		assertEquals("海珠区", ((TextView) edit.findViewById(R.id.tv_update_gongqiu_town)).getText().toString());
		TextView desc = (TextView) edit.findViewById(R.id.et_update_gongqiu_desc);
		View save = edit.findViewById(R.id.btn_update_gongqiu_publish);
		// Checks run in order: title, then sale period, then description length, each with its own
		// toast.
		title.setText("");
		save.performClick();
		assertEquals("请输入供求标题!", ShadowToast.getTextOfLatestToast());
		title.setText("红富士苹果");
		save.performClick();
		assertEquals("请选择上市期!", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.tv_update_gongqiu_end).performClick();
		((ListView) popup().findViewById(R.id.lv_dialog)).performItemClick(null, 10, 0);
		desc.setText("短");
		save.performClick();
		assertEquals("产品介绍不能少于30个字!", ShadowToast.getTextOfLatestToast());
		desc.setText("又甜又脆的红富士");
		// 从相册选一张新图
		edit.findViewById(R.id.btn_update_gongqiu_upload).performClick();
		popup().findViewById(R.id.btn_pick_photo).performClick();
		// An image from the stub server's data is copied to a temp file and returned as the
		// gallery result, so the save uploads it.
		File pic = File.createTempFile("pic", ".png");
		Files.copy(new File(Store.DATA + "img/news1.png").toPath(), pic.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(pic)));
		save.performClick();
		waitForDialog("更新成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(edit.isFinishing());
		Map<String, String> g = store.gongqiu.get(0);
		assertEquals("红富士苹果 11月 又甜又脆的红富士 2501.006", g.get("title") + " " + g.get("salend") + " "
				+ g.get("description") + " " + g.get("nativeplace"));
		// The saved picture path must be a file the stub server now holds.
		assertTrue(store.files.containsKey(URI.create(g.get("litpic")).getPath()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editReportsFailures() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		gongqiu();
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		waitFor(() -> items(list(main)) == 1);
		View modify = list(main).getChildAt(0).findViewById(R.id.btn_manage_gonqiu_modify);
		modify.performClick();
		UpdateGongqiuFormActivity edit = Robolectric.buildActivity(UpdateGongqiuFormActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitForText((TextView) edit.findViewById(R.id.et_update_gongqiu_title), "红富士上市");
		((TextView) edit.findViewById(R.id.et_update_gongqiu_desc)).setText("又甜又脆的红富士");
		View save = edit.findViewById(R.id.btn_update_gongqiu_publish);
		// A 500 status and a status of 0 both end in the 更新失败 dialog.
		answer("key=updateGongqiu", 500, "");
		save.performClick();
		waitForDialog("更新失败！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answer("key=updateGongqiu", 0, "");
		save.performClick();
		waitForDialog("更新失败！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 取消拍照: 不上传图片
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(PublishTest.MediaScanner.class, "media");
		edit.findViewById(R.id.btn_update_gongqiu_upload).performClick();
		popup().findViewById(R.id.btn_take_photo).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		answer("key=updateGongqiu", 200, "1");
		save.performClick();
		waitForDialog("更新成功！");
		// 读取失败: 提示后关闭
		answer("key=getGongqiuById", 500, "");
		modify.performClick();
		UpdateGongqiuFormActivity broken = Robolectric.buildActivity(UpdateGongqiuFormActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> broken.isFinishing());
		assertEquals("加载失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bumpsMyPostForOneGoldCoin() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		gongqiu();
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		waitFor(() -> items(list(main)) == 1);
		list(main).getChildAt(0).findViewById(R.id.btn_manage_gonqiu_update).performClick();
		waitForDialog("更新信息会花费1金币，您确定吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Spending one coin leaves 9, so a newly registered member starts with 10.
		waitFor(() -> "更新成功，花费1金币，剩余9金币".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("9", store.members.get(0).get("money"));
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Looked up anew on each call from the container's first child, since switching kinds can
	 * replace that view.
	 */
	static ListView list(MainActivity main) {
		return ((PullDownLinearLayout) ((ViewGroup) main.findViewById(R.id.linear_manage_container)).getChildAt(0)).getListView();
	}

	/**
	 * Returns the new post's id as the server answered it.
	 */
	static String gongqiu() throws Exception {
		return post("gongqiuServlet?key=publishGongqiu", "mid", "1", "postname", "张三", "posttel", "13800138000",
				"typeid", "2", "typename", "苹果", "pinzhong", "红富士", "shangshi", "供应", "saleday", "9月", "salend",
				"11月", "nativeplace", "2501.005", "description", "好苹果", "title", "红富士上市");
	}
}
