/*
 * Image view that measures itself from a fixed size when one is set, otherwise from its bitmap's
 * own size, and passes that size with its aspect mode to ScaledImageView.measureImage.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

class FixedSizeImageView extends ScaledImageView {

    FixedSizeImageView(Context context, long aspectMode) {
        super(context);
        this.aspectMode = aspectMode;
    }

    final long aspectMode;
    int fixedWidth = 0;
    int fixedHeight = 0;
    /** Set when the image must be decoded again at the cell's new size, or reloaded. */
    boolean needsRescale = false;
    boolean needsReload = false;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If either fixed dimension is 0, both come from a bitmap drawable's intrinsic size; other
        // drawables keep the fixed values. When measureImage returns false, the standard ImageView
        // measuring applies.
        int w = fixedWidth;
        int h = fixedHeight;
        if ((w==0 || h==0) && getDrawable() instanceof BitmapDrawable) {
            w = getDrawable().getIntrinsicWidth();
            h = getDrawable().getIntrinsicHeight();
        }
        if (!measureImage(widthMeasureSpec, heightMeasureSpec, w, h, aspectMode))
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
