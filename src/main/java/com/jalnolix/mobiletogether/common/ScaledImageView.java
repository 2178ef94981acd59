/*
 * Image view whose measured size comes from the rendering API. measureImage passes the control
 * position and the space left on screen to calcCellContentRect; on success it sets the returned
 * rectangle's size as the measured dimension and chooses a scale type. It measures only with
 * LinearLayout params, a null m_Task and an activity that is not finishing, and returns false
 * otherwise.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/*
 * Image view whose measured size is computed by the rendering API
 */
class ScaledImageView extends ImageView {

	ScaledImageView(Context context) {
		super(context);
	}
	
	/*
	 * Returns the parent activity
	 */	
	MobileTogetherWorkingActivity getActivity() {
		return ((MobileTogetherWorkingActivity)getContext());
	}

	/*
	 * Measures the image 
	 * Returns true if the measuring was successful
	 */
    protected boolean measureImage(int widthMeasureSpec, int heightMeasureSpec, int x, int y, long controlID) {

		boolean result = false;
		final ViewGroup.LayoutParams layoutParams = getLayoutParams();
		
		if(layoutParams instanceof LinearLayout.LayoutParams) {
            final MobileTogetherWorkingActivity activity = getActivity();
		    if (MobileTogetherActivityBase.m_Task == null && !activity.isFinishing()) {
				final LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)layoutParams;
				final MobileTogetherActivityBase.DisplayMetricsHelper displayMetrics = activity.getDisplayMetrics();
				
				// Sums the top padding of every ancestor up to the root; the view's own padding is
				// not counted.
				int totalPadding = 0;
				View currentView = this;
				
				while(currentView != null) {
					if(currentView != this) {
						totalPadding +=currentView.getPaddingTop(); 
					}
					if(currentView.getParent() instanceof View) {
						currentView = (View)currentView.getParent();
					} else {
						currentView = null;
					}
				}
				
				int tabHeight = 0;
				// A nonzero measured tab widget height is cached in the display metrics; until
				// then the cached value is used.
				if(activity.tabHost != null) {
					if(displayMetrics.hasMeasuredTabHeight()) {
						tabHeight = displayMetrics.getTabHeight();
					} else {
						tabHeight = activity.tabHost.getTabWidget().getHeight();
						if(tabHeight != 0) {
							activity.getDisplayMetrics().setTabHeight(tabHeight);
						} else {
							tabHeight = displayMetrics.getTabHeight();
						}
					}
				}
				final int actionBarHeight = activity.alignRight  ? displayMetrics.getActionBarHeight() : 0;
				
				// Shared static buffer: slots 0 to 7 carry position, margins and available width
				// and height in, and slots 0 to 3 come back as left, top, right and bottom.
				// Example: 10, 20, 110, 70 give a 100x50 size.
				final int[] buff = MobileTogetherWorkingActivity.bufferInts;
				final int providedWidth = activity.isSubActivity() ? MeasureSpec.getSize(widthMeasureSpec) : displayMetrics.getCanvasWidth();
				final int providedHeight = activity.isSubActivity() ? MeasureSpec.getSize(heightMeasureSpec) : displayMetrics.getCanvasHeight();
				buff[0] = x;
				buff[1] = y;
				buff[2] = ll.leftMargin;
				buff[3] = 0;
				buff[4] = providedWidth-ll.rightMargin; 
				buff[5] = y;
				buff[6] = providedWidth-ll.rightMargin-ll.leftMargin; 
				buff[7] = providedHeight-totalPadding-actionBarHeight-tabHeight;
				
				if(activity.GetApi().calcCellContentRect(controlID, buff)) {
					final Drawable drawable = getDrawable();
					// Layer drawables keep their aspect ratio, centered; any other image is
					// stretched to fill the rectangle.
					if(drawable instanceof LayerDrawable) {
						setScaleType(ScaleType.FIT_CENTER);
					} else {
						setScaleType(ScaleType.FIT_XY);
					}
					setMeasuredDimension(buff[2] - buff[0],buff[3] - buff[1]);
					result = true;
				}
			} else {
				MobileTogetherActivityBase.LogE("MobileTogether", "ignore MyImageViewMeasurer.Measure");
			}
		}
		return result;
    }
	
}
