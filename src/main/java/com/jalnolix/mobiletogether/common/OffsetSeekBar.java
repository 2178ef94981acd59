/*
 * A SeekBar that works on a long range starting at an offset; for example, setRange(1000, 1100)
 * gives max 100, and setOffsetProgress(1040) sets progress 40.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.SeekBar;

class OffsetSeekBar extends SeekBar {
    long offset = 0;

    public OffsetSeekBar(Context context) {
        super(context);
    }

    void setRange(long start, long max) {
        offset = start;
        setMax((int) (max - offset));
    }

    void setOffsetProgress(long value) {
        setProgress((int) (value - offset));
    }
}
