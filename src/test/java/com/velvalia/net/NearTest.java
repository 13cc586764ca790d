/*
 * Tests of the nearby-members screen, opened from the settings tab. A guest is refused with a
 * toast. For a logged-in member, the screen waits for a first position from the shadow
 * LocationManager, then lists the members who logged in with coordinates, each with a distance.
 * The second test checks that a destroyed screen gets no position and that a stubbed member record
 * still renders.
 */
package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvalia.net.view.PullDownLinearLayout;

/** Nearby users, loaded at the first position the device reports. */
public class NearTest extends AppHarness {

	static ActivityController<NearActivity> openNear(MainActivity main) {
		main.findViewById(R.id.title_setting_page).performClick();
		shadowOf(getMainLooper()).idle();
		// The path is the same as the message list's, through the 附近的人 entry.
		clickText(main, "附近的人");
		return Robolectric.buildActivity(NearActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The device's last known position: 23.1, 113.3. */
	static void locate() {
		Location here = new Location("gps");
		here.setLatitude(23.1);
		here.setLongitude(113.3);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the fix is set, so the screen can read gps as its source.
		shadowOf(lm).setProviderEnabled("gps", true);
		shadowOf(lm).setLastKnownLocation("gps", here);
	}

	static ListView list(NearActivity a) {
		// The ListView sits inside the PullDownLinearLayout that is the first child of
		// linear_near.
		return ((PullDownLinearLayout) ((LinearLayout) a.findViewById(R.id.linear_near)).getChildAt(0)).getListView();
	}

	@Test
	public void membersNearTheFirstPositionWithTheirDistance() throws Exception {
		register("zhangsan", "abc12345", "13800138000");
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		guest.findViewById(R.id.title_setting_page).performClick();
		shadowOf(getMainLooper()).idle();
		clickText(guest, "附近的人");
		assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());
		// A refused guest gets a toast and no next activity at all.
		assertNull(shadowOf(guest).getNextStartedActivity());

		MainActivity main = loginThroughApp("zhangsan", "abc12345");
		ActivityController<NearActivity> c = openNear(main);
		final NearActivity a = c.get();
		shadowOf(getMainLooper()).idle();
		assertFalse(a.findViewById(R.id.tv_near_none).isShown()); // 尚无位置，不取列表
		locate();
		// Advances the main looper's clock by five seconds, so delayed work waiting for the
		// position can run.
		shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		waitFor(() -> a.findViewById(R.id.tv_near_none).isShown()); // 附近只有自己
		// Full teardown, so the next openNear starts a fresh screen.
		c.pause().stop().destroy();

		register("lisi", "abc12345", "13800138001");
		register("wangwu", "abc12345", "13800138002");
		// lisi and wangwu log in 0.01° and 0.1° north of the fix at the same longitude. One degree
		// of latitude is about 111 km, so they show as 1111 m and 11118 m, nearest first.
		post("userServlet?key=login", "userid", "lisi", "pwd", "abc12345", "lat", "23.11", "lng", "113.3");
		post("userServlet?key=login", "userid", "wangwu", "pwd", "abc12345", "lat", "23.2", "lng", "113.3");
		final ListView lv = list(openNear(main).get());
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("lisi", text(lv, 0, R.id.tv_near_name));
		assertEquals("【农产品经纪人】", text(lv, 0, R.id.tv_near_type));
		assertEquals("苹果香蕉", text(lv, 0, R.id.tv_near_info));
		assertEquals("1111米", text(lv, 0, R.id.tv_near_distance));
		assertEquals("wangwu", text(lv, 1, R.id.tv_near_name));
		assertEquals("11118米", text(lv, 1, R.id.tv_near_distance));
	}

	@Test
	public void aClosedScreenHearsNoPositionAndAMemberWithoutFaceShows() throws Exception {
		// This screen is built and destroyed before any position exists. Its latitude must stay at
		// 0 after locate() below.
		NearActivity gone = Robolectric.buildActivity(NearActivity.class).setup().pause().stop().destroy().get();
		// A single member record answers the nearby query for this test, and the new screen must
		// still list it.
		answer("key=getUserNear", 200, "5===农产品经纪人===lisi===男===苹果香蕉===1===13800138001===1700000000===113.3===23.11===");
		locate();
		final ListView lv = list(Robolectric.buildActivity(NearActivity.class).setup().get());
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("lisi", text(lv, 0, R.id.tv_near_name));
		assertEquals(0, gone.latitude, 0); // 已关闭的界面不再收到定位
	}
}
