/*
 * Robolectric tests of the private-message screens, driven through the app's own views. Each test
 * registers members and seeds data through servlet posts, then logs in through MainActivity and
 * opens the message list from the settings tab. Later screens are built from the intent the
 * previous screen recorded as started. The list loads and re-fetches off the main thread, so
 * checks poll with waitFor instead of asserting at once, and each test destroys the list
 * controller it opened. The last test builds PMBaseAdapter directly, with no activity, to check
 * how a recycled row is handled.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.adapter.PMBaseAdapter;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.utils.ImageCacheUtil;

/** The message list, a private conversation and a new private message. */
public class MessageTest extends AppHarness {

	/** Settings tab → 我的消息, started with the intent MainActivity sends. */
	static ActivityController<MessageListActivity> openMessages(MainActivity main) {
		main.findViewById(R.id.title_setting_page).performClick();
		// The tab click posts work to the main looper, so the looper is run first; the settings
		// entry is then in place before it is clicked.
		shadowOf(getMainLooper()).idle();
		clickText(main, "我的消息");
		// setup() takes the list through create, start and resume, which starts the first load.
		// The caller owns the returned controller and must destroy it.
		return Robolectric.buildActivity(MessageListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * The message is seeded straight through the server with an empty fromname, so the sender's
	 * name shown in the list comes from fromid alone. Ids follow registration order: "2" is lisi
	 * and "1" is zhangsan.
	 */
	static void pm(String fromid, String toname, String msg) throws Exception {
		post("messageServlet?key=publishNewPM", "fromid", fromid, "fromname", "", "toname", toname, "msg", msg);
	}

	@Test
	public void listPagesRefreshesAndSwitchesToSystemMessages() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		register("lisi", "abc12345", "13800138001");
		// Eleven messages is one more than the list's first page of ten, which leaves exactly one
		// for the second page.
		for (int i = 1; i <= 11; i++)
			pm("2", "zhangsan", "消息" + i);
		ActivityController<MessageListActivity> c = openMessages(loginThroughApp("zhangsan", "abc12345"));
		final MessageListActivity a = c.get();
		// The first page holds ten of the eleven, newest first, so row 0 is 消息11.
		waitFor(() -> items(a.listview) == 10);
		assertEquals("来自", text(a.listview, 0, R.id.tv_pm_from));
		assertEquals("lisi", text(a.listview, 0, R.id.tv_pm_name));
		assertEquals("消息11", text(a.listview, 0, R.id.tv_pm_content));

		a.findViewById(R.id.rb_msg_sys).performClick();
		waitFor(() -> items(a.listview) == 3);
		assertEquals("金币说明", text(a.listview, 0, R.id.tv_sm_title));
		// Coming back to the private tab shows ten rows again, so only the first page is reloaded
		// after a tab switch.
		a.findViewById(R.id.rb_msg_pm).performClick();
		waitFor(() -> items(a.listview) == 10);

		// getView at the last adapter position builds the next-page row outside layout, and clicks
		// it without scrolling.
		a.listview.getAdapter().getView(a.listview.getCount() - 1, null, a.listview).performClick(); // 下一页
		// The second page adds only the one message left, so the oldest, 消息1, lands at index 10.
		waitFor(() -> items(a.listview) == 11);
		assertEquals("消息1", text(a.listview, 10, R.id.tv_pm_content));

		pm("2", "zhangsan", "新消息");
		waitFor(() -> items(a.listview) == 12); // 后台每秒重取前两页
		pull(a.listview, true); // 刷新回到第一页
		waitFor(() -> items(a.listview) == 10 && text(a.listview, 0, R.id.tv_pm_content).equals("新消息"));
		// Index 11 is the twelfth stored message, 新消息, which follows the eleven added by the loop.
		waitFor(() -> "0".equals(store.pms.get(11).get("new"))); // 刷新已取回第一页（取回即已读）
		pm("2", "zhangsan", "再一条"); // 刷新以后，后台重取仍显示在列表上
		// This reads the child the ListView has already laid out, so the background update must
		// reach the visible rows, not only the adapter's data.
		waitFor(() -> ((TextView) a.listview.getChildAt(0).findViewById(R.id.tv_pm_content)).getText().toString().equals("再一条"));
		c.destroy();
	}

	@Test
	public void chatShowsBothMembersAndTheReply() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		register("lisi", "abc12345", "13800138001");
		register("wangwu", "abc12345", "13800138002");
		pm("2", "zhangsan", "你好");
		pm("1", "lisi", "在的");
		// lisi's message to wangwu does not involve zhangsan, so zhangsan's list below holds only
		// two rows.
		pm("2", "wangwu", "别处的");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		ActivityController<MessageListActivity> c = openMessages(main);
		final MessageListActivity list = c.get();
		waitFor(() -> items(list.listview) == 2);
		// Row 0 is the newer 在的 that zhangsan sent. A null view is enough for performItemClick to
		// run the item listener.
		list.listview.performItemClick(null, 1, 0); // 来自 lisi 的 "你好"
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		final ListView lv = (ListView) chat.findViewById(R.id.listview);
		// The chat holds only the two messages between zhangsan and lisi, oldest first; the wangwu
		// message stays out.
		waitFor(() -> lv.getCount() == 2);
		assertEquals("lisi", ((TextView) chat.findViewById(R.id.tv_chat_title)).getText().toString());
		assertEquals("你好", text(lv, 0, R.id.tv_chatcontent));
		assertEquals("lisi", text(lv, 0, R.id.tv_username));
		assertEquals("在的", text(lv, 1, R.id.tv_chatcontent));
		assertEquals("zhangsan", text(lv, 1, R.id.tv_username));

		((TextView) chat.findViewById(R.id.et_chat_content)).setText("好的");
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitFor(() -> lv.getCount() == 3);
		assertEquals("好的", text(lv, 2, R.id.tv_chatcontent));
		c.destroy();

		// Logging out through settings and confirming the dialog frees the app for a second
		// member's login.
		clickText(main, "退出登录");
		waitForDialog("是否确定退出？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		c = openMessages(loginThroughApp("lisi", "abc12345"));
		final MessageListActivity other = c.get();
		// lisi sees four rows: 你好 and 别处的 that lisi sent, and 在的 and 好的 from zhangsan. The newest,
		// 好的, is on top.
		waitFor(() -> items(other.listview) == 4);
		assertEquals("zhangsan", text(other.listview, 0, R.id.tv_pm_name));
		assertEquals("好的", text(other.listview, 0, R.id.tv_pm_content));
		c.destroy();
	}

	@Test
	public void newMessageChecksAndSends() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		register("lisi", "abc12345", "13800138001");
		ActivityController<MessageListActivity> c = openMessages(loginThroughApp("zhangsan", "abc12345"));
		MessageListActivity list = c.get();
		waitFor(() -> list.findViewById(R.id.tv_msg_none).isShown());
		list.findViewById(R.id.btn_msg_send).performClick();
		NewPMActivity a = Robolectric.buildActivity(NewPMActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		assertEquals("发件人：zhangsan", ((TextView) a.findViewById(R.id.tv_newpm_from)).getText().toString());
		TextView to = (TextView) a.findViewById(R.id.et_newpm_to), msg = (TextView) a.findViewById(R.id.et_newpm_msg);
		msg.setText("你好");
		a.findViewById(R.id.btn_newpm_send).performClick();
		// The message is filled but the recipient is blank, so the recipient check is the one that
		// fires.
		assertEquals("收件人会员名不能为空", ShadowToast.getTextOfLatestToast());
		to.setText("lisi");
		// A single space is still refused, so the content is checked after trimming.
		msg.setText(" ");
		a.findViewById(R.id.btn_newpm_send).performClick();
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());
		to.setText("nobody");
		msg.setText("你好");
		a.findViewById(R.id.btn_newpm_send).performClick();
		// An unknown recipient is only found out after the server round trip, so this waits for
		// the toast instead of asserting at once.
		waitFor(() -> "收件人会员名不存在".equals(ShadowToast.getTextOfLatestToast()));
		to.setText("lisi");
		a.findViewById(R.id.btn_newpm_send).performClick();
		waitForDialog("发送私信成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the looper lets the dialog click's work finish the activity before isFinishing
		// is checked.
		shadowOf(getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// The list screen is still alive underneath and picks up the sent message. 发给 marks it as
		// one zhangsan sent.
		waitFor(() -> items(list.listview) == 1);
		assertEquals("发给", text(list.listview, 0, R.id.tv_pm_from));
		c.destroy();
	}

	/** The poll after more pages keeps them; results for a tab left before they came are dropped. */
	@Test
	public void listKeepsItsPagesAndEachTabsOwnRows() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		register("lisi", "abc12345", "13800138001");
		pm("2", "zhangsan", "你好");
		for (int i = 1; i <= 9; i++)
			store.add(store.sysmsgs, "dateline", String.valueOf(1600000000 + i), "title", "通知" + i, "content", "内容");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		ActivityController<MessageListActivity> c = openMessages(main);
		final MessageListActivity a = c.get();
		a.findViewById(R.id.rb_msg_sys).performClick();
		waitFor(() -> items(a.listview) == 10);
		a.listview.getAdapter().getView(a.listview.getCount() - 1, null, a.listview).performClick(); // 下一页
		waitFor(() -> items(a.listview) == 12);
		long end = System.currentTimeMillis() + 2000;
		// Two seconds of wall time lets several background re-fetches complete. After them, the
		// second page must still be there.
		waitFor(() -> System.currentTimeMillis() > end); // 后台重取不丢前面的页
		assertEquals(12, items(a.listview));
		c.destroy();

		// From here the system-message request returns status 200 with an empty body, so that tab
		// has no rows.
		answer("key=getSystemMessage", 200, "");
		c = openMessages(main);
		final MessageListActivity b = c.get();
		waitFor(() -> items(b.listview) == 1);
		Thread.sleep(1500); // 私信的后台重取已返回，尚未处理，此时换到系统消息
		b.findViewById(R.id.rb_msg_sys).performClick();
		waitFor(() -> b.findViewById(R.id.tv_msg_none).isShown());
		// No rows, so the private-message rows that came back for the old tab were dropped rather
		// than shown under the system tab.
		assertEquals(0, items(b.listview));
		c.destroy();
	}

	/**
	 * Builds one message row in the key layout given to PMBaseAdapter. Only the sender's face URL
	 * varies between calls.
	 */
	static HashMap<String, String> pmFrom(String face) {
		HashMap<String, String> m = new HashMap<String, String>();
		String[] kv = { "pm_msgfrom", "lisi", "pm_msgto", "zhangsan", "pm_fromface", face, "pm_toface", "",
				"pm_dateline", "1700000000", "pm_message", "你好", "pm_msgfromid", "2", "pm_new", "0" };
		// kv alternates key and value, so the loop steps by two.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void aRecycledRowKeepsItsOwnCachedFace() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No activity runs in this test, so MainActivity's static LoginSP is filled here by hand.
		MainActivity.LoginSP = app.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		String img = GetConnParams.getConnUri() + "/img/";
		// Caches a 4x4 bitmap under news2's URL in the "face" group. news2 is then a cache hit and
		// news1 is not.
		new ImageCacheUtil(app).saveImage(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), img + "news2.png", "face");
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(pmFrom(img + "news1.png")); // 未缓存，开始下载
		ListView lv = new ListView(app);
		PMBaseAdapter adapter = new PMBaseAdapter(app, rows, lv);
		lv.setAdapter(adapter);
		// Measuring and laying out at 480x800 makes the ListView create child 0 through the
		// adapter, which starts news1's download.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		View row = lv.getChildAt(0);
		// The data under row 0 changes, and the same view is passed back as convertView, just as
		// when the list recycles a row.
		rows.set(0, pmFrom(img + "news2.png")); // 复用这一行显示已缓存的头像
		ImageView face = (ImageView) adapter.getView(0, row, lv).findViewById(R.id.iv_pm_face);
		Drawable cached = face.getDrawable();
		Thread.sleep(1000); // news1 已下载完
		shadowOf(getMainLooper()).idle();
		// assertSame checks identity: the late news1 result must not replace the cached news2
		// drawable on the reused row.
		assertSame(cached, face.getDrawable());
	}
}
