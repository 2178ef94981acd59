package com.jalnolix.mobiletogether.common;

import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/** This is the recycler adapter for groups of rows or
 * groups lists. */
class RowGroupAdapter extends RecyclerView.Adapter<RowViewHolder> {
    protected static final boolean LOG_ENABLED = true;
    private static final boolean DEBUG = false;
    final long tableId;
    /**
     * Keeps display order; itemsById and holdersById must be kept in step with it on every add,
     * insert, remove and replace.
     */
    final ArrayList<Pair<Long, DraggableGroupLayout>> items;
    final HashMap<Long, DraggableGroupLayout> itemsById;
    final HashMap<Integer, RowViewHolder> holdersById;
    boolean modified = false;
    boolean reorderEnabled = false;
    ItemTouchHelper touchHelper = null;
    int nextId = 0;

    /** Creates a new instance.
     *
     * @param tableId  Any row from the group of rows to be displayed. */
    RowGroupAdapter(final long tableId) {
        this.tableId = tableId;
        items = new ArrayList<>();
        itemsById = new HashMap<>();
        holdersById = new HashMap<>();
        // Stable ids let RecyclerView match holders to rows; getItemId returns each layout's view
        // id.
        setHasStableIds(true);
    }

    /** Adds a row to the group.
     *
     * @param rowId     The id of the row.
     * @param groupView The view of the entire row. */
    void addItem(final long rowId, final DraggableGroupLayout groupView) {
        // Reuse the same id in order to allow reusing views
        // and view holders for the new data:
        if (groupView.getId() == -1)
            groupView.setId(nextId ++);
        groupView.itemTouchHelper = touchHelper;
        items.add(Pair.create(rowId, groupView));
        itemsById.put(rowId, groupView);
        holdersById.put(groupView.getId(),
            new RowViewHolder(groupView, rowId));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(final int position) {
        return items.get(position).second.getId();
    }

    @Override
    public int getItemViewType(final int position) {
        // Each layout has its own view type, so onCreateViewHolder receives a view id and can
        // return the prebuilt holder for that layout.
        return items.get(position).second.getId();
    }

    /** Inserts a new item at the specified position.
     *
     * @param index Determines the position of the row or group item
     * among the displayed objects.
     * @param rowId Any row from the group of rows to be displayed.
     * @param groupView The view of the entire row. */
    void insertItem(final int index, final long rowId, final DraggableGroupLayout groupView) {
        // An index equal to size is allowed and appends. Out-of-range indexes are only logged, and
        // nothing is inserted.
        if (index > items.size() || index < 0) {
            if (LOG_ENABLED)
                Log.e("2", "addRowGroupLayout ERROR");
        } else {
            if (groupView.getId() == -1)
                groupView.setId(nextId ++);
            groupView.itemTouchHelper = touchHelper;
            items.add(index, Pair.create(rowId, groupView));
            itemsById.put(rowId, groupView);
            holdersById.put(groupView.getId(),
                new RowViewHolder(groupView, rowId));
        }
    }

    /** Removes the specified row group/list from the recycler view. */
    void removeItem(final DraggableGroupLayout item) {
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).second.equals(item)) {
                holdersById.remove(item.getId());
                itemsById.remove(items.get(i).first);
                items.remove(i);
                break;
            }
        }
    }

    /** Replaces the specified row with another.
     *
     * @param item The old item, which will be removed.
     * @param newRowId Identifies the row (in repeating group or
     * list) which replaces the old one. */
    void replaceItem(final DraggableGroupLayout item, final long newRowId) {
        for (int i = 0; i < items.size(); ++ i) {
            if (items.get(i).second.equals(item)) {
                holdersById.remove(item.getId());
                itemsById.remove(items.get(i).first);
                items.remove(i);

                items.add(i, Pair.create(newRowId, item));
                itemsById.put(newRowId, item);
                holdersById.put(item.getId(),
                    new RowViewHolder(item, newRowId));
                break;
            }
        }
    }

    /** Returns the row group which belongs to the specified row id. */
    DraggableGroupLayout findItem(final long rowId) {
        return itemsById.get(rowId);
    }

    /** Returns the row holder which represents the specified repeating
     * group at the specified index. */
    @Override
    public RowViewHolder onCreateViewHolder(final ViewGroup parent, final int viewTypeIndex) {
        // Find a holder which matches the id of the
        // view type.
        final RowViewHolder holder = holdersById.get(viewTypeIndex);

        if (holder != null) {
            // A layout can have only one parent, so it is detached from any earlier parent before
            // RecyclerView attaches it.
            if (holder.layout.getParent() != null)
                ((ViewGroup)holder.layout.getParent()).removeView(holder.layout);

            // Enable the touch helper for this group,
            // which allows to customize listeners which
            // will detect touch events.
            if (touchHelper != null && reorderEnabled) {
                // Each IconButton in the group gets the holder as its listener, for reorder
                // through the touch helper.
                final int GROUP_COUNT = holder.layout.getChildCount();
                for (int i = 0; i < GROUP_COUNT; ++ i) {
                    if (holder.layout.getChildAt(i) instanceof IconButton) {
                        ((IconButton)holder.layout.getChildAt(i)).
                            setListener(holder);
                    }
                }
            }

            return holder;
        }

        // Fallback if no holder has been registered for the view type.
        return new RowViewHolder(items.get(viewTypeIndex).second, items.get(viewTypeIndex).first);
    }

    @Override
    public void onBindViewHolder(final RowViewHolder holder, final int position) {
        // Point the holder to the layout of the row at this position.
        holder.layout = items.get(position).second;
    }
}
