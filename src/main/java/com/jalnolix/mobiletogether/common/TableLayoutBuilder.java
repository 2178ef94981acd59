/*
 * Builds, or rebuilds in place, the Android view tree for a table described by TableInfo. A
 * builder either starts empty or adopts an existing PlainView. When adopting, it reclaims wrapper
 * containers, recycler-backed RowGroupAdapters and at most one reusable row cell from
 * activity.pendingViews. buildSimpleTable walks every block, row and column. Along the way it
 * wraps the table in scroll containers according to its flags, opens and closes scrollable areas,
 * and obtains each row's DraggableGroupLayout through a per-group adapter. It then has the
 * activity create each cell's control view. Afterwards it sets root layout params, applies layout,
 * drops stale adopted cells, adds placeholders and relays out. tableView, tableInfo, rootView, the
 * adapter maps and pendingCell are shared across these calls.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;

/** Encapsulates the temporary data structures involved in building or updating an existing tabular layout. */
class TableLayoutBuilder {

	final MobileTogetherWorkingActivity activity;

	TableLayoutBuilder(MobileTogetherWorkingActivity activity) {
		this.activity = activity;
	}

	PlainView tableView = null;
	TableInfo tableInfo = null;
	/**
	 * Outermost view the caller should insert; buildSimpleTable falls back to tableView when
	 * nothing wrapped it.
	 */
	ViewGroup rootView = null;

	/**
	 * Holds each adopted adapter with a snapshot of its cells. Cells reached during the build are
	 * removed from the snapshot, so notifyAdapters deletes only the ones left over.
	 */
	final ArrayList<Pair<RowGroupAdapter,ArrayList<DraggableGroupLayout>>> adapterCellPairs = new ArrayList<>();
	/**
	 * Keyed by adapter.tableId for adopted adapters and by group design id for adapters created in
	 * getCellLayout.
	 */
	final LongSparseArray<RowGroupAdapter> adaptersById = new LongSparseArray<>();

	/**
	 * A new table whose first block is leftAligned is placed in a two-column GridLayout, with a
	 * minus button bound to table deletion in column 1. The remaining steps run on every call. The
	 * three header flags are copied into the same fields that createTable fills from
	 * getTableFlags, so addBlockView reads them uniformly.
	 */
	private void configureTable(final long nTable, final TableInfo tableInfo) {
		final MobileTogetherWorkingActivity activity = this.activity;

		if (this.tableView == null) {
			this.tableView = new PlainView(activity);

			TableInfo.TableBlock[] blocks = tableInfo.blocks;
			if (blocks.length > 0 && blocks[0].leftAligned) {
				GridLayout layout = new GridLayout(activity);
				layout.addView(this.tableView);
				layout.setColumnCount(2);
				layout.setRowCount(1);
				GridLayout.LayoutParams tableParams = new GridLayout.LayoutParams(
						GridLayout.spec(0, 1, GridLayout.FILL),  // row range
						GridLayout.spec(0, 1, GridLayout.FILL)); // col range
				// migrate margins from table view
				if (this.tableView.getLayoutParams() != null && this.tableView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					// Margins are carried over only from LinearLayout params, so they survive the
					// switch to grid params.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.tableView.getLayoutParams();
					tableParams.leftMargin = lp.leftMargin;
					tableParams.topMargin = lp.topMargin;
					tableParams.rightMargin = lp.rightMargin;
					tableParams.bottomMargin = lp.bottomMargin;
				}
				this.tableView.setLayoutParams(tableParams);

				GridLayout.LayoutParams buttonParams = new GridLayout.LayoutParams(
						GridLayout.spec(0), // row 0
						GridLayout.spec(1)); // col 1
				buttonParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				RepeatingRowButton button = new RepeatingRowButton(activity);
				button.setBackgroundResource(R.drawable.minus);
				if (activity.isLightTheme()) button.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
				else button.getBackground().setColorFilter(null);
				// The button takes the size the table computes for its plus/minus buttons, so both
				// match.
				this.tableView.measurePlusMinusButton(button);
				button.setHeight(this.tableView.plusMinusHeight);
				button.setWidth(this.tableView.plusMinusWidth);
				button.bindDeleteTableListener(nTable);
				layout.addView(button, buttonParams);

				this.rootView = layout;
			}
		}
		this.tableView.rowId = nTable;
		// A fresh list on every call, so views tracked by an earlier build are no longer counted
		// as children.
		this.tableView.childViews = new ArrayList<>();
		activity.bindView(this.tableView, nTable);
		this.tableView.parentRowId = tableInfo.tableHandle;
		this.tableView.ignoreMargins = tableInfo.showHeader;
		this.tableView.measuringCells = tableInfo.showFooter;
		this.tableView.needsRelayout = tableInfo.repeatHeader;
	}

