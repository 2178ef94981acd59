/*
 * Decodes the flat long array that the core API returns for a table into a TableInfo tree of
 * blocks and cells. parse reads the array strictly in order with one running index. The field
 * order and per-cell value count must therefore match the producer exactly, or every later value
 * is misread. Column span and label are not in the array; each cell fetches them from the API
 * through its master cell's design data.
 */
package com.jalnolix.mobiletogether.common;

/** Table-related properties and cells decoded from the core API's table info array. */
class TableInfo {
	long tableHandle;
	final long[] dimensions = {0L, 0L};

	boolean showHeader, showFooter;
	boolean repeatHeader;

	static class TableBlock {
		boolean leftAligned, topAligned;
		long rowCount, columnCount;

		TableCell[] cells;

		long[] cellHandles;
		long[] cellSpans;

		boolean trailing, collapsed;
	}

	static class TableCell {
		enum CellType {
			NORMAL,
			NO_MASTERCELL,
			NEW_SCROLLABLEAREA_BEGIN,
			NEW_SCROLLABLEAREA_END,
			NEW_SCROLLABLEAREA_BEGIN_END_NORMAL,
		}

		CellType type;
		long masterCell = 0;
		long rowSpan, colSpan;

		String label;
	}

	TableBlock[] blocks;

	static TableInfo parse(MobileTogetherCoreAPI api, long[] anInfo) {
		TableInfo info = new TableInfo();
		// Header layout: [0] is the handle, [1] and [2] are the dimensions, [3] to [5] are flags
		// where only 1 means true, and [6] is the block count. Block records begin at index 7.
		info.tableHandle = anInfo[0];
		info.dimensions[0] = anInfo[1];
		info.dimensions[1] = anInfo[2];

		info.showHeader = anInfo[3] == 1;
		info.showFooter = anInfo[4] == 1;
		info.repeatHeader = anInfo[5] == 1;

		long nBlocks = anInfo[6];
		info.blocks = new TableBlock[(int) nBlocks];

		int idx = 7;
		for (int i = 0; i < nBlocks; i++) {
			final TableBlock block = new TableBlock();

			block.leftAligned = anInfo[idx++] == 1;
			block.topAligned = anInfo[idx++] == 1;

			block.rowCount = anInfo[idx++];
			block.columnCount = anInfo[idx++];
			block.collapsed = anInfo[idx++] == 1;

			// Cells are stored row-major, so in a 2×3 block, row 1, column 2 sits at index 1*3+2 =
			// 5.
			block.cells = new TableCell[(int) (block.columnCount * block.rowCount)];
			block.cellHandles = new long[(int) block.rowCount];
			block.cellSpans = new long[(int) block.rowCount];

			for (int rowIdx = 0; rowIdx < block.rowCount; rowIdx++) {
				// Each row record starts with its handle and span, followed by columnCount cell
				// entries.
				block.cellHandles[rowIdx] = anInfo[idx++];
				block.cellSpans[rowIdx] = anInfo[idx++];

				for (int colIdx = 0; colIdx < block.columnCount; colIdx++) {
					TableCell cell = new TableCell();

					// A code outside 0 to -4 leaves type null, and such a cell still consumes a
					// master cell and a row span.
					int cellType = (int) anInfo[idx++];
					switch (cellType) {
						case 0:
							cell.type = TableCell.CellType.NORMAL;
							break;
						case -1:
							cell.type = TableCell.CellType.NO_MASTERCELL;
							break;
						case -2:
							cell.type = TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN;
							break;
						case -3:
							cell.type = TableCell.CellType.NEW_SCROLLABLEAREA_END;
							break;
						case -4:
							cell.type = TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN_END_NORMAL;
							break;
						default:
							break;
					}
					// A NO_MASTERCELL entry is one value; every other cell takes three: type,
					// master cell and row span.
					if (cell.type != TableCell.CellType.NO_MASTERCELL) {
						cell.masterCell = anInfo[idx++];
						cell.rowSpan = anInfo[idx++];
						cell.colSpan = api.getColumnSpan(api.getDesignData(cell.masterCell));
						cell.label = api.getLabel(api.getDesignData(cell.masterCell));
					}
					block.cells[(int) (rowIdx * block.columnCount + colIdx)] = cell;
				}
			}
			// Each block ends with a marker value. Only 999 is followed by three more values, of
			// which the master cell and row span are kept.
			if (block.trailing = (anInfo[idx++] == 999)) { // 999 marks a trailing cell
				TableCell cell = new TableCell();
				long toRows = anInfo[idx++];
				cell.type = TableCell.CellType.NEW_SCROLLABLEAREA_BEGIN_END_NORMAL;
				cell.masterCell = anInfo[idx++];
				cell.rowSpan = anInfo[idx++];
				// Append as last cell of the block.
				TableCell[] bc = new TableCell[block.cells.length + 1];
				// The trailing cell lands after the grid, at index rowCount*columnCount, where the
				// builder reads it as the last element.
				System.arraycopy(block.cells, 0, bc, 0, block.cells.length);

				bc[block.cells.length] = cell;
				block.cells = bc;
			}
			info.blocks[i] = block;
		}
		return info;
	}
}
