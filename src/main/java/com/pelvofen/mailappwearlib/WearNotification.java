/*
 * Wraps a NotificationCompat.Builder on the "WEAR_APP" channel to assemble one mail notification
 * through chained setters, then posts it under its notification id in sendNotification. Command
 * buttons and the delete action are PendingIntent broadcasts to CommandReceiver carrying the
 * action, notification_id, notification_info_id and cmd_id extras. A reply command (id 2) instead
 * opens WearReplyActivity with a remote input of preset choices. Every setter must run before
 * sendNotification, because the builder is built only there.
 */
package com.pelvofen.mailappwearlib;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import android.util.Log;

import com.pelvofen.mailapplib.mobilewearcommon.Command;
import com.pelvofen.mailapplib.mobilewearcommon.Extras;
import com.pelvofen.mailapplib.mobilewearcommon.Keys;

class WearNotification {
    private static final String TAG = WearNotification.class.getCanonicalName();

    private final NotificationCompat.Builder mBuilder;
    /**
     * Carried only as an extra in the intents this class creates.
     */
    private final int mNotificationInfoId;
    /**
     * The id passed to notify, also placed in the broadcast extras as notification_id.
     */
    private final int mId;

    WearNotification(Context context, int notificationId, int notificationInfoId) {
        mBuilder = new NotificationCompat.Builder(context, "WEAR_APP");
        mId = notificationId;
        mNotificationInfoId = notificationInfoId;
    }

    /**
     * Only false changes anything: it adds a wearable extender with the not-important content
     * icon. True leaves the builder as it is.
     */
    public WearNotification setHighPriority(boolean highPriority) {
        if (!highPriority) {
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setContentIcon(R.drawable.ic_not_important);
            mBuilder.extend(extender);
        }
        return this;
    }

    WearNotification setGroup(String group) {
        mBuilder.setGroup(group);

        return this;
    }

    WearNotification setGroupSummary(boolean groupSummary) {
        mBuilder.setGroupSummary(groupSummary);
        return this;
    }

    public WearNotification setContentTitle(String title) {
        mBuilder.setContentTitle(title);
        return this;
    }

    WearNotification setContentText(String text) {
        mBuilder.setContentText(text);
        return this;
    }

    WearNotification setTicker(String ticker) {
        mBuilder.setTicker(ticker);
        return this;
    }


    WearNotification setSmallIconOption(int smallIconOption) {
        // The option is an index that Keys maps to a drawable resource id.
        int iconResId = Keys.iconIndexToResId(smallIconOption);
        mBuilder.setSmallIcon(iconResId);
        return this;
    }

    WearNotification setAutoCancel(boolean autoCancel) {
        mBuilder.setAutoCancel(autoCancel);
        return this;
    }

    /**
     * Returns void, so unlike the other setters it cannot be chained.
     */
    void setVibrate(long[] vibrate) {
        mBuilder.setVibrate(vibrate);
    }

    WearNotification setSortKey(String sortKey) {
        mBuilder.setSortKey(sortKey);
        return this;
    }

    /**
     * Returns without adding any buttons when mNotificationInfoId is 0 or negative. Each of the
     * five slots is filled only if its command id is not -1, and slot n always uses the
     * ACTION_CMDn action, so a command placed in slot 3 reports ACTION_CMD3 whatever it is. The id
     * argument only reaches the reply activity intent; the broadcast intents use mId.
     */
    WearNotification setCommandOptions(Context context, int id, int cmdId1, int cmdId2, int cmdId3, int cmdId4, int cmdId5, String[] replies) {
        if (mNotificationInfoId <= 0 || mNotificationInfoId <= 0) {
            return this;
        }
        if (cmdId1 != -1) {
            int iconId = Command.toBigIconResId(cmdId1);
            String title = context.getString(Command.toLongStringResId(cmdId1));
            PendingIntent intent = getNotificationPendingIntent(context,
                    Extras.CommandReceiver.ACTION_CMD1(context), mId, cmdId1, mNotificationInfoId);
            NotificationCompat.Action action = addWearCommand(
                    context, id, mNotificationInfoId, cmdId1, iconId, title, replies, intent);
            mBuilder.addAction(action);
        }
        if (cmdId2 != -1) {
            int iconId = Command.toBigIconResId(cmdId2);
            String title = context.getString(Command.toLongStringResId(cmdId2));
            PendingIntent intent = getNotificationPendingIntent(context,
                    Extras.CommandReceiver.ACTION_CMD2(context), mId, cmdId2, mNotificationInfoId);
            NotificationCompat.Action action = addWearCommand(
                    context, id, mNotificationInfoId, cmdId2, iconId, title, replies, intent);
            mBuilder.addAction(action);
        }
        if (cmdId3 != -1) {
            int iconId = Command.toBigIconResId(cmdId3);
            String title = context.getString(Command.toLongStringResId(cmdId3));
            PendingIntent intent = getNotificationPendingIntent(context,
                    Extras.CommandReceiver.ACTION_CMD3(context), mId, cmdId3, mNotificationInfoId);
            NotificationCompat.Action action = addWearCommand(
                    context, id, mNotificationInfoId, cmdId3, iconId, title, replies, intent);
            mBuilder.addAction(action);
        }
        if (cmdId4 != -1) {
            int iconId = Command.toBigIconResId(cmdId4);
            String title = context.getString(Command.toLongStringResId(cmdId4));
            PendingIntent intent = getNotificationPendingIntent(context,
                    Extras.CommandReceiver.ACTION_CMD4(context), mId, cmdId4, mNotificationInfoId);
            NotificationCompat.Action action = addWearCommand(
                    context, id, mNotificationInfoId, cmdId4, iconId, title, replies, intent);
            mBuilder.addAction(action);
        }
        if (cmdId5 != -1) {
            int iconId = Command.toBigIconResId(cmdId5);
            String title = context.getString(Command.toLongStringResId(cmdId5));
            PendingIntent intent = getNotificationPendingIntent(context,
                    Extras.CommandReceiver.ACTION_CMD5(context), mId, cmdId5, mNotificationInfoId);
            NotificationCompat.Action action = addWearCommand(
                    context, id, mNotificationInfoId, cmdId5, iconId, title, replies, intent);
            mBuilder.addAction(action);
        }
        return this;
    }

