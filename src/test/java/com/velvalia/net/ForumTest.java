/*
 * Drives the forum screens end to end against the stub server, seeding threads and replies through
 * the publish endpoints and then adjusting the shared store rows directly, so all seeding has to
 * finish before a screen is built. The board screen is opened the way a user reaches it, from the
 * home tab's forum button, and its list is the pull-down view inside the board container. The
 * tests cover the board's paging (pulling up adds the next page of ten, pulling down reloads the
 * first), the 精华, 热门 and reply filters, the board menu, a thread's detail with its newest reply,
 * and replying from both the thread and the all-replies screen with and without login and under
 * server failures. They also cover paging through all replies, and faces in the reply adapter.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Instrumentation;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.adapter.ForumCommentAdapter;
import com.velvalia.net.utils.GetConnParams;
import com.velvalia.net.view.PullDownLinearLayout;

/** The forum jobs: boards and filters, a thread, replying, all replies. */
public class ForumTest extends AppHarness {

	/** Member 1 (zhangsan) posts n threads "帖子1".. on board fid, each one a minute older than the next. */
	void threads(String fid, int n) throws Exception {
		// Registering first makes member 1 exist before threads are published as userid 1.
		register("zhangsan", "abc12345", "13800138000");
		for (int i = 1; i <= n; i++)
			post("forumServlet?key=publishForum", "userid", "1", "fid", fid, "title", "帖子" + i, "content", "内容" + i);
		// Sets each thread's timestamp from its id, in minutes before now: id 3 gets now − 180 s
		// and id 11 gets now − 660 s, so the lowest id is the newest unless a test backdates it
		// further.
		for (Map<String, String> t : store.threads)
			t.put("dateline", "" + (System.currentTimeMillis() / 1000 - 60 * Long.parseLong(t.get("id"))));
	}

	/**
	 * Publishes a reply as member 1 to thread tid, so member 1 must already be registered, which
	 * threads() does.
	 */
	static void reply(String tid, String text) throws Exception {
		post("forumServlet?key=publishForumComment", "tid", tid, "userid", "1", "username", "zhangsan", "message", text);
	}

