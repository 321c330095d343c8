package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Split a large notification into multiple text
 * chunks.
 */
class NotificationSplitter {
    /**
     * Reused across calls; splitMessage returns this same list, so the next call clears and
     * rewrites what a caller holds.
     */
    private final ArrayList<String> parts = new ArrayList<String>();

    /**
     * The maximum number of notifications that can be split
     * for. (3 will make ~3 notifications, etc.)
     */
    private final int maxNotifications;

    /**
     * Maximum size of the text in a notification (160 characters by default).
     */
    private int maxSize;

    /**
     * Control the order of the notifications.  If set to true, the
     * parts are returned in reverse order.  Setting to false
     * will present notifications in order.
     */
    private final boolean reverseOrder;

    /**
     * Determine if the notification should be annotated with an indication
     * for the notification number.
     */
    private final boolean annotate;

    /**
     * Constructor for the notification splitter.
     *
     */
    public NotificationSplitter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.maxNotifications = prefs.getInt("max_notifications", 3);
        this.maxSize = prefs.getInt("notification_size", 160);
        this.reverseOrder = prefs.getBoolean("notification_reverse", true);
        this.annotate = prefs.getBoolean("notification_annotate", true);

        // This allows us to ensure that the annotation marker will not cause
        // the notification to be greater than the max size, since we will need
        // to append notification ID info.
        if (annotate) {
            // Reserves 8 characters for the marker, e.g. the default 160 leaves 152 for text so
            // "\n[1/3]" still fits.
            maxSize -= 8;
        }
    }

    /**
     * Annotate the text chunks with an indication for what notification number
     * the chunk of text represents.  This version assumed that the part list
     * is in order, so the notification markers are in order as well.
     */
    private void annotateInOrder() {
        StringBuilder bld = new StringBuilder();
        int numParts = parts.size();
        // Marker numbering follows list position, so part 0 is always [1/n].
        for (int i = 0; i < numParts; i++) {
            bld.setLength(0);
            bld.append(parts.get(i)).append("\n").append("[").append(i + 1).append("/").append(numParts).append("]");
            parts.set(i, bld.toString());
        }
    }

    /**
     * Annotate the text chunks with an indication for what notification number
     * the chunk of text represents.  This version walks the part list from
     * the last part to the first.
     */
    private void annotateReversed() {
        StringBuilder bld = new StringBuilder();
        int numParts = parts.size();
        // Labels by position as well, so after reversing, the original last chunk is labeled
        // [1/n].
        for (int i = numParts - 1; i >= 0; i--) {
            bld.setLength(0);
            bld.append(parts.get(i)).append("\n").append("[").append(i + 1).append("/").append(numParts).append("]");
            parts.set(i, bld.toString());
        }
    }

    /**
     * Determine the split point for breaking the text into
     * chunks.  The algorithm is to break at the last whitespace
     * at or before the maximum size.
     *
     * @param text String with text to split.
     * @return The the split point index within the text.
     */
    private int findSplitPoint(String text) {
        // Starts at index maxSize, one past the allowed length; text longer than maxSize makes
        // that index valid.
        int ix = maxSize;
        for (int i = ix; i >= 0; i--) {
            if (Character.isWhitespace(text.charAt(i))) {
                ix = i;
                break;
            }
        }
        // No whitespace at index 1 or beyond maxSize gives a hard cut of maxSize characters;
        // whitespace at index 0 alone also ends here.
        if (ix == 0) {
            // Hard break.  Did not find any whitespace.
            ix = maxSize;
        }
        return ix;
    }

    /**
     * Split and copy the text into the different notification
     * chunks.
     *
     * @param s String with text to split.
     */
    private void splitText(String s) {
        String text = s;
        parts.clear();
        // Text beyond maxNotifications chunks is dropped; with the default 3 and 152 characters
        // per chunk, roughly 456 characters survive.
        while (parts.size() < maxNotifications) {
            if (TextUtils.isEmpty(text)) {
                break;
            } else if (text.length() <= maxSize) {
                parts.add(text);
                break;
            } else {
                int ix = findSplitPoint(text);
                parts.add(text.substring(0, ix));
                if (ix < text.length()) {
                    // Skips the one character at the split only when it is whitespace; after a
                    // hard break the character is kept for the next chunk.
                    text = text.substring(Character.isWhitespace(text.charAt(ix)) ? ix + 1 : ix);  // omit the white-space
                } else {
                    text = "";
                }
            }
        }
    }

    /**
     * Split a large message into pieces that can fit within a notification.
     *
     * @param text The text to split.
     * @return An array of text chunks that are short enough to place within
     * individual notifications.
     */
    public ArrayList<String> splitMessage(String text) {
        splitText(text);
        if (reverseOrder) {
            // Reversal comes before annotation so the markers are applied to the final order.
            Collections.reverse(parts);
        }
        if (annotate) {
            if (reverseOrder) {
                annotateReversed();
            } else {
                annotateInOrder();
            }
        }
        return parts;
    }
}