	/**
	 * Path for rows that are not of kind 2. The table is hidden, and wrappers are built only while
	 * it has no parent and its first flag is set. With both other flags, the order is horizontal
	 * scroll > ScrollHeightContainer > table; with only the second, horizontal scroll > table.
	 * With only the third, a ScrollHeightContainer goes inside the table, which stays the root.
	 * Otherwise rootView is left untouched.
	 */
	AbstractTableLayout createTable(long nRowTable) {
		final MobileTogetherCoreAPI api = activity.GetApi();
		MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (4)");

		if (this.tableView == null) {
			this.tableView = new PlainView(activity);
		}
		this.tableView.rowId = nRowTable;
		activity.bindView(this.tableView, nRowTable);

		this.tableView.setVisibility(View.GONE);
		// Only build the surrounding containers while the table is not attached yet
		if (this.tableView.getParent() == null) {
			long[] anInfo = api.getTableFlags(nRowTable);
			this.tableView.ignoreMargins = (anInfo[0] == 1);
			this.tableView.measuringCells = (anInfo[1] == 1);
			this.tableView.needsRelayout = (anInfo[2] == 1);
			if (this.tableView.ignoreMargins) {
				HorizontalScrollView hsv = null;
				ScrollHeightContainer contentsView = null;

				if (this.tableView.measuringCells) {
					hsv = new HorizontalScrollContainer(activity);
				}
				if (this.tableView.needsRelayout) {
					contentsView = new ScrollHeightContainer(activity);
				}
				if (hsv != null && contentsView != null) {
					hsv.addView(contentsView);
					contentsView.addView(this.tableView);
					this.rootView = hsv;
				}
				else if (hsv != null) {
					hsv.addView(this.tableView);
					this.rootView = hsv;
				}
				else if (contentsView != null) {
					this.tableView.addView(contentsView);
					this.rootView = this.tableView;
				}
			}
		}

		return this.tableView;
	}

	/** Creates a builder that reuses the existing table structures. */
	TableLayoutBuilder(MobileTogetherWorkingActivity activity, PlainView tableView) {
		// The reuse path runs in order: claim wrappers, keep or drop the scrollable area, adopt
		// pending row-group recyclers, then pick one reusable row cell.
		this.activity = activity;
		this.tableView = tableView;
		if (this.tableView == null) {
			return;
		}
		// is the table's scrollable area missing or still in pendingViews?
		PanelView curCollapsedBlock = this.tableView.scrollableArea;
		if (curCollapsedBlock == null || activity.pendingViews.contains(curCollapsedBlock)) {
			// if yes, then take over every AbstractTableLayout, ScrollHeightContainer, HorizontalScrollContainer or GridLayout parent;
			for (ViewParent parent = this.tableView; parent instanceof ViewGroup; parent = parent.getParent()) {
				// The walk starts at tableView itself and climbs. Each matching ancestor
				// overwrites rootView, so the outermost wrapper wins, and every match is taken out
				// of pendingViews.
				if (parent instanceof AbstractTableLayout
						|| parent instanceof ScrollHeightContainer
						|| parent instanceof HorizontalScrollContainer
						|| parent instanceof GridLayout) {
					this.rootView = (ViewGroup)parent;
					// remove this from pendingViews;
					activity.pendingViews.remove(this.rootView);
				}
			}
		}
		if (this.tableView.scrollableArea != null) {
			// drop the scrollable area unless it is pending, otherwise claim it
			if (!activity.pendingViews.contains(this.tableView.scrollableArea)) {
				// A scrollable area that is not pending is forgotten, so buildSimpleTable finds or
				// creates a new one. A pending area is kept and claimed by removing it.
				this.tableView.scrollableArea = null;
			}
			else activity.pendingViews.remove(tableView.scrollableArea);
		}
		int i = 0;

		// The index advances only when nothing was removed, because removal shifts later items
		// down. For [recycler, X], the recycler is removed, X moves to 0 and is then kept at i =
		// 0.
		while (i < activity.pendingViews.size()) {
			View view = activity.pendingViews.get(i);
			if (view instanceof TouchRecyclerView) {
				TouchRecyclerView touchRecyclerView = (TouchRecyclerView) view;

				touchRecyclerView.resetLayout();
				RowGroupAdapter adapter = (RowGroupAdapter) touchRecyclerView.getAdapter();

				// Registered so getCellLayout can reuse this recycler's adapter instead of
				// creating a new one.
				adaptersById.append(adapter.tableId, adapter);

				activity.pendingViews.remove(view);
				registerAdapter(adapter);
			}
			else if (view instanceof ScrollHeightContainer || view instanceof HorizontalScrollContainer) {
				// Old scroll wrappers are discarded; addBlockView and createTable make fresh ones.
				activity.pendingViews.remove(view);
			}
			else {
				i += 1;
			}
		}
		// find a pending cell that can be reused for the current row;
		long nRow = activity.GetApi().loadInstanceDataInfo(3L);
		// When the core reports a current row with a child of design kind 22, the first pending
		// DraggableGroupLayout becomes pendingCell, keyed by that child. getCellLayout reuses it
		// only for a node with exactly that id.
		if (nRow != 0) {
			long rowButton = activity.GetApi().getFirstChildOfDesignDataKind(nRow, 22);
			if (rowButton != 0) {
				for (View pendingView : activity.pendingViews) {
					if (pendingView instanceof DraggableGroupLayout) {
						pendingCell = Pair.create(rowButton, (DraggableGroupLayout) pendingView);
						break;
					}
				}
			}
		}
	}

