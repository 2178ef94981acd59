/*
 * A NestedScrollView that measures itself at exactly a pinned pixel height when one is set. When
 * the height is NO_HEIGHT it passes the parent's height spec through unchanged. Changing the
 * pinned height triggers a relayout, and clearHeight and resetHeight both unpin it. While the
 * activity reports a pending touch, it leaves move events to its children.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

/* Vertical scroll container whose height can be pinned to a fixed value */
class ScrollHeightContainer extends NestedScrollView {
	private static final int NO_HEIGHT = -1;
	/**
	 * Any value other than -1 pins the height, including 0.
	 */
	private int fixedHeight = NO_HEIGHT;

	ScrollHeightContainer(Context context) {
		super(context);
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	void setFixedHeight(int height) {
		if (fixedHeight != height) {
			fixedHeight = height;
			requestLayout();
		}
	}

	boolean hasFixedHeight() {
		return fixedHeight != NO_HEIGHT;
	}

	void resetHeight() {
		clearHeight();
	}

	void clearHeight() {
		setFixedHeight(NO_HEIGHT);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (MobileTogetherWorkingActivity.isTouchPending && e.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, a fixedHeight of 300 yields an EXACTLY 300 spec, whatever the parent
		// allowed.
		super.onMeasure(widthMeasureSpec, (fixedHeight == NO_HEIGHT) ? heightMeasureSpec : View.MeasureSpec.makeMeasureSpec(fixedHeight, View.MeasureSpec.EXACTLY));
	}

	int getFixedHeight() {
		return fixedHeight;
	}
}
