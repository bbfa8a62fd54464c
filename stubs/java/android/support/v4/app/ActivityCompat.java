/* Stand-in for the Android support library's ActivityCompat (not served here): hands on to the Activity. */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * This always calls Activity.requestPermissions, while the library also handles API levels
     * below 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
