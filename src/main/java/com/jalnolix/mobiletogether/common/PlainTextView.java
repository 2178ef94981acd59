/*
 * A TextView that adds nothing to the platform one.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.TextView;

class PlainTextView extends TextView {
    PlainTextView(Context context) {
        super(context);
    }
}