	/**
	 * With an existing root, the panel must be non-null and detached, and it goes into the root's
	 * first ScrollHeightContainer child. Otherwise new wrappers are made from the table flags, and
	 * with neither flag set nothing is added. The caller passes the row index as col, so the
	 * binding uses that row's span value.
	 */
	void addBlockView(PanelView panel, TableInfo.TableBlock block, int col) {
		boolean viewAdded = false;
		if (rootView != null) { // search the already created views for the scrollview we need
			if (panel == null || panel.getParent() != null) {
				return;
			}
			for (int i = 0; i < rootView.getChildCount(); i++) {
				if (rootView.getChildAt(i) instanceof ScrollHeightContainer) {
					final ScrollHeightContainer scrollView = (ScrollHeightContainer) rootView.getChildAt(i);
					scrollView.addView(panel);
					activity.bindView(scrollView, block.cellSpans[col]);
					viewAdded = true;
					break;
				}
			}
			if (viewAdded) return;
		}

		HorizontalScrollView hsv = null;
		ScrollHeightContainer contentsView = null;

		if (tableView.measuringCells) {
			hsv = new HorizontalScrollContainer(activity);
		}
		if (tableView.needsRelayout) {
			contentsView = new ScrollHeightContainer(activity);
		}

		// carry the table's scroll states over to the new containers:
		final MobileTogetherWorkingActivity.ScrollState srcHeight = tableView.getScrollXState();
		final MobileTogetherWorkingActivity.ScrollState srcHorizontal = tableView.getScrollYState();

		if (hsv != null && contentsView != null) {
			hsv.addView(contentsView);
			contentsView.addView(tableView);
			activity.bindView(contentsView, block.cellSpans[col]);
			if (srcHeight != null) {
				activity.viewStates.put(hsv, srcHeight);
			}
			if (srcHorizontal != null) {
				activity.viewStates.put(contentsView, srcHorizontal);
			}
			rootView = hsv;
		}
		else if (contentsView != null) {
			// With only the vertical flag, the container sits inside the table, as in createTable,
			// and the table stays the root.
			contentsView.addView(panel);
			tableView.addView(contentsView);
			activity.bindView(contentsView, block.cellSpans[col]);
			if (srcHorizontal != null) {
				activity.viewStates.put(contentsView, srcHorizontal);
			}
			rootView = tableView;
		}
		else if (hsv != null) {
			hsv.addView(tableView);
			activity.bindView(hsv, block.cellSpans[col]);
			if (srcHeight != null) {
				activity.viewStates.put(hsv, srcHeight);
			}
			rootView = hsv;
		}
	}

