/*
 * Holds one row's layout and row id for RowGroupAdapter, which builds one holder per row and
 * reuses it by view id.
 */
package com.jalnolix.mobiletogether.common;

import android.widget.AbsoluteLayout;

import androidx.recyclerview.widget.RecyclerView;

/** A view holder which wraps a row layout view. */
class RowViewHolder extends RecyclerView.ViewHolder implements IconButton.ButtonListener {
    /**
     * onBindViewHolder reassigns this to the layout at the bound position, so it may differ from
     * the constructor's view.
     */
    AbsoluteLayout layout;
    final long rowId;
    long selectedId = 0;

    public RowViewHolder(final AbsoluteLayout layout, final long rowId) {
        super(layout);
        this.layout = layout;
        this.rowId = rowId;
        // The adapter hands out this same stored holder again, so it is excluded from the
        // recycler's pool.
        setIsRecyclable(false);
    }
}
