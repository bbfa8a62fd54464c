/* Stand-in for the Android support library's PagerAdapter (not served here): the framework's hidden
   com.android.internal.widget.PagerAdapter does the work (POSITION_NONE / POSITION_UNCHANGED inherited). */
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