	/**
	 * Runs after every cell has been visited. Cells still listed were not reached by this build
	 * and are removed, then every adopted adapter is refreshed. Adapters created in getCellLayout
	 * are not in this list.
	 */
	void notifyAdapters() {
		for (Pair<RowGroupAdapter, ArrayList<DraggableGroupLayout>> adapterPair : adapterCellPairs) {
			if (!adapterPair.second.isEmpty()) {
				for (DraggableGroupLayout cell : adapterPair.second) {
					adapterPair.first.removeItem(cell);
				}
			}
			adapterPair.first.notifyDataSetChanged();
		}
	}

	/**
	 * Group adapters are keyed by the node's design data. A new adapter gets its own
	 * TouchRecyclerView, placed in the current block panel when there is one, otherwise in the
	 * table. A layout is found from the adapter first, then from pendingCell when ids match, and
	 * is created new only as a last resort.
	 */
	DraggableGroupLayout getCellLayout(PanelView curCollapsedBlock, long currentNode){
		final MobileTogetherCoreAPI api = activity.GetApi();
		final long groupId = api.getDesignData(currentNode);
		boolean recreateContainer = false;

		RowGroupAdapter adapter = adaptersById.get(groupId);

		if (adapter == null) {
			adapter = new RowGroupAdapter(groupId);
			adapter.modified = api.isDesignRowGroupSwipeableOrDraggable(groupId, true);
			adapter.reorderEnabled = api.isDesignRowGroupSwipeableOrDraggable(groupId, false);
			adaptersById.append(groupId, adapter);
			tableView.rowGroups.add(adapter);

			TouchRecyclerView groupView = new TouchRecyclerView(activity);

			groupView.setAdapter(adapter);
			adapter.touchHelper = groupView.getTouchHelper();

			if (curCollapsedBlock!= null) {
				curCollapsedBlock.addView(groupView);
			}
			else {
				tableView.addView(groupView);
			}
		}
		else if (!tableView.rowGroups.contains(adapter)) {
			tableView.rowGroups.add(adapter);
		}
		DraggableGroupLayout layout = adapter.findItem(currentNode);
		// reuse the pending cell if it belongs to this node
		if (layout == null) {
			if (pendingCell != null && currentNode == pendingCell.first) {
				layout = pendingCell.second;
				layout.resetState();
				layout.host = tableView;
				// Removed from pendingViews so it is not treated as leftover, and the adapter
				// entry is re-pointed to this node.
				activity.pendingViews.remove(pendingCell.second);
				// replace reference;
				adapter.replaceItem(layout, currentNode);
			}
		}
		if (layout == null) {
			layout = new DraggableGroupLayout(activity, tableView);
			adapter.addItem(currentNode, layout);
			recreateContainer = true;
		}
		else {
			// A reused layout is dropped from the adopted snapshot, so notifyAdapters does not
			// remove it.
			unregisterCell(adapter, layout);
		}
		boolean columnNeedsDeleteButton = false;
		// Only new, empty, or single-child layouts whose child is not the button get the delete
		// setup, so repeated builds never add a second button. If the style call returns true and
		// writes false into boolScratch, the row id is queued in pendingRowIds and no button is
		// added.
		if (recreateContainer || layout.getChildCount() == 0 || (layout.getChildCount() == 1 && !(layout.getChildAt(0) instanceof RepeatingRowButton))) {
			if ( api.getHasStyleValueBool(currentNode, 35, MobileTogetherWorkingActivity.boolScratch)
					&& !MobileTogetherWorkingActivity.boolScratch[0]) {
				tableView.pendingRowIds.add((Long)currentNode);
			}
			else columnNeedsDeleteButton = true;

			if (columnNeedsDeleteButton) {
				RepeatingRowButton button = new RepeatingRowButton(activity);
				button.setBackgroundResource(R.drawable.minus);
				if (activity.isLightTheme()) button.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
				else button.getBackground().setColorFilter(null);
				button.bindDeleteRowGroupListener();
				layout.addView(button);
				activity.bindView(button, currentNode);
			}
		}

		return layout;
	}

	/**
	 * Set only by the reuse constructor and consumed by getCellLayout.
	 */
	Pair<Long, DraggableGroupLayout> pendingCell = null;