    /**
     * Swiping the notification away broadcasts ACTION_CMD_ON_DISMISS with the given notification
     * id and command id. The elapsed-time request code keeps this PendingIntent from matching an
     * earlier one, which with flags 0 would otherwise be handed back with its old extras.
     */
    WearNotification setDeleteIntent(Context context, int notId, int cmd) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(context, CommandReceiver.class));
        i.setAction(Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(context));
        PreferenceManager.getDefaultSharedPreferences(context);
        i.putExtra("cmd_id", cmd);
        i.putExtra("notification_id", notId);
        i.putExtra("notification_info_id", mNotificationInfoId);
        i.putExtra("foo", System.currentTimeMillis());

        PendingIntent pi = PendingIntent.getBroadcast(
                context, (int) SystemClock.elapsedRealtime(), i, 0);
        mBuilder.setDeleteIntent(pi);
        return this;
    }

    /**
     * replyId is the command id. For command 2 the passed broadcast intent is not used. The button
     * instead opens WearReplyActivity, whose action is set to the current time so each reply
     * intent differs, and it attaches a remote input under "extra_reply", the key
     * WearReplyActivity reads, offering the given replies as choices.
     */
    private static NotificationCompat.Action addWearCommand(
            Context context, int id, int notifId, int replyId, int iconId, String title,
            String[] replies, PendingIntent intent) {
        NotificationCompat.Action.Builder builder;
        // Command 2 is the reply command, which collects text through a remote input
        if (replyId == 2) {
            Intent i = new Intent(context, WearReplyActivity.class);
            i.setAction("" + System.currentTimeMillis());
            i.putExtra("notification_id", id);
            i.putExtra("notification_info_id", notifId);
            PendingIntent pi = PendingIntent.getActivity(
                    context, (int) SystemClock.elapsedRealtime(), i, 0);
            builder = new NotificationCompat.Action.Builder(iconId, title, pi);

            Bundle extras = new Bundle();
            RemoteInput remoteInput = new RemoteInput.Builder("extra_reply")
                    .setLabel("Preset Replies")
                    .setLabel("Preset Choices")
                    .setChoices(replies)
                    .addExtras(extras)
                    .build();

            builder.addRemoteInput(remoteInput);
        } else {
            builder = new NotificationCompat.Action.Builder(iconId, title, intent);
        }

        return builder.build();
    }

    /**
     * With a null bitmap, the builder is left untouched.
     */
    WearNotification setBackground(Context context, Bitmap background) {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();

        if (background != null) {
            extender.setBackground(background);
            mBuilder.extend(extender);
        }

        return this;
    }

    /**
     * With FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets its extras replaced by
     * these. The request code is the elapsed milliseconds truncated to int.
     */
    private static PendingIntent getNotificationPendingIntent(Context context,
            String action, int notificationId, int cmdId, int notificationInfoId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CommandReceiver.class));
        intent.setAction(action);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("cmd_id", cmdId);

        return PendingIntent.getBroadcast(context, (int) SystemClock.elapsedRealtime(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The notification is built here, so setters called afterwards do not change what was posted.
     * Posting again with the same mId replaces the earlier notification.
     */
    void sendNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Log.i(TAG, "posting notification: " + mId);
        notificationManager.notify(mId, mBuilder.build());
    }
}
