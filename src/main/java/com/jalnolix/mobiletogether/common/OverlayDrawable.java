/*
 * Paints a list of coloured rectangles, each tagged with a long key, in list order, so later
 * entries cover earlier ones. Callers add entries at the end, hide or show entries by key, resize
 * by key, or either reveal an existing key or insert a new entry at the bottom. Keys need not be
 * unique: hideEntry and showEntry change every matching entry, while resizeEntry and
 * showOrAddEntry act on the first match only.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;

import java.util.ArrayList;

class OverlayDrawable extends ShapeDrawable {
    /**
     * The Rect is kept as passed, and resizeEntry edits it in place. New entries start visible.
     */
    static class OverlayEntry {
        final long key;
        final Rect bounds;
        int color;
        boolean visible;

        private OverlayEntry(long key, Rect bounds, int color) {
            this.key = key;
            this.bounds = bounds;
            this.color = color;
            this.visible = true;
        }
    }

    final ArrayList<OverlayEntry> entries = new ArrayList<OverlayEntry>();

    /**
     * True only if one entry matches on all four values; bounds are compared with Rect.equals.
     */
    boolean hasEntry(long key, Rect bounds, int color, boolean visible) {
        for (OverlayEntry entry : entries) {
            if (entry.key == key &&
                    entry.color == color && entry.visible == visible && entry.bounds.equals(bounds))
                return true;
        }
        return false;
    }

    void appendEntry(long key, Rect bounds, int color, boolean visible) {
        insertEntry(key, bounds, color, visible, -1);
    }

    /**
     * One shared paint is recoloured for each entry, and hidden entries are skipped without
     * changing the order.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        for (OverlayEntry entry : entries) {
            if (entry.visible) {
                paint.setColor(entry.color);
                canvas.drawRect(entry.bounds, paint);
            }
        }
    }

    /**
     * An index of -1 appends the entry on top. Any other index inserts it at that position, so 0
     * draws beneath all others.
     */
    private void insertEntry(long key, Rect bounds, int color, boolean visible, int index) {
        OverlayEntry entry = new OverlayEntry(key, bounds, color);
        if (!visible)
            entry.visible = false;
        if (index == -1)
            entries.add(entry);
        else
            entries.add(index, entry);
    }

    void addEntry(long key, Rect bounds, int color) {
        appendEntry(key, bounds, color, true);
    }

    void hideEntry(long key) {
        for (OverlayEntry entry : entries) {
            if (entry.key == key)
                entry.visible = false;
        }
    }

    void showEntry(long key, int color) {
        for (OverlayEntry entry : entries) {
            if (entry.key == key) {
                entry.color = color;
                entry.visible = true;
            }
        }
    }

    void resizeEntry(long key, int neww, int newh) {
        for (OverlayEntry entry : entries) {
            if (entry.key == key) {
                // only the right and bottom edges change; x and y are kept
                entry.bounds.right = entry.bounds.left + neww;
                entry.bounds.bottom = entry.bounds.top + newh;
                break;
            }
        }
    }

    /**
     * An existing entry keeps its bounds. newW and newH are used only for a new entry anchored at
     * (0, 0).
     */
    void showOrAddEntry(long key, int color, int newW, int newH) {
        for (OverlayEntry entry : entries) {
            if (entry.key == key) {
                entry.color = color;
                entry.visible = true;
                return;
            }
        }
        // inserted as the bottom-most entry
        insertEntry(key, new Rect(0, 0, newW, newH), color, true, 0);
    }
}
