/* Stand-in for the Android support library's LinearLayoutManager (not served here): the framework's hidden
   com.android.internal.widget.LinearLayoutManager does the work. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