	/**
	 * The board screen is built from the intent MainActivity actually started, so its extras are
	 * the ones the home button sends.
	 */
	static ForumActivity openForum() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_home_forum).performClick();
		return Robolectric.buildActivity(ForumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The list of the board shown, once it holds n rows. */
	static ListView rows(ForumActivity f, final int n) throws Exception {
		// Running pending main-thread work first lets the board screen attach its list before it
		// is looked up.
		shadowOf(getMainLooper()).idle();
		// The list is looked up anew on each call from the container's first child, so after a
		// filter change the caller gets whatever pull-down view the container now holds.
		final ListView lv = ((PullDownLinearLayout) ((ViewGroup) f.findViewById(R.id.linear_forum)).getChildAt(0)).getListView();
		waitFor(() -> items(lv) == n);
		return lv;
	}

	/** Counts the changes that the adapter on lv reports to the list. */
	static int[] told(ListView lv) {
		// A one-element array lets the anonymous observer bump a counter that the caller reads
		// after later actions.
		final int[] n = { 0 };
		// Only the adapter set at this moment is observed; if the screen swapped in a new adapter,
		// its changes would not be counted, so the counts of 1 and 2 below show that the same
		// adapter was notified.
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				n[0]++;
			}
		});
		return n;
	}

	@Test
	public void teahouseFiltersRefreshAndMore() throws Exception {
		// Eleven threads fill one page of ten plus one row.
		threads("76", 11);
		// Thread 1 becomes the only digest thread and is ten days old, so on the newest-first page
		// it drops to the end: row 0 is 帖子2 and 帖子1 only shows as row 10 after the next page
		// loads.
		store.threads.get(0).put("digest", "1");
		store.threads.get(0).put("dateline", "" + (System.currentTimeMillis() / 1000 - 10 * 86400));
		ForumActivity f = openForum();
		assertEquals("茶社", ((TextView) f.findViewById(R.id.tv_forum_title)).getText().toString());
		final ListView lv = rows(f, 10);
		assertEquals("帖子2", text(lv, 0, R.id.tv_forum_home_subject));
		int[] told = told(lv);
		pull(lv, false);
		waitFor(() -> items(lv) == 11);
		assertEquals(1, told[0]); // 列表上的适配器通知了列表
		assertEquals("帖子1", text(lv, 10, R.id.tv_forum_home_subject));
		// Thread 3 is the second row (index 1), after 帖子2, so its reply count is read from child 1
		// after the refresh.
		reply("3", "顶");
		pull(lv, true);
		waitFor(() -> items(lv) == 10);
		// One notification for the next page and one for the pull-down refresh.
		assertEquals(2, told[0]);
		assertEquals("跟帖: 1", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_forum_home_reply)).getText().toString());

		f.findViewById(R.id.cb_forum_jinghua).performClick();
		// With 精华 checked, only the digest thread is left.
		assertEquals("帖子1", text(rows(f, 1), 0, R.id.tv_forum_home_subject));
		f.findViewById(R.id.btn_forum_remen).performClick();
		// The 热门 choices are in the most recent popup window; position 1 is the one labelled 三天内.
		ListView remen = (ListView) shadowOf(f.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_remen);
		remen.performItemClick(null, 1, 1);
		assertEquals("三天内", ((Button) f.findViewById(R.id.btn_forum_remen)).getText().toString());
		// 精华 is still checked and the only digest thread is ten days old, so the three-day window
		// leaves no rows.
		rows(f, 0);
		f.findViewById(R.id.cb_forum_jinghua).performClick();
		f.findViewById(R.id.cb_forum_reply).performClick();
		// With 精华 off and the reply filter on, thread 3 is the only one with a reply, and it falls
		// within three days.
		ListView one = rows(f, 1);
		assertEquals("帖子3", text(one, 0, R.id.tv_forum_home_subject));
		one.performItemClick(one.getChildAt(0), 0, 0);
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(ForumDetailActivity.class.getName(), i.getComponent().getClassName());
		// The detail screen gets the thread id as a string extra.
		assertEquals("3", i.getStringExtra("forumid"));
	}

	@Test
	public void boardsThroughTheMenu() throws Exception {
		threads("76", 11);
		// The single thread on board 77 is the one the 蔬菜 menu entry lists.
		post("forumServlet?key=publishForum", "userid", "1", "fid", "77", "title", "白菜好卖", "content", "是的");
		ForumActivity f = openForum();
		View toggle = f.findViewById(R.id.btn_forum_toggle);
		// The toggle flips the menu's visibility on each click; the third click reopens it so a
		// board can be picked, and picking one closes it.
		toggle.performClick();
		assertTrue(shown(f.findViewById(R.id.rg_forum_menu)));
		toggle.performClick();
		assertFalse(shown(f.findViewById(R.id.rg_forum_menu)));
		toggle.performClick();
		f.findViewById(R.id.rb_forum_menu_shucai).performClick();
		assertFalse(shown(f.findViewById(R.id.rg_forum_menu)));
		// Board lists use the column row layout, so the subject is read from
		// tv_forum_column_subject.
		assertEquals("白菜好卖", text(rows(f, 1), 0, R.id.tv_forum_column_subject));
		assertEquals("蔬菜", ((TextView) f.findViewById(R.id.tv_forum_title)).getText().toString());

		f.findViewById(R.id.btn_forum_toggle).performClick();
		f.findViewById(R.id.rb_forum_menu_shuiguo).performClick();
		final ListView lv = rows(f, 10);
		int[] told = told(lv);
		pull(lv, false);
		waitFor(() -> items(lv) == 11);
		assertEquals(1, told[0]); // 列表上的适配器通知了列表
		// Row 10 holds 帖子11, the oldest thread after backdating by id.
		assertEquals("帖子11", text(lv, 10, R.id.tv_forum_column_subject));
		pull(lv, true);
		waitFor(() -> items(lv) == 10);
		assertEquals(2, told[0]);
	}

	@Test
	public void threadWithNewestReply() throws Exception {
		threads("76", 1);
		reply("1", "第一");
		reply("1", "第二");
		ForumDetailActivity d = Robolectric.buildActivity(ForumDetailActivity.class,
				new Intent().putExtra("forumid", "1").putExtra("click", "5").putExtra("face", "")).setup().get();
		final Button all = (Button) d.findViewById(R.id.btn_forum_detail_all_post);
		waitForText(all, "共有2条回复");
		assertEquals("帖子1", ((TextView) d.findViewById(R.id.tv_forum_detail_title)).getText().toString());
		assertEquals("zhangsan", ((TextView) d.findViewById(R.id.tv_forum_detail_writer)).getText().toString());
		// The screen shows the passed count plus one: 5 becomes 点击:6.
		assertEquals("点击:6", ((TextView) d.findViewById(R.id.tv_forum_detail_click)).getText().toString());
		assertEquals("内容1", ((TextView) d.findViewById(R.id.tv_forum_detail_msg)).getText().toString());
		final ListView newest = (ListView) d.findViewById(R.id.list_forum_detail);
		// The detail list shows only the newest reply.
		waitFor(() -> newest.getChildCount() == 1);
		assertFalse(shown(d.findViewById(R.id.relative_forum_detail_waiting)));
		assertEquals("第二", ((TextView) newest.getChildAt(0).findViewById(R.id.tv_forum_comment_content)).getText().toString());
		// The floor label counts replies from the first: the second reply is 2楼.
		assertEquals("2楼: ", ((TextView) newest.getChildAt(0).findViewById(R.id.tv_forum_comment_index)).getText().toString());
	}

	@Test
	public void replyFromThreadAndFromAllReplies() throws Exception {
		threads("76", 1);
		reply("1", "第一");
		Robolectric.buildActivity(MainActivity.class).setup();
		new Instrumentation().setInTouchMode(true); // 如在手机上
		ForumDetailActivity d = Robolectric.buildActivity(ForumDetailActivity.class,
				new Intent().putExtra("forumid", "1").putExtra("click", "0").putExtra("face", "")).setup().get();
		final Button all = (Button) d.findViewById(R.id.btn_forum_detail_all_post);
		waitForText(all, "共有1条回复");
		all.performClick();
		ForumCommentListActivity l = Robolectric.buildActivity(ForumCommentListActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		// The same checks run on the thread screen and the all-replies screen; each pair holds the
		// edit box and the send button, and the edit id picks the activity.
		for (int[] ids : new int[][] { { R.id.et_forum_detail_comment, R.id.btn_forum_detail_comment },
				{ R.id.et_forum_comment_list, R.id.btn_forum_comment_list } }) {
			android.app.Activity a = ids[0] == R.id.et_forum_detail_comment ? d : l;
			a.findViewById(ids[1]).performClick();
			// An empty box is refused before any login check.
			assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
			type(a, (TextView) a.findViewById(ids[0]), "说得好");
			// Typing alone already raises the login prompt.
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			// Resetting toasts shows that the next prompt comes from the click, not from the
			// earlier typing.
			ShadowToast.reset();
			a.findViewById(ids[1]).performClick();
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		}

		loginThroughApp("zhangsan", "abc12345");
		// 90000 s is 25 hours, more than one day back.
		store.posts.get(0).put("dateline", "" + (System.currentTimeMillis() / 1000 - 90000)); // 今天尚未跟帖
		d.findViewById(R.id.btn_forum_detail_comment).performClick();
		waitForText(all, "共有2条回复");
		// The success popup also mentions the 小豆 reward.
		waitFor(() -> PublishTest.has(PublishTest.popup(d), "发表跟帖成功") && PublishTest.has(PublishTest.popup(d), "小豆"));
		ListView newest = (ListView) d.findViewById(R.id.list_forum_detail);
		assertEquals("说得好", ((TextView) newest.getChildAt(0).findViewById(R.id.tv_forum_comment_content)).getText().toString());
		ShadowToast.reset();
		l.findViewById(R.id.btn_forum_comment_list).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		// The store holds the first reply plus one from each screen.
		assertEquals(3, store.posts.size());
		assertEquals("说得好", store.posts.get(2).get("message"));

		// Under both failing statuses each screen shows 发布失败 and keeps the typed text in the box,
		// and neither the count on the button nor the store grows.
		for (int status : new int[] { 500, 0 }) { // 服务器出错、连接断开
			answer("key=publishForumComment", status, "");
			for (int[] ids : new int[][] { { R.id.et_forum_detail_comment, R.id.btn_forum_detail_comment },
					{ R.id.et_forum_comment_list, R.id.btn_forum_comment_list } }) {
				android.app.Activity a = ids[0] == R.id.et_forum_detail_comment ? d : l;
				type(a, (TextView) a.findViewById(ids[0]), "再说一句");
				ShadowToast.reset();
				a.findViewById(ids[1]).performClick();
				waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
				assertEquals("再说一句", ((TextView) a.findViewById(ids[0])).getText().toString());
			}
		}
		assertEquals("共有2条回复", all.getText().toString());
		assertEquals(3, store.posts.size());
	}

	@Test
	public void allRepliesWithPaging() throws Exception {
		threads("76", 1);
		// Eleven replies are one page of ten plus one.
		for (int i = 1; i <= 11; i++)
			reply("1", "回复" + i);
		ForumDetailActivity d = Robolectric.buildActivity(ForumDetailActivity.class,
				new Intent().putExtra("forumid", "1").putExtra("click", "0").putExtra("face", "")).setup().get();
		final Button all = (Button) d.findViewById(R.id.btn_forum_detail_all_post);
		waitForText(all, "共有11条回复");
		all.performClick();
		ForumCommentListActivity l = Robolectric.buildActivity(ForumCommentListActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		final ListView lv = ((PullDownLinearLayout) l.findViewById(R.id.pulldown_forum_comment_list)).getListView();
		waitFor(() -> items(lv) == 10);
		// All replies are listed oldest first, starting at floor 1.
		assertEquals("1楼: ", text(lv, 0, R.id.tv_forum_comment_index));
		assertEquals("回复1", text(lv, 0, R.id.tv_forum_comment_content));
		pull(lv, false);
		waitFor(() -> items(lv) == 11);
		assertEquals("回复11", text(lv, 10, R.id.tv_forum_comment_content));
		// Reply 12 is added before pulling down; the refresh shows the first page of ten again, so
		// the new reply does not take row 0.
		reply("1", "回复12");
		pull(lv, true);
		waitFor(() -> items(lv) == 10);
		assertEquals("回复1", text(lv, 0, R.id.tv_forum_comment_content));
	}

	@Test
	public void threadThatFailsToLoad() throws Exception {
		// The failing answer is set before the screen is built, so its first detail load fails.
		answer("key=getForumDetail", 500, "");
		ForumDetailActivity d = Robolectric.buildActivity(ForumDetailActivity.class,
				new Intent().putExtra("forumid", "1").putExtra("click", "0").putExtra("face", "")).setup().get();
		waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(d.findViewById(R.id.relative_forum_detail_waiting)));
	}

	@Test
	public void replyOfAMemberWithoutFace() throws Exception {
		threads("76", 1);
		reply("1", "第一");
		// The canned row ends in an empty face field; both the thread screen and the all-replies
		// screen must still list the reply.
		answer("key=getLatestComment", 200, "1===zhangsan===1700000000===第一===1==="); // 末字段（头像）为空
		ForumDetailActivity d = Robolectric.buildActivity(ForumDetailActivity.class,
				new Intent().putExtra("forumid", "1").putExtra("click", "0").putExtra("face", "")).setup().get();
		final ListView newest = (ListView) d.findViewById(R.id.list_forum_detail);
		waitFor(() -> newest.getChildCount() == 1);
		d.findViewById(R.id.btn_forum_detail_all_post).performClick();
		ForumCommentListActivity l = Robolectric.buildActivity(ForumCommentListActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		final ListView lv = ((PullDownLinearLayout) l.findViewById(R.id.pulldown_forum_comment_list)).getListView();
		waitFor(() -> items(lv) == 1);
		assertEquals("第一", text(lv, 0, R.id.tv_forum_comment_content));
	}

	@Test
	public void repliesShowTheirOwnFaces() throws Exception {
		// The rows carry the keys the adapter reads, each with its own face image on the server.
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			HashMap<String, String> m = new HashMap<>();
			m.put("index", "" + i);
			m.put("name", "会员" + i);
			m.put("date", "");
			m.put("content", "回复" + i);
			m.put("face", GetConnParams.getConnUri() + "/img/news" + i + ".png");
			rows.add(m);
		}
		ForumCommentAdapter a = new ForumCommentAdapter(RuntimeEnvironment.getApplication(), rows, null);
		final ImageView[] faces = new ImageView[2];
		// Both rows are created before either face has downloaded; the wait then checks that each
		// image view leaves the default drawable, so a finished download lands in its own row's
		// view.
		for (int i = 0; i < 2; i++) // 两行的头像都还在下载
			faces[i] = (ImageView) a.getView(i, null, null).findViewById(R.id.iv_forum_comment_face);
		waitFor(() -> shadowOf(faces[0].getDrawable()).getCreatedFromResId() != R.drawable.iv_face_default
				&& shadowOf(faces[1].getDrawable()).getCreatedFromResId() != R.drawable.iv_face_default);
	}
}
