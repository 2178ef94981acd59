/*
 * Tests how OverlayDrawable paints its entries, each an id with a rectangle and a colour. It draws
 * onto a 20 by 20 bitmap and reads single pixels. Entries paint in list order, so where two
 * overlap, the later one shows.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayDrawableTest {
    /**
     * A fresh bitmap on every call, so each pixel reflects only what is drawn now.
     */
    private static int pixel(OverlayDrawable d, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void laterEntriesPaintOverEarlierOnesAndHiddenOnesAreSkipped() {
        OverlayDrawable d = new OverlayDrawable();
        d.addEntry(1, new Rect(0, 0, 10, 10), Color.RED);
        d.addEntry(2, new Rect(5, 5, 15, 15), Color.BLUE);
        // (7,7) lies inside both rectangles; (2,2) lies only inside the first.
        assertEquals(Color.BLUE, pixel(d, 7, 7));
        assertEquals(Color.RED, pixel(d, 2, 2));

        d.hideEntry(2);
        assertEquals(Color.RED, pixel(d, 7, 7));
        // After hideEntry, hasEntry with the same id, bounds and colour is false; showEntry makes
        // the entry visible with a new colour, and it matches again.
        assertFalse(d.hasEntry(2, new Rect(5, 5, 15, 15), Color.BLUE, true));
        d.showEntry(2, Color.GREEN);
        assertTrue(d.hasEntry(2, new Rect(5, 5, 15, 15), Color.GREEN, true));
    }

    @Test
    public void showOrAddEntryInsertsANewEntryUnderneathAndKeepsAnExistingSize() {
        OverlayDrawable d = new OverlayDrawable();
        d.addEntry(1, new Rect(0, 0, 10, 10), Color.RED);
        // Entry 2 is new, so it goes in under entry 1 at 20 by 20: (2,2) stays red, and (15,15),
        // outside entry 1, is blue.
        d.showOrAddEntry(2, Color.BLUE, 20, 20);
        assertEquals(Color.RED, pixel(d, 2, 2));
        assertEquals(Color.BLUE, pixel(d, 15, 15));

        // Entry 1 already exists, so its 10 by 10 bounds stay and only its colour changes.
        d.showOrAddEntry(1, Color.GREEN, 1, 1);
        assertTrue(d.hasEntry(1, new Rect(0, 0, 10, 10), Color.GREEN, true));
        d.resizeEntry(1, 4, 4);
        // Shrunk to 4 by 4 from (0,0), entry 1 no longer covers (6,6), so the blue entry beneath
        // shows there.
        assertEquals(Color.BLUE, pixel(d, 6, 6));
        // A resize keeps the entry's left and top edges.
        d.addEntry(3, new Rect(10, 10, 12, 12), Color.GREEN);
        d.resizeEntry(3, 5, 5);
        // Entry 3 grows from (10,10) to (15,15), so it now covers (14,14).
        assertEquals(Color.GREEN, pixel(d, 14, 14));
    }
}
