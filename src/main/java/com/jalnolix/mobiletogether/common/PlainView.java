package com.jalnolix.mobiletogether.common;

import android.content.Context;

/**
 * Table layout without extra behavior.
 */
class PlainView extends AbstractTableLayout 
{
	PlainView(Context context) {
		super(context);
	}
}
