// Stand-in for Google Play services maps (not served by the registries): keeps the map state in memory.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() { return options.position; }

    public String getTitle() { return options.title; }

    public String getSnippet() { return options.snippet; }

    /**
     * Stored only; every marker still draws as a red dot.
     */
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void setTag(Object tag) { this.tag = tag; }

    public Object getTag() { return tag; }

    public void remove() { owner.remove(this); }
}
