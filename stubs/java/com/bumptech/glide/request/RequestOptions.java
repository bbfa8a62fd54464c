/* Stand-in for Glide 4's RequestOptions: the options the app sets, a disk cache strategy (nothing is cached here) and
   an override size. */
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {
    private int overrideWidth = -1;
    private int overrideHeight = -1;

    public static RequestOptions diskCacheStrategyOf(DiskCacheStrategy strategy) {
        return new RequestOptions().diskCacheStrategy(strategy);
    }

    public static RequestOptions overrideOf(int width, int height) {
        RequestOptions options = new RequestOptions();
        options.overrideWidth = width;
        options.overrideHeight = height;
        return options;
    }

    /**
     * Strategy is dropped, unlike Glide, which keeps it.
     */
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }
}
