package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/** Horizontal twin of ScrollHeightContainer: scrolls a table that is wider than the page. */
class HorizontalScrollContainer extends HorizontalScrollView {
	HorizontalScrollContainer(Context context) {
		super(context);
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Like ScrollHeightContainer: while a touch is pending elsewhere, the child keeps the drag.
		if (MobileTogetherWorkingActivity.isTouchPending && e.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onInterceptTouchEvent(e);
	}
}
