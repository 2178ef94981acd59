// Stand-in for Google Play services maps (not served by the registries): keeps the map state in memory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng center;
    final float zoom;
    final LatLngBounds bounds;
    /** Pixels kept free around the bounds. */
    final int padding;

    CameraUpdate(LatLng center, float zoom, LatLngBounds bounds, int padding) {
        this.center = center;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
