package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class HistoryRow extends CheckableRow {

    public HistoryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
