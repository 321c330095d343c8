package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class ProfileRow extends CheckableRow {

    public ProfileRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
