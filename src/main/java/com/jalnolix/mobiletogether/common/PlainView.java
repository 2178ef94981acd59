package com.jalnolix.mobiletogether.common;

import android.content.Context;

/**
 * Table layout without extra behavior.
 */
class PlainView extends AbstractTableLayout 
{
	/** The panel of the table's scrollable area, while it has one. */
	PanelView scrollableArea;

	PlainView(Context context) {
		super(context);
	}
}
