package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class SoundRow extends CheckableRow {

    public SoundRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
