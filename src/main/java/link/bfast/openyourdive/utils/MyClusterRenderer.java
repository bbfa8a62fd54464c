/*
 * Renders MarkerItem map markers with clustering. A single item is drawn with its own icon when it
 * has one. A cluster marker is drawn only when a cluster holds at least two items.
 */
package link.bfast.openyourdive.utils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import link.bfast.openyourdive.data.model.map.MarkerItem;

public class MyClusterRenderer extends DefaultClusterRenderer<MarkerItem> {

    public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {

        // Items without an icon keep the default marker icon.
        if(item.getIcon()!=null){
            markerOptions.icon(item.getIcon());
        }

        markerOptions.visible(true);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
        // Render as a cluster only when it holds more than one item.
        return cluster.getSize() > 1;
    }
}
