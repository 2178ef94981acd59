/*
 * Drives swipe and drag-to-reorder for the rows of a row-group list through ItemTouchHelper. For
 * each row, it asks the core API whether swipe and drag are allowed. While a row is swiped, it
 * paints a styled background, icon and label into the uncovered strip. While a row is dragged,
 * onMove reorders the adapter's list live and schedules a delayed scroll of the enclosing scroll
 * container when the target nears an edge. The drag state draggedId, fromPosition, toPosition and
 * dragging is shared by onMove, onSelectedChanged and clearView. clearView reports a finished move
 * to the API, and onSwiped reports the swipe direction.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

class RowTouchCallback extends ItemTouchHelper.SimpleCallback {
    private static final boolean DEBUG = false;

    final MobileTogetherWorkingActivity activity;

    /**
     * These flags gate getSwipeDirs and getDragDirs before any API query is made.
     */
    final boolean swipeEnabled;
    final boolean dragEnabled;

    /**
     * Gap in pixels (20dp) kept between the strip edge, the icon and the label.
     */
    final int iconMargin;
    TextPaint labelPaint = null;
    Paint backgroundPaint = null;

    /**
     * Scratch rect reused by getRowHeight on each call.
     */
    final Rect visibleRect = new Rect();

    /**
     * Keyed by drawable resource id; only resources that load as a StateListDrawable are stored.
     */
    final LongSparseArray<Drawable> drawableCache = new LongSparseArray<>();

    final TouchRecyclerView recyclerView;

    /**
     * clearView reports a drop only while this is true; onSelectedChanged sets it when the helper
     * goes idle with a dragged row recorded.
     */
    boolean dragging = false;

    /**
     * -1 means no row has moved in the current gesture; the first onMove sets it and clearView
     * clears it.
     */
    long draggedId = -1;

    int fromPosition = -1;

    int toPosition = -1;

    /**
     * Pending delayed scroll from scrollParentBy, or null.
     */
    Runnable scrollRunnable = null;

    public RowTouchCallback(TouchRecyclerView recyclerView, boolean swipeEnabled, boolean dragEnabled) {
        // Default directions are 0 because getDragDirs and getSwipeDirs decide them per row.
        super(0, 0);

        // The list's context must be the working activity, or this cast throws.
        activity = (MobileTogetherWorkingActivity) recyclerView.getContext();

        this.recyclerView = recyclerView;

        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;

        iconMargin = activity.getDpToPx(20f);
    }

    /**
     * The label text size is copied from a default TextView, so swipe labels use the platform
     * default size; the paint is created on the first swipe draw.
     */
    private TextPaint getLabelPaint() {
        if (labelPaint == null) {
            labelPaint = new TextPaint();
            labelPaint.setAntiAlias(true);
            final TextView textView = new TextView(activity);
            labelPaint.setTextSize(textView.getTextSize());
        }

        return labelPaint;
    }

    /**
     * Returns the on-screen visible height of the row at rowIndex, or 0 for an index outside the
     * list; onMove uses it to size its auto-scroll.
     */
    int getRowHeight(RowGroupAdapter adapter, int rowIndex) {
        if (rowIndex >=0 && rowIndex < adapter.items.size()) {
            Pair<Long, DraggableGroupLayout> entry = adapter.items.get(rowIndex);
            entry.second.getGlobalVisibleRect(visibleRect);
            return visibleRect.height();
        }

        return 0;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // A pending auto-scroll is dropped so the container does not jump after the row is
        // released.
        if (null != scrollRunnable) {
            recyclerView.removeCallbacks(scrollRunnable);
        }
        scrollRunnable = null;

        // A move is reported only when a row was recorded, it ended at a position other than where
        // it started, and the release was marked as a drag.
        if (draggedId != -1 && toPosition != -1 && fromPosition != toPosition && dragging) {
            RowGroupAdapter adapter = (RowGroupAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                // Id of the row now after the dropped one, or 0 at the end. For example, [A,B,C]
                // with A dragged to 1 becomes [B,A,C] and gives C's id; with A dragged to 2 it
                // becomes [B,C,A] and gives 0.
                final long nextId = toPosition + 1 < adapter.items.size() ? adapter.items.get(toPosition + 1).first : 0;
                activity.refreshCurrentFocus();
                activity.applyApiResult(activity.GetApi().onDesignTableRowGroupDragAndDrop(draggedId, nextId));
            }
        }

        ((RowViewHolder)viewHolder).selectedId = 0;
        // fromPosition is left as is; onMove overwrites it whenever draggedId is -1.
        toPosition = -1;
        draggedId = -1;
        dragging = false;

        drawableCache.remove(4L);
    }

    /**
     * Returns UP|DOWN only when drag is enabled, the activity can submit, and the API accepts the
     * row id with its selected id; 0 makes the helper refuse the drag.
     */
    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (dragEnabled) {
            if (activity.canSubmit((MobileTogetherWorkingActivity.ViewHolder[])null)) {
                RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;
                if (activity.GetApi().isRowGroupDraggable(rowViewHolder.rowId, rowViewHolder.selectedId)) {
                    return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }
            } else {
                Log.w("TouchCB", "getDragDirs => ignored");
            }
        }

        return 0;
    }

    /**
     * The two directions are asked separately: true gives LEFT and false gives RIGHT, so a row may
     * allow both, one or neither.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (swipeEnabled) {
            if (activity.canSubmit((MobileTogetherWorkingActivity.ViewHolder[])null)) {
                final long rowId = ((RowViewHolder) viewHolder).rowId;
                return (activity.GetApi().isRowGroupSwipeable(rowId, true) ? ItemTouchHelper.LEFT : 0) | (activity.GetApi().isRowGroupSwipeable(rowId, false) ? ItemTouchHelper.RIGHT : 0);
            } else {
                Log.w("TouchCB", "getSwipeDirs => ignored");
            }
        }

        return 0;
    }

    /**
     * Painting runs only for an active swipe with a nonzero offset. The helper calls this before
     * the rows are drawn, so what is painted shows in the strip the moving row uncovers, and super
     * then shifts the row by dX.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (dX != 0f && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && isCurrentlyActive) {
            // Shared scratch array that getHasStyleValueColor fills.
            final int[] color = activity.colorBuffer;

            final RowViewHolder holder = (RowViewHolder)viewHolder;
            final View view = holder.layout;
            final long rowId = holder.rowId;
            final MobileTogetherCoreAPI api = activity.GetApi();

            // A positive dX is a swipe to the right, which uncovers a strip on the left edge of
            // the row.
            if (dX > 0) {
                // The background is painted only when the style supplies a color; otherwise the
                // strip is left as is.
                if (api.getHasStyleValueColor(rowId, 123, color)) {
                    Paint paint = getBackgroundPaint();
                    paint.setColor(MobileTogetherActivityBase.GetColorFromRGB(color));
                    c.drawRect(view.getLeft(), view.getTop(), dX, view.getBottom(), paint);
                }

                // x where the label starts: the icon's right edge, or 0 when no icon is drawn.
                int textStart = 0;

                final int iconId = api.getSwipeIcon(rowId, false);
                final Drawable drawable = iconId != 0 ? loadStateDrawable(iconId) : null;
                if (drawable != null) {
                    // The icon is tinted with the style color, otherwise with the light-theme
                    // filter; in a dark theme without a style color, no filter is set here.
                    if (api.getHasStyleValueColor(rowId, 124, color)) {
                        drawable.setColorFilter(MobileTogetherActivityBase.GetColorFromRGB(color), PorterDuff.Mode.SRC_ATOP);
                    } else if (activity.isLightTheme()) {
                        drawable.setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                    }

                    final int top = view.getTop() + (view.getHeight() - drawable.getIntrinsicHeight()) / 2;
                    final int bottom = top + drawable.getIntrinsicHeight();

                    // The icon appears only once the strip is wider than the icon.
                    if (dX > drawable.getIntrinsicWidth()) {
                        // The icon rests iconMargin from the left, but is pushed left to stay
                        // iconMargin inside dX while the strip is narrow. With margin 20, width
                        // 24, left 0 and dX 50, this gives 6..30; from dX 64 on, it stays at
                        // 20..44.
                        final int left = Math.min(view.getLeft() + iconMargin, (int) dX - iconMargin - drawable.getIntrinsicWidth());
                        final int right = Math.min(view.getLeft() + iconMargin + drawable.getIntrinsicWidth(), (int) dX - iconMargin);

                        drawable.setBounds(left, top, right, bottom);
                        drawable.draw(c);
                        textStart = right;
                    }
                }

                final String text = api.getHasStyleValueText(rowId, 125);
                if (text != null && !text.isEmpty()) {
                    final int color_ = api.getHasStyleValueColor(rowId, 122, color) ? MobileTogetherActivityBase.GetColorFromRGB(color) : MobileTogetherActivityBase.s_m_LabelTextColor;

                    final Paint paint = getLabelPaint();
                    paint.setColor(color_);
                    // Counts the characters that fit between textStart plus the margin and the
                    // strip edge at dX, so the label is cut rather than drawn past the strip.
                    final int count = paint.breakText(text, true, dX - (iconMargin + textStart), null);
                    // Adding half of -(ascent+descent) to the row middle centres the glyphs
                    // vertically.
                    c.drawText(text, 0, count, textStart + iconMargin, view.getTop() + view.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2f, paint);
                }
            } else {
                // For a left swipe, the strip runs from right+dX to the list's right edge.
                final int right = recyclerView.getRight();

                if (api.getHasStyleValueColor(rowId, 116, color)) {
                    Paint paint = getBackgroundPaint();
                    paint.setColor(MobileTogetherActivityBase.GetColorFromRGB(color));
                    c.drawRect(right + dX, view.getTop(), right, view.getBottom(), paint);
                }

                // Without an icon, iconLeft stays at the right edge and iconWidth stays 0, so the
                // label may use the whole strip.
                int iconWidth = 0;
                int iconLeft = right;

                final int iconId = api.getSwipeIcon(rowId, true);
                final Drawable drawable = iconId != 0 ? loadStateDrawable(iconId) : null;
                if (drawable != null) {
                    iconWidth = drawable.getIntrinsicWidth();
                    if (api.getHasStyleValueColor(rowId, 117, color)) {
                        drawable.setColorFilter(MobileTogetherActivityBase.GetColorFromRGB(color), PorterDuff.Mode.SRC_ATOP);
                    } else if (activity.isLightTheme()) {
                        drawable.setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                    }

                    final int top = view.getTop() + (view.getHeight() - drawable.getIntrinsicHeight()) / 2;
                    final int bottom = top + drawable.getIntrinsicHeight();

                    if (-dX > iconWidth) {
                        // The mirror of the right-swipe case. With right 400, margin 20 and width
                        // 24, dX -100 gives 356..380; dX -50 gives 370..394, following the strip's
                        // inner edge.
                        iconLeft = Math.max(right - iconMargin - iconWidth, right + (int) dX + iconMargin);
                        final int iconRight = Math.max(right - iconMargin, right + (int) dX + iconMargin + iconWidth);

                        drawable.setBounds(iconLeft, top, iconRight, bottom);
                        drawable.draw(c);
                    }
                }

                final String text = api.getHasStyleValueText(rowId, 118);
                if (text != null && !text.isEmpty()) {
                    final int color_ = api.getHasStyleValueColor(rowId, 115, color) ? MobileTogetherActivityBase.GetColorFromRGB(color) : MobileTogetherActivityBase.s_m_LabelTextColor;

                    final Paint paint = getLabelPaint();
                    paint.setColor(color_);
                    float textLeft = right + (int) dX + iconMargin;
                    final float[] measuredWidth = {0f};
                    // The label is cut to fit between the strip start and one margin before the
                    // icon; measuredWidth receives the width of the part that fits.
                    final int count = paint.breakText(text, true, iconLeft - textLeft - iconMargin, measuredWidth);
                    // The x at which the label would end one margin before a fully placed icon.
                    final float threshold = right - iconWidth - iconMargin * 2 - measuredWidth[0];

                    // A short label is moved right to sit next to the icon; when the strip is too
                    // narrow, it stays at the strip start.
                    if (textLeft < threshold) {
                        textLeft = threshold;
                    }
                    c.drawText(text, 0, count, textLeft, view.getTop() + view.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2f, paint);
                }
            }
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Called each time the dragged row passes another. It records the gesture's first row, may
     * schedule a container scroll, then moves the item in the adapter's list.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        final int from = source.getAbsoluteAdapterPosition();
        final int to = target.getAbsoluteAdapterPosition();

        RowGroupAdapter adapter = (RowGroupAdapter) recyclerView.getAdapter();
        if (null == adapter) {
            return false;
        }

        if (draggedId == -1) {
            fromPosition = from;
            draggedId = adapter.items.get(from).first;
        }

        final Rect sourceBounds = new Rect();
        final Rect targetBounds = new Rect();
        // sourceBounds holds the whole list's visible screen rect, which is compared with the
        // target row's rect.
        recyclerView.getGlobalVisibleRect(sourceBounds);
        adapter.items.get(to).second.getGlobalVisibleRect(targetBounds);
        // Edge zone in pixels: a 40px row gives 100, and an 80px row gives 160.
        final int threshold = Math.max(100, 2 * targetBounds.height());

        // Near the bottom, it scrolls down by the heights of the next two rows, or by twice the
        // target height when both are outside the list; the top case mirrors this upward.
        if (targetBounds.bottom + threshold > sourceBounds.bottom) {
            int height = getRowHeight(adapter, to + 1);
            height += getRowHeight(adapter, to + 2);
            if (height == 0) {
                height = 2 * targetBounds.height();
            }
            scrollParentBy(recyclerView, height);
        } else if (targetBounds.top - threshold < sourceBounds.top) {
            int height = getRowHeight(adapter, to - 1);
            height += getRowHeight(adapter, to - 2);
            if (height == 0) {
                height = 2 * targetBounds.height();
            }
            scrollParentBy(recyclerView, -height);
        }

        toPosition = to;
        // The list is reordered before notifyItemMoved, so the adapter data matches the shown
        // order; returning true tells the helper the move took place.
        Pair<Long, DraggableGroupLayout> item = adapter.items.remove(from);
        adapter.items.add(to, item);
        adapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // Any state other than idle, or idle with no recorded row, clears the flag.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && draggedId != -1) {
            dragging = true;
        } else {
            dragging = false;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
        // A LEFT swipe is reported as true. After the API result is applied, the helper is
        // detached and reattached for the next gesture.
        final long rowId = ((RowViewHolder) viewHolder).rowId;
        activity.refreshCurrentFocus();
        activity.applyApiResult(activity.GetApi().onDesignTableRowGroupSwipe(rowId, dir == ItemTouchHelper.LEFT));

        recyclerView.reattachTouchHelper();
    }

    /**
     * Walks up the parents to the nearest ScrollHeightContainer or WorkingScrollView and scrolls
     * it by dy after 200 ms; if no such container exists, nothing happens. Because of the delay,
     * onMove calls within 200 ms collapse into the last one.
     */
    void scrollParentBy(RecyclerView recyclerView, int dy) {
        View container = recyclerView;
        while (container != null && !(container instanceof ScrollHeightContainer) && !(container instanceof WorkingScrollView)) {
            if (container.getParent() instanceof View) {
                container = (View) container.getParent();
            } else {
                container = null;
            }
        }

        if (container != null) {
            View finalContainer = container;
            // Only one pending scroll is tracked: a new call cancels the earlier runnable.
            if (scrollRunnable != null)
                recyclerView.removeCallbacks(scrollRunnable);
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    finalContainer.scrollBy(0, dy);
                    recyclerView.removeCallbacks(scrollRunnable);
                    // Cleared after running, so a later call or clearView does not cancel a
                    // finished scroll.
                    scrollRunnable = null;
                }
            };

            recyclerView.postDelayed(scrollRunnable, 200);
        }
    }

    /**
     * Created once; each caller sets its color before drawing.
     */
    private Paint getBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
        }

        return backgroundPaint;
    }

    /**
     * Maps the icon id to a drawable resource, returning null when there is none. For a
     * StateListDrawable, it keeps only the enabled state's drawable, using public methods from API
     * 29 on and reflection before that. If reflection fails, it logs and keeps the whole list
     * drawable. Other drawables are loaded again on each call.
     */
    private Drawable loadStateDrawable(int iconId) {
        int resId = IconButton.getIconResId(iconId);
        if (resId == 0) {
            return null;
        }

        Drawable drawable = drawableCache.get(resId);
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(activity.getResources(), resId, null);
            if (drawable instanceof StateListDrawable) {
                if (Build.VERSION.SDK_INT >= 29) {
                    final StateListDrawable stateListDrawable = (StateListDrawable) drawable;
                    final int index = stateListDrawable.findStateDrawableIndex(new int[] { android.R.attr.state_enabled });
                    if (index >= 0) {
                        drawable = stateListDrawable.getStateDrawable(index);
                    }
                } else {
                    try {
                        final Method getStateDrawableIndex = StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
                        final Method getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);
                        final Integer index = (Integer) getStateDrawableIndex.invoke(drawable, new int[] { android.R.attr.state_enabled });
                        Object result = null;
                        if (index != null) {
                            result = getStateDrawable.invoke(drawable, index);
                        }
                        if (result instanceof Drawable) {
                            drawable = (Drawable) result;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                drawableCache.put(resId, drawable);
            }
        }

        return drawable;
    }
}
