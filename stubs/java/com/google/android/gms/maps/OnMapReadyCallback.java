// Stand-in for Google Play services maps (not served by the registries): keeps the map state in memory.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
