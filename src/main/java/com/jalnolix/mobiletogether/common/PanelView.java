package com.jalnolix.mobiletogether.common;

import android.content.Context;

/**
 * Table layout base for panels.
 */
class PanelView extends AbstractTableLayout 
{
	PanelView(Context context) {
		super(context);
	}
}