	/**
	 * addedSep is shared across one build, so each of the two separators is added at most once.
	 * Each nonzero dimension yields a ScrollLoadingView: the first at position 0, the second
	 * appended. With both nonzero, the first stays listening and links to the second through
	 * nextView, while the second stops listening. For dimensions {5, 0}, only the first separator
	 * is added.
	 */
	void addSeparators(boolean[] addedSep) {
			ScrollLoadingView firstNewSep = null;
			long[] dimensions = new long[]{tableInfo.dimensions[0], tableInfo.dimensions[1]};
			for (int s = 0; s < 2; s++){
				boolean firstBlockId = s == 0;
				boolean addSeparator = dimensions[s] != 0;
				if (!addedSep[s] && addSeparator){
					ScrollLoadingView loadingView = new ScrollLoadingView(activity, tableView, dimensions[s], firstBlockId);
					if (firstNewSep == null){
						firstNewSep = loadingView;

					}else{
						firstNewSep.nextView = loadingView;
						loadingView.listening = false;
					}
					// separators placed inside a scrollable area are tracked as child views
					if(tableView.scrollableArea!=null) {
						tableView.childViews.add(loadingView);
					}
					// A separator goes into the open scrollable area if there is one, otherwise
					// into the table itself.
					AbstractTableLayout panel = (tableView.scrollableArea != null) ? tableView.scrollableArea : tableView;
					panel.addView(loadingView, firstBlockId ? 0 : -1);
					activity.bindView(loadingView, dimensions[s]);
					addedSep[s] = true;
				}
			}
	}

