/*
 * Adapts one map point to the clustering library's ClusterItem, carrying the position, the icon to
 * draw, and an id and a type string that tell the points apart. All four are set once by the
 * constructor and only read afterwards.
 */
package link.bfast.openyourdive.data.model.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MarkerItem implements ClusterItem {
    private LatLng position;
    private BitmapDescriptor icon;
    private String id;
    private String type;

    public MarkerItem(LatLng position, BitmapDescriptor icon, String id, String type) {
        this.position = position;
        this.icon = icon;
        this.id = id;
        this.type = type;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * No title or snippet is given, so the clustering renderer puts none on the marker.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
