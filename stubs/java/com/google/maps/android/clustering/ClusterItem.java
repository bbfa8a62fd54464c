/* Stand-in for maps-utils' ClusterItem (android-maps-utils, not served here): an item the ClusterManager groups. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
