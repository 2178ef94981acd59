/*
 * A RecyclerView for row groups, using a scrollable vertical layout manager and no item animator.
 * Its measured height can be forced to an exact value. When a RowGroupAdapter is set with its
 * modified or reorderEnabled flag, it builds an ItemTouchHelper around RowTouchCallback, with
 * modified enabling swipe and reorderEnabled enabling drag. reattachTouchHelper lets the callback
 * reset the helper after a swipe.
 */
package com.jalnolix.mobiletogether.common;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

class TouchRecyclerView extends RecyclerView {
    private static final int NO_VALUE = -1;

    private int forcedHeight = NO_VALUE;

    private ItemTouchHelper touchHelper = null;

    public TouchRecyclerView(MobileTogetherWorkingActivity activity) {
        super(activity);

        // -1 leaves the height unfixed, so the list keeps vertical scrolling.
        final FixedHeightLayoutManager layoutManager = new FixedHeightLayoutManager(activity, -1);

        setNestedScrollingEnabled(false);
        setHasFixedSize(false);
        setLayoutManager(layoutManager);
        setClipChildren(false);
        setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0,
                0));

        // Without an animator, the moves that RowTouchCallback notifies during a drag are shown
        // immediately.
        setItemAnimator(null);
    }

    void resetLayout() {
        clearForcedHeight();
    }

    void clearForcedHeight() {
        forcedHeight = NO_VALUE;
    }

    ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    void reattachTouchHelper() {
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
            touchHelper.attachToRecyclerView(this);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A forced height replaces the parent's height spec with an exact one; for example, 300
        // measures the list at exactly 300 pixels, whatever the parent offers.
        super.onMeasure(
                widthMeasureSpec,
                forcedHeight != NO_VALUE ?
                    MeasureSpec.makeMeasureSpec(forcedHeight, MeasureSpec.EXACTLY) :
                    heightMeasureSpec);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // The helper of an earlier adapter is let go, so only the new adapter's swipe and reorder act.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
        touchHelper = null;

        if (adapter instanceof RowGroupAdapter) {
            RowGroupAdapter rowAdapter = (RowGroupAdapter) adapter;
            if (rowAdapter.modified || rowAdapter.reorderEnabled) {
                // modified becomes the callback's swipe switch, and reorderEnabled becomes its
                // drag switch.
                touchHelper = new ItemTouchHelper(new RowTouchCallback(this, rowAdapter.modified, rowAdapter.reorderEnabled));
                touchHelper.attachToRecyclerView(this);
            }
        }
    }

    /**
     * Only stores the value; it takes effect at the next measure pass.
     */
    void setForcedHeight(int height) {
        if (forcedHeight != height) {
            forcedHeight = height;
        }
    }
}
