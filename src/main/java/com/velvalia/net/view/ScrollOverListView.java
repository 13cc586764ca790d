/*
 * Watches vertical finger movement on a ListView and offers every down, move and up to one
 * listener first, then on moves a pull past the top or past the end. onTouchEvent keeps the last
 * raw Y between events, and any listener method that returns true swallows the event; otherwise
 * the list scrolls as usual. setBottomPosition widens the end check to the last few rows.
 */
package com.velvalia.net.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 能告诉监听者“已到顶部还在下拉”或“已到底部还在上拉”的 ListView。
 * 监听方法返回 true 表示事件已处理，列表不再滚动。delta 为本次手指移动的距离，向上为负。
 */
public class ScrollOverListView extends ListView {
	private int mLastY;
	// 最后几行可见即算到底部
	private int mBottomPosition;
	/**
	 * The default listener declines everything, so the list acts as a plain ListView until one is
	 * set.
	 */
	private OnScrollOverListener mOnScrollOverListener = new OnScrollOverListener() {
		public boolean onListViewTopAndPullDown(int delta) {
			return false;
		}

		public boolean onListViewBottomAndPullUp(int delta) {
			return false;
		}

		public boolean onMotionDown(MotionEvent ev) {
			return false;
		}

		public boolean onMotionMove(MotionEvent ev, int delta) {
			return false;
		}

		public boolean onMotionUp(MotionEvent ev) {
			return false;
		}
	};

	public ScrollOverListView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			if (mOnScrollOverListener.onMotionDown(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw Y is updated on each move, so delta is the step since the previous event: from
			// 300 to 320 gives +20, a pull down.
			int delta = y - mLastY;
			mLastY = y;
			if (mOnScrollOverListener.onMotionMove(ev, delta)) {
				return true;
			}
			int count = getChildCount();
			// With no child views there is no first or last row to test, so the edge checks are
			// skipped.
			if (count == 0) {
				break;
			}
			View first = getChildAt(0);
			View last = getChildAt(count - 1);
			if (delta > 0 && getFirstVisiblePosition() == 0 && first.getTop() >= getListPaddingTop()
					&& mOnScrollOverListener.onListViewTopAndPullDown(delta)) {
				return true;
			}
			// With 20 rows and a bottom position of 2, a last visible index from 18 counts, but
			// the last child's bottom must also sit inside the padding.
			if (delta < 0 && getLastVisiblePosition() >= getCount() - mBottomPosition
					&& last.getBottom() <= getHeight() - getListPaddingBottom()
					&& mOnScrollOverListener.onListViewBottomAndPullUp(delta)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture is reported to the listener as an up.
		case MotionEvent.ACTION_CANCEL:
			if (mOnScrollOverListener.onMotionUp(ev)) {
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void setBottomPosition(int index) {
		mBottomPosition = index;
	}

	public void setOnScrollOverListener(OnScrollOverListener onScrollOverListener) {
		mOnScrollOverListener = onScrollOverListener;
	}

	public interface OnScrollOverListener {
		boolean onListViewTopAndPullDown(int delta);

		boolean onListViewBottomAndPullUp(int delta);

		boolean onMotionDown(MotionEvent ev);

		boolean onMotionMove(MotionEvent ev, int delta);

		boolean onMotionUp(MotionEvent ev);
	}
}
