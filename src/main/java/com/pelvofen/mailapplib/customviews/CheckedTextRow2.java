package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class CheckedTextRow2 extends CheckableRow {

    public CheckedTextRow2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
