/*
 * Shows a map for one workflow, identified by workflowKey. It pulls markers, map type, viewport,
 * location and zoom-control settings from the core API, and writes the visible region back as
 * serialized info. The constructor restores any saved bounds and requests the map asynchronously.
 * Once onMapReady stores the map, it rebuilds the markers, applies the map type, fits the camera,
 * and applies the location and zoom settings. Camera fitting only runs while the view is VISIBLE.
 * Otherwise pendingFit is set, and setVisibility posts the fit after the next layout pass. Saved
 * bounds are used once, and marker-based fitting stops after the first successful bounds move.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

class GeoMapView extends MapView
implements OnMapReadyCallback {
    /**
     * Core map-type codes as returned by getGeoMapType. updateMapType translates them to GoogleMap
     * constants, and any other code leaves the current map type unchanged.
     */
    private final static int MAP_MODE_NORMAL = 0;
    private final static int MAP_MODE_TERRAIN = 1;
    private final static int MAP_MODE_SATELLITE = 2;
    private final static int MAP_MODE_HYBRID = 3;

    /**
     * Null until onMapReady runs. Every method here that touches the map returns early or skips
     * while it is null.
     */
    GoogleMap map;
    long workflowKey;
    /*
     * If pendingFit is true, fit camera once layout is done. We can ensure that
     * layout is done in setVisibility, where a handler will be run afterwards.
     */
    boolean pendingFit = false;
    /**
     * Stays true until a bounds camera move succeeds. While it is true and there are no saved
     * bounds and no core viewport, fitCameraToBounds derives the camera from the markers.
     */
    boolean autoFit = true;
    /**
     * Read from serialized info at construction. The next fit consumes it and sets it back to
     * null, so it applies only once.
     */
    LatLngBounds initialBounds = null;  // for persisting map state (bounds)
    /**
     * Reset to -1 whenever setWorkflowKey switches workflows.
     */
    int selectedIndex = -1;
    /**
     * Holds markers in core index order. Each marker's tag is its index, which the click listener
     * reports back.
     */
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private Polyline routeLine = null;

    /**
     * The cast assumes the view was created with a MobileTogetherWorkingActivity as its context;
     * any other context throws ClassCastException.
     */
    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity)getContext();
    }

    /**
     * Saved bounds are loaded before the map is requested, so the first fit in onMapReady can use
     * them.
     */
    public GeoMapView(Context context, long key) {
        super(context);

        workflowKey = key;
        restoreBounds();
        getMapAsync(this);
    }

    int getMarkerCount() {
        return markers.size();
    }

    void restoreBounds() {
        MobileTogetherCoreAPI api = getActivity().GetApi();
        String ne_lat = api.getExternalInfoToSerialize(workflowKey, "GeoMap_NE_Lat");
        String ne_lng = api.getExternalInfoToSerialize(workflowKey, "GeoMap_NE_Lng");
        String sw_lat = api.getExternalInfoToSerialize(workflowKey, "GeoMap_SW_Lat");
        String sw_lng = api.getExternalInfoToSerialize(workflowKey, "GeoMap_SW_Lng");

        // A non-empty north-east latitude is taken to mean all four values were written together
        // by saveVisibleRegion. The builder normalises the corners, so NE (48.3, 16.5) and SW
        // (48.1, 16.2) give exactly those bounds.
        if (ne_lat != null && ne_lat.length() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(Double.parseDouble(ne_lat), Double.parseDouble(ne_lng)));
            builder.include(new LatLng(Double.parseDouble(sw_lat), Double.parseDouble(sw_lng)));
            initialBounds = builder.build();
        }
    }

    /**
     * Stores the current visible region's two corners under the same four keys that restoreBounds
     * reads back. It does nothing until the map and its projection exist.
     */
    void saveVisibleRegion() {
        if (map == null || map.getProjection() == null)
            return;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        if (region == null)
            return;

        MobileTogetherCoreAPI api = getActivity().GetApi();
        api.setExternalInfoToSerialize(workflowKey, "GeoMap_NE_Lat", String.valueOf(region.latLngBounds.northeast.latitude));
        api.setExternalInfoToSerialize(workflowKey, "GeoMap_NE_Lng", String.valueOf(region.latLngBounds.northeast.longitude));
        api.setExternalInfoToSerialize(workflowKey, "GeoMap_SW_Lat", String.valueOf(region.latLngBounds.southwest.latitude));
        api.setExternalInfoToSerialize(workflowKey, "GeoMap_SW_Lng", String.valueOf(region.latLngBounds.southwest.longitude));
    }

    /**
     * Runs on every dispatched event, so a parent such as a scrolling container cannot take over a
     * pan in the middle of a gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Prevent parent views from trapping our drag events.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Skipped while hidden. setVisibility calls this again when the view becomes visible.
     */
    void updateMapType() {
        if (map == null)
            return;
        if (getVisibility() != View.VISIBLE)
            return;
        MobileTogetherCoreAPI api = getActivity().GetApi();
        switch (api.getGeoMapType(workflowKey)) {
            case MAP_MODE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
            case MAP_MODE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
            case MAP_MODE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
            case MAP_MODE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
        }
    }

    /**
     * Reconciles the displayed markers with the core's list. An existing marker whose position,
     * title and snippet match exactly is reused, new ones are added, and unmatched ones are
     * removed. Icon and tag are reset on every marker, because colour and index are not part of
     * the match. Example: old [A, B] and core [B, C] gives B reused with tag 0, C added with tag
     * 1, and A removed.
     */
    void updateMarkers() {
        if (map == null)
            return;

        // This copy is the pool to match against. Each reuse removes the marker from the pool, so
        // one old marker can satisfy at most one core entry, even when two entries are identical.
        ArrayList<Marker> oldMarkers = new ArrayList<Marker>(markers);
        markers.clear();

        boolean anyInfoText = false;

        {
            MobileTogetherCoreAPI api = getActivity().GetApi();
            int nMarkers = api.getGeoMapMarkerCount(workflowKey);
            for (int i = 0; i < nMarkers; i++) {
                double lat = api.GetGeoMapMarkerLatitudeLongitude(i, true);
                double lng = api.GetGeoMapMarkerLatitudeLongitude(i, false);
                String title = api.GetGeoMapMarkerTitle(i);
                String text = api.GetGeoMapMarkerText(i);
                // A shared buffer passed to GetHasMapMarkerColor. colorToHue reads it only when
                // that call returns true.
                int[] rgb = MobileTogetherWorkingActivity.rgbBuffer;
                boolean hasColor = api.GetHasMapMarkerColor(i, rgb);
                Marker marker;
                // New and reused markers alike are checked for multi-line snippets.
                if (text != null && text.contains("\n"))
                    anyInfoText = true;
                // try to find a marker in the old set which matches any of our new markers.
                Marker existing = findMatchingMarker(oldMarkers, lat, lng, title, text);
                if (existing != null) {
                    marker = existing;
                    oldMarkers.remove(marker);
                }
                else {
                    MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(lat, lng));
                    if (title != null)
                        options.title(title);
                    if (text != null)
                        options.snippet(text);
                    marker = map.addMarker(options);
                }
                // Without a colour, the default icon is set explicitly so that a reused marker
                // loses any colour it had before.
                if (hasColor)
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(colorToHue(rgb)));
                else
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                // The tag is the core index i, which onMarkerClick unboxes and passes to
                // refreshWithValue.
                marker.setTag(i);
                markers.add(marker);
            }

            // remove leftovers
            for (Marker marker : oldMarkers) {
                marker.remove();
            }

            // Installed only when the core reports a control action. Returning false keeps the
            // map's default click handling, so the camera moves and the info window still opens.
            if (api.getHasAnyControlAction(workflowKey, false)) {
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            int index = (int) marker.getTag();
                            getActivity().refreshWithValue(workflowKey, index);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }

        // The custom contents stack a bold, centred title above a grey snippet TextView, which can
        // show the multi-line text detected above.
        if (anyInfoText) {
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    LinearLayout layout = new LinearLayout(getActivity());
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView title = new TextView(getActivity());
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());

                    TextView snippet = new TextView(getActivity());
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());

                    layout.addView(title);
                    layout.addView(snippet);

                    return layout;
                }

                // Returning null keeps the default window frame and places getInfoContents inside
                // it.
                @Override
                public View getInfoWindow(Marker marker) {
                    // default
                    return null;
                }
            });
        }
        else {
            // Clearing the adapter restores the default info window when no snippet has a newline.
            map.setInfoWindowAdapter(null);
        }
    }

    /**
     * Turns the my-location layer on or off from the boolean style value read with key 100. It is
     * skipped while hidden, and setVisibility reapplies it.
     */
    void refreshSelection() {
        if (getVisibility() != View.VISIBLE)
            return;
        MobileTogetherCoreAPI api = getActivity().GetApi();
        setLocationEnabled(api.getStyleValueBool(workflowKey, 100));
    }

    /**
     * Picks the camera source in priority order: saved initialBounds first, then the core
     * viewport, then the markers while autoFit is true. One marker centres the camera at zoom 5.
     * Several markers are fitted with map_inset padding. No markers leaves the camera alone.
     * Example: markers at (10, 20) and (12, 24) give bounds SW (10, 20) and NE (12, 24), padded by
     * the inset in pixels.
     */
    void fitCameraToBounds() {
        if (map == null)
            return;
        // While hidden, the fit is deferred. setVisibility sees pendingFit and posts the fit once
        // the view becomes visible.
        if (getVisibility() != View.VISIBLE) {
            pendingFit = true;
            return;
        }

        pendingFit = false;
        LatLngBounds bounds = null;
        LatLng newCenter = null;
        int inset = 0;

        if (initialBounds != null) {
            bounds = initialBounds;
            initialBounds = null;
        }
        else {
            // A shared buffer read as [lat, lng, lat, lng] when getHasGeoMapViewport returns true.
            // The builder orders the two points, so either one may be the north-east corner.
            double[] bbox = MobileTogetherWorkingActivity.boundsBuffer;
            if (getActivity().GetApi().getHasGeoMapViewport(workflowKey, bbox)) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(bbox[0], bbox[1]));
                builder.include(new LatLng(bbox[2], bbox[3]));
                bounds = builder.build();
            }
            else {
                if (autoFit) {
                    if (markers.size() == 1)
                        newCenter = markers.get(0).getPosition();
                    else if (markers.size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker : markers)
                            builder.include(marker.getPosition());
                        bounds = builder.build();
                        inset = getResources().getDimensionPixelSize(R.dimen.map_inset);
                    }
                }
            }
        }

        try {
            if (newCenter != null) {
                final float zoom = 5;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(newCenter, zoom));
            }
            else if (bounds != null) {
                // When the intermediate build is cached, any earlier outline is removed first. If
                // isInitialized is also set, the bounds are drawn as a closed red polyline of
                // width 5 through all four corners.
                if (MobileTogetherCoreAPI.isIntermediateBuildCached()) {
                    if (routeLine != null) {
                        routeLine.remove();
                        routeLine = null;
                    }
                    if (MobileTogetherWorkingActivity.isInitialized)
                        routeLine = map.addPolyline(new PolylineOptions()
                                .add(bounds.northeast,
                                        new LatLng(bounds.northeast.latitude, bounds.southwest.longitude),
                                        bounds.southwest,
                                        new LatLng(bounds.southwest.latitude, bounds.northeast.longitude),
                                        bounds.northeast)
                                .width(5)
                                .color(Color.RED));
                }

                // must post this; otherwise we can get an exception during layout
                // if this is called from onMapReady
                final LatLngBounds snapshot = bounds;
                // Final copies so the retry runnable sees the same bounds and padding.
                final int snapshotInset = inset;
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(snapshot, snapshotInset));
                    // Cleared only after a bounds move succeeds, so a failed move leaves
                    // marker-based fitting enabled.
                    autoFit = false;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Retries once on the current thread's looper after the pending layout work. A
                    // second failure is only logged, and autoFit stays true.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(snapshot, snapshotInset));
                                autoFit = false;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the boolean style value read with key 101. Unlike updateMapType, it does not check
     * visibility.
     */
    void updateZoomControls() {
        if (map == null)
            return;
        MobileTogetherCoreAPI api = getActivity().GetApi();
        boolean visible = api.getStyleValueBool(workflowKey, 101);
        map.getUiSettings().setZoomControlsEnabled(visible);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Markers are rebuilt before the fit so that marker-based fitting sees the current list.
        updateMarkers();
        updateMapType();
        // this will be ignored if not visible
        fitCameraToBounds();
        refreshSelection();
        updateZoomControls();
    }

    @Override
    public void setVisibility(int visibility) {
        // Computed before super.setVisibility, because afterwards getVisibility would already
        // report VISIBLE. It is true only on a hidden-to-visible transition while a fit is
        // pending.
        final boolean refitCamera = pendingFit && visibility == View.VISIBLE
                && getVisibility() != View.VISIBLE;

        super.setVisibility(visibility);

        if (refitCamera) {
            // ensure that this workflow handles layout events
            getActivity().GetApi().saveInstanceDataInfo(workflowKey, 11);
            // refit the camera *after* layout is complete
            new Handler().post(() -> {
                // The deferred fit runs only if the instance data saved under 11 still holds this
                // workflow's non-zero key. If a later call stored a different key first, this fit
                // is skipped.
                long keyFocus = getActivity().GetApi().loadInstanceDataInfo(11);
                if (workflowKey == keyFocus && workflowKey != 0)
                    fitCameraToBounds();
            });
        }

        // Settings skipped while the view was hidden are reapplied on showing it. Hiding it turns
        // off the location layer.
        if (visibility == View.VISIBLE) {
            updateMapType();
            refreshSelection();
            updateZoomControls();
        }
        else
            setLocationEnabled(false);
    }

    /**
     * Searches the list passed in, which is the old pool, not the markers field. Coordinates must
     * be exactly equal doubles. Titles and snippets must be equal strings, or both null. The first
     * match is returned.
     */
    private Marker findMatchingMarker(ArrayList<Marker> markers,
                                      double lat, double lng, String title, String snippet) {
        for (Marker marker : markers) {
            if (marker.getPosition().latitude == lat
                    && marker.getPosition().longitude == lng
                    && ((title != null && marker.getTitle() != null && title.equals(marker.getTitle())) || (title == null && marker.getTitle() == null))
                    && ((snippet != null && marker.getSnippet() != null && snippet.equals(marker.getSnippet())) || (snippet == null && marker.getSnippet() == null))) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Returns the HSV hue in degrees, which defaultMarker accepts; saturation and value are
     * dropped. For example, (255, 0, 0) gives 0 and (0, 0, 255) gives 240. It writes into the
     * shared hsvBuffer.
     */
    float colorToHue(int[] rgb) {
        final int color = Color.rgb(rgb[0], rgb[1], rgb[2]);
        float[] hsv = MobileTogetherWorkingActivity.hsvBuffer;
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * setMyLocationEnabled throws SecurityException when location permission is missing. That
     * exception is caught and logged, and the layer stays as it was.
     */
    void setLocationEnabled(boolean enabled) {
        try {
            if (map != null)
                map.setMyLocationEnabled(enabled);
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the key and the selection change. Markers, bounds and pending fits are left as they
     * are.
     */
    void setWorkflowKey(long key) {
        workflowKey = key;
        selectedIndex = -1;
    }
}
