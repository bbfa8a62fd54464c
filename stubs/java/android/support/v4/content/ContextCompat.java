/* Stand-in for the Android support library's ContextCompat (not served here): hands on to the Context. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, unlike the library's method, which also works on older levels.
        return context.checkSelfPermission(permission);
    }
}
