/*
 * A panel that keeps its host view and can start an immediate drag of a RecyclerView row through
 * an ItemTouchHelper once one has been set on it.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

class DraggableGroupLayout extends PanelView {
    PlainView host;

    /**
     * Stays null until set; while it or the holder is null, startDrag only logs an error.
     */
    ItemTouchHelper itemTouchHelper = null;

    DraggableGroupLayout(Context context, PlainView host) {
        super(context);

        this.host = host;
    }

    void startDrag(RecyclerView.ViewHolder holder) {
        if (holder != null && itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        } else {
            Log.e("MyAbsoluteLayoutTableRowGroupLayout", "Cannot start instant dragging");
        }
    }
}
