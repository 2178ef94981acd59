package com.jalnolix.mobiletogether.common;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Delayed application of a foreground/background color
 * to a computed layout view. */
class BackgroundUpdateTask implements Runnable {
    /**
     * Either target with background, or owner with itemId and position, is set, depending on the
     * constructor used.
     */
    View target = null;
    AbstractTableLayout owner = null;
    long itemId = 0;
    int position = 0;
    Drawable background = null;

    /** Creates a new instance which allows to change
     * the view's foreground/background color.
     *
     * @param target The view which will be updated.
     * @param background The foreground or background
     * drawable which will be applied. */
    BackgroundUpdateTask(final View target, final Drawable background) {
        this.target = target;
        this.background = background;
    }

    /** Creates a new instance which allows to apply
     * the default foreground/background color to
     * a cell of a computed table layout.
     *
     * @param owner The owner table.
     * @param itemId The owner row. */
    BackgroundUpdateTask(final AbstractTableLayout owner, final long itemId, final int position) {
        this.owner = owner;
        this.itemId = itemId;
        this.position = position;
    }

    @Override
    public void run() {
        // If there is a single view to be updated, invoke
        // setBackground.
        // Otherwise, the owner table will be responsible for
        // applying the appropriate background.
        if (target != null)
            target.setBackground(background);
        if (owner != null) {
            owner.setCellBackgroundColor(itemId, position);
            owner.invalidate();
        }
        // Release the references held by the active activity.
        if (MobileTogetherWorkingActivity.getInstance() != null) {
            MobileTogetherWorkingActivity.getInstance().actionRunner = null;
            MobileTogetherWorkingActivity.getInstance().actionHandler = null;
        }
    }
}