	AbstractTableLayout buildSimpleTable(final long nTableRow){
		final MobileTogetherCoreAPI api = activity.GetApi();
		// Rows not of kind 2 skip the data tree entirely and get only createTable's wrappers.
		if(!api.isKindOf(nTableRow, 2)){
			return createTable(nTableRow);
		}

		MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout");
		tableInfo = api.getDataTree(nTableRow);
		MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout END");
		if(tableInfo == null) {
			return null;
		}

		configureTable(nTableRow, tableInfo);

		if(this.tableView!=null) this.tableView.setMeasuring(true);

		long[] dimensions = new long[] { tableInfo.dimensions[0], tableInfo.dimensions[1]};
		final boolean[] bAddedSep = new boolean[] { false, false };

		// iterate blocks to find cells, attach cell to the "current block" view being created,
		// or to the last known DraggableGroupLayout
		for (TableInfo.TableBlock block : tableInfo.blocks) {
			long currentNode;
			// keep a reference to the current collapsed block;
			// if = null, instantiate
			PanelView curCollapsedBlock = null;
			tableView.layoutDirty = block.leftAligned;
			tableView.forceLayout = block.topAligned;
			// Only an empty 0×0 first block that is not top-aligned and has a trailing cell gets
			// this. The loops then run once, using just the trailing cell.
			boolean extraRow = (block.rowCount == 0) && (block.columnCount == 0) && block.equals(tableInfo.blocks[0]) && !tableView.forceLayout && block.trailing;

			tableView.setVisibility(View.VISIBLE);

			if (block.collapsed) {
				curCollapsedBlock = this.tableView.scrollableArea;
			}
			// With the horizontal-scroll flag set, no AbsoluteLayoutView panel is created, and
			// addBlockView may receive null.
			boolean createCellLayouts = !tableView.measuringCells;
			// a block with a trailing cell gets a second pass for that cell
			while (true) {
				// The while loop makes at most two passes. If block.trailing is false, the check
				// at the bottom is false || !false, which breaks after the grid. If it is true,
				// extraRow becomes true and a second pass visits only the trailing cell.
				for (int row = 0; row < block.rowCount || extraRow; row++) {
					// A zero span, or a row past the spans array as in the trailing pass, leaves
					// the block panel.
					if (row >= block.cellSpans.length || block.cellSpans[row] == 0) curCollapsedBlock = null;
					else {
						if (curCollapsedBlock == null && (createCellLayouts || rootView == null)) {
							if (createCellLayouts) {
								curCollapsedBlock = this.tableView.scrollableArea;
								if (curCollapsedBlock == null) {
									curCollapsedBlock = new AbsoluteLayoutView(activity);
								}
							}
							addBlockView(curCollapsedBlock, block, row);
							this.tableView.scrollableArea = curCollapsedBlock;

						}
					}
					DraggableGroupLayout currentLayout = null;
					// A nonzero row handle means the row belongs to a row group, so its cells go
					// into a draggable group layout.
					if (row < block.cellHandles.length && (currentNode = block.cellHandles[row]) != 0) {
						currentLayout = getCellLayout(curCollapsedBlock, currentNode);
					}
					for(int col=0; col<block.columnCount || extraRow; col++){
						// retrieve cell
						TableInfo.TableCell cell;
						if(extraRow){
							// The trailing cell is always the last element. The break below stops
							// this pass after that one cell.
							cell = block.cells[block.cells.length - 1];
						}else{
							cell = block.cells[(int) ((row * block.columnCount) + col)];
						}

						if (cell.type == TableInfo.TableCell.CellType.NO_MASTERCELL) {
							continue;
						}
						// if this cell starts a scrollable area, open the scrollable area
						if (cell.type == TableInfo.TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN ||
								cell.type == TableInfo.TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN_END_NORMAL) {
							final long N_REPEAT_TABLE = api.loadInstanceDataInfo(4L);
							final long N_CELL_ROW1 = api.loadInstanceDataInfo(3L);
							ScrollHeightContainer scrollableContent = null;
							// build & add scrollable area
							if (N_REPEAT_TABLE != 0 && N_CELL_ROW1 != 0 && activity.activeView != null && activity.activeView.getParent() instanceof PanelView) {
								// Cells that begin an area get their panel from one of three
								// places. When instance info 4 and 3 are both nonzero, it is the
								// active view's PanelView parent. Otherwise, when info 1 is
								// nonzero, it is the first pending panel with layoutType 1, whose
								// parent must be a ScrollHeightContainer for the cast. Failing
								// both, it is the existing area or a new PanelView inside a new
								// ScrollHeightContainer. If no pending panel matches,
								// curCollapsedBlock keeps its earlier value.
								curCollapsedBlock = (PanelView)activity.activeView.getParent();
								curCollapsedBlock.resetState();
							}
							else {
								if (api.loadInstanceDataInfo(1) != 0) {
									for (PanelView pendingView : activity.pendingPanels) {
										if (pendingView.layoutType == 1) {
											curCollapsedBlock = pendingView;
											scrollableContent = (ScrollHeightContainer) pendingView.getParent();
											curCollapsedBlock.resetState();
											scrollableContent.resetHeight();
											break;
										}
									}
								}
								else {
									curCollapsedBlock = this.tableView.scrollableArea;
									if (curCollapsedBlock == null) {
										curCollapsedBlock = new PanelView(activity);
										scrollableContent = new ScrollHeightContainer(activity);
										scrollableContent.addView(curCollapsedBlock);
										this.tableView.addView(scrollableContent);
										activity.bindView(scrollableContent, this.tableView.parentRowId);
									}
								}
							}
							this.tableView.scrollableArea = curCollapsedBlock;
							MobileTogetherWorkingActivity.ScrollState savedState = this.tableView.getScrollYState();
							// A reused panel keeps its scroll container; none was pending leaves it null.
							if (scrollableContent == null && curCollapsedBlock != null && curCollapsedBlock.getParent() instanceof ScrollHeightContainer)
								scrollableContent = (ScrollHeightContainer) curCollapsedBlock.getParent();
							// The table's saved vertical state is re-applied to the area's scroll
							// container.
							if (savedState!=null) activity.viewStates.put(scrollableContent, savedState);
						}

						// after (and outside) building the views, if this cell marks the end of a scrollable area, mark segment complete
						if (cell.type == TableInfo.TableCell.CellType.NEW_SCROLLABLEAREA_END ||
								cell.type == TableInfo.TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN_END_NORMAL) {
							// Closing an area adds any pending separators inside it, then routes
							// later cells back to the row layout or the table.
							addSeparators(bAddedSep);
							curCollapsedBlock = null;
						}

						if (cell.type != TableInfo.TableCell.CellType.NORMAL ||
								cell.type == TableInfo.TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN_END_NORMAL) {
						}

						// No view is created for cells with row span 3, nor anywhere in the
						// trailing pass, where only the area effects apply.
						if (cell.rowSpan != 3 && !extraRow) {
							// Parent precedence is row layout, then area panel, then table. The
							// addView below follows the same order unless the activity suppresses
							// adding.
							View v = activity.createView(cell.masterCell, currentLayout != null ? currentLayout : curCollapsedBlock != null ? curCollapsedBlock : tableView);

							if (v != null) {
								if (!activity.suppressAddView) {
									if (currentLayout != null) {
										currentLayout.addView(v);
									} else if (curCollapsedBlock != null) {
										curCollapsedBlock.addView(v);
									} else if (tableView != null) {
										tableView.addView(v);
									}
								}

								// childViews stays free of duplicates, since cell views can be
								// revisited across passes.
								if (!tableView.childViews.contains(v)) {
									tableView.childViews.add(v);
								}
							}
						}

						if (!extraRow) {
							continue;
						}
						break;
					}

					if (extraRow) {
						break;
					}
				}

				if (extraRow || !(extraRow = block.trailing)) {
					// Only the last block adds separators here, and only if it is not collapsed.
					if(!block.collapsed && tableInfo.blocks.length>0 && block.equals(tableInfo.blocks[tableInfo.blocks.length-1])){
						addSeparators(bAddedSep);
					}
					break;
				}
			}
		}

		if (rootView == null) {
			rootView = tableView;
		}

		if(rootView!=null){
			rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Runs after the root gets LinearLayout params, so layout is applied to the final
			// tree.
			activity.applyLayout(tableView, tableView.rowId, null);
		}

		// Must follow the block loop, because only then do the adopted snapshots hold just the
		// unreached cells.
		notifyAdapters();

		addPlaceholders();

		if(tableView !=null) {
			// Measuring mode is turned off before the relayout, matching the setMeasuring(true)
			// call before the blocks.
			tableView.setMeasuring(false);
			tableView.relayout();
		}

		return tableView;
	}

