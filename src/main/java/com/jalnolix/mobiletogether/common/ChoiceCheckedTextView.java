/*
 * Checked text view that uses the theme's multiple-choice or single-choice indicator as its check
 * mark, vertically centered with its text.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckedTextView;

class ChoiceCheckedTextView extends CheckedTextView {

    final boolean multipleChoice;

    ChoiceCheckedTextView(Context context, boolean multipleChoice) {
        super(context);
        this.multipleChoice = multipleChoice;
        setGravity(Gravity.CENTER_VERTICAL);

        int iDrawable = multipleChoice ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle;
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { iDrawable });

        Drawable d = a.getDrawable(0);
        // The drawable is read before the TypedArray is recycled, because the array must not be
        // used after recycling.
        a.recycle();

        setCheckMarkDrawable(d);
    }
}
