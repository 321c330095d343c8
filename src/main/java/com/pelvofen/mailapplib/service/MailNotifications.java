package com.pelvofen.mailapplib.service;

import app.drawable.DrawableIds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.backup.AppConstants;
import app.backup.MailActions;

public class MailNotifications {
    /**
     * Builds the minimum-importance foreground notification and registers its channel on every
     * call; recreating an existing channel does not change its settings.
     */
    public static Notification createMonitorNotification(Context context) {
        CharSequence name = AppConstants.monitorChannelName;
        NotificationChannel mChannel = new NotificationChannel(AppConstants.monitorChannelId, name,
                NotificationManager.IMPORTANCE_MIN);
        // Silent, unbadged and hidden on the lock screen so the ongoing monitor stays unobtrusive.
        mChannel.setSound(null, null);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        Intent intent = new Intent(context, MailAppServiceStarter.class);
        // Explicit component makes the broadcast reach MailAppServiceStarter only.
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        intent.setAction(AppConstants.monitorNotificationAction);
        // Request code 0 and flags 0 mean repeated calls reuse one matching PendingIntent rather
        // than creating new ones.
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(context,
                0, intent, 0);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, AppConstants.monitorChannelId);
        mBuilder.setContentTitle("Monitoring for mail");
        mBuilder.setDefaults(0);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        mBuilder.setContentIntent(resumePendingIntent);
        mBuilder.setSmallIcon(DrawableIds.ic_launcher_small_icon);
        Notification notification = mBuilder.build();
        return notification;
    }

    /**
     * Register the notification channel that will be used for all mail notifications.
     * Note that once a notification channel has been registered, you cannot change the
     * configuration parameters of that notification channel.  If you need to change them
     * (ie. the priority and importance), a channel with a different id (a new version)
     * must be registered.
     */
    public static void registerChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(buildChannel(context));
    }

    /**
     * Delete the current notification channel and move on to the next channel version,
     * so that the next registration uses a new channel id.
     */
    public static void resetChannel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Deletes the channel under the current version first; incrementing first would delete a
        // channel that was never registered.
        mNotificationManager.deleteNotificationChannel(getChannelId(context));
        incrementChannelVersion(context);
    }

    private static NotificationChannel buildChannel(Context context) {
        String id = getChannelId(context);
        CharSequence name = AppConstants.mailChannelName;

        // Notice the importance is high, this value is initially set for the channel but
        // can be overridden by the user in Application Info -> Notifications page.  Once the
        // channel is registered with the notification manager, you cannot change the
        // channel Importance.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setShowBadge(false);
        mChannel.setSound(null, null);

        applyLedSettings(context, mChannel);
        return mChannel;
    }

    /**
     * Get the channel Id to use for registration and notification creation.
     */
    public static String getChannelId(Context context) {
        // Format is: <channelId>_<version>.
        // To reset channel, run resetChannel, which will delete the current channel
        // and then increment the channel version.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference means version 1, so the first id is the prefix followed by "_1".
        int channelVersion = defaultPrefs.getInt("notification_channel_version", 1);
        String id = AppConstants.mailChannelIdPrefix + "_" + channelVersion;
        Log.d(MailActions.LogDirs.TAG, "Channel Id: " + id);
        return id;
    }

    /**
     * Increment the channel version to the next version.
     */
    private static void incrementChannelVersion(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int channelVersion = defaultPrefs.getInt("notification_channel_version", 1);
        // apply writes asynchronously, but the in-memory value updates at once, so a getChannelId
        // call right after sees the new version.
        defaultPrefs.edit().putInt("notification_channel_version", channelVersion + 1).apply();
    }

    /**
     * Use the notification LED preferences to manage the notification LED.
     */
    private static void applyLedSettings(Context context, NotificationChannel mChannel) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean led = defaultPrefs.getBoolean("led", false);
        Log.i("", "Setting channel LED ON to : " + led);
        mChannel.enableLights(led);

        if (led) {
            // Default color, used when no color is stored, is a packed ARGB int.
            int color = defaultPrefs.getInt("led_color", -16777012);
            Log.i("", "Setting channel LED color: " + color);
            mChannel.setLightColor(color);
        }
    }
}
