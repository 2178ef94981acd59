package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.jalnolix.mobiletogether.R;

/** A visual indicator of loading a section
 * of a repeating group. */
class ScrollLoadingView extends TextView implements NestedScrollView.OnScrollChangeListener {
    /**
     * Reused for every visibility test and by ScrollRestoreTask for hit-rect checks, so no
     * rectangle is allocated per draw or scroll event.
     */
    final Rect visibleRect = new Rect();
    AbstractTableLayout owner;
    ScrollHeightContainer scrollView;
    final long itemId;
    final boolean anchorBottom;
    /**
     * Views sharing one scroll container form a chain: only one can be its scroll listener, so
     * checks are forwarded along nextView.
     */
    ScrollLoadingView nextView = null;
    /**
     * Cleared when another view in the chain owns the container's listener, so this one must not
     * register or unregister itself.
     */
    boolean listening = true;

    /** Creates a new instance.
     *
     * @param context The owner activity.
     * @param owner The owner repeating group.
     * @param itemId The owner row.
     * @param anchorBottom If set, the view is anchored in its bottom part. */
    public ScrollLoadingView(final Context context, final AbstractTableLayout owner,
        final long itemId, final boolean anchorBottom) {
        super(context);
        this.owner = owner;
        this.scrollView = null;
        this.itemId = itemId;
        this.anchorBottom = anchorBottom;

        final MobileTogetherWorkingActivity activity
            = (MobileTogetherWorkingActivity)context;
        setTextSize(MobileTogetherWorkingActivity.loadingTextSize);
        setSingleLine(true);
        setTypeface(owner.getTypeface(false, true));
        // The two setGravity calls leave text centered both vertically and horizontally, whatever
        // gravity the TextView had before.
        setGravity((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK)
            + Gravity.CENTER);
        setGravity((getGravity() & Gravity.VERTICAL_GRAVITY_MASK)
            + Gravity.CENTER_HORIZONTAL);
        setText(R.string.mobcore_Loading);
        setTextColor(Color.rgb(0x80, 0xcb, 0xc4));

        // Five times the scaled text size, so the indicator is tall enough for its 30% anchor
        // strip to be scrolled fully into view.
        final int height = (int)(activity.getSpToPx(activity.calculateTextSizes()) * 5);
        setMinHeight(height);
        setMinimumHeight(height);
    }