	/**
	 * A cell gets a placeholder only when all its visible children are StyledViews (or it has
	 * none) and it has views registered by row id. At least one of those row ids must also have a
	 * control action, either flag, or design style 111. At most one placeholder is added per cell.
	 */
	void addPlaceholders() {
		final MobileTogetherCoreAPI api = activity.GetApi();

		for (int n = 0; n < adaptersById.size(); n++) {
			RowGroupAdapter adapter = adaptersById.valueAt(n);

			for (Pair item : adapter.items) {
				DraggableGroupLayout cell = (DraggableGroupLayout) item.second;
				boolean cellContainsInput = false;
				for (int i = 0; i< cell.getChildCount() && !cellContainsInput; i++) {
					if(cell.getChildAt(i).getVisibility() == View.VISIBLE &&
						!(cell.getChildAt(i) instanceof StyledView)) {
						cellContainsInput = true;
					}
				}
				if (cellContainsInput) {
					continue;
				}
				boolean needsPlaceholder = !cell.viewsByRowId.isEmpty();
				if (!needsPlaceholder) {
					continue;
				}

				for (int mcIdx = 0, size=cell.viewsByRowId.size(); mcIdx < size; mcIdx++) {
					long keyAt = cell.viewsByRowId.keyAt(mcIdx);

					if (api.getHasAnyControlAction(keyAt, false) || api.getHasAnyControlAction(keyAt, true) || MobileTogetherCoreAPI.HasDesignStyleValue(api.getDesignData(keyAt), 111)) {
						cell.addView(new PlaceholderView(activity));
						break;
					}
				}
			}
		}
	}

	void registerAdapter(RowGroupAdapter adapter) {
		ArrayList<DraggableGroupLayout> cells = new ArrayList<>();

		// The snapshot is taken at adoption time; cells added later do not appear in it.
		for (Pair item : adapter.items) {
			cells.add((DraggableGroupLayout) item.second);
		}
		adapterCellPairs.add(Pair.create(adapter, cells));
	}

	void unregisterCell(RowGroupAdapter adapter, DraggableGroupLayout cell) {
		for (Pair<RowGroupAdapter, ArrayList<DraggableGroupLayout>> pair : adapterCellPairs) {
			// Only the first pair for the adapter is updated.
			if (pair.first.equals(adapter)) {
				pair.second.remove(cell);
				break;
			}
		}
	}

	/**
	 * A 1×1 pixel TextView that gives an otherwise empty, action-bearing cell a minimal visible
	 * child.
	 */
	static class PlaceholderView extends TextView {
		public PlaceholderView(Context context) {
			super(context);
			setWidth(1);
			setHeight(1);
		}
	}
}
