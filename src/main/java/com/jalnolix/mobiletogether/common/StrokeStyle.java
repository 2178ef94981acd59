/*
 * Holds the stroke width, style and colour for a view, and configures a paint for stroking from
 * them: colour, width, anti-aliasing and, for dashed or dotted styles, a dash pattern. Callers set
 * the fields and then call apply with the view being drawn.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

class StrokeStyle {
    static final int STYLE_NONE = 0;
    static final int STYLE_DASHED = 1;
    static final int STYLE_DOTTED = 2;

    protected int width = 1;
    protected int style = STYLE_NONE;
    protected boolean hasColor = false;
    protected int color = MobileTogetherWorkingActivity.getDarkGrayColor();
    final Paint paint = new Paint();
    PathEffect pathEffect;

    Path path = new Path();

    void apply(View view) {
        paint.setColor(color);

        // Dashed strokes use dashes and gaps equal to the width, so width 3 gives 3 on and 3 off.
        // Dotted strokes use 5dp converted to pixels plus the width: density 2 and width 1 give
        // round(10) + 1 = 11 on and 11 off.
        if (style == STYLE_DASHED) {
            pathEffect = new DashPathEffect(new float[]{width, width}, 0f);
        } else if (style == STYLE_DOTTED) {
            // The view's context must be a MobileTogetherActivityBase for the display density
            // lookup.
            int interval = (int)Math.round(((MobileTogetherActivityBase)view.getContext()).getDisplayMetrics().density * 5.0) + width;
            pathEffect = new DashPathEffect(new float[]{interval, interval}, 0f);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(pathEffect);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
    }
}
