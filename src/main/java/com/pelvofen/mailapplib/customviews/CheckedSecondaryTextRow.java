package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class CheckedSecondaryTextRow extends CheckableRow {

    public CheckedSecondaryTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
