/*
 * Opens Visit.mt from the examples/solutions server before each test and checks the page's image,
 * signature pad and map through the views AppHost finds. Image sizes are read from the bitmaps,
 * the signature is drawn as a touch path and read back from the page's text, and the map test
 * turns a coordinate into pixels of the visible region and touches there.
 */
package com.jalnolix.mobiletogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jalnolix.mobiletogether.common.MobileTogetherFullScreenImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** An image that opens full screen, a drawn signature, a map with markers (examples/solutions/Visit.mt). */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndMapsTest {
    @Rule
    public final ExternalResource server = AppHost.server(new File("examples/solutions"));
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.launch();
        host.tap("Visit.mt");
    }

    @Test
    public void theImageOfTheSolutionShowsAndOpensFullScreen() {
        // The first ImageView on the page holds the solution's image.
        ImageView image = host.views(ImageView.class).get(0);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        host.tap(image);
        assertEquals(MobileTogetherFullScreenImageActivity.class, host.top().getClass());
        // The full-screen activity shows the image in its own imageView1.
        ImageView full = host.top().findViewById(R.id.imageView1);
        assertEquals(100, ((BitmapDrawable) full.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aDrawnSignatureReachesTheEngineAsPng() {
        List<ImageView> images = host.views(ImageView.class);
        // The last ImageView on the page is the signature pad.
        ImageView pad = images.get(images.size() - 1);
        // Three points make one stroke, and the engine receives the pad's drawing as a PNG whose
        // size the text reports.
        host.touch(pad, new float[][] { { 10, 10 }, { 60, 40 }, { 120, 20 } });
        String value = host.texts().stream().filter(t -> t.startsWith("signature ")).findFirst().orElse(null);
        assertNotNull(host.texts().toString(), value);
        assertTrue(value, value.startsWith("signature 280x100 PNG"));
    }

    @Test
    public void theMapShowsTheMarkersAndATapReachesTheEngine() {
        MapView mapView = host.views(MapView.class).get(0);
        // A one-element array lets the anonymous callback store the map, since a local captured by
        // it must stay effectively final.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // settle runs the pending callback, so map[0] is set before it is used.
        host.settle();
        LatLngBounds b = map[0].getProjection().getVisibleRegion().latLngBounds;
        // x is the longitude's fraction of the visible span times the view width. y measures
        // latitude down from the north edge, because screen y grows downward. A longitude halfway
        // across the span gives half the width.
        float x = (float) ((15.4420 - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * mapView.getWidth());
        float y = (float) ((b.northeast.latitude - 47.0670) / (b.northeast.latitude - b.southwest.latitude) * mapView.getHeight());
        // Two equal points make a touch with no movement, that is, a tap.
        host.touch(mapView, new float[][] { { x, y }, { x, y } });
        assertTrue(host.texts().toString(), host.texts().contains("Chosen: Opera"));
    }
}
