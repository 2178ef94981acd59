package com.jalnolix.mobiletogether.common;

import android.content.Context;

/**
 * Table layout base for panels.
 */
class PanelView extends AbstractTableLayout 
{
	/** 1 marks a pending panel that holds a scrollable area. */
	int layoutType;

	PanelView(Context context) {
		super(context);
	}
}
