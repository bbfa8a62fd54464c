/* Stand-in for the Android support library's RecyclerView (not served here): the framework's hidden
   com.android.internal.widget.RecyclerView does the work; its member classes (Adapter, ViewHolder,
   LayoutManager, ItemDecoration, ...) and constants are reached through this class. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
