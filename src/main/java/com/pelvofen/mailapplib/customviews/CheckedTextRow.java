package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class CheckedTextRow extends CheckableRow {

    public CheckedTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
