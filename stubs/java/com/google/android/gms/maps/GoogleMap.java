// Stand-in for Google Play services maps (not served by the registries): keeps the map state in memory.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng center = new LatLng(0, 0);
    private float zoom = 2;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Polylines are kept but never drawn.
     */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /**
     * This only stores the flag: it checks no location permission and shows no location, where the
     * library throws SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0)
                throw new IllegalStateException("Map size can't be 0");
            LatLngBounds b = update.bounds;
            center = new LatLng((b.northeast.latitude + b.southwest.latitude) / 2, (b.northeast.longitude + b.southwest.longitude) / 2);
            // The bounds fill the view less the padding, in both directions.
            double width = view.getWidth(), height = view.getHeight();
            double span = Math.max((b.northeast.longitude - b.southwest.longitude) * width / Math.max(1, width - 2 * update.padding),
                    (b.northeast.latitude - b.southwest.latitude) * width / Math.max(1, height - 2 * update.padding));
            // Degrees count linearly here, not by Mercator: 90 degrees of longitude filling a
            // square view with no padding give log2(360/90), zoom 2.
            zoom = (float) Math.max(0, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
        } else {
            center = update.center;
            zoom = update.zoom;
        }
        view.invalidate();
    }

    /** The visible area: 360 degrees of longitude at zoom 0, half as much for each zoom step. */
    public Projection getProjection() {
        // Latitude spans linearly here, unlike the library's Mercator projection: zoom 1 on a 400
        // by 800 view gives a half-width of 90 and a half-height of min(90, 180) = 90.
        double halfWidth = 180 / Math.pow(2, zoom);
        double aspect = view.getWidth() > 0 ? (double) view.getHeight() / view.getWidth() : 1;
        double halfHeight = Math.min(90, halfWidth * aspect);
        LatLngBounds bounds = new LatLngBounds(new LatLng(center.latitude - halfHeight, center.longitude - halfWidth),
                new LatLng(center.latitude + halfHeight, center.longitude + halfWidth));
        return new Projection(new VisibleRegion(bounds));
    }

    /** Where a position shows on the view. */
    float[] pointOf(LatLng p) {
        LatLngBounds b = getProjection().getVisibleRegion().latLngBounds;
        return new float[] { (float) ((p.longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * view.getWidth()),
                (float) ((b.northeast.latitude - p.latitude) / (b.northeast.latitude - b.southwest.latitude) * view.getHeight()) };
    }

    /** Each marker as a red dot with its title beside it. */
    void drawMarkers(android.graphics.Canvas canvas) {
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        for (Marker marker : markers) {
            float[] at = pointOf(marker.getPosition());
            paint.setColor(android.graphics.Color.RED);
            canvas.drawCircle(at[0], at[1], 10, paint);
            paint.setColor(android.graphics.Color.BLACK);
            if (marker.getTitle() != null)
                canvas.drawText(marker.getTitle(), at[0] + 14, at[1] + 8, paint);
        }
    }

    /** A tap on the view: the marker nearest to it, within 24 pixels, is tapped. */
    void tapAt(float x, float y) {
        for (Marker marker : new ArrayList<>(markers)) {
            float[] at = pointOf(marker.getPosition());
            if (Math.hypot(at[0] - x, at[1] - y) <= 24) {
                // When no listener handles the tap, this only asks the adapter, where the library
                // also centers the camera on the marker and opens its info window.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
                        infoWindowAdapter.getInfoContents(marker);
                return;
            }
        }
    }

    public static class Projection {
        private final VisibleRegion region;

        Projection(VisibleRegion region) { this.region = region; }

        public VisibleRegion getVisibleRegion() { return region; }
    }

    public static class UiSettings {
        boolean zoomControlsEnabled;

        public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    }
}
