/* Stand-in for Google Maps' BitmapDescriptor: the image of a marker, a drawable resource or the default pin with a
   hue (nothing is drawn). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=" + resourceId + "}" : "BitmapDescriptor{hue=" + hue + "}";
    }
}
