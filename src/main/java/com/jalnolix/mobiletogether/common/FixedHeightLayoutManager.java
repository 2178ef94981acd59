/*
 * A vertical linear layout manager that reports a fixed height and disables vertical scrolling
 * when given one; a fixedHeight of -1 keeps the normal height and scrolling, and horizontal
 * scrolling is always off.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

class FixedHeightLayoutManager extends LinearLayoutManager {

    public FixedHeightLayoutManager(Context context, int fixedHeight) {
        super(context);

        this.fixedHeight = fixedHeight;
    }

    final int fixedHeight;

    @Override
    public boolean canScrollVertically() {
        return fixedHeight == -1;
    }

    @Override
    public int getHeight() {
        return fixedHeight != -1 ? fixedHeight : super.getHeight();
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }
}
