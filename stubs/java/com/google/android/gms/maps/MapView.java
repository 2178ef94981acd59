// Stand-in for Google Play services maps (not served by the registries): keeps the map state in memory.
// A plain view showing a solid placeholder area with the markers as dots; a tap near a marker acts as a marker tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        map.drawMarkers(canvas);
    }

    /** The map is ready once the view has a size, as a real map is once it has loaded. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (getWidth() > 0 && getHeight() > 0) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
            return;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r > l && b > t) {
                    removeOnLayoutChangeListener(this);
                    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts; drags and pinches never move the camera, unlike the real map.
        if (event.getAction() == MotionEvent.ACTION_UP)
            map.tapAt(event.getX(), event.getY());
        return true;
    }
}
