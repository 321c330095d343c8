/*
 * Stand-in for Sony's SmartExtension utilities (not served) and the SmartConnect host behind them:
 * the host's event list, which the SmartWatch shows, is kept here; events lists what reached the watch.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {
    public static final List<ContentValues> events = new ArrayList<>();

    public static synchronized void addEvent(Context context, ContentValues event) {
        events.add(event);
    }

    /** Deletes every event of this extension and returns how many there were. */
    public static synchronized int deleteAllEvents(Context context) {
        int count = events.size();
        events.clear();
        return count;
    }
}
