/*
 * Lays out and paints a table whose geometry is computed by the core API rather than by Android's
 * own measuring. A layout pass (layoutChildren, entered from prepareTable, relayout or
 * measureChildren) packs the natural sizes of child views and of view-less text cells into a flat
 * array and passes it to getInstanceDataTree. It then turns the returned items into AbsoluteLayout
 * params, cell bounds, background overlay entries, plus/minus buttons and grid-line entries. Text
 * cells live in the cells map and onDraw paints them directly, with no view per cell. A table
 * shares cells, overlays and invalidation with its parentTable and with the DraggableGroupLayout
 * items of its rowGroups, all reached through getAllTables; setCellText must create a cell before
 * the other cell setters have any effect.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AbsoluteLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.collection.LongSparseArray;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;

/**
 * An instance acts either as a table (cast to PlainView by getPlainView and findPlainParent) or as
 * a row group item (DraggableGroupLayout, whose host is the table). Lookups such as findChildTable
 * and findRowGroup therefore go through the owning table's rowGroups rather than this instance's.
 */
abstract class AbstractTableLayout extends AbsoluteLayout
{
    private static final boolean DEBUG = false;

    /**
     * Last touch point; performSelectedCellClick hit-tests the cells at it.
     */
    int touchX;
    int touchY;

    /**
     * Design id of the table shown here; 0 means no table is bound yet, and measureChildren then
     * runs no layout pass.
     */
    long rowId = 0;
    /**
     * Views that take part in measuring. While it is null, addView does not track views and
     * layoutChildren skips measuring altogether. removeAllViews sets it back to null, and
     * addCellViews needs a list here.
     */
    ArrayList<View> childViews = null;
    /**
     * Cleared by resetState and by removeAllViews for every related table.
     */
    final ArrayList<Long> pendingRowIds = new ArrayList<>();

    /**
     * Views grouped under the id of their topmost kind-22 ancestor, filled by addCellViews. When a
     * RepeatingRowButton registered under that id is removed, removeFromParents removes the whole
     * group.
     */
    final LongSparseArray<ArrayList<View>> viewsByRowId = new LongSparseArray<>();

    /**
     * Both feed needsRemeasure. While it is true, a layout pass takes plusMinusWidth off the width
     * given to the core, leaving a column for the row buttons.
     */
    boolean layoutDirty = false, forceLayout = false;
    /**
     * Width of the last layout pass. relayout and resetState set it to -1 so that an unchanged
     * width does not make the next pass look like a repeat.
     */
    int lastMeasuredWidth = -1;
    /**
     * The usePrefSize of the last pass, compared through needsRemeasure to decide whether a repeat
     * at the same width can be skipped.
     */
    boolean lastMeasureFlag = false;
    /**
     * Content size without padding, from the last layout pass; -1 means unknown, and onMeasure
     * then keeps AbsoluteLayout's own result.
     */
    int contentWidth = -1, contentHeight = -1;
    /**
     * Set by layoutChildren to this table's content height and reset to -1 together with the
     * content size.
     */
    int rowIndex = -1;
    /**
     * Content height before the last pass, stored only when this table is not the current design;
     * it becomes the fixed height of a ScrollHeightContainer parent.
     */
    int previousHeight = -1;
    /**
     * Whether the last position-26 item changed the content width or height; set only when there
     * is no parentTable.
     */
    boolean widthChanged = false, heightChanged = false;

    /**
     * Id under which ScrollX and ScrollY are stored, and under which removeAllViews releases a
     * surrounding scroll container.
     */
    long parentRowId = 0;

    /**
     * When true, prepareTable leaves the top-level margins off the layout params it creates.
     */
    boolean ignoreMargins = false;
    boolean measuringCells = false;
    boolean needsRelayout = false;

    /**
     * Table that receives cells, overlays and invalidations of ids with a topmost kind-26
     * ancestor. When a position-26 item is applied, layoutChildren casts its parent to
     * ScrollHeightContainer.
     */
    PanelView parentTable = null;

    /**
     * Adapters whose items are pairs of a row id and a DraggableGroupLayout; those items count as
     * related tables in getAllTables.
     */
    final ArrayList<RowGroupAdapter> rowGroups = new ArrayList<>();
    /**
     * Size of the plus/minus buttons, measured once by measurePlusMinusButton; 0 means not yet
     * measured.
     */
    int plusMinusWidth = 0, plusMinusHeight = 0;

    /**
     * Background entries, created on demand by getOverlay and installed as this layout's
     * background.
     */
    OverlayDrawable overlay = null;

    /**
     * View-less text cells keyed by design id; getCell also searches parentTable and row group
     * items.
     */
    final LongSparseArray<CellInfo> cells = new LongSparseArray<>();
    /**
     * Grid-line entries drawn by onDraw and rebuilt on each layout pass.
     */
    final ArrayList<LineEntry> overlays = new ArrayList<>();

    /**
     * Shared by measureCellContent and onDraw, which both set size, typeface, alignment and
     * decorations before using it.
     */
    TextPaint textPaint = new TextPaint();
    /**
     * Four typefaces indexed by bold and italic, built on first use by getTypeface.
     */
    Typeface[] typefaces = null;

    /**
     * True while prepareTable runs; isTableMeasuring reads the owning table's copy of this flag.
     */
    boolean isMeasuring = false;

    /**
     * Scratch rectangle for the padded text area of the cell being drawn.
     */
    final Rect textBounds = new Rect();

    int reservedIndex = -1;

    /**
     * Forces one layout pass under an UNSPECIFIED width spec and bypasses the skip check in
     * layoutChildren.
     */
    boolean needsMeasure = false;
    /**
     * Colour for text of disabled cells that still use the default label colour.
     */
    final int disabledTextColor;

    /**
     * Requires the working activity as context, since getActivity casts it; binds the activity's
     * touch, click and long-click handlers to this layout.
     */
    AbstractTableLayout(Context context)
    {
        super(context);

        // A negative attribute in a state set means that state is absent, so the colour list is
        // asked for its colour when not enabled; the parsed grey is returned when the list has no
        // match.
        int[] disabledState = { -android.R.attr.state_enabled };
        TextView templateView = new TextView(context); // use a TextView to check what color to use for disabled text
        disabledTextColor = templateView.getTextColors().getColorForState(disabledState, Color.parseColor("#4C4C4C"));

        // This forces the onDraw() method of the class to get called.
        setWillNotDraw(false);

        // Reassign touch handler
        MobileTogetherWorkingActivity activity = getActivity();
        setOnTouchListener(activity.getTouchHandler());
        setOnClickListener(activity.getInstantDragClickListener());
        setOnLongClickListener(activity.getLongClickHandler());
    }

    /**
     * Any other kind of context makes this cast throw ClassCastException.
     */
    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /** The table this layout belongs to: a row group's host table, or the table itself. */
    PlainView getPlainView()
    {
        return this instanceof DraggableGroupLayout ? ((DraggableGroupLayout) this).host : (PlainView) this;
    }

    /**
     * Returns the layout to its unbound state so it can be filled again. Row group items are reset
     * before rowGroups is cleared, parentTable is reset recursively, the cached paint and
     * typefaces are dropped, and the activity's listeners are bound again.
     */
    void resetState()
    {
        rowId = 0;
        if (childViews != null) childViews.clear();
        if (overlays != null) overlays.clear();
        if (pendingRowIds != null) pendingRowIds.clear();

        if (rowGroups != null)
        {
            for (RowGroupAdapter itemAdapter : rowGroups)
            {
                for (Pair pair : itemAdapter.items)
                {
                    // The second element of each pair must be a DraggableGroupLayout, or the cast
                    // throws.
                    DraggableGroupLayout child = (DraggableGroupLayout) pair.second;
                    child.resetState();
                }
            }
            rowGroups.clear();
        }
        if (viewsByRowId != null) viewsByRowId.clear();

        layoutDirty = false;
        forceLayout = false;
        lastMeasuredWidth = -1;
        lastMeasureFlag = false;
        contentWidth = -1;
        contentHeight = -1;
        rowIndex = -1;
        previousHeight = -1;
        widthChanged = false;
        heightChanged = false;

        parentRowId = 0;

        ignoreMargins = false;
        measuringCells = false;
        needsRelayout = false;

        // This also resets the parent's own parentTable, and so on up the chain.
        if (parentTable != null)
            parentTable.resetState();

        plusMinusWidth = 0;
        plusMinusHeight = 0;
        // rowGroups is already empty here, so only this table's and parentTable's overlays are
        // cleared.
        clearCellBackgrounds();

        if (cells != null)
            cells.clear();

        textPaint = new TextPaint();
        typefaces = null;
        isMeasuring = false;

        // Reassign touch handler
        MobileTogetherWorkingActivity activity = getActivity();
        setOnTouchListener(activity.getTouchHandler());
        setOnClickListener(activity.getInstantDragClickListener());
        setOnLongClickListener(activity.getLongClickHandler());
    }

