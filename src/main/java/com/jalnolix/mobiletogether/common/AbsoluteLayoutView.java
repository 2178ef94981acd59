/*
 * A panel view that, on creation, gives itself absolute-layout parameters: full parent width,
 * content height, placed at origin (0, 0).
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

@SuppressWarnings("deprecation")
class AbsoluteLayoutView extends PanelView 
{
	AbsoluteLayoutView(Context context) {
		super(context);
		setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
	}
}
