/* Stand-in for Glide 4's RequestManager: starts a request for a URL or path, a drawable resource id or a Uri. */
package com.bumptech.glide;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class RequestManager {
    RequestManager() {
    }

    public RequestBuilder<Drawable> load(String string) {
        return new RequestBuilder<>(string);
    }

    public RequestBuilder<Drawable> load(Integer resourceId) {
        return new RequestBuilder<>(resourceId);
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return new RequestBuilder<>(uri);
    }
}
