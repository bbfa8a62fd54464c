/* Stand-in for Glide 4's DiskCacheStrategy: the strategy the app names (the stand-in keeps no disk cache). */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    /**
     * Glide defines more strategies.
     */
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
