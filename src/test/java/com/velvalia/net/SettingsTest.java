/*
 * Tests the settings tab and quitting. Each test gets MainActivity either by logging in through
 * the app or by building it directly. Helpers switch to the settings tab, find buttons by their
 * visible text, and read which activity a click started. Tests cover logging out, the nearby and
 * message screens, the version screen, and the update offer at start. The quit test pushes Back
 * twice and confirms only the second dialog.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

/** The settings tab's buttons (update, version, nearby, messages, log out) and quitting with Back. */
public class SettingsTest extends AppHarness {

	static View find(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the string, ignoring case, and only
		// descends into visible children, so the settings tab must be showing; the first match is
		// returned, or null.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Returns the same activity so calls can be chained.
	 */
	static MainActivity settings(MainActivity main) {
		main.findViewById(R.id.title_setting_page).performClick();
		shadowOf(getMainLooper()).idle();
		return main;
	}

	static String opened(Activity a) {
		// Consumes the next started intent and throws if no activity was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void logsOut() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		assertTrue(shown(main.findViewById(R.id.rg_manage)));
		find(settings(main), "退出登录").performClick();
		waitForDialog("是否确定退出？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Logging out clears the static username and the login preferences, and returns to the
		// home tab with its news list.
		assertEquals("", MainActivity.loginedUsername);
		assertTrue(MainActivity.LoginSP.getAll().isEmpty());
		assertTrue(((RadioButton) main.findViewById(R.id.title_home_page)).isChecked());
		assertTrue(shown(main.findViewById(R.id.lv_home_news)));
		find(settings(main), "退出登录").performClick();
		// A second logout while logged out only shows a toast.
		assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reachesNearbyAndMessagesWhenLoggedIn() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		MainActivity main = settings(loginThroughApp("zhangsan", "abc12345"));
		find(main, "附近的人").performClick();
		assertEquals(NearActivity.class.getName(), opened(main));
		find(main, "我的消息").performClick();
		assertEquals(MessageListActivity.class.getName(), opened(main));
	}

	@Test
	public void showsVersionScreen() throws Exception {
		MainActivity main = settings(Robolectric.buildActivity(MainActivity.class).setup().get());
		find(main, "版本信息").performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		Activity version = Robolectric.buildActivity(ShowVersionActivity.class, i).setup().get();
		assertTrue(shown(find(version, "版本 1.0")));
	}

	@Test
	public void offersNewerVersionAtStartElseUpToDate() throws Exception {
		// The store now advertises version code 2, named "1.1", as the newest version.
		store.versionCode = 2;
		store.versionName = "1.1";
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Moves the main looper clock forward two seconds so work the activity delayed at start
		// can run.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitForDialog("发现新版本 1.1，是否下载更新？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent is an APK install, and its file must hold the same bytes as the
		// stored APK.
		assertArrayEquals(store.files.get("/apk/" + store.apk), Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// Lowering the advertised code to 1 makes the manual check report that the app is up to
		// date.
		store.versionCode = 1;
		find(settings(main), "检查更新").performClick();
		waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void quitsOnlyOnConfirm() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cancel comes first: the activity must survive it, so the same activity can open the
		// dialog again and be confirmed.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			// A Back press is a down and an up event; the activity must not finish until the
			// dialog answers.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(getMainLooper()).idle();
			assertFalse(main.isFinishing());
			waitForDialog("确定要退出吗？").getButton(button).performClick();
			shadowOf(getMainLooper()).idle();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, main.isFinishing());
		}
	}
}