    /** Returns the view's owner activity. */
    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity)getContext();
    }

    /** Unhooks from the owner and the container component. */
    void detachScrollListener() {
        // Only unregister when this view is the one listening, so another view's listener is never
        // removed.
        if (scrollView != null && listening)
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)null);
        // Hand the container's scroll listener to the next view in the chain so it keeps receiving
        // scroll events after this one leaves.
        if (nextView != null && scrollView != null && listening) {
            nextView.listening = true;
            scrollView.setOnScrollChangeListener(nextView);
        }
        scrollView = null;
        owner = null;
        // A view in the middle of the chain keeps its link, so checks still reach the views after it.
        if (listening)
            nextView = null;
    }

    /** Tests whether the indicator is visible and
     * triggers loading of more rows. */
    void checkAnchorVisibility() {
        final MobileTogetherWorkingActivity activity = getActivity();

        // While the activity is busy, retry by redrawing after 200 ms, since onDraw calls this
        // method again.
        if (activity.isBusy()) {
            postDelayed(new Runnable() {
                @Override
                public void run() { invalidate(); }
            }, 200);
            return;
        }

        // isLayoutDirty acts as a lock: at most one load runs until ScrollRestoreTask clears it
        // after the next layout.
        if (scrollView != null && !activity.isLayoutDirty) {
            scrollView.getDrawingRect(visibleRect);
            float fpTop;
            float fpBottom;
            // Only a strip of 30% of the view's height must be visible. With anchorBottom that is
            // the bottom strip; with a height of 100 px, the 30 px above getBottom().
            if (anchorBottom) {
                fpBottom = getBottom();
                fpTop = fpBottom - getHeight() * .3f;
            } else {
                fpTop = getY();
                fpBottom = fpTop + getHeight() * .3f;
            }
            // Loading starts only when the whole strip lies inside the visible area of the
            // container; a partly visible strip does not count.
            if (visibleRect.top <= fpTop
                && visibleRect.bottom >= fpBottom) {
                activity.isLayoutDirty = true;
                postDelayed(new ScrollRestoreTask(this, activity), 200);
            }
        }

        // Forwarded even when this view has no container yet or a load is pending, so later views
        // in the chain still get checked.
        if (nextView != null)
            nextView.checkAnchorVisibility();
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The container is looked up lazily on the first draw, because the view may not be
        // attached to its final parent when constructed.
        if (scrollView == null && owner != null) {
            final MobileTogetherWorkingActivity activity = getActivity();
            scrollView = activity.findScrollableParent(owner.rowId);
            if (scrollView != null && listening)
                scrollView.setOnScrollChangeListener(this);
        }
        checkAnchorVisibility();
    }

    @Override
    public void onScrollChange(final NestedScrollView v, final int scrollX, final int scrollY,
        final int oldScrollX, final int oldScrollY) {
        checkAnchorVisibility();
    }

    /** A task which loads the next section and restores
     * the scroll position afterwards. */
    static class ScrollRestoreTask implements Runnable {
        final ScrollLoadingView loading;
        final MobileTogetherWorkingActivity activity;

        ScrollRestoreTask(final ScrollLoadingView loading,
            final MobileTogetherWorkingActivity activity) {
            this.loading = loading;
            this.activity = activity;
        }

        @Override
        public void run() {
            // The scroll position before loading is the base from which the position after loading
            // is computed.
            int targetY = 0;
            if (loading.scrollView != null)
                targetY = loading.scrollView.getScrollY();

            View scrollChild = null;
            if (loading.scrollView != null) {
                // The content height of the scroll view's child is compared
                // before and after loading.
                scrollChild = loading.scrollView.getChildAt(0);
            }
            int oldHeight = 0;
            // The height compensation only works when the container's child is a table layout;
            // otherwise oldHeight stays 0 and no shift is applied.
            final boolean scrollMode = (scrollChild
                instanceof AbstractTableLayout);
            if (scrollMode) {
                oldHeight = ((AbstractTableLayout)scrollChild).contentHeight;
            } else {
                activity.LogE("unexpected parent of scrollview");
            }

            View focusView = activity.getCurrentFocus();
            if (focusView instanceof ColorableView) {
                final View topLevelView = activity.getWorkingView();
                if (topLevelView != null) {
                    // If the focused view inside this scroll view
                    // is no longer visible, take the focus away.
                    topLevelView.getHitRect(loading.visibleRect);
                    // Focus is cleared only when the focused view lies inside this scroll
                    // container, found by walking up its parents to the working view.
                    if (!focusView.getLocalVisibleRect(loading.visibleRect)) {
                        View parent = focusView;
                        while (!parent.equals(topLevelView)) {
                            if (parent.equals(loading.scrollView)) {
                                focusView.clearFocus();
                                break;
                            } else if (parent.getParent() == null
                                || !(parent.getParent() instanceof View)) {
                                break;
                            }
                            parent = (View)parent.getParent();
                        }
                    }
                }
            }

            // Loads the next section of rows; this changes the content height measured below.
            final long[] requests = activity.GetApi().updateTableWithNextRowGroupChunk(loading.itemId);
            activity.applyApiResult(requests);

            // In anchorBottom mode, shift by the change of the
            // content height so that the visible content stays in place.
            int scrollY = targetY;
            if (scrollMode) {
                // For example, with targetY 400 and 600 px of rows added above an anchorBottom
                // indicator, the container scrolls to 1000 so the visible content stays put.
                final int diff =  ((AbstractTableLayout)scrollChild).contentHeight - oldHeight;
                if (loading.anchorBottom)
                    scrollY += diff;
            }
            if (loading.scrollView != null) {
                loading.scrollView.scrollTo(0, scrollY);

                // Scroll again once the layout of the view tree
                // has been updated.
                final int restoreY = scrollY;
                // The first scrollTo can be undone when the new rows are laid out, so the same
                // position is applied again after the next global layout.
                loading.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (loading.scrollView != null) {
                                // Removed on first call so the position is restored only once and
                                // later layouts do not jump the view back.
                                loading.scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                loading.scrollView.scrollTo(0, restoreY);
                            }
                            activity.isLayoutDirty = false;
                            loading.checkAnchorVisibility();
                        }
                    });
            } else {
                // Without a container no layout callback will run, so the lock is released here
                // directly.
                activity.isLayoutDirty = false;
            }
        }
    }
}
