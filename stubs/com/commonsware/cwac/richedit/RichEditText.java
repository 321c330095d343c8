// Stand-in for com.commonsware.cwac.richedit.RichEditText (CWAC RichEdit, not served by a registry):
// only what the app calls, which is the plain EditText it extends (its text is set as styled Spanned).
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class RichEditText extends EditText {

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