    /**
     * AbsoluteLayout's onMeasure calls measureChildren, which may run layoutChildren and set
     * contentWidth and contentHeight, so the check below sees sizes from that pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (contentWidth != -1 && contentHeight != -1)
        {
            // Padding is added back around the content; content 300 by 120 with 8 px padding on
            // each side gives 316 by 136 before the spec is applied.
            int width = contentWidth + getPaddingLeft() + getPaddingRight();
            int height = contentHeight + getPaddingTop() + getPaddingBottom();

            // resolveSizeAndState replaces the size under EXACTLY and caps it under AT_MOST,
            // adding the too-small state bit when the content exceeds an AT_MOST limit.
            setMeasuredDimension(
                    resolveSizeAndState(width, widthMeasureSpec, 0),
                    resolveSizeAndState(height, heightMeasureSpec, 0));
        }
    }

    /**
     * Measures a child from its layout params alone, subtracting only this layout's padding; the x
     * and y of AbsoluteLayout params do not reduce the space offered.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)
    {
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width),
                getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), layoutParams.height));
    }

    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With no table bound, only the standard child measuring runs.
        if (rowId != 0)
        {
            int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // AT_MOST lays out at the preferred size and EXACTLY at the fixed width. UNSPECIFIED
            // runs a pass only once per needsMeasure request, because the flag is cleared
            // afterwards.
            if (measureMode == MeasureSpec.AT_MOST)
                layoutChildren(rowId, widthSize, true, true);
            else if (measureMode == MeasureSpec.EXACTLY)
                layoutChildren(rowId, widthSize, false, true);
            else if (measureMode == MeasureSpec.UNSPECIFIED && needsMeasure)
            {
                layoutChildren(rowId, widthSize, true, true);
                needsMeasure = false;
            }
        }

        // Runs after layoutChildren so children are measured with the layout params that pass has
        // just set.
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Paints in this order: overlay entries, then grid lines, then each visible cell clipped to
     * its bounds with its optional fill and its text. The overlay is skipped when it is already
     * the background, which View.draw painted before onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (overlay != null && getBackground() != overlay)
            overlay.draw(canvas);

        MobileTogetherWorkingActivity activity = getActivity();

        for (LineEntry entry : overlays)
            entry.draw(canvas);

        for (int i = 0, iCount = cells.size(); i < iCount; ++i)
        {
            CellInfo cell = cells.valueAt(i);

            if (!cell.visible) continue;

            canvas.save();
            // Clipping keeps text that is wider than the cell inside its bounds; save and restore
            // undo the clip for the next cell.
            canvas.clipRect(cell.bounds, Region.Op.INTERSECT);

            // Integer.MIN_VALUE marks a cell with no background of its own.
            if (cell.backgroundColor != Integer.MIN_VALUE)
            {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(cell.backgroundColor);
                canvas.drawRect(cell.bounds, textPaint);
            }

            textPaint.setAntiAlias(true);
            textPaint.setTextSize(activity.getSpToPx(cell.getTextSize()));
            // With alignment disabled the text is drawn left aligned, whatever alignment was set.
            textPaint.setTextAlign(cell.alignmentEnabled ? cell.alignment : Paint.Align.LEFT);
            // Only cells still using the default label colour switch to the disabled colour; a
            // cell with its own colour keeps it when disabled.
            int textColor = (!cell.enabled && cell.textColor == MobileTogetherActivityBase.s_m_LabelTextColor) ? disabledTextColor : cell.textColor;
            textPaint.setColor(textColor);
            textPaint.setTypeface(getTypeface(cell.italic, cell.bold));
            textPaint.setUnderlineText(cell.underline);
            textPaint.setStrikeThruText(cell.strike);

            // The text area is the cell bounds inset by its padding; every x and y below lies
            // inside it.
            textBounds.left = cell.bounds.left + cell.padding.left;
            textBounds.top = cell.bounds.top + cell.padding.top;
            textBounds.right = cell.bounds.right - cell.padding.right;
            textBounds.bottom = cell.bounds.bottom - cell.padding.bottom;

            int x;
            // Paint.Align matches the chosen x, so drawText anchors at the right edge, the middle
            // or the left edge; a text area from 10 to 110 centres at 60.
            if (cell.alignmentEnabled)
            {
                switch (cell.alignment)
                {
                    case RIGHT:
                        x = textBounds.right;
                        break;
                    case CENTER:
                        x = (textBounds.left + textBounds.right) >> 1;
                        break;
                    default: //case LEFT:
                        x = textBounds.left;
                        break;
                }
            }
            else
                x = textBounds.left;

            int y;
            // Vertical alignment applies only to cells flagged for refresh; other cells start at
            // the top of the text area.
            if (cell.needsRefresh)
            {
                int lh;
                switch (cell.verticalAlign)
                {
                    case Gravity.TOP:
                        y = textBounds.top;
                        break;
                    case Gravity.BOTTOM:
                        lh = cell.getLineHeightOrDefault();
                        // A single line sits on the bottom edge, its top one line height above it.
                        if (!cell.multiline)
                            y = textBounds.bottom - lh;
                        else
                        {
                            // With alignment the line count is the number of stored line starts;
                            // without it, the count is the number of newlines plus one, so a text
                            // with two newlines counts 3.
                            int lineCount;
                            if (cell.alignmentEnabled)
                                lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
                            else
                            {
                                lineCount = 1;
                                int scanLength = cell.text != null ? cell.text.length() : 0;
                                for (int j = 0; j < scanLength; ++j)
                                    if (cell.text.charAt(j) == '\n')
                                        ++lineCount;
                            }

                            // The first line's top is raised by one line height plus one spacing
                            // per extra line: bottom 100, line height 20, spacing 24 and 3 lines
                            // give 100 - 20 - 48 = 32.
                            y = textBounds.bottom - lh - ((lineCount - 1) * cell.getLineSpacing());
                        }
                        break;
                    default: // case Gravity.CENTER_VERTICAL:
                        int height;
                        if (!cell.multiline)
                            height = cell.getLineHeightOrDefault();
                        else
                        {
                            int lineCount;
                            if (cell.alignmentEnabled)
                                lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
                            else
                            {
                                lineCount = 1;
                                int scanLength = cell.text != null ? cell.text.length() : 0;
                                for (int j = 0; j < scanLength; ++j)
                                    if (cell.text.charAt(j) == '\n')
                                        ++lineCount;
                            }

                            lh = cell.getLineHeightOrDefault();
                            height = lh + ((lineCount - 1) * cell.getLineSpacing());
                        }

                        // Centres the text block: top 0, bottom 100 and a block of 44 give y = 28.
                        y = (textBounds.top + textBounds.bottom - height) / 2;
                        break;
                }
            }
            else
                y = textBounds.top;

            // drawText takes a baseline, so the line's top is moved down by the font ascent.
            y += cell.getAscentOffset();

            if (cell.multiline)
            {
                activity.paint.setAntiAlias(true);
                activity.paint.setTextSize(activity.getSpToPx(cell.getTextSize()));
                activity.paint.setTypeface(getTypeface(cell.italic, cell.bold));
                activity.paint.setUnderlineText(cell.underline);
                activity.paint.setStrikeThruText(cell.strike);

                // Lines are drawn from the start offsets that measureCellContent stored, so at
                // most maxLines appear, each one line spacing below the previous.
                int lineCount = cell.lineStarts != null ? cell.lineStarts.length : 0;
                int textLength = cell.text != null ? cell.text.length() : 0;
                float lineSpacing = cell.getLineSpacing();

                // scan the lines to calculate positions
                for (int j = 0; j < lineCount; ++j)
                {
                    int start = cell.lineStarts[j];
                    int end;

                    if (j + 1 == lineCount)
                    {
                        // last is line is finished at the end of the string, unless there's a newline before that end
                        end = cell.text.indexOf('\n', start);
                        if (end == -1)
                            end = textLength;
                    }
                    else
                        end = cell.lineStarts[j + 1];

                    // exclude newline characters from the end
                    int charsAtEnd = 0;
                    // Trailing newlines are left out of the drawn range: for "ab", a newline and
                    // "cd", with starts 0 and 3, the first line draws characters 0 to 2.
                    for (int k = end - 1; k >= 0 && k >= start; --k)
                    {
                        if (cell.text.charAt(k) == '\n')
                            ++charsAtEnd;
                        else
                            break;
                    }

                    canvas.drawText(cell.text, start, end - charsAtEnd, x, y, textPaint);
                    y += lineSpacing;
                }
            }
            else
            {
                // TextUtils.ellipsize shortens the text to the padded width with an ellipsis at
                // the end; without ellipsize, the clip rectangle cuts it off.
                String text = cell.ellipsize ? TextUtils.ellipsize(cell.text, textPaint, textBounds.width(), TextUtils.TruncateAt.END).toString() : cell.text;

                canvas.drawText(text, x, y, textPaint);
            }

            canvas.restore();
        }
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    @Override
    public boolean performLongClick()
    {
        return super.performLongClick();
    }

    /**
     * A disabled layout is enabled again before dispatch, with an error logged, so touches keep
     * reaching the handlers bound in the constructor.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            Log.e("MyAbsoluteLayout", "dispatchTouchEvent: have to enable view");
            setEnabled(true);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * ViewGroup.addView(View) also arrives here with index -1, so views added anywhere are tracked
     * in childViews while the list exists. RepeatingRowButton instances are kept out so
     * buildMeasureArray never measures them.
     */
    @Override
    public void addView(View view, int index)
    {
        super.addView(view, index);

        if (null != childViews && !(view instanceof RepeatingRowButton))
            childViews.add(view);
    }

    /**
     * Invalidating one table redraws every related table and makes each row group adapter rebind
     * its items.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();

        for (AbstractTableLayout layout : getAllTables())
        {
            if (layout != this)
                layout.invalidate();
        }

        for (RowGroupAdapter rowGroup : rowGroups)
            rowGroup.notifyDataSetChanged();
    }

    /**
     * Tears the table down in a fixed order. Views grouped by row go first, then every tracked
     * view through removeFromParents, then the cell data of all related tables. Next the ids of
     * remaining children and of the scroll parent are released, and only then are the children
     * detached.
     */
    @Override
    public void removeAllViews()
    {
        // removeView runs removeFromParents for each grouped view, so each one is also released.
        for (int i = 0; i < viewsByRowId.size(); ++i)
        {
            ArrayList<View> viewsForRow = viewsByRowId.valueAt(i);
            for (View childView : viewsForRow)
                this.removeView(childView);
            viewsForRow.clear();
        }

        if (null != childViews)
        {
            // removeFromParents removes the view from childViews, so the list shrinks each round
            // and the loop ends.
            while (childViews.size() > 0)
                removeFromParents(childViews.get(0));

            childViews.clear();
            // From here on, addView stops tracking views until childViews is assigned again.
            childViews = null;
        }

        for (AbstractTableLayout layout : getAllTables())
        {
            layout.overlays.clear();
            layout.pendingRowIds.clear();
            layout.cells.clear();
        }

        MobileTogetherWorkingActivity activity = getActivity();
        // Walks backwards over the children still attached; only those with a registered id are
        // released.
        for (int i = getChildCount() - 1; i >= 0; --i)
        {
            View child = getChildAt(i);
            if (child != null)
            {
                long childRowId = activity.viewIds.getId(child);
                if (childRowId != 0)
                    activity.releaseView(child, childRowId);
            }
        }

        View parentView = null;
        // A scroll container directly around this table is released under parentRowId when that id
        // is set.
        if (getParent() instanceof ScrollHeightContainer || getParent() instanceof HorizontalScrollView)
            parentView = (View) getParent();

        if (parentView != null && parentRowId != 0)
            activity.releaseView(parentView, parentRowId);

        // The first three values are only read. If a first-row info index was stored,
        // saveInstanceDataInfo(0, index) is called with it; a stored value that is not a number
        // makes parseInt throw.
        activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRowOffsetY");
        activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRow");
        activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingCreatedFrom");
        String indexStr = activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRowInfo");
        if (indexStr != null)
            activity.GetApi().saveInstanceDataInfo(0, Integer.parseInt(indexStr));

        // Detaching comes last, so children are still attached while their ids are released.
        super.removeAllViews();
    }

    /**
     * Releases and untracks the view before AbsoluteLayout detaches it.
     */
    @Override
    public void removeView(View view)
    {
        removeFromParents(view);
        super.removeView(view);
    }

    /**
     * Finds the layout whose background holds the entries for this id. It tries the row group item
     * of the id's kind-22 ancestor-or-self, then the nearest AbstractTableLayout above the id's
     * view, then parentTable when the id has a topmost kind-26 ancestor, and otherwise this
     * layout. The overlay is created and set as background on first use.
     */
    OverlayDrawable getOverlay(long id)
    {
        MobileTogetherWorkingActivity activity = getActivity();

        long tableRowId = activity.GetApi().findAncestorOrSelfOfDesignDataKind(id, 22);
        AbstractTableLayout layout = null;
        if (tableRowId != 0)
            layout = findChildTable(tableRowId);

        if (layout == null)
        {
            View view = activity.viewsById.get(id);
            while (view != null && !(view instanceof AbstractTableLayout) && view.getParent() instanceof View)
                view = (View) view.getParent();

            if (view instanceof AbstractTableLayout)
                layout = (AbstractTableLayout) view;
        }

        if (layout == null && parentTable != null && activity.GetApi().findTopmostParentOfDesignDataKind(id, 26) != 0)
            layout = parentTable;

        if (layout == null)
            layout = this;

        if (layout.overlay == null)
        {
            layout.overlay = new OverlayDrawable();
            layout.setBackground(layout.overlay);
        }
        return layout.overlay;
    }

