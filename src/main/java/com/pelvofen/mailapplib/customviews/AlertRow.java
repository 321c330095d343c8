package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class AlertRow extends CheckableRow {

    public AlertRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
