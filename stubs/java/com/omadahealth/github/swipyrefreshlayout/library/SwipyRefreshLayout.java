/* Stand-in for the SwipyRefreshLayout library (not served here): a FrameLayout around one scrolling child.
   A drag down while the child is at its top reports TOP, a drag up while it is at its bottom reports BOTTOM;
   it keeps the refreshing state. */
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * No spinner is drawn, and setRefreshing only sets a flag that blocks further pulls, where the
 * real layout shows or hides its indicator. Pulls at both top and bottom always count, unlike the
 * real layout's set direction. A release triggers when the finger ends at least 64 dp from where
 * it went down, on the side the pull began: 70 dp down from a child at its top gives TOP.
 */
public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private final int touchSlop;
    private final float triggerDistance;
    private float startY;
    private SwipyRefreshLayoutDirection dragging;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** Which pull (TOP or BOTTOM) a vertical drag of dy means here, or null if none. */
    private SwipyRefreshLayoutDirection pullFor(float dy) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (dy > 0 && (child == null || !child.canScrollVertically(-1)))
            return SwipyRefreshLayoutDirection.TOP;
        if (dy < 0 && (child == null || !child.canScrollVertically(1)))
            return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                if (dragging == null && Math.abs(dy) > touchSlop) dragging = pullFor(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                break;
        }
        return dragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) return false;
        float dy = ev.getY() - startY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == null && Math.abs(dy) > touchSlop) dragging = pullFor(dy);
                return true;
            case MotionEvent.ACTION_UP:
                SwipyRefreshLayoutDirection pulled = dragging;
                dragging = null;
                if (pulled != null && Math.abs(dy) >= triggerDistance
                        && (pulled == SwipyRefreshLayoutDirection.TOP) == (dy > 0)) {
                    refreshing = true;
                    if (listener != null) listener.onRefresh(pulled);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = null;
                return true;
        }
        return true;
    }
}
