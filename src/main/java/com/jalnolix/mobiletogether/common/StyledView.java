/*
 * Base view holding a StrokeStyle. updateBackground shows a solid background when there is no
 * stroke style, and otherwise clears the background and prepares the stroke paint.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;

abstract class StyledView extends View {
    final StrokeStyle strokeStyle = new StrokeStyle();

    StyledView(Context context) {
        super(context);
    }

    void updateBackground() {
        if (strokeStyle.style == StrokeStyle.STYLE_NONE) {
            // With no style, an explicit colour wins; otherwise the platform's darker gray
            // resource is used.
            if (strokeStyle.hasColor)
                setBackgroundColor(strokeStyle.color);
            else
                setBackgroundResource(android.R.color.darker_gray);
        }
        else {
            // Colour 0 is fully transparent, and resource 0 removes any background drawable.
            setBackgroundColor(0);
            setBackgroundResource(0);

            strokeStyle.apply(this);
        }
    }
}