    /**
     * An unknown id yields an empty string; a known cell returns its text as stored, which may be
     * null.
     */
    String getCellText(long id)
    {
        CellInfo cell = getCell(id);
        if (cell == null)
            return "";
        return cell.text;
    }

    void setCellAlignmentEnabled(long id, boolean enabled)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.alignmentEnabled = enabled;
    }

    void setCellBackgroundColor(long id, int color)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.backgroundColor = color;
    }

    void setCellPadding(long id, Rect padding)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.padding = padding;
    }

    private void setCellBounds(long id, Rect bounds)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.bounds = bounds;
    }

    void setCellAlignment(long id, Paint.Align alignment)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.alignment = alignment;
    }

    /**
     * The only method that creates a cell, so it must run before the other setters, which do
     * nothing for an unknown id. A new cell starts with the activity's default size slot and the
     * default label colour. It is stored in this table's map whenever no related table already has
     * the id.
     */
    CellInfo setCellText(long id, String text)
    {
        CellInfo cell = getCell(id);
        if (cell == null)
        {
            MobileTogetherWorkingActivity activity = getActivity();

            cell = new CellInfo();
            cell.textSizeIndex = activity.getDefaultMode();
            cell.textColor = MobileTogetherActivityBase.s_m_LabelTextColor;
            cells.append(id, cell);
        }

        cell.text = text;
        return cell;
    }

    void setCellTextSizeIndex(long id, int textSizeIndex)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.textSizeIndex = textSizeIndex;
    }

    void setCellTextColor(long id, int textColor)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.textColor = textColor;
    }

    void setCellBold(long id, boolean bold)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.bold = bold;
    }

    void setCellItalic(long id, boolean italic)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.italic = italic;
    }

    void setCellUnderline(long id, boolean underline)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.underline = underline;
    }

    void setCellStrikeThrough(long id, boolean strikeThrough)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.strike = strikeThrough;
    }

    void setCellEnabled(long id, boolean enabled)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.enabled = enabled;
    }

    void setCellVisible(long id, boolean visible)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.visible = visible;
    }

    void setCellVerticalAlign(long rowId, int align)
    {
        CellInfo cell = getCell(rowId);
        if (cell != null)
            cell.verticalAlign = align;
    }

    void setCellNeedsRefresh(long id, boolean needsRefresh)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.needsRefresh = needsRefresh;
    }

    void setCellEllipsize(long id, boolean ellipsize)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.ellipsize = ellipsize;
    }

    /**
     * A limit of 0 or less means no limit.
     */
    void setCellMaxLines(long id, int maxLines)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
        {
            if (maxLines > 0)
                cell.maxLines = maxLines;
            else
                cell.maxLines = Integer.MAX_VALUE;
        }
    }

    void setCellMultiline(long id, boolean multiline)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.multiline = multiline;
    }

    void setCellTooltip(long id, String tooltip)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
            cell.tooltip = tooltip;
    }

    /**
     * Resets the per-pass flags of every cell in every related table; layoutChildren calls this
     * before flagging again the cells its pass changed.
     */
    void clearCellFlags()
    {
        for (AbstractTableLayout layout : getAllTables())
        {
            for (int i = 0, iCount = layout.cells.size(); i < iCount; ++i)
            {
                CellInfo cell = layout.cells.valueAt(i);
                if (cell != null)
                {
                    cell.alignmentEnabled = true;

                    cell.needsRefresh = false;
                }
            }
        }
    }

    /**
     * Cells of a grouped table are also invalidated in parentTable; without an overlay, nothing
     * here is hidden or redrawn.
     */
    void invalidateCell(long id)
    {
        MobileTogetherActivityBase activity = getActivity();

        // this is a cell of a grouped table
        if (parentTable != null && activity.GetApi().findTopmostParentOfDesignDataKind(id, 26) != 0)
            parentTable.invalidateCell(id);

        if (overlay != null)
        {
            overlay.hideEntry(id);

            invalidate();
        }
    }

    /**
     * Uses this table's content size, which is -1 before the first layout pass.
     */
    void updateCellBackground(long cellId, int value)
    {
        getOverlay(cellId).showOrAddEntry(cellId, value, contentWidth, contentHeight);
        invalidate();
    }

    void showCellBackground(long cellId, int value)
    {
        getOverlay(cellId).showEntry(cellId, value);
        invalidate();
    }

    /**
     * performCellClick receives the key at the hit index. On a long click outside any cell, the
     * layout's tooltip is cleared from API 26 on.
     */
    boolean performSelectedCellClick(boolean longClick)
    {
        Pair<CellInfo, Integer> foundCell = findCellAt(touchX, touchY);

        // The index is meaningful only when a cell was found; otherwise it equals the number of
        // cells.
        if (foundCell.first != null)
            return performCellClick(foundCell.first, cells.keyAt(foundCell.second), longClick);

        if (longClick && Build.VERSION.SDK_INT >= 26)
            TooltipCompat.setTooltipText(this, "");

        return false;
    }

    /**
     * Returns this table, then parentTable, then the items of this table's row groups; the
     * parent's own row groups and parents are not included.
     */
    final ArrayList<AbstractTableLayout> getAllTables()
    {
        ArrayList<AbstractTableLayout> layouts = new ArrayList<>();
        layouts.add(this);
        if (parentTable != null)
            layouts.add(parentTable);

        for (RowGroupAdapter itemAdapter : rowGroups)
        {
            for (Pair pair : itemAdapter.items)
            {
                DraggableGroupLayout item = (DraggableGroupLayout) pair.second;
                layouts.add(item);
            }
        }

        return layouts;
    }

    /**
     * Runs the cell's action when the core reports one for this kind of click; otherwise a long
     * click shows the cell's tooltip. A disabled cell, a blocked activity (unless blocking is
     * ignored) or a key of 0 gives false.
     */
    boolean performCellClick(CellInfo cell, long rowKeyId, boolean longClick)
    {
        MobileTogetherWorkingActivity activity = getActivity();

        if (cell != null && cell.enabled)
        {
            if (!activity.isBlocked() || MobileTogetherWorkingActivity.ignoreBlocking)
            {
                // The activity scrolls to the current row before any action runs.
                activity.scrollToCurrentRow(activity.viewHolders);

                long rowId = rowKeyId;
                if (rowId != 0)
                {
                    // An action consumes the click, and the activity applies the result of the
                    // button press.
                    if (activity.GetApi().getHasAnyControlAction(rowId, longClick))
                    {
                        activity.refreshCurrentFocus();
                        MobileTogetherActivityBase.LogI("1", "onClick");
                        activity.applyApiResult(activity.GetApi().onDesignControlButtonPressed(rowId, longClick));
                        return true;
                    }
                    // Without a tooltip, a short click returns false, and so does a long click
                    // below API 26; a long click from API 26 on falls through and returns true.
                    if (!longClick || cell.tooltip == null || cell.tooltip.isEmpty())
                    {
                        if (!longClick || Build.VERSION.SDK_INT < 26)
                            return false;
                    }
                    else
                    {
                        // From API 26 on, the text becomes this layout's tooltip and false is
                        // returned.
                        if (Build.VERSION.SDK_INT >= 26)
                        {
                            TooltipCompat.setTooltipText(this, cell.tooltip);
                            return false;
                        }
                        // Below API 26 a short toast with the support tooltip layout stands in,
                        // positioned over the cell by positionToast; exceptions are only printed.
                        try
                        {
                            Toast toast = new Toast(getContext());
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            View layout = inflater.inflate(R.layout.abc_tooltip, null);
                            TextView text = null;

                            if (null != layout)
                                text = layout.findViewById(R.id.message);

                            if (null != text)
                            {
                                text.setText(cell.tooltip);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(layout);

                                positionToast(toast, cell.bounds, activity.getWindow(), cell.bounds.top);

                                toast.show();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Returns triples of width, height and id: first one for each tracked child view, then one for
     * each cell of every related table. 2 views and 1 cell give 9 values. childViews must not be
     * null.
     */
    final long[] buildMeasureArray()
    {
        ArrayList<AbstractTableLayout> tables = getAllTables();
        int measurePairsCount = childViews.size() * 3;

        for (AbstractTableLayout layout : tables)
            measurePairsCount += layout.cells.size() * 3;

        long[] measurePairs = new long[measurePairsCount];
        int measureIndex = 0;

        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherCoreAPI tempApi = activity.GetApi();

        for (View childView : childViews)
        {
            int width = 0, height = 0;
            long id = activity.viewIds.getId(childView);

            // GONE views contribute 0 by 0 but keep their id in the array.
            if (childView.getVisibility() != View.GONE)
            {
                if ((childView instanceof TextView) || (childView instanceof MultiSelectSpinner))
                {
                    // When style flag 9 is set, the style is applied again before measuring.
                    if (tempApi.getStyleValueBool(id, 9))
                        activity.applyStyle(childView, this, id, 12);
                }

                // forceLayout stops the view from reusing a cached measurement.
                childView.forceLayout();

                // Spinners of control type 6 report their own width; every other view is measured
                // and read below.
                if ((childView instanceof MultiSelectSpinner) && tempApi.getControlType(id, true) == 6)
                {
                    width = ((MultiSelectSpinner)childView).measureWidth(tempApi, id);
                }
                else
                {
                    childView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Path views take the width fixed in their layout params. Fixed-size images
                    // take their fixed width unless they need rescaling or it is 0. Other views
                    // take their measured width.
                    if (childView instanceof PathOverlayView)
                        width = childView.getLayoutParams().width;
                    else if (childView instanceof FixedSizeImageView)
                    {
                        FixedSizeImageView imageView = (FixedSizeImageView) childView;
                        if (imageView.needsRescale)
                            width = childView.getMeasuredWidth();
                        else
                        {
                            width = imageView.fixedWidth;
                            if (width == 0)
                                width = childView.getMeasuredWidth();
                        }
                    }
                    else
                        width = childView.getMeasuredWidth();
                }

                // Heights follow the same pattern. A fixed height comes from layout params, rich
                // text reports its laid-out height, and a fixed image height is used unless 0. A
                // plain text view uses its param height unless that is wrap-content; everything
                // else uses the measured height.
                if (childView instanceof FixedHeightView)
                    height = childView.getLayoutParams().height;
                else if (childView instanceof MyRichTextView)
                {
                    MyRichTextView richTextView = (MyRichTextView)childView;
                    height = richTextView.getRichTextHeight();
                }
                else if (childView instanceof FixedSizeImageView && !((FixedSizeImageView) childView).needsRescale)
                {
                    height = ((FixedSizeImageView) childView).fixedHeight;
                    if (height == 0)
                        height = childView.getMeasuredHeight();
                }
                else if (childView instanceof PlainTextView && childView.getLayoutParams() != null)
                {
                    height = childView.getLayoutParams().height;

                    if (height == ViewGroup.LayoutParams.WRAP_CONTENT)
                        height = childView.getMeasuredHeight();
                }
                else
                    height = childView.getMeasuredHeight();
            }

            measurePairs[measureIndex++] = width;
            measurePairs[measureIndex++] = height;
            measurePairs[measureIndex++] = id;
        }

        // Cells are measured at width 0, i.e. at their natural single-line or newline-split size;
        // the needsZoom flag changes nothing on that path.
        for (AbstractTableLayout layout : tables)
        {
            for (int i = 0, iCount = layout.cells.size(); i < iCount; ++i)
            {
                long cellId = layout.cells.keyAt(i);
                boolean needsZoom = false;

                int width, height;
                if (tempApi.getStyleValueBool(cellId, 9))
                {
                    activity.applyStyle(null, this, cellId, 12);
                    needsZoom = true;
                }

                CellInfo cell = layout.cells.valueAt(i);

                // measureCell stores the size in the cell's bounds, with the origin reset to 0, 0.
                measureCell(cell, needsZoom);

                width = cell.bounds.width();
                height = cell.bounds.height();

                measurePairs[measureIndex++] = width;
                measurePairs[measureIndex++] = height;
                measurePairs[measureIndex++] = cellId;
            }
        }

        return measurePairs;
    }

    /**
     * True when a layout is forced, or when measuring at the preferred size while the layout is
     * dirty.
     */
    private final boolean needsRemeasure(boolean measuringEntireTable)
    {
        return (measuringEntireTable && layoutDirty) || forceLayout;
    }

    /**
     * Creates views for the ids from table[from] to table[to - 1] and adds them to a target panel.
     * The panel is the row group item of tableId's kind-22 ancestor-or-self, else parentTable when
     * tableId has a topmost kind-26 ancestor, else this table. Ids of kind 3, and ids for which no
     * view is created, are skipped.
     */
    void addCellViews(MobileTogetherWorkingActivity activity, long tableId, long[] table, int from, int to)
    {
        AbstractTableLayout panel = null;

        long tableRowId = activity.GetApi().findAncestorOrSelfOfDesignDataKind(tableId, 22);

        if (tableRowId != 0)
            panel = findChildTable(tableRowId);

        if (null == panel)
        {
            if (parentTable != null && activity.GetApi().findTopmostParentOfDesignDataKind(tableId, 26) != 0)
                panel = parentTable;
            else
                panel = this;
        }

        for (int ri = from; ri < to; ++ri)
        {
            long viewId = table[ri];

            if (activity.GetApi().getKind(viewId) == 3)
                continue;

            // Add all subviews:
            View view = activity.createView(viewId, panel);
            if (null == view)
                continue;

            // With hideViews set, the view is created and tracked but not attached.
            if (!activity.hideViews)
            {
                if (null != panel)
                    panel.addView(view);
                else
                    this.addView(view);
            }

            // When the panel is this table, addView has already tracked the view, and the contains
            // check prevents a second entry; childViews must not be null here.
            if (!childViews.contains(view))
                childViews.add(view);

            // Views are grouped by their topmost kind-22 ancestor so they can be removed together
            // with that row's button.
            long rowId = activity.GetApi().findTopmostParentOfDesignDataKind(viewId, 22);

            if (rowId != 0)
            {
                ArrayList<View> rowItem = viewsByRowId.get(rowId);
                if (null == rowItem)
                {
                    rowItem = new ArrayList<>();
                    viewsByRowId.append(rowId, rowItem);
                }

                rowItem.add(view);
            }
        }

    }

    /**
     * Searches this table, then parentTable, then the row group item of the id's kind-22
     * ancestor-or-self, whose own getCell repeats the search. The item is skipped when it is this
     * table, and null comes back when no table has the cell.
     */
    final CellInfo getCell(long id)
    {
        CellInfo cell = cells.get(id);
        if (cell == null && parentTable != null)
            cell = parentTable.cells.get(id);

        if (cell == null)
        {
            MobileTogetherWorkingActivity activity = getActivity();

            long tableRowId = activity.GetApi().findAncestorOrSelfOfDesignDataKind(id, 22);

            if (tableRowId != 0)
            {
                AbstractTableLayout parentLayout = findChildTable(tableRowId);
                if (parentLayout != null && parentLayout != this)
                    cell = parentLayout.getCell(id);
            }
        }

        return cell;
    }

    /**
     * Acts only when this table has an overlay, but the resized entry may live in another layout's
     * overlay.
     */
    private void updateCellBackgroundAt(long cellId, int width, int height)
    {
        if (overlay != null)
        {
            getOverlay(cellId).resizeEntry(cellId, width, height);
            invalidate();
        }
    }

    /**
     * The overlays of all related tables are emptied and dropped; each layout keeps the old
     * drawable as background until prepareTable or getOverlay sets a new one.
     */
    void clearCellBackgrounds()
    {
        for (AbstractTableLayout layout : getAllTables())
        {
            if (layout.overlay != null)
            {
                layout.overlay.entries.clear();
                layout.overlay = null;

                layout.invalidate();
            }
        }
    }

    /**
     * Returns the parent if it is a ScrollHeightContainer, else the first direct child that is
     * one, else null.
     */
    ScrollHeightContainer findRowContainer()
    {
        ViewParent parent = getParent();
        if (!(parent instanceof ScrollHeightContainer))
        {
            for (int i = 0, iCount = getChildCount(); i < iCount; ++i)
            {
                View childView = getChildAt(i);
                if (childView instanceof ScrollHeightContainer)
                    return (ScrollHeightContainer) childView;
            }

            return null;
        }

        return (ScrollHeightContainer) parent;
    }

    /**
     * Row group items answer with their host; other layouts walk up their parents to the first
     * PlainView. If the walk ends without finding one, the final cast throws.
     */
    PlainView findPlainParent()
    {
        if (this instanceof DraggableGroupLayout)
            return ((DraggableGroupLayout) this).host;

        View view = this;
        while (!(view instanceof PlainView) && view.getParent() instanceof ViewGroup)
            view = (ViewGroup) view.getParent();

        return (PlainView) view;
    }

    /**
     * Searches the row groups of the owning table, so a row group item also finds its siblings;
     * returns null when no item matches.
     */
    final DraggableGroupLayout findChildTable(long rowId)
    {
        AbstractTableLayout parentLayout = findPlainParent();

        if (null != parentLayout)
        {
            for (RowGroupAdapter itemAdapter : parentLayout.rowGroups)
            {
                DraggableGroupLayout groupLayout = itemAdapter.findItem(rowId);
                if (groupLayout != null)
                    return groupLayout;
            }
        }

        return null;
    }

    final RowGroupAdapter findRowGroup(long id)
    {
        AbstractTableLayout parentLayout = findPlainParent();

        if (parentLayout != null)
        {
            for (RowGroupAdapter itemAdapter : parentLayout.rowGroups)
            {
                if (itemAdapter.tableId == id)
                    return itemAdapter;
            }
        }

        return null;
    }

    /**
     * Reads the flag of the owning table, which prepareTable sets, not this layout's own.
     */
    boolean isTableMeasuring()
    {
        AbstractTableLayout parentLayout = findPlainParent();
        return parentLayout != null && parentLayout.isMeasuring;
    }

    void setMeasuring(boolean measuring)
    {
        isMeasuring = measuring;
    }

    /**
     * For the given layout and each parentTable above it, moves every TouchRecyclerView child that
     * shows a RowGroupAdapter to the top of its group's rectangle. The params are changed in
     * place, so the new y takes effect at the next layout.
     */
    void moveRowGroupListViews(AbstractTableLayout layout, TableSizeInfos sizes)
    {
        while (layout != null)
        {
            for (int i = 0; i < layout.getChildCount(); ++i)
            {
                if (layout.getChildAt(i) instanceof TouchRecyclerView)
                {
                    TouchRecyclerView recyclerView = (TouchRecyclerView)layout.getChildAt(i);
                    if (recyclerView.getAdapter() instanceof RowGroupAdapter)
                    {
                        RowGroupAdapter rowGroup = (RowGroupAdapter) recyclerView.getAdapter();
                        Rect bounds = sizes.findRect(rowGroup.tableId);
                        if (null != bounds)
                        {
                            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)recyclerView.getLayoutParams();
                            params.y = bounds.top;
                        }
                        else
                            Log.e("MyAbsoluteLayout", "Error in MoveTableRowGroupListViews - no rect");
                    }
                    else
                        Log.e("MyAbsoluteLayout", "Error in MoveTableRowGroupListViews - wrong adapter");
                }
            }

            layout = layout.parentTable;
        }
    }

    /**
     * Returns the first cell, in key order, whose bounds contain the point, together with its
     * index; only this table's cells are searched. Rect.contains includes the left and top edges
     * and excludes the right and bottom ones.
     */
    Pair<CellInfo, Integer> findCellAt(int x, int y)
    {
        CellInfo result = null;
        int i = 0;

        for (int iCount = cells.size(); i < iCount; ++i)
        {
            CellInfo cell = cells.valueAt(i);
            if (cell.bounds.contains(x, y))
            {
                result = cell;
                break;
            }
        }

        return new Pair<>(result, i);
    }

    /**
     * Width 0 selects the natural-size path of measureCellContent.
     */
    private void measureCell(CellInfo cell, boolean needsZoom)
    {
        measureCellContent(cell, 0, needsZoom);
    }

    /**
     * Writes the padded width and height into sizes[2] and sizes[3], so the array needs at least 4
     * entries; an unknown id leaves it untouched.
     */
    void measureCellSize(long id, long availableWidth, long[] sizes)
    {
        CellInfo cell = getCell(id);
        if (cell != null)
        {
            measureCellContent(cell, availableWidth, false);
            sizes[2] = cell.bounds.right;
            sizes[3] = cell.bounds.bottom;
        }
    }

    /**
     * Sets the cell's bounds to its padded size, with the origin at 0, 0. Multiline text is split
     * at newlines when availableWidth is 0, or wrapped by the activity's title view when a width
     * is given and zoomLabelText is false. Other cells are measured as one line, and invisible
     * cells get empty bounds.
     */
    void measureCellContent(CellInfo cell, long availableWidth, boolean zoomLabelText)
    {
        if (cell.visible)
        {
            MobileTogetherWorkingActivity activity = getActivity();

            textPaint.setAntiAlias(true);
            textPaint.setTextSize(activity.getSpToPx(cell.getTextSize()));
            textPaint.setTextAlign(cell.alignment);
            textPaint.setTypeface(getTypeface(cell.italic, cell.bold));
            textPaint.setUnderlineText(cell.underline);
            textPaint.setStrikeThruText(cell.strike);

            cell.bounds.left = 0;
            cell.bounds.top = 0;

            if (cell.multiline)
            {
                if (availableWidth == 0)
                {
                    // String.split drops trailing empty strings, so a text ending in a newline
                    // gets no empty last line. Each start is the previous start plus the line
                    // length plus 1 for the newline, so lines "ab" and "cde" start at 0 and 3.
                    String[] lines = cell.text.split("\\n");
                    int lineCount = Math.min(lines.length, cell.maxLines);

                    cell.lineStarts = new int[lineCount];

                    int lineStart = 0;
                    float maxWidth = 0;

                    for (int i = 0; i < lineCount; ++i)
                    {
                        maxWidth = Math.max(maxWidth, textPaint.measureText(lines[i]));
                        cell.lineStarts[i] = lineStart;
                        lineStart += lines[i].length() + 1;
                    }

                    // Two lines with line height 20 and spacing 24 give 44.
                    int totalHeight = cell.getLineHeightOrDefault() + (cell.getLineSpacing() * (lineCount - 1));

                    cell.bounds.bottom = totalHeight;
                    cell.bounds.right = Math.round(maxWidth);
                }
                else if (!zoomLabelText)
                {
                    // The activity's title view serves as a scratch TextView and is configured
                    // with this cell's settings before measuring.
                    activity.titleView.setSingleLine(false);
                    activity.titleView.setMaxLines(cell.maxLines);
                    activity.titleView.setTextSize(cell.getTextSize());
                    activity.titleView.setTypeface(getTypeface(cell.italic, cell.bold));
                    activity.titleView.setText(cell.text);

                    if (cell.underline)
                        activity.titleView.setPaintFlags(activity.titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    if (cell.strike)
                        activity.titleView.setPaintFlags(activity.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // The wrap width leaves out the padding, which is added back below.
                    availableWidth -= cell.padding.left + cell.padding.right;

                    activity.titleView.forceLayout();
                    activity.titleView.measure(
                            MeasureSpec.makeMeasureSpec((int) availableWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                    cell.bounds.right = activity.titleView.getMeasuredWidth();
                    cell.bounds.bottom = activity.titleView.getMeasuredHeight();

                    // The scratch view gets a frame at 0, 0 of its measured size before line
                    // positions are read from it.
                    activity.titleView.setTop(0);
                    activity.titleView.setLeft(0);
                    activity.titleView.setBottom(activity.titleView.getMeasuredHeight());
                    activity.titleView.setRight(activity.titleView.getMeasuredWidth());

                    int lineCount = activity.titleView.getLineCount();
                    if (lineCount > cell.maxLines)
                        lineCount = cell.maxLines;

                    cell.lineStarts = new int[lineCount];

                    // Each line start is the text offset at the line's left edge, halfway down the
                    // line; the activity's clipRect serves as scratch.
                    for (int i = 0; i < lineCount; ++i)
                    {
                        activity.titleView.getLineBounds(i, activity.clipRect);
                        int start = activity.titleView.getOffsetForPosition(activity.clipRect.left, activity.clipRect.top + (activity.clipRect.height() / 2));
                        cell.lineStarts[i] = start;
                    }
                }
            }
            else
            {
                // Rounded text width and one line height; 80 px of text with 4 px padding on each
                // side ends at 88.
                cell.bounds.right = Math.round(textPaint.measureText(cell.text));
                cell.bounds.bottom = cell.getLineHeightOrDefault();
            }

            cell.bounds.right += cell.padding.left + cell.padding.right;
            cell.bounds.bottom += cell.padding.top + cell.padding.bottom;
        }
        else
            cell.bounds.setEmpty();
    }

    /**
     * The index is 2 for bold plus 1 for italic, so bold italic picks index 3, the BOLD_ITALIC
     * face.
     */
    Typeface getTypeface(boolean italic, boolean bold)
    {
        if (typefaces == null)
        {
            typefaces = new Typeface[4];
            typefaces[0] = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            typefaces[1] = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            typefaces[2] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            typefaces[3] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }

        int typefaceStyle = (bold ? 2 : 0) + (italic ? 1 : 0);

        return typefaces[typefaceStyle];
    }

    /**
     * Marks the content size unknown. A table also resets its row container's height and
     * parentTable's sizes; a row group item resets only its own fields.
     */
    void resetContentSize()
    {
        contentWidth = -1;
        contentHeight = -1;
        rowIndex = -1;
        previousHeight = -1;

        if (this instanceof PlainView)
        {
            ScrollHeightContainer container = findRowContainer();
            if (container != null)
                container.resetHeight();

            if (parentTable != null)
                parentTable.resetContentSize();
        }
    }

    void relayout()
    {
        relayout(true);
    }

    /**
     * Lays the table out again at the canvas width less its margins. The margins come from the
     * GridLayout around the table, if any, and are also copied to a RepeatingRowButton that
     * directly follows that grid. Clearing lastMeasuredWidth keeps the pass from being skipped; a
     * canvas of 1080 with margins 16 and 16 gives 1048.
     */
    void relayout(boolean adjustTextSizes)
    {
        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherActivityBase.DisplayMetricsHelper dm = activity.getDisplayMetrics();

        // A shared static scratch array, filled by computeMargins before it is read.
        int[] margins = MobileTogetherWorkingActivity.tmpMargins;

        resetContentSize();

        if (getParent() != null && getParent() instanceof GridLayout)
        {
            GridLayout grid = (GridLayout) getParent();
            activity.computeMargins(grid, rowId, margins);

            if (grid.getParent() != null && grid.getParent() instanceof LinearLayout)
            {
                ViewGroup container = (LinearLayout) grid.getParent();
                int nextIndex = container.indexOfChild(grid) + 1;
                if (nextIndex < container.getChildCount())
                {
                    View nextView = container.getChildAt(nextIndex);
                    if (nextView instanceof RepeatingRowButton && nextView.getLayoutParams() != null
                            && nextView.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nextView.getLayoutParams();
                        layoutParams.leftMargin = margins[0];
                        layoutParams.topMargin = margins[1];
                        layoutParams.rightMargin = margins[2];
                        layoutParams.bottomMargin = margins[3];
                        nextView.setLayoutParams(layoutParams);
                    }
                }
            }
        }
        else
            activity.computeMargins(this, rowId, margins);

        int availableWidth = dm.canvasWidth - (margins[0] + margins[2]);
        lastMeasuredWidth = -1;
        layoutChildren(rowId, availableWidth, true, adjustTextSizes);
    }

    ViewGroup prepareTable(long rowId)
    {
        return prepareTable(rowId, true);
    }

    /**
     * Clears backgrounds, runs a full layout pass at the canvas width less the top-level margins,
     * and gives the resulting view vertical-list layout params. clearCellBackgrounds has just
     * dropped this table's overlay, so setBackground here removes the old background drawable.
     */
    ViewGroup prepareTable(long rowId, boolean adjustTextSizes)
    {
        clearCellBackgrounds();

        isMeasuring = true;

        setBackground(overlay);

        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherActivityBase.DisplayMetricsHelper dm = activity.getDisplayMetrics();

        int[] margins = MobileTogetherWorkingActivity.tmpInts;

        activity.GetApi().getTopLevelControlMargin(rowId, margins);

        int canvasWidth = dm.canvasWidth;
        int availableWidth = canvasWidth - (margins[0] + margins[2]);

        ViewGroup updatedView = layoutChildren(rowId, availableWidth, true, adjustTextSizes);
        // layoutChildren returns null when its pass ran and no item was selected; the table then
        // gets its layout style and is used itself.
        if (updatedView == null)
        {
            activity.applyLayoutStyle((View) this, rowId, (AbstractTableLayout) null);
            updatedView = this;
        }

        ViewGroup.LayoutParams lp = updatedView.getLayoutParams();

        // Only null or LinearLayout params are replaced: full width, wrap-content height and the
        // margins; other param types are kept as they are.
        if (null == lp || lp instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (!ignoreMargins)
            {
                linearLayoutParams.leftMargin = margins[0];
                linearLayoutParams.topMargin = margins[1];
                linearLayoutParams.rightMargin = margins[2];
                linearLayoutParams.bottomMargin = margins[3];
            }

            updatedView.setLayoutParams(linearLayoutParams);
        }

        isMeasuring = false;

        return updatedView;
    }

    /**
     * Skipping identical params avoids setLayoutParams, which requests a new layout; a second
     * argument that is not AbsoluteLayout params never matches.
     */
    private boolean sameLayoutParams(AbsoluteLayout.LayoutParams params1, ViewGroup.LayoutParams params2)
    {
        if (params1 != null && params2 instanceof AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)params2;
            return params1.width == params.width && params1.height == params.height && params1.x == params.x && params1.y == params.y;
        }
        return false;
    }

    /**
     * Measures once and caches the result. A given button is measured as it is; otherwise a
     * temporary one with the minus drawable and the theme filter is used. Non-positive intrinsic
     * sizes fall back to 74 by 54.
     */
    void measurePlusMinusButton(RepeatingRowButton button)
    {
        if (plusMinusWidth == 0 || plusMinusHeight == 0)
        {
            MobileTogetherActivityBase activity = getActivity();

            View view = button != null ? button : new RepeatingRowButton(activity);

            if (button == null)
            {
                view.setBackgroundResource(R.drawable.minus);
                if (activity.isLightTheme())
                    view.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                else
                    view.getBackground().setColorFilter(null);
            }

            if (view.getBackground() != null)
            {
                plusMinusHeight = view.getBackground().getIntrinsicHeight();
                plusMinusWidth = view.getBackground().getIntrinsicWidth();
            }

            if (plusMinusWidth <= 0 || plusMinusHeight <= 0)
            {
                activity.LogE("error measuring MyPlusMinusButton width & height");
                plusMinusWidth = 74;
                plusMinusHeight = 54;
            }
        }
    }

    /**
     * TouchRecyclerView children are forced to the same height as the content.
     */
    void setContentHeight(int height)
    {
        contentHeight = height;

        for (int i = 0; i < getChildCount(); ++i)
        {
            if (getChildAt(i) instanceof TouchRecyclerView)
            {
                TouchRecyclerView recyclerView = (TouchRecyclerView)getChildAt(i);
                recyclerView.setForcedHeight(contentHeight);
            }
        }
    }

    void setContentWidth(int width)
    {
        contentWidth = width;
    }

    void setRowIndex(int rowIndex)
    {
        this.rowIndex = rowIndex;
    }

    /**
     * Returns true only when the row's view is the activity's current delegate, which is then left
     * in place; any other view is detached from its parent. An id without a view is treated as a
     * cell and dropped from every related table.
     */
    boolean removeRowView(MobileTogetherWorkingActivity activity, long rowKeyId)
    {
        View view = activity.viewsById.get(rowKeyId);
        if (null != view)
        {
            if (view == activity.currentDelegate)
                return true;

            ViewGroup parentGroup = (ViewGroup) view.getParent();
            parentGroup.removeView(view);
        }
        else
        {
            for (AbstractTableLayout layout : getAllTables())
                layout.cells.remove(rowKeyId);
        }

        return false;
    }

    /**
     * Releases a view and drops it from tracking. A RepeatingRowButton takes its row's views with
     * it, except the activity's retained view. A ReleasableView frees its resources and, when this
     * is a PanelView, also leaves the nearest ancestor table's list. Finally its id is released
     * and it leaves this table's list, or the owning table's list when this one is null.
     */
    private void removeFromParents(View view)
    {
        MobileTogetherWorkingActivity activity = getActivity();

        if (view instanceof RepeatingRowButton)
        {
            long buttonRowId = activity.viewIds.getId(view);
            if (buttonRowId != 0)
            {
                ArrayList<View> viewsForRow = viewsByRowId.get(buttonRowId);
                if (viewsForRow != null)
                {
                    for (int i = 0; i < viewsForRow.size(); ++i)
                    {
                        View rowView = viewsForRow.get(i);
                        // removeView comes back here for each row view, so those views are
                        // released too.
                        if (rowView != activity.retainedView)
                            removeView(rowView);
                    }
                    viewsForRow.clear();
                }
                viewsByRowId.remove(buttonRowId);
            }
        }

        if (view instanceof ReleasableView)
        {
            ((ReleasableView) view).release();

            if (this instanceof PanelView)
            {
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent())
                {
                    if (parent instanceof AbstractTableLayout)
                    {
                        ArrayList<View> parentViews = ((AbstractTableLayout) parent).childViews;
                        if (parentViews != null)
                            parentViews.remove(view);
                        break;
                    }
                }
            }
        }

        activity.releaseView(view, activity.viewIds.getId(view));

        if (childViews != null)
            childViews.remove(view);
        else
        {
            AbstractTableLayout parentLayout = findPlainParent();
            if (parentLayout != null && parentLayout.childViews != null)
                parentLayout.childViews.remove(view);
        }
    }

    /**
     * Runs one layout pass. It returns this without work for a stale activity, a running task, a
     * finishing activity, a table the core cannot lay out, or an unchanged repeat. Otherwise it
     * measures, calls getInstanceDataTree, applies each returned item by its position, resets cell
     * flags and text sizes, and rebuilds the grid lines. It returns this table when an item was
     * selected, else null.
     */
    private ViewGroup layoutChildren(long rowId, int availableWidth, boolean usePrefSize, boolean adjustTextSizes)
    {
        MobileTogetherWorkingActivity activity = getActivity();

        // Only the current activity instance may lay out.
        if (activity != MobileTogetherWorkingActivity.getInstance())
        {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (0)");
            return this;
        }

        MobileTogetherCoreAPI tempApi = activity.GetApi();

        MobileTogetherActivityBase.LogD("MobileTogether", "measureMyChildren");

        if (MobileTogetherActivityBase.m_Task != null || activity.isFinishing())
        {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (1)");
            return this;
        }

        if (!tempApi.canLayout(rowId))
        {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (2)");
            return this;
        }

        tempApi.beginLayout();

        // flagsEqual is true when this pass and the last one would reserve the same button column.
        boolean flagsEqual = needsRemeasure(usePrefSize) == needsRemeasure(lastMeasureFlag);

        if (childViews != null && rowId == this.rowId)
        {
            // A repeat for the same table, at the same non-zero width, with the same reservation
            // and no needsMeasure request, is skipped; two AT_MOST passes at 1048 run only once.
            if (lastMeasuredWidth != 0 && flagsEqual && !needsMeasure && lastMeasuredWidth == availableWidth)
            {
                MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (3)");
                return this;
            }
        }

        lastMeasuredWidth = availableWidth;
        lastMeasureFlag = usePrefSize;

        // When remeasuring, the core gets the width less the button column, e.g. 1048 - 74 = 974
        // with the fallback button size.
        long tableWidth = availableWidth;

        if (needsRemeasure(usePrefSize))
        {
            measurePlusMinusButton(null);

            tableWidth -= plusMinusWidth;
        }

        ViewGroup resultLayout = null;
        int originY = 0, heightDelta = 0;

        if (childViews != null)
        {
            ArrayList<CellInfo> modifiedCells = new ArrayList<>();
            // The measure array is built before the static markers are set, so measuring runs
            // without them.
            long[] sizes = buildMeasureArray();

            // These static fields point at this activity and layout only for the duration of
            // getInstanceDataTree.
            MobileTogetherActivityBase.m_CurrentCalculatingActivity = activity;
            MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = this;

            MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout");
            TableSizeInfos bounds = tempApi.getInstanceDataTree(rowId, tableWidth, plusMinusHeight, sizes);
            MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout END");

            MobileTogetherActivityBase.m_CurrentCalculatingActivity = null;
            MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = null;

            // draw background color for table cells
            clearCellBackgrounds();

            boolean sizesModified = false;

            for (TableSizeInfos.ItemInfo item : bounds.items)
            {
                // Items with their own id but no parent id are ignored.
                if (item.itemId != 0 && item.parentId == 0)
                    continue;

                // Coloured or flagged items add a background entry at their inner bounds, with
                // colour 0 when none is given.
                if (item.hasColor() || item.isFlagged())
                {
                    getOverlay(item.parentId).appendEntry(item.parentId, item.innerBounds, item.color != null ? item.color : 0, item.hasColor());
                }

                // Position 3 is a table item. Style colour 18 adds a background entry for its
                // bounds unless an equal one exists. For this table, the item also sets the
                // content size and row index, moves the row group lists and applies the layout
                // style.
                if (item.position == 3)
                {
                    int[] result = MobileTogetherWorkingActivity.colorBuffer;
                    if (tempApi.getHasStyleValueColor(item.parentId, 18, result))
                    {
                        int color = MobileTogetherActivityBase.GetColorFromRGB(result);

                        OverlayDrawable tableOverlay = getOverlay(item.parentId);
                        if (!tableOverlay.hasEntry(item.parentId, item.bounds, color, true))
                            tableOverlay.addEntry(item.parentId, item.bounds, color);
                    }

                    if (rowId == item.parentId)
                    {
                        setContentWidth(item.bounds.width());
                        setContentHeight(item.bounds.height());
                        setRowIndex(contentHeight);

                        moveRowGroupListViews(this, bounds);

                        activity.applyLayoutStyle(this, rowId, this);
                    }
                }
                else if (item.position == 22)
                {
                    // Position 22 with an append placeholder, while style 35 is absent or true,
                    // gets a plus button. The button is created once and registered under the item
                    // id, so later passes find it. It sits at the right edge, centred on the row:
                    // bounds 100 to 160 with a 54 px button give top 103.
                    if (tempApi.isAppendRepeatingElementPlaceholder(item.parentId))
                    {
                        boolean[] visibility = MobileTogetherWorkingActivity.boolScratch;

                        if (!tempApi.getHasStyleValueBool(item.parentId, 35, visibility) || visibility[0])
                        {
                            View childView = activity.viewsById.get(item.parentId);
                            if (null == childView)
                            {
                                RepeatingRowButton planeButton = new RepeatingRowButton(activity);
                                childView = planeButton;

                                planeButton.setBackgroundResource(R.drawable.plus);
                                if (activity.isLightTheme())
                                    planeButton.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                                else
                                    planeButton.getBackground().setColorFilter(null);

                                activity.registerView(planeButton, item.parentId);

                                planeButton.bindAddRowGroupListener();

                                addView(childView);
                            }

                            int top = (item.bounds.top + item.bounds.bottom - plusMinusHeight) / 2;
                            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(plusMinusWidth, plusMinusHeight, availableWidth - plusMinusWidth, top);

                            if (!sameLayoutParams(params, childView.getLayoutParams()))
                                childView.setLayoutParams(params);
                        }
                    }
                    else
                    {
                        // For other rows, the existing button goes to the row's right edge, with a
                        // y taken from the row height alone: (height - button height) / 2.
                        View childView = activity.viewsById.get(item.parentId);
                        if (null != childView)
                        {
                            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(plusMinusWidth, plusMinusHeight, item.bounds.right, (item.bounds.bottom - item.bounds.top - plusMinusHeight) / 2);

                            if (!sameLayoutParams(params, childView.getLayoutParams()))
                                childView.setLayoutParams(params);
                        }

                        // Find the table at this point
                        AbstractTableLayout childTable = findChildTable(item.parentId);
                        // The row group item for this row is sized to the row, widened by the
                        // button column when remeasuring.
                        if (null != childTable)
                        {
                            ViewGroup.LayoutParams layoutParams = childTable.getLayoutParams();
                            if (null != layoutParams)
                            {
                                layoutParams.width = item.bounds.width();
                                layoutParams.height = item.bounds.height();

                                if (needsRemeasure(usePrefSize))
                                    layoutParams.width += plusMinusWidth;

                                childTable.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
                else if (item.position == 26)
                {
                    // Position 26 with a parentTable: the parent's scroll container takes the
                    // inner bounds, and the parent's content size takes the item's size.
                    if (null != parentTable)
                    {
                        moveRowGroupListViews(parentTable, bounds);

                        long subForm = activity.getCurrentDesignId();

                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(item.innerBounds.width(), item.innerBounds.height(), item.innerBounds.left, item.innerBounds.top);

                        ScrollHeightContainer scrollView = (ScrollHeightContainer) parentTable.getParent();
                        scrollView.setLayoutParams(params);

                        // Other designs get the inner height as the container's fixed height. For
                        // the current design, an existing fixed height is added to this table's
                        // content height and the container's y is kept for shiftRowsBelow: 400 +
                        // 120 gives 520.
                        if (this.rowId != subForm)
                            scrollView.setFixedHeight(item.innerBounds.height());
                        else if (subForm != 0)
                        {
                            heightDelta = scrollView.getFixedHeight();

                            if (scrollView.hasFixedHeight())
                            {
                                setContentHeight(contentHeight + heightDelta);

                                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) scrollView.getLayoutParams();
                                originY = layoutParams.y;
                            }
                        }

                        parentTable.setContentWidth(item.bounds.width());
                        parentTable.setContentHeight(item.bounds.height());
                        parentTable.requestLayout();
                    }
                    else
                    {
                        // Without a parentTable, size changes are recorded, the old height is kept
                        // for designs other than the current one, and a scroll parent is asked to
                        // lay out again.
                        widthChanged = this.contentWidth != item.bounds.width();
                        heightChanged = this.contentHeight != item.bounds.height();

                        long subForm = activity.getCurrentDesignId();
                        if (this.rowId != subForm)
                            previousHeight = this.contentHeight;

                        setContentWidth(item.bounds.width());
                        setContentHeight(item.bounds.height());

                        ViewParent parent = getParent();
                        if (parent instanceof ScrollHeightContainer)
                        {
                            ((ScrollHeightContainer) parent).setFixedHeight(previousHeight);
                            requestLayout();
                        }
                        else if (parent instanceof HorizontalScrollView)
                            requestLayout();

                        updateCellBackgroundAt(this.rowId, contentWidth, contentHeight);
                    }
                }
                else
                {
                    // Any other position is a single view or cell, and a selected item makes this
                    // table the result.
                    if (item.selected)
                        resultLayout = this;

                    View view = activity.viewsById.get(item.parentId);
                    if (null != view)
                    {
                        // The view is placed at the item's bounds; the same width drives image
                        // decoding, text fitting and the rich text height.
                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(item.bounds.width(), item.bounds.height(), item.bounds.left, item.bounds.top);

                        if (view instanceof FixedSizeImageView)
                        {
                            FixedSizeImageView imageCell = (FixedSizeImageView)view;

                            if (imageCell.getDrawable() == null || imageCell.needsRescale || imageCell.needsReload)
                            {
                                // rescale or update image according to new location size
                                Pair image = (Pair) activity.decodeImage(view, this, item.parentId, true, item.bounds.width()).second;
                                // Images are decoded again at the item width when they have no
                                // drawable or are marked for rescale or reload; the flags clear
                                // only after a bitmap or drawable arrives.
                                if (image.first != null || image.second != null)
                                {
                                    activity.setImageWithScale(imageCell, (Bitmap) image.first, (Drawable) image.second, item.parentId);

                                    imageCell.needsRescale = false;
                                    imageCell.needsReload = false;
                                }
                            }
                        }

                        if ((view instanceof TextView) || (view instanceof MultiSelectSpinner))
                        {
                            // With style flag 9, text is fitted to the item width, and any such
                            // fit triggers the group text sizing below.
                            if (tempApi.getStyleValueBool(item.parentId, 9))
                            {
                                fitTextToWidth(activity, item.parentId, view, item.bounds.width());

                                if (view instanceof IconButton)
                                    activity.applyStyle(view, this, item.parentId, 103);

                                sizesModified = true;
                            }
                        }

                        if (!sameLayoutParams(params, view.getLayoutParams()))
                            view.setLayoutParams(params);

                        if (view instanceof MyRichTextView)
                        {
                            MyRichTextView tw = (MyRichTextView) view;
                            tw.verifyRichTextHeight(params.width);
                        }
                    }
                    else
                    {
                        // A cell without a view is fitted the same way, then takes the item's
                        // bounds rectangle as its bounds.
                        if (tempApi.getStyleValueBool(item.parentId, 9))
                        {
                            fitCellText(activity, item.parentId, item.bounds.width(), modifiedCells);

                            sizesModified = true;
                        }

                        setCellBounds(item.parentId, item.bounds);
                    }
                }
            }

            // clearCellFlags resets needsRefresh, so it must run before the refitted cells are
            // flagged again.
            clearCellFlags();

            for (CellInfo cell : modifiedCells)
                cell.needsRefresh = true;

            // Members of an auto-fit group share one text size, so any fitting in this pass is
            // followed by aligning the groups.
            if (adjustTextSizes && sizesModified && childViews != null)
                applyTextSizes(activity, tempApi.getTextSizeAutoFitGroups(this.rowId), 0);

            // Cells the core lists in rowSizes lose alignment and draw left aligned; cells in
            // columnSizes are flagged for vertical alignment.
            for (long id : bounds.rowSizes)
                setCellAlignmentEnabled(id, false);

            for (long id : bounds.columnSizes)
            {
                CellInfo cell = getCell(id);
                if (cell != null)
                    cell.needsRefresh = true;
            }

            // Grid lines are rebuilt from scratch for every related table.
            for (AbstractTableLayout layout : getAllTables())
                layout.overlays.clear();

            LongSparseArray<DraggableGroupLayout> locations = null;

            for (TableSizeInfos.CellInfo cellInfo : bounds.cells)
            {
                LineEntry entry = new LineEntry();

                entry.bounds = cellInfo.bounds;
                entry.row = cellInfo.row;
                entry.column = cellInfo.column;

                if (cellInfo.hasColor())
                    entry.color = cellInfo.color;

                entry.attachTo(this);

                AbstractTableLayout targetLayout = null;
                // Entries with an id go to the row group item stored under that id; the map of
                // items is built once, on first need, from this table's row groups.
                if (cellInfo.id != 0)
                {
                    if (locations == null)
                    {
                        locations = new LongSparseArray<>();
                        for (RowGroupAdapter itemAdapter : rowGroups)
                        {
                            for (Pair pair : itemAdapter.items)
                            {
                                DraggableGroupLayout item = (DraggableGroupLayout) pair.second;
                                locations.put((Long) pair.first, item);
                            }
                        }
                    }

                    targetLayout = locations.get(cellInfo.id);
                }

                // Other entries go to parentTable when merged, and to this table otherwise.
                if (targetLayout != null)
                    targetLayout.overlays.add(entry);
                else if (parentTable != null && cellInfo.merged)
                    parentTable.overlays.add(entry);
                else
                    this.overlays.add(entry);
            }
        }

        // Rows below a container that grew are shifted by its extra height.
        if (originY != 0)
        {
            activity.shiftRowsBelow(this, heightDelta, (float) originY);
        }

        return resultLayout;
    }

    /**
     * Fits a cell's text into maxWidth by changing its size slot; only cells wider than maxWidth
     * change. The first guess scales the size: size 20, width 300 and max 200 give 20 / 1.5 + 0.5
     * = 13.83, truncated to 13. It then steps down by 1 while too wide, or up by 1 while narrower
     * and back one, and reports the cell when its slot changed.
     */
    private void fitCellText(MobileTogetherWorkingActivity activity, long rowKeyId, int maxWidth, ArrayList<CellInfo> modifiedCells)
    {
        // A max width of 0 leaves the cell unchanged.
        if (maxWidth == 0)
            return;

        CellInfo cell = getCell(rowKeyId);
        if (cell != null)
        {
            float textSize = cell.getTextSize();
            // The current width comes from the natural-size measurement that buildMeasureArray
            // made earlier in the pass.
            float scaleFactor = (float) cell.bounds.width() / maxWidth;

            if (scaleFactor > 1)
            {
                int oldSizeIndex = cell.textSizeIndex;

                float newSize = (int) (textSize / scaleFactor + 0.5);
                // findScaleSlot turns the size into a slot index, and the cell is measured again
                // at that slot.
                cell.textSizeIndex = activity.findScaleSlot(newSize);
                measureCell(cell, true);
                int width = cell.bounds.width();

                if (width > maxWidth)
                {
                    while (width > maxWidth)
                    {
                        // Stops at size 1, so the loop ends even if the text never fits.
                        if (newSize <= 1)
                            break;
                        --newSize;
                        cell.textSizeIndex = activity.findScaleSlot(newSize);
                        measureCell(cell, true);
                        width = cell.bounds.width();
                    }
                }
                else
                {
                    while (width < maxWidth)
                    {
                        ++newSize;
                        cell.textSizeIndex = activity.findScaleSlot(newSize);
                        measureCell(cell, true);
                        width = cell.bounds.width();
                    }

                    // The loop ends with the width at or past maxWidth, so one step back is taken.
                    --newSize;
                    cell.textSizeIndex = activity.findScaleSlot(newSize);
                    measureCell(cell, true);
                }

                if (oldSizeIndex != cell.textSizeIndex)
                {
                    modifiedCells.add(cell);
                }
            }
        }
    }

    /**
     * Fits a TextView or MultiSelectSpinner in pixels, the same way fitCellText fits a cell. The
     * size is set on the view or on the spinner's adapter, and the width is measured again after
     * each step.
     */
    static void fitTextToWidth(MobileTogetherWorkingActivity activity, long rowKeyId, View view, int maxWidth)
    {
        if (maxWidth == 0)
            return;

        TextView textView = view instanceof TextView ? (TextView) view : null;
        MultiSelectSpinner spinner = view instanceof MultiSelectSpinner ? (MultiSelectSpinner) view : null;
        // Spinners of control type 6 measure their width themselves; other views are measured with
        // forceLayout and measure.
        boolean autoSize = spinner != null && activity.GetApi().getControlType(rowKeyId, true) == 6;
        float textSize = textView != null ? textView.getTextSize() : ((MultiSelectAdapter) spinner.getAdapter()).getTextSize();
        // The ratio uses the width measured before this call, e.g. 300 over 200 gives 1.5; views
        // that already fit are left alone.
        float scaleFactor = (float) view.getMeasuredWidth() / maxWidth;

        if (scaleFactor > 1)
        {
            float newSize = (int) (textSize / scaleFactor + 0.5);
            int width;

            if (textView != null)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            else
                setSpinnerTextSize(spinner, newSize);

            if (autoSize)
            {
                width = spinner.measureWidth(activity.GetApi(), rowKeyId);
            }
            else
            {
                view.forceLayout();
                view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                width = view.getMeasuredWidth();

            }

            if (width > maxWidth)
            {
                while (width > maxWidth)
                {
                    if (newSize <= 1)
                        break;
                    --newSize;
                    if (textView != null)
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    else
                        setSpinnerTextSize(spinner, newSize);

                    if (autoSize)
                    {
                        width = spinner.measureWidth(activity.GetApi(), rowKeyId);
                    }
                    else
                    {
                        view.forceLayout();
                        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        width = view.getMeasuredWidth();
                    }
                }
            }
            else
            {
                while (width < maxWidth)
                {
                    ++newSize;
                    if (textView != null)
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    else
                        setSpinnerTextSize(spinner, newSize);

                    if (autoSize)
                    {
                        width = spinner.measureWidth(activity.GetApi(), rowKeyId);
                    }
                    else
                    {
                        view.forceLayout();
                        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        width = view.getMeasuredWidth();
                    }
                }

                --newSize;
                if (textView != null)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                else
                    setSpinnerTextSize(spinner, newSize);
            }
        }
    }

    /**
     * Changing the adapter's text size resets the spinner, so the selected index is read first and
     * selected again afterwards. Before setSelection, the listener's lastSelectedItem receives
     * that item's text; a listener of another type makes the cast throw.
     */
    static void setSpinnerTextSize(MultiSelectSpinner spinner, float size)
    {
        MultiSelectAdapter adapter = (MultiSelectAdapter) spinner.getAdapter();
        if (adapter != null)
        {
            int selectedItemIndex = spinner.getSelectedItemPosition();
            adapter.setTextSize(size);
            spinner.resetAdapter();

            if (spinner.getOnItemSelectedListener() != null && selectedItemIndex != -1)
            {
                MobileTogetherWorkingActivity.SpinnerItemSelectedListener selectedItemListener = (MobileTogetherWorkingActivity.SpinnerItemSelectedListener) spinner.getOnItemSelectedListener();
                selectedItemListener.lastSelectedItem = adapter.getItem(selectedItemIndex).toString();
            }

            spinner.setSelection(selectedItemIndex);
        }
    }

    /**
     * Reads groups from tables starting at index v and returns the index after them. The data is a
     * group count, then for each group a member count followed by member ids: 2, 2, a, b, 1, c
     * gives groups {a, b} and {c} and returns 6. Each group gets the smallest text size among its
     * visible members, and a null array returns v unchanged.
     */
    static int applyTextSizes(MobileTogetherWorkingActivity activity, long[] tables, int v)
    {
        if (tables == null)
            return v;

        long t = tables[v++];

        for (int index = 0; index < t; index++)
        {
            ArrayList<View> views = new ArrayList<>();
            ArrayList<CellInfo> cells = new ArrayList<>();
            long rowCount = tables[v++];

            // rowHeight collects the smallest TextView size in px, and spinnerHeight the smallest
            // spinner or cell size in sp.
            float rowHeight = Float.MAX_VALUE;
            float spinnerHeight = Float.MAX_VALUE;

            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
                long rowKeyId = tables[v++];

                View parentView = activity.viewsById.get(rowKeyId);

                // Hidden views take no part, so they neither lower the group's size nor receive
                // it.
                if (parentView instanceof TextView)
                {
                    if (parentView.getVisibility() != View.VISIBLE)
                        continue;

                    float textSize = ((TextView) parentView).getTextSize();
                    rowHeight = Math.min(rowHeight, textSize);

                    views.add(parentView);
                }
                else if (parentView instanceof MultiSelectSpinner)
                {
                    if (parentView.getVisibility() != View.VISIBLE)
                        continue;

                    MultiSelectAdapter adapter = (MultiSelectAdapter) ((MultiSelectSpinner) parentView).getAdapter();
                    float textSize = adapter.getTextSize();
                    spinnerHeight = Math.min(spinnerHeight, textSize);

                    views.add(parentView);
                }
                else if (parentView == null)
                {
                    // An id without a view is looked up as a cell of the table view registered for
                    // its parent id.
                    long parentId = activity.GetApi().getParent(rowKeyId);

                    if (parentId != 0)
                    {
                        parentView = activity.viewsById.get(parentId);

                        if (parentView instanceof AbstractTableLayout)
                        {
                            AbstractTableLayout parentTable = (AbstractTableLayout) parentView;
                            CellInfo cell = parentTable.getCell(rowKeyId);
                            if (cell != null)
                            {
                                spinnerHeight = Math.min(spinnerHeight, cell.getTextSize());
                                cells.add(cell);
                            }
                        }
                    }
                }
            }

            // The sp minimum is converted to px before comparing; a group with no usable member
            // keeps Float.MAX_VALUE and applies nothing.
            float minTextSize = Math.min(rowHeight, activity.getSpToPx(spinnerHeight));

            float minTextSizeSp = activity.getPxToSp(minTextSize);

            for (View view : views)
            {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A wrap-content height in LinearLayout params is pinned to the current measured
                // height first, so the smaller text does not shrink the view.
                if (layoutParams instanceof LinearLayout.LayoutParams && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)
                {
                    layoutParams.height = view.getMeasuredHeight();
                }

                if (view instanceof TextView)
                {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                }
                else
                {
                    MultiSelectSpinner spinner = (MultiSelectSpinner) view;
                    MultiSelectAdapter adapter = (MultiSelectAdapter) spinner.getAdapter();
                    if (adapter != null)
                    {
                        // Spinner adapters take the size in sp and are told to rebind.
                        adapter.textSize = minTextSizeSp;
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            if (!cells.isEmpty())
            {
                // Cells take the slot for the size and are flagged so onDraw aligns them again.
                int sizeSlot = activity.findScaleSlot(minTextSizeSp);
                for (CellInfo cell : cells)
                {
                    cell.textSizeIndex = sizeSlot;
                    cell.needsRefresh = true;
                }
            }
        }

        return v;
    }

    /**
     * Returns null when no ScrollX is stored under parentRowId; a stored value that is not a
     * number makes parseInt throw.
     */
    MobileTogetherWorkingActivity.ScrollState getScrollXState()
    {
        MobileTogetherActivityBase activity = getActivity();
        String scrollXStr = activity.GetApi().getExternalInfoToSerialize(parentRowId, "ScrollX");
        if (scrollXStr == null)
            return null;

        return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(scrollXStr), false, parentRowId);
    }

    /**
     * Returns null without a stored ScrollY. When on-demand row data is stored, its first row id
     * and created-from value are compared with what the core now reports for the stored row. If
     * either differs, the stored on-demand offset is returned flagged true; otherwise the plain
     * ScrollY is returned.
     */
    MobileTogetherWorkingActivity.ScrollState getScrollYState()
    {
        MobileTogetherActivityBase activity = getActivity();
        String scrollYStr = activity.GetApi().getExternalInfoToSerialize(parentRowId, "ScrollY");
        if (scrollYStr == null)
            return null;

        String scrollYOnDemandStr = activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRowOffsetY");
        String firstRowStr = activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRow");
        String firstRowInfoStr = activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingFirstRowInfo");
        String createdFromStr = activity.GetApi().getExternalInfoToSerialize(rowId, "OnDemandScrollingCreatedFrom");

        if (firstRowStr != null && firstRowInfoStr != null && createdFromStr != null)
        {
            long firstRowId = Long.parseLong(firstRowStr);
            long createdFrom = Long.parseLong(createdFromStr);

            long id = activity.GetApi().loadInstanceDataInfo(Integer.parseInt(firstRowInfoStr));
            activity.GetApi().saveInstanceDataInfo(0, Integer.parseInt(firstRowInfoStr));

            // A row the core no longer resolves gives -1 for both, which differs from any stored
            // id other than -1.
            long currentFirstRowId = id != 0 ? activity.GetApi().getParentRowGroupNumber(id) : -1;
            long currentCreatedFrom = id != 0 ? activity.GetApi().getParentTableCreatedRowGroupFrom(id) : -1;

            if (currentFirstRowId != firstRowId || currentCreatedFrom != createdFrom)
                return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(scrollYOnDemandStr), true, parentRowId);
        }

        return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(scrollYStr), false, parentRowId);
    }

    /**
     * Centres the toast horizontally over this layout and places it vertically relative to the
     * cell. x gains (layout width - toast width) / 2, and y gains cell height - 2 × toast height +
     * moveDown. A 600 px layout and a 200 px toast add 200 to x; a 40 px cell, a 30 px toast and
     * moveDown 100 add 80 to y.
     */
    void positionToast(Toast toast, Rect bounds, Window window, int moveDown)
    {
        Rect visualDisplay = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(visualDisplay);
        int[] pos = new int[2];
        // The window position is made relative to the visible display frame.
        getLocationInWindow(pos);
        int x = pos[0] - visualDisplay.left;
        int y = pos[1] - visualDisplay.top;

        // Measure the view at the specified size
        int width, height;
        // The measure size comes from window metrics less system bar insets from API 30 on, and
        // from display metrics before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            WindowMetrics wm = window.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = wm.getWindowInsets();

            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int insetsWidth = insets.left + insets.right;
            int insetsHeight = insets.top + insets.bottom;
            width = wm.getBounds().width() - insetsWidth;
            height = wm.getBounds().width() - insetsHeight;
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        int layoutWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
        int layoutHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        // Both specs are UNSPECIFIED, so the toast view takes its natural size.
        toast.getView().measure(layoutWidthSpec, layoutHeightSpec);

        int tWidth = toast.getView().getMeasuredWidth();
        int tHeight = toast.getView().getMeasuredHeight();

        x += (getWidth() - tWidth) / 2;
        y += bounds.height() - (tHeight * 2) + moveDown;

        // The offsets count from the top-left corner of the screen area.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
    }

    /** A text cell that the table draws itself, without a view. */
    class CellInfo
    {
        boolean visible = true;
        boolean enabled = true;
        /**
         * When false, text is drawn left aligned and bottom or centred line counts come from
         * newlines; clearCellFlags sets it true for every cell.
         */
        boolean alignmentEnabled;
        boolean italic, bold, underline, strike;
        /**
         * Asks onDraw to apply the vertical alignment; clearCellFlags clears it on each pass.
         */
        boolean needsRefresh;
        boolean multiline;
        boolean ellipsize;
        /**
         * Integer.MIN_VALUE means no fill.
         */
        int backgroundColor = Integer.MIN_VALUE;
        int textColor;
        int verticalAlign = Gravity.CENTER_VERTICAL;
        /**
         * Index into the activity's text size slots, not a size.
         */
        int textSizeIndex;
        /**
         * Integer.MAX_VALUE stands for no line limit.
         */
        int maxLines = Integer.MAX_VALUE;
        /**
         * Padded size with its origin at 0, 0 after measuring; a layout pass replaces it with the
         * item's bounds from the core.
         */
        Rect bounds = new Rect();
        Rect padding = new Rect();
        Paint.Align alignment = Paint.Align.LEFT;
        /**
         * Start offsets of the drawn lines within text, set by multiline measuring; null until
         * then.
         */
        int[] lineStarts;
        String text;
        String tooltip;

        /** The text size in sp, from the activity's table of text size slots. */
        float getTextSize()
        {
            return getActivity().textSizeSlots.get(textSizeIndex);
        }

        /**
         * Builds a fresh Paint on each call, sized from this cell's slot and typeface; each of the
         * three helpers below builds one.
         */
        private Paint.FontMetricsInt fontMetrics()
        {
            Paint paint = new Paint();
            paint.setTextSize(getActivity().getSpToPx(getTextSize()));
            paint.setTypeface(getTypeface(italic, bold));
            return paint.getFontMetricsInt();
        }

        /** Height of one line of text; a line of the default text size when the cell has no size yet. */
        int getLineHeightOrDefault()
        {
            Paint.FontMetricsInt fm = fontMetrics();
            // An ascent of -15 and a descent of 4 give 19.
            return fm.descent - fm.ascent;
        }

        /** Distance from one line's top to the next. */
        int getLineSpacing()
        {
            Paint.FontMetricsInt fm = fontMetrics();
            // Adds the font's leading to the line height.
            return fm.descent - fm.ascent + fm.leading;
        }

        /** Distance from the top of a line to its baseline. */
        int getAscentOffset()
        {
            return -fontMetrics().ascent;
        }
    }

    /** A grid line overlay of one table cell: its fill colour, if any, and its border. */
    static class LineEntry
    {
        Rect bounds;
        int row;
        int column;
        Integer color;
        /**
         * One Paint is shared by all entries; its style and colour are set before each rectangle
         * is drawn.
         */
        private static final Paint paint = new Paint();

        /**
         * Turns on drawing for the layout and invalidates only this entry's rectangle.
         */
        void attachTo(AbstractTableLayout layout)
        {
            layout.setWillNotDraw(false);
            layout.invalidate(bounds);
        }

        /**
         * Draws the optional fill, then a 1 px grey border on the same rectangle.
         */
        void draw(Canvas canvas)
        {
            if (color != null)
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(bounds, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.GRAY);
            canvas.drawRect(bounds, paint);
        }
    }

    /** A view whose height is the one its layout params fix. */
    interface FixedHeightView
    {
    }

    /** A view that holds resources to free when it leaves the page. */
    interface ReleasableView
    {
        void release();
    }

    /** Rich text (HTML) whose height follows its width. */
    static class MyRichTextView extends TextView
    {
        /**
         * Width from the last verifyRichTextHeight call; -1 until then.
         */
        private int measuredForWidth = -1;

        MyRichTextView(Context context)
        {
            super(context);
        }

        /**
         * Lays the text out with StaticLayout at that width, or at the measured width before any
         * call, less horizontal padding and at least 1 px; vertical padding is added to the
         * result. With no width known, the measured height is returned.
         */
        int getRichTextHeight()
        {
            int width = measuredForWidth > 0 ? measuredForWidth : getMeasuredWidth();
            if (width <= 0)
                return getMeasuredHeight();
            android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(getText(), 0, getText().length(), getPaint(),
                    Math.max(1, width - getPaddingLeft() - getPaddingRight())).build();
            return layout.getHeight() + getPaddingTop() + getPaddingBottom();
        }

        /** Lays the text out again when the width it was measured for has changed. */
        void verifyRichTextHeight(int width)
        {
            // Only a new width triggers requestLayout; repeating the same width does nothing.
            if (width != measuredForWidth)
            {
                measuredForWidth = width;
                requestLayout();
            }
        }
    }
}
