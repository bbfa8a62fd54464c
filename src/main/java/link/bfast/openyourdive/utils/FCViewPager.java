/*
 * Keeps a swipe flag, which starts true, and checks it in both touch hooks before ViewPager sees
 * the event.
 */
package link.bfast.openyourdive.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// ViewPager whose swipe between pages can be switched off (pages still change through the tabs)
public class FCViewPager extends ViewPager {

    private boolean enableSwipe = true;

    public FCViewPager(Context context) {
        super(context);
    }

    public FCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is false the pager never intercepts, so child views still get their
        // touches; the super call is skipped entirely.
        return enableSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also makes the pager ignore any drag that reaches it directly.
        return enableSwipe && super.onTouchEvent(ev);
    }
}
