package link.bfast.openyourdive.data.model.map;

import java.util.List;

/** A GeoJSON point: coordinates are [longitude, latitude]. */
public class Location {
    /**
     * Index 0 is longitude and index 1 latitude, the reverse of LatLng's argument order.
     */
    private List<Double> coordinates;

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
