/* Stand-in for Glide 4 (its served build needs the support library): the entry point. with(...) hands back a
   RequestManager for a context, a support Fragment or a View; the RequestBuilder does the loading. */
package com.bumptech.glide;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public final class Glide {
    private Glide() {
    }

    /**
     * Argument ignored; no lifecycle binding, unlike Glide.
     */
    public static RequestManager with(Context context) {
        return new RequestManager();
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager();
    }

    public static RequestManager with(View view) {
        return new RequestManager();
    }
}
