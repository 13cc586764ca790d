// Stand-in for the SlidingMenu library's SlidingMenu (not available here): a small working replacement.
// The menu (behind view) lies under the content (above view); showMenu slides the content aside on the
// mode's side, leaving the behind offset of it visible, and showContent puts it back. With
// TOUCHMODE_FULLSCREEN a horizontal swipe on the content opens the menu, except on ignored views; when
// open, a swipe back or a tap on the visible content closes it. The fade degree is only kept (no drag).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout behind, above;
	private final List<View> ignored = new ArrayList<View>();
	private final int slop;
	private int mode = LEFT, touchMode, offset, shadowWidth;
	private float fade;
	private Drawable shadow;
	private boolean open, skip;
	private float downX, downY;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		showContent();
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setMode(int mode) {
		this.mode = mode;
		place();
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float fade) {
		this.fade = fade;
	}

	public void setBehindOffsetRes(int resId) {
		offset = getResources().getDimensionPixelSize(resId);
		place();
	}

	public void addIgnoredView(View view) {
		ignored.add(view);
	}

	public void showMenu() {
		open = true;
		place();
	}

	public void showContent() {
		open = false;
		place();
	}

	public void toggle() {
		if (open)
			showContent();
		else
			showMenu();
	}

	// The menu takes the width less the offset on the mode's side; the content moves over by as much.
	private void place() {
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (mode == RIGHT)
			p.leftMargin = offset;
		else
			p.rightMargin = offset;
		behind.setLayoutParams(p);
		behind.setVisibility(open ? VISIBLE : INVISIBLE);
		shift();
	}

	private void shift() {
		int d = open ? getWidth() - offset : 0;
		above.setTranslationX(mode == RIGHT ? -d : d);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		shift();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (open && shadow != null) {
			int x = (int) above.getTranslationX() + (mode == RIGHT ? getWidth() : -shadowWidth);
			shadow.setBounds(x, 0, x + shadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}

	private boolean onIgnored(MotionEvent e) {
		int[] at = new int[2];
		for (View v : ignored) {
			v.getLocationOnScreen(at);
			if (e.getRawX() >= at[0] && e.getRawX() < at[0] + v.getWidth()
					&& e.getRawY() >= at[1] && e.getRawY() < at[1] + v.getHeight())
				return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
			skip = !open && (touchMode != TOUCHMODE_FULLSCREEN || onIgnored(e));
			// a touch on the strip of content left visible beside the open menu is the menu's
			return open && (mode == RIGHT ? downX < offset : downX >= getWidth() - offset);
		}
		float dx = Math.abs(e.getX() - downX);
		return e.getActionMasked() == MotionEvent.ACTION_MOVE && !skip && dx > slop && dx > Math.abs(e.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (skip)
			return false;
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = e.getX() - downX;
			if (Math.abs(dx) <= slop)
				showContent();
			else if ((dx < 0) == (mode == RIGHT))
				showMenu();
			else
				showContent();
		}
		return true;
	}
}
