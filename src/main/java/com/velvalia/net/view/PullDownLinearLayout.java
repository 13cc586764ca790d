/*
 * Stacks a pull-down header above a ScrollOverListView and turns the list's edge and touch
 * callbacks into pull-to-refresh and load-more. While the list is at the top, drags grow the
 * header; on release, a Timer shrinks it step by step either to zero or to the refresh height,
 * where onRefresh fires. Timer tasks never touch views: they update mHeaderIncremental and post
 * messages to mUIHandler, which applies the header changes. The owner reports completion through
 * the notify methods, which clear the busy flags and restore the header and footer.
 */
package com.velvalia.net.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.net.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PullDownLinearLayout extends LinearLayout implements ScrollOverListView.OnScrollOverListener {
    private static final String TAG = "PullDownView";
    /**
     * Raw-Y pixels the finger must travel from the down point before onMotionMove changes the
     * header.
     */
    private static final int START_PULL_DEVIATION = 50;
    /**
     * Used both as the pixels removed per timer step and as the timer period in milliseconds.
     */
    private static final int AUTO_INCREMENTAL = 10;
    /**
     * Header height at which a release triggers a refresh, and the height the header holds while
     * refreshing.
     */
    private static final int DEFAULT_HEADER_VIEW_HEIGHT = 105;
    private static final int HEADER_VIEW_STATE_IDLE = 0;
    private static final int HEADER_VIEW_STATE_NOT_OVER_HEIGHT = 1;
    private static final int HEADER_VIEW_STATE_OVER_HEIGHT = 2;
    private static final int WHAT_DID_LOAD_DATA = 1;
    private static final int WHAT_ON_REFRESH = 2;
    private static final int WHAT_DID_REFRESH = 3;
    private static final int WHAT_SET_HEADER_HEIGHT = 4;
    private static final int WHAT_DID_MORE = 5;
    private static final int WHAT_DID_DONE = 6;
    private View mHeaderView;
    private ScrollOverListView mListView;
    private LinearLayout.LayoutParams mHeaderViewParams;
    private ImageView mHeaderArrowView;
    private TextView mHeaderTextView;
    private TextView mHeaderViewDateView;
    private View mHeaderLoadingView;
    private RotateAnimation mRotateOTo180Animation;
    private RotateAnimation mRotate180To0Animation;
    private TextView mFooterTextView;
    private View mFooterLoadingView;
    private View mFooterView;
    private boolean mEnableAutoFetchMore;
    private boolean mIsDown;
    private boolean mIsPullUpDone;
    private boolean mIsFetchMoreing;
    private boolean mIsRefreshing;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private int mHeaderViewState = HEADER_VIEW_STATE_IDLE;
    /**
     * Current header height as the pull logic tracks it; it is written by the UI callbacks and by
     * timer threads, and reaches the view only through setHeaderHeight.
     */
    private int mHeaderIncremental;

    private float mMotionDownLastY;
    /**
     * Created without a looper argument, so it runs on the thread that constructs the view; every
     * view change from the timer tasks arrives here as a message.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_DID_LOAD_DATA:
                mHeaderViewParams.height = 0;
                mHeaderLoadingView.setVisibility(View.GONE);
                mHeaderTextView.setText("下拉可以刷新"); 
                // mHeaderViewDateView is only looked up here, so the refresh case below relies on
                // notifyDidLoad having been handled first.
                mHeaderViewDateView = (TextView)mHeaderView.findViewById(R.id.pulldown_header_date);
                mHeaderViewDateView.setVisibility(View.VISIBLE);
                mHeaderViewDateView.setText("更新于：" + dateFormat.format(new Date(System.currentTimeMillis())));
                mHeaderArrowView.setVisibility(View.VISIBLE);
                showFooterView();
                mFooterLoadingView.setVisibility(View.GONE);
                break;
            // Ends a refresh: clears the busy flag so a new pull can start, resets the state to
            // idle, and collapses the header at once.
            case WHAT_DID_REFRESH:
                mIsRefreshing = false;
                mHeaderViewState = HEADER_VIEW_STATE_IDLE;
                mHeaderArrowView.setVisibility(View.VISIBLE);
                mHeaderLoadingView.setVisibility(View.GONE);
                mHeaderViewDateView.setText("更新于：" + dateFormat.format(new Date(System.currentTimeMillis())));
                setHeaderHeight(0);
                showFooterView();
                break;
            case WHAT_DID_MORE:
                mIsFetchMoreing = false;
                mFooterLoadingView.setVisibility(View.GONE);
                mFooterTextView.setText("上拉查看更多");
                break;
            case WHAT_DID_DONE:
                mIsFetchMoreing = false;
                mFooterLoadingView.setVisibility(View.GONE);
                mFooterTextView.setText("全部加载完毕");
                break;
            // The arrow gives way to the spinner before the listener is called, on the handler's
            // thread.
            case WHAT_ON_REFRESH:
                mHeaderArrowView.clearAnimation();
                mHeaderArrowView.setVisibility(View.INVISIBLE);
                mHeaderLoadingView.setVisibility(View.VISIBLE);
                mOnPullDownListener.onRefresh();
                break;
            // Timer tasks send this after changing mHeaderIncremental; applying it here keeps
            // layout changes on the handler's thread.
            case WHAT_SET_HEADER_HEIGHT:
                setHeaderHeight(mHeaderIncremental);
                break;
            default:
                break;
            }
        }

    };

    public PullDownLinearLayout(Context context) {
        super(context);
        initHeaderViewAndFooterViewAndListView(context);
    }

    public PullDownLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeaderViewAndFooterViewAndListView(context);
    }

    /**
     * The notify methods only post to mUIHandler, so the UI updates they cause run on its thread.
     */
    public void notifyDidLoad() {
        mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
    }

    public void notifyDidRefresh() {
        mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH);
    }

    public void notifyDidDone() {
        mUIHandler.sendEmptyMessage(WHAT_DID_DONE);
    }

    public void notifyDidMore() {
        mUIHandler.sendEmptyMessage(WHAT_DID_MORE);
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Enabling passes index to the list's setBottomPosition and shows the footer spinner;
     * disabling leaves the footer as a tap target with the spinner hidden.
     */
    public void enableAutoFetchMore(boolean enable, int index) {
        if (enable) {
            mListView.setBottomPosition(index);
            mFooterLoadingView.setVisibility(View.VISIBLE);
        } else {
            mFooterTextView.setText("更多");
            mFooterLoadingView.setVisibility(View.GONE);
        }
        mEnableAutoFetchMore = enable;
    }

    private void initHeaderViewAndFooterViewAndListView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.pulldown_header, null);
        mHeaderViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The header goes in at index 0, so it sits above the list that is added later.
        addView(mHeaderView, 0, mHeaderViewParams);
        mHeaderTextView = (TextView)mHeaderView.findViewById(R.id.pulldown_header_text);
        mHeaderArrowView = (ImageView)mHeaderView.findViewById(R.id.pulldown_header_arrow);
        mHeaderLoadingView = mHeaderView.findViewById(R.id.pulldown_header_loading);
        // The arrow turns about its centre in 250 ms and keeps its end angle, so it stays turned
        // until the reverse animation runs.
        mRotateOTo180Animation = new RotateAnimation(0F, 180F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        mRotateOTo180Animation.setDuration(250);
        mRotateOTo180Animation.setFillAfter(true);
        mRotate180To0Animation = new RotateAnimation(180F, 0F, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        mRotate180To0Animation.setDuration(250);
        mRotate180To0Animation.setFillAfter(true);

        mFooterView = LayoutInflater.from(context).inflate(R.layout.pulldown_footer, null);
        mFooterTextView = (TextView)mFooterView.findViewById(R.id.pulldown_footer_text);
        mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard stops a second onMore while one is pending; notifyDidMore or
                // notifyDidDone clears it.
                if (!mIsFetchMoreing) {
                    mIsFetchMoreing = true;
                    mFooterTextView.setText("加载更多中...");
                    mFooterLoadingView.setVisibility(View.VISIBLE);
                    mOnPullDownListener.onMore();
                }
            }
        });

        mListView = new ScrollOverListView(context);
        mListView.setOnScrollOverListener(this);
        mListView.setCacheColorHint(0x00000000);
        addView(mListView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // A no-op default, so the onRefresh and onMore calls have a listener before
        // setOnPullDownListener is called.
        mOnPullDownListener = new OnPullDownListener() {
            @Override
            public void onRefresh() {
            }
            @Override
            public void onMore() {
            }
        };
    }

    /**
     * Flips the arrow and prompt only when the state changes. Dropping below the threshold reverts
     * only from OVER_HEIGHT, so a first pull from IDLE keeps the initial text and arrow.
     */
    private void checkHeaderViewState() {
        if (mHeaderViewParams.height >= DEFAULT_HEADER_VIEW_HEIGHT) {
            if (mHeaderViewState != HEADER_VIEW_STATE_OVER_HEIGHT) {
                mHeaderViewState = HEADER_VIEW_STATE_OVER_HEIGHT;
                mHeaderTextView.setText("松开可以刷新");
                mHeaderArrowView.startAnimation(mRotateOTo180Animation);
            }
        } else {
            if (mHeaderViewState != HEADER_VIEW_STATE_NOT_OVER_HEIGHT && mHeaderViewState != HEADER_VIEW_STATE_IDLE) {
                mHeaderViewState = HEADER_VIEW_STATE_NOT_OVER_HEIGHT;
                mHeaderTextView.setText("下拉可以刷新");
                mHeaderArrowView.startAnimation(mRotate180To0Animation);
            }
        }
    }

    /**
     * Keeps mHeaderIncremental and the layout params in step; setLayoutParams applies the new
     * height to the header view.
     */
    private void setHeaderHeight(int height) {
        mHeaderIncremental = height;
        mHeaderViewParams.height = height;
        mHeaderView.setLayoutParams(mHeaderViewParams);
    }

    private void showFooterView() {
        // The footer is added once, and only when the list overflows the screen. addFooterView
        // wraps the set adapter itself; setting getAdapter() again would wrap it twice.
        if (mListView.getFooterViewsCount() == 0 && isFillScreenItem()) {
            mListView.addFooterView(mFooterView);
        }
    }

    // true when the list has more items than fit on screen
    private boolean isFillScreenItem() {
        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        // Footer rows are removed from both counts so that only data items are compared. For
        // example, 20 items plus a footer with positions 0 to 9 reported gives 9 - 1 - 0 + 1 = 9
        // visible against 20 total, so the result is true.
        int lastVisiblePostion = mListView.getLastVisiblePosition() - mListView.getFooterViewsCount();
        int visibleItemCount = lastVisiblePostion - firstVisiblePosition + 1;
        int totalItemCount = mListView.getCount() - mListView.getFooterViewsCount();
        return visibleItemCount < totalItemCount;
    }

    @Override
    public boolean onListViewTopAndPullDown(int delta) {
        boolean changeHandled = false;
        // Ignored during a refresh and when the list has no data rows; returning true tells the
        // list that the move was consumed.
        if (!mIsRefreshing && mListView.getCount() - mListView.getFooterViewsCount() != 0) {
            int topMargin = Math.abs(delta);
            // The header grows by half the finger travel, rounded up, so a delta of -7 adds 4 px.
            topMargin = (int)Math.ceil(topMargin / 2.0);
            mHeaderIncremental += topMargin;
            if (mHeaderIncremental >= 0) {
                setHeaderHeight(mHeaderIncremental);
                checkHeaderViewState();
            }
            changeHandled = true;
        }
        return changeHandled;
    }

    @Override
    public boolean onListViewBottomAndPullUp(int delta) {
        boolean changeHandled = false;
        // Auto fetch runs only when enabled, when nothing is pending, and when the list overflows
        // the screen.
        if (mEnableAutoFetchMore && !mIsFetchMoreing) {
            if (isFillScreenItem()) {
                mIsFetchMoreing = true;
                mFooterTextView.setText("加载更多中...");
                mFooterLoadingView.setVisibility(View.VISIBLE);
                mOnPullDownListener.onMore();
                changeHandled = true;
            }
        }
        return changeHandled;
    }

    @Override
    public boolean onMotionDown(MotionEvent ev) {
        // Each new touch halts any running header timer task through mIsDown, re-enables the
        // push-up handling, and sets the reference point for the travel threshold.
        mIsDown = true;
        mIsPullUpDone = false;
        mMotionDownLastY = ev.getRawY();
        return false;
    }

    @Override
    public boolean onMotionMove(MotionEvent ev, int delta) {
        boolean changeHandle = true;
        if (!mIsPullUpDone) {
            // Nothing changes until the finger is 50 px from where it went down; before that, and
            // after the header has closed, the move is reported as handled.
            if ((int)Math.abs(ev.getRawY() - mMotionDownLastY) >= START_PULL_DEVIATION) {
                int topMargin = Math.abs(delta);
                topMargin = (int)Math.ceil(topMargin / 2.0);
                // Only a negative delta while the header is showing shrinks it, again by half the
                // travel rounded up; other moves return false and are left to the list.
                if (mHeaderViewParams.height > 0 && delta < 0) {
                    mHeaderIncremental = mHeaderIncremental - topMargin;
                    if (mHeaderIncremental > 0) {
                        setHeaderHeight(mHeaderIncremental);
                        checkHeaderViewState();
                    } else {
                        // The header is fully pushed away, so the state returns to idle and
                        // mIsPullUpDone stops further shrinking for the rest of this gesture.
                        mHeaderViewState = HEADER_VIEW_STATE_IDLE;
                        mHeaderIncremental = 0;
                        setHeaderHeight(mHeaderIncremental);
                        mIsPullUpDone = true;
                    }
                } else {
                    changeHandle = false;
                }
            }
        }
        return changeHandle;
    }

    @Override
    public boolean onMotionUp(MotionEvent ev) {
        boolean changeHandle = false;
        mIsDown = false;
        if (mHeaderViewParams.height > 0) {
            // Below the refresh height the header animates closed; otherwise it animates down to
            // that height. For example, a release at 60 steps through 50, 40 and on to 10, then 0.
            // A release at 145 steps through 135, 125 and 115, then is clamped to 105 and the
            // refresh starts.
            int tempHeight = mHeaderIncremental - DEFAULT_HEADER_VIEW_HEIGHT;
            // Timer(true) runs its tasks on a daemon thread; each task cancels itself when it
            // finishes or when a new touch starts.
            Timer timer = new Timer(true);
            if (tempHeight < 0) {
                timer.scheduleAtFixedRate(new HideHeaderViewTask(), 0, AUTO_INCREMENTAL);
            } else {
                timer.scheduleAtFixedRate(new ShowHeaderViewTask(), 0, AUTO_INCREMENTAL);
            }

            changeHandle = true;
        }
        return changeHandle;
    }

    class HideHeaderViewTask extends TimerTask {
        @Override
        public void run() {
            // A new finger down stops the animation where it is and leaves the header to the touch
            // handling.
            if (mIsDown) {
                this.cancel();
            } else {
                mHeaderIncremental = mHeaderIncremental - AUTO_INCREMENTAL;
                // Any overshoot below zero is clamped to 0 before the final message.
                if (mHeaderIncremental > 0) {
                    mUIHandler.sendEmptyMessage(WHAT_SET_HEADER_HEIGHT);
                } else {
                    mHeaderIncremental = 0;
                    mUIHandler.sendEmptyMessage(WHAT_SET_HEADER_HEIGHT);
                    this.cancel();
                }
            }
        }
    }

    class ShowHeaderViewTask extends TimerTask {
        @Override
        public void run() {
            if (mIsDown) {
                this.cancel();
            } else {
                mHeaderIncremental = mHeaderIncremental - AUTO_INCREMENTAL;
                if (mHeaderIncremental > DEFAULT_HEADER_VIEW_HEIGHT) {
                    mUIHandler.sendEmptyMessage(WHAT_SET_HEADER_HEIGHT);
                } else {
                    mHeaderIncremental = DEFAULT_HEADER_VIEW_HEIGHT;
                    mUIHandler.sendEmptyMessage(WHAT_SET_HEADER_HEIGHT);
                    // mIsRefreshing makes sure only one WHAT_ON_REFRESH is sent until
                    // WHAT_DID_REFRESH clears it.
                    if (!mIsRefreshing) {
                        mIsRefreshing = true;
                        mUIHandler.sendEmptyMessage(WHAT_ON_REFRESH);
                    }
                    this.cancel();
                }
            }
        }
    }

    /**
     * onRefresh is called from mUIHandler after a release past the threshold; onMore is called
     * from a footer tap or an auto fetch at the list bottom.
     */
    public interface OnPullDownListener {
        public void onRefresh();
        public void onMore();
    }

    private OnPullDownListener mOnPullDownListener;
}
