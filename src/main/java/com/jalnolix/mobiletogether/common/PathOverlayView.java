package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;

class PathOverlayView extends StyledView {

    PathOverlayView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        // Draws a single vertical line along the left edge, for the full measured height. Nothing
        // is drawn when the stroke style is STYLE_NONE.
        if (strokeStyle.style != StrokeStyle.STYLE_NONE) {
            strokeStyle.path.reset();
            strokeStyle.path.moveTo(0,0);
            strokeStyle.path.lineTo(0,getMeasuredHeight());
            c.drawPath(strokeStyle.path, strokeStyle.paint);
        }
    }
}
