/* Stand-in for the Android design library's TabLayout (not served here): a row of tabs, each its icon above its text.
   setupWithViewPager makes one tab per page of the pager's adapter, keeps tab and page in step both ways,
   and tapping a tab selects it and reports it to the listeners. */
package android.support.design.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {
        private final ViewPager viewPager;

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    }

    public static final class Tab {
        private final TabLayout parent;
        private final TextView view;
        private final int position;

        Tab(TabLayout parent, int position) {
            this.parent = parent;
            this.position = position;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select();
                }
            });
        }

        public Tab setIcon(int resId) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            return this;
        }

        public Tab setIcon(Drawable icon) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        public Drawable getIcon() {
            return view.getCompoundDrawables()[1];
        }

        public Tab setText(int resId) {
            view.setText(resId);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }

        public View getView() {
            return view;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private OnTabSelectedListener setListener;
    private ViewPager viewPager;
    private OnTabSelectedListener pagerTabListener;
    private ViewPager.OnPageChangeListener pageListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return selected != null ? selected.position : -1;
    }

    public void removeAllTabs() {
        for (Tab tab : tabs) removeView(tab.view);
        tabs.clear();
        selected = null;
    }

    /** Replaces the listener given by the previous call (the deprecated single-listener form). */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.remove(setListener);
        setListener = listener;
        if (listener != null) listeners.add(listener);
    }

    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            listeners.remove(pagerTabListener);
        }
        viewPager = pager;
        removeAllTabs();
        if (pager == null) return;
        pagerTabListener = new ViewPagerOnTabSelectedListener(pager);
        listeners.add(pagerTabListener);
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position != getSelectedTabPosition() && getTabAt(position) != null)
                    selectTab(tabs.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(pageListener);
        // The tab count is read once; tabs here do not follow later changes to the adapter, unlike
        // the design library, which rebuilds its tabs when the adapter's data set changes.
        int count = pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Each tab starts without text here, unlike the design library, which titles each tab
            // from the adapter's getPageTitle; only setText gives a tab its text.
            Tab tab = new Tab(this, i);
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        if (count > 0) selectTab(tabs.get(Math.min(pager.getCurrentItem(), count - 1)));
    }

    void selectTab(Tab tab) {
        Tab previous = selected;
        List<OnTabSelectedListener> current = new ArrayList<>(listeners);
        if (previous == tab) {
            for (OnTabSelectedListener l : current) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        if (previous != null) previous.view.setSelected(false);
        tab.view.setSelected(true);
        if (previous != null)
            for (OnTabSelectedListener l : current) l.onTabUnselected(previous);
        for (OnTabSelectedListener l : current) l.onTabSelected(tab);
    }
}
