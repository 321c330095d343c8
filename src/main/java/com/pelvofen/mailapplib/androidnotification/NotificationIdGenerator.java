/*
 * Hands out notification ids from a counter kept in default shared preferences, cycling through a
 * window that starts at 8192 and whose size is the number_of_notifications preference.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class NotificationIdGenerator {
    private final SharedPreferences preferences;
    private static final ArrayList<StatusBarNotification> sbNotifications = new ArrayList<>();


    public NotificationIdGenerator(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public int nextId() {
        int notificationId;
        final int MESSAGE_NOTIFICATION_BASE_ID = 8192;
        int baseId = preferences.getInt("message_notification_base_id", MESSAGE_NOTIFICATION_BASE_ID);
        int numCount = preferences.getInt("number_of_notifications", 1);

        // Example with 3 notifications: a stored 8192 gives 8193, then 8194, then 8195 exceeds
        // 8194 and wraps to 8192. With 1 notification, every call yields 8192.
        notificationId = baseId + 1;
        if (notificationId > MESSAGE_NOTIFICATION_BASE_ID + 256 * 34) {
            notificationId = MESSAGE_NOTIFICATION_BASE_ID;
        }
        if (notificationId > MESSAGE_NOTIFICATION_BASE_ID - 1 + numCount) {
            notificationId = MESSAGE_NOTIFICATION_BASE_ID;
        }

        // apply writes in the background but updates the in-memory value at once, so the next call
        // sees the new id.
        preferences.edit().putInt("message_notification_base_id", notificationId).apply();

        return notificationId;
    }
}
