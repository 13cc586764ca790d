/*
 * Exercises two custom views under Robolectric by feeding them hand-built touch events:
 * PullDownLinearLayout's list must ask its listener for more rows only for an upward drag at the
 * bottom, and only once per load. PagerScrollView must decide afresh, on each ACTION_DOWN, whether
 * a gesture is a vertical scroll.
 */
package com.velvalia.net.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullDownLinearLayoutTest {
	/**
	 * Counts onMore calls; it is a field because the anonymous listener cannot change a local
	 * variable.
	 */
	private int more;

	@Test
	public void asksForMoreWhenPulledUpAtTheBottomOnly() {
		PullDownLinearLayout pull = new PullDownLinearLayout(RuntimeEnvironment.getApplication());
		// Fifty rows run past the 800 px height laid out below, so the top and the bottom of the
		// list differ.
		String[] rows = new String[50];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		ListView list = pull.getListView();
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		pull.enableAutoFetchMore(true, 1);
		pull.setOnPullDownListener(new PullDownLinearLayout.OnPullDownListener() {
			public void onRefresh() {
			}

			public void onMore() {
				more++;
			}
		});
		layout(pull);
		// Idling the main looper runs whatever the load notice posted before the layout that
		// follows.
		pull.notifyDidLoad();
		shadowOf(getMainLooper()).idle();
		layout(pull);
		assertEquals(1, list.getFooterViewsCount());

		pullUp(list);
		assertEquals(0, more); // 在顶部上拉不加载

		// getCount includes the footer, so this selects the last position; the layout applies the
		// selection before the drag.
		list.setSelection(list.getCount() - 1);
		layout(pull);
		pullUp(list);
		assertEquals(1, more);
		pullUp(list);
		assertEquals(1, more); // 加载中不重复请求
		// Ending the load and idling the looper lets the next drag ask again, which raises the
		// count to 2.
		pull.notifyDidMore();
		shadowOf(getMainLooper()).idle();
		pullUp(list);
		assertEquals(2, more);
	}

	/**
	 * Gives the view a fixed 480×800 size at the origin, so a ListView has rows on screen to
	 * scroll.
	 */
	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	// 手指从 y=600 向上移 60 px 后抬起
	private static void pullUp(ListView list) {
		// All three events share one down and event time, and x stays 240, so only y changes.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { 600, 540, 540 };
		for (int i = 0; i < 3; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t, actions[i], 240, ys[i], 0);
			list.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void pagerScrollViewJudgesEachGestureAfresh() {
		PagerScrollView scroll = new PagerScrollView(RuntimeEnvironment.getApplication(), null);
		View tall = new View(RuntimeEnvironment.getApplication());
		// A 2000 px child in an 800 px frame leaves the scroll view room to scroll vertically.
		tall.setMinimumHeight(2000);
		scroll.addView(tall);
		layout(scroll);
		// 横划交给子视图，抬起事件不再经过这里
		assertFalse(intercepts(scroll, MotionEvent.ACTION_DOWN, 100, 400));
		// The move from (100,400) to (400,370) gives dx 300 against dy 30, so it counts as
		// horizontal.
		assertFalse(intercepts(scroll, MotionEvent.ACTION_MOVE, 400, 370));
		// 下一次竖划照常滚动
		assertFalse(intercepts(scroll, MotionEvent.ACTION_DOWN, 400, 370));
		// From (400,370) to (400,270), dy is 100 and dx is 0, so the scroll view takes the
		// gesture.
		assertTrue(intercepts(scroll, MotionEvent.ACTION_MOVE, 400, 270));
	}

	/**
	 * Calls onInterceptTouchEvent directly, so only this view's own decision is tested, not its
	 * children's.
	 */
	private static boolean intercepts(PagerScrollView v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		boolean taken = v.onInterceptTouchEvent(ev);
		ev.recycle();
		return taken;
	}
}
