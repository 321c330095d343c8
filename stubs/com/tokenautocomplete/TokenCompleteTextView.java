// Stand-in for com.tokenautocomplete.TokenCompleteTextView (TokenAutoComplete, not served by a
// registry): a text field of tokens. Picking a drop-down entry, typing a comma or semicolon, or
// leaving the field turns the typed text into a token (defaultObject makes objects from text).
// Each token is its object's text followed by ", ", shaded; deleting any of it removes the token.
// Listeners hear of added and removed tokens; the click style decides what a tap on a token does.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle { None, Delete, Select, SelectDeselect }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    private static class TokenSpan extends BackgroundColorSpan {
        final Object token;
        final int length;

        TokenSpan(Object token, int length) {
            super(0x40808080);
            this.token = token;
            this.length = length;
        }
    }

    private final List<T> objects = new ArrayList<>();
    private TokenListener<T> listener;
    private TokenClickStyle clickStyle = TokenClickStyle.None;
    private String prefix = "";
    private Object picked;
    private boolean syncing;

    private final Tokenizer tokenizer = new Tokenizer() {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = Math.min(prefix.length(), cursor);
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spanned.getSpans(0, cursor, TokenSpan.class)) {
                    start = Math.max(start, Math.min(spanned.getSpanEnd(span), cursor));
                }
            }
            while (start < cursor && text.charAt(start) == ' ') {
                start++;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return text.length();
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    };

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(tokenizer);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sync(s);
            }
        });
    }

    /** The object for text typed without picking a drop-down entry. */
    protected abstract T defaultObject(String completionText);

    public void setTokenListener(TokenListener<T> listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle clickStyle) {
        this.clickStyle = clickStyle;
    }

    public void setPrefix(String prefix) {
        getText().insert(0, prefix);
        this.prefix = prefix;
    }

    public List<T> getObjects() {
        return new ArrayList<>(objects);
    }

    public void addObject(T object) {
        String text = object + ", ";
        Editable e = getText();
        int at = e.length();
        e.append(text);
        e.setSpan(new TokenSpan(object, text.length()), at, at + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        objects.add(object);
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        picked = selectedItem;
        return "";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        Editable e = getText();
        e.delete(tokenizer.findTokenStart(e, e.length()), e.length());
        if (picked != null) {
            addObject((T) picked);
            picked = null;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTyped(getText());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && clickStyle != TokenClickStyle.None) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            Editable e = getText();
            for (TokenSpan span : e.getSpans(offset, offset, TokenSpan.class)) {
                int start = e.getSpanStart(span);
                int end = e.getSpanEnd(span);
                if (offset < start || offset >= end) {
                    continue;
                }
                if (clickStyle == TokenClickStyle.Delete) {
                    e.delete(start, end);
                } else if (clickStyle == TokenClickStyle.SelectDeselect
                        && getSelectionStart() == start && getSelectionEnd() == end) {
                    setSelection(e.length());
                } else {
                    setSelection(start, end);
                }
                break;
            }
        }
        return handled;
    }

    /** Drops tokens whose text was cut into, reports removed tokens, and commits text ended by , or ;. */
    private void sync(Editable e) {
        if (syncing) {
            return;
        }
        syncing = true;
        for (TokenSpan span : e.getSpans(0, e.length(), TokenSpan.class)) {
            int start = e.getSpanStart(span);
            int end = e.getSpanEnd(span);
            if (end - start < span.length) {
                e.removeSpan(span);
                e.delete(start, end);
            }
        }
        syncing = false;
        List<Object> present = new ArrayList<>();
        for (TokenSpan span : e.getSpans(0, e.length(), TokenSpan.class)) {
            present.add(span.token);
        }
        for (T object : new ArrayList<>(objects)) {
            if (!present.remove(object)) {
                objects.remove(object);
                if (listener != null) {
                    listener.onTokenRemoved(object);
                }
            }
        }
        if (e.length() > 0 && (e.charAt(e.length() - 1) == ',' || e.charAt(e.length() - 1) == ';')) {
            commitTyped(e);
        }
    }

    private void commitTyped(Editable e) {
        int start = tokenizer.findTokenStart(e, e.length());
        String typed = e.subSequence(start, e.length()).toString().replaceAll("[,;]+$", "").trim();
        if (!typed.isEmpty()) {
            e.delete(start, e.length());
            addObject(defaultObject(typed));
        }
    }
}
