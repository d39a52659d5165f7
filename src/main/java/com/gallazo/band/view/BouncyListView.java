/*
 * Gives a list an overscroll pull at its top. Each touch first passes through a gesture detector,
 * whose scroll callback offsets the list's content by half the finger's travel when the list sits
 * at its very top and the finger moves down. dispatchTouchEvent turns the detector's answer into
 * the mOutBound flag, which the next scroll callback reads, so the pull goes on until the detector
 * stops reporting it. While the pull is on, the offset is reapplied after the list handles each
 * event. Once it ends, the offset is cleared and a translate animation slides the view back.
 */
package com.gallazo.band.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

public class BouncyListView extends ListView {
    private static final String TAG = "BouncyListView";

    private Context mContext;
    /**
     * Raw screen Y at which the pull started. It is refreshed on every scroll while the list is
     * not pulled out, so it stays fixed at the pull's first scroll event.
     */
    private int mFirstOut;
    /**
     * Start Y minus the current raw Y. It is negative while the finger is below its start, so half
     * of it passed to scrollTo shifts the content down.
     */
    private int mDistance;
    private boolean mOutBound = false;

    public BouncyListView(final Context context) {
        super(context);
        mContext = context;
    }

    public BouncyListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BouncyListView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.OnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    return false ;
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {
                    return false ;
                }

                public void onLongPress(MotionEvent e) {
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                        float distanceX, float distanceY) {

                    int firstVisibleItem = getFirstVisiblePosition();
                    int lastVisibleItem = getLastVisiblePosition();
                    int count = getCount();

                    // A pull already in progress is dropped, and the offset cleared, once the list
                    // shows neither its first nor its last item.
                    if (mOutBound && firstVisibleItem != 0
                            && lastVisibleItem != count - 1) {
                        scrollTo(0, 0);
                        return false;
                    }

                    // Child 0 is the view of the first visible position.
                    View firstChildView = getChildAt(0);
                    if (!mOutBound) {
                        mFirstOut = (int) e2.getRawY();
                    }
                    // A pull starts only when item 0 is flush with the top and the finger moves
                    // down (negative distanceY). For example, a start raw Y of 500 and a current
                    // one of 700 give mDistance -200 and a scroll of -100, leaving a 100-pixel gap
                    // above item 0.
                    if (firstChildView != null
                            && (mOutBound || (firstVisibleItem == 0
                            && firstChildView.getTop() == 0 && distanceY < 0))) {
                        // 手指向下滑动，列表的滚动距离是手指滑动距离的一半，实现弹回的效果
                        mDistance = mFirstOut - (int) e2.getRawY();
                        scrollTo(0, mDistance / 2);
                        return true;
                    }
                    return false;
                }

                public void onShowPress(MotionEvent e) {
                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

            });

    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Lifting or cancelling clears the flag first, so the detector result below decides
        // whether the pull continues.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mOutBound) {
            // 回弹到原始状态
            mOutBound = false;
        }

        // Only onScroll's pull path returns true, since the other callbacks return false, so this
        // is effectively "the list is being pulled".
        boolean consumed = gestureDetector.onTouchEvent(ev);

        if (consumed) {
            // 列表已在头部被拉出边界
            mOutBound = true;
        } else {
            mOutBound = false;
        }

        if (mOutBound) {
            // A pull keeps its offset: the list handles the move and resets any offset past its
            // top, so the pull's is put back.
            boolean handled = super.dispatchTouchEvent(ev);
            scrollTo(0, mDistance / 2);
            return handled;
        }

        // 回滚动画
        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        // This runs on every other dispatched event. It slides from minus the visible rect's top
        // back to 0 over 1000 ms, and the scroll offset is then reset.
        TranslateAnimation animation = new TranslateAnimation(0, 0,-rect.top, 0);
        animation.setDuration(1000);
        startAnimation(animation);

        // The offset is cleared before the list sees the event, so normal scrolling starts from
        // zero.
        scrollTo(0, 0);
        return super.dispatchTouchEvent(ev);
    }
}
