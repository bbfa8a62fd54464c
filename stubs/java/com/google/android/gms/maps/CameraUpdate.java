/* Stand-in for Google Maps' CameraUpdate: a move to a target, with a new zoom or keeping the current one. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        float z = Float.isNaN(zoom) ? current.zoom : Math.max(2f, Math.min(21f, zoom));
        return new CameraPosition(target != null ? target : current.target, z);
    }
}
