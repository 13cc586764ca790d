/*
 * Vertical scroll view that takes over a touch gesture only while the gesture moves mainly
 * vertically, so sideways swipes reach its children.
 */
package com.velvalia.net.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PagerScrollView extends ScrollView {
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    private boolean canScroll = true;

    public PagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new YScrollDetector());
    }

    // Intercepts only when the scroll gesture is mainly vertical
    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
		// Finger down starts a gesture, so each gesture is judged afresh.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			canScroll = true;
		}
        // Intercepts only when the ScrollView itself would and the detector reports a scroll;
        // because of the short-circuit, the detector sees an event only once the first test has
        // passed.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    /**
     * Judges each scroll step by comparing the vertical and horizontal distances.
     */
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	// Once a step moves more sideways than vertically, the flag stays false until the next
        	// finger down, so the gesture is not taken back.
        	if(canScroll){
        		if(Math.abs(distanceY) >= Math.abs(distanceX)){
	            	canScroll = true;
	            }else{
	            	canScroll = false;
	            }
        	}
            return canScroll;
        }

    }

}
