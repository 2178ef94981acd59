/*
 * Decodes a flat array of longs from the core API into layout geometry: items with bounds, then
 * row sizes, column sizes and cells. parse walks the array with one running index, section by
 * section, and each of the four sections ends with a 999 marker; a wrong marker is only logged and
 * reading goes on. findRect then looks up a top-level item's bounds by id.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
class TableSizeInfos 
{
	static class ItemInfo
	{
		long parentId;
		long itemId;
		long position;
		long count;
		String label;
		boolean selected;
		boolean flagged = false;
		/**
		 * Set only when the item's flag entry is 1; flagged is set instead when it is 0.
		 */
		Integer color = null;
		
		Rect bounds;
		Rect innerBounds;
		
		boolean isFlagged()
		{
			return flagged;
		}
		
		boolean hasColor()
		{
			return color != null;
		}
	}
	
	static class CellInfo
	{
		final Rect bounds = new Rect();
		int row;
		int column;
		long id;
		boolean merged;
		Integer color;
		{
			color = null;
		}
		
		boolean hasColor()
		{
			return color != null;
		}
	}
	
	final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	
	long[] rowSizes = null;
	long[] columnSizes = null;
	CellInfo[] cells = null;
	
	Rect findRect(long ti)
	{		
		// The first top-level item (parentId 0) with this id wins; null if none matches.
		for (ItemInfo item : items)
			if (item.parentId == 0 && item.itemId == ti)
				return item.bounds;
		return null;
	}

	static TableSizeInfos parse(MobileTogetherCoreAPI api, long[] sizes) 
	{
		TableSizeInfos infos = new TableSizeInfos();
		int i = 0;
		// The first value is an end index for the item section, not an item count: with
		// sizes[0]=20, items are read from index 1 while the index stays below 20.
		long len = sizes[i++];
		while (i < len)
		{
			ItemInfo ti = new ItemInfo();
			ti.parentId = sizes[i++];
			ti.itemId = sizes[i++];
			ti.position = sizes[i++];
			ti.count = api.getItemCount(ti.itemId);
			ti.label = api.getItemLabel(ti.itemId);
			ti.selected = sizes[i++] == 1;
			
			ti.bounds = new Rect();
			ti.bounds.left = (int)(sizes[i++]);
			ti.bounds.top = (int)(sizes[i++]);
			ti.bounds.right = (int)(sizes[i++]);
			ti.bounds.bottom = (int)(sizes[i++]);
			
			// All but top-level items with an id carry a flag entry
			if (ti.itemId == 0 || ti.parentId != 0)
			{
				// Flag entry: -1 means none; 1 adds three color values, 0 sets flagged, and any
				// other value sets neither. Every value except -1 is followed by four inner
				// bounds.
				boolean hasFlag = sizes[i++] != -1;
				if (hasFlag)
				{
					boolean hasColor = sizes[i-1] == 1;
					boolean noColor = !hasColor && sizes[i-1] == 0;
					if (hasColor)
					{
						// Java evaluates arguments left to right, so the three values are read as
						// red, green, blue.
						ti.color = Color.rgb((int)sizes[i++], (int)sizes[i++], (int)sizes[i++]);
					}
					else if (noColor)
					{
						ti.flagged = true;
					}
					
					ti.innerBounds = new Rect();
					ti.innerBounds.left = (int)sizes[i++];
					ti.innerBounds.top = (int)sizes[i++];
					ti.innerBounds.right = (int)sizes[i++];
					ti.innerBounds.bottom = (int)sizes[i++];
				}
			}
			
			infos.items.add(ti);
		}
		
		if (sizes[i++]!=999)
			Log.e("API", "MyAbsoluteLayoutTableSizeInfos: Internal error");
			
		// The row, column and cell sections each start with their element count.
		len = sizes[i++];
		infos.rowSizes = new long[(int)len];
		for (int n=0; n<infos.rowSizes.length; n++)
			infos.rowSizes[n] = sizes[i++];
			
		if (sizes[i++]!=999)
			Log.e("API", "MyAbsoluteLayoutTableSizeInfos: Internal error");

		len = sizes[i++];
		infos.columnSizes = new long[(int)len];
		for (int n=0; n<infos.columnSizes.length; n++)
			infos.columnSizes[n] = sizes[i++];

		if (sizes[i++]!=999)
			Log.e("API", "MyAbsoluteLayoutTableSizeInfos: Internal error");

		len = sizes[i++];
		infos.cells = new CellInfo[(int)len];
		for (int n=0; n<len; n++)
		{
			CellInfo ci = new CellInfo();
			ci.bounds.left = (int)sizes[i++];
			ci.bounds.top = (int)sizes[i++];
			ci.bounds.right = (int)sizes[i++];
			ci.bounds.bottom = (int)sizes[i++];
			
			ci.row = (int)sizes[i++];
			ci.column = (int)sizes[i++];
			ci.id = sizes[i++];
			ci.merged = sizes[i++] == 1;
			
			// Each cell takes eight values, plus three color values when its marker is not -1.
			boolean hasColor = sizes[i++] != -1;
			if (hasColor)
				ci.color = Color.rgb((int)sizes[i++], (int)sizes[i++], (int)sizes[i++]);

			infos.cells[n] = ci;
		}

		if (sizes[i++]!=999)
			Log.e("API", "MyAbsoluteLayoutTableSizeInfos: Internal error");

		return infos;
	}
}
