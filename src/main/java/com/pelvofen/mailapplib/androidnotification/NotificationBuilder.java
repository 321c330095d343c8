/*
 * Assembles one Android mail notification around a NotificationCompat.Builder that is posted under
 * notificationId, while infoId names the alert record it describes. The constructor registers the
 * channel on Android O and later and reads that record for the reply address. Callers then chain
 * the setters, each of which returns this, and finish with show. Status-bar commands, the tap
 * action and the dismiss action are broadcasts to CommandReceiver carrying the notification id,
 * the info id and a command number. Wear actions and the background gather in a WearableExtender
 * that only addWearExtras attaches, and most settings are read from default shared preferences
 * with fixed fallbacks.
 */
package com.pelvofen.mailapplib.androidnotification;

import app.drawable.StringResources;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.backup.NotificationUtils;
import app.backup.MailActions;
import app.notification.ActionMapper;
import app.notification.IntentActions;
import app.logging.Logger;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.service.MailNotifications;

public class NotificationBuilder {

    private static final String TAG = "com.pelvofen.mailapplib.androidnotification.b";

    /**
     * Id passed to notify in show, so posting again with the same id replaces the earlier
     * notification; it is also put in every command and delete intent.
     */
    private final int notificationId;
    /**
     * Key of the alert record; command actions are added only when it is positive, and it seeds
     * the PendingIntent request codes.
     */
    private final int infoId;
    private final Context context;
    private final SharedPreferences preferences;
    private final NotificationCompat.Builder builder;

    /**
     * Address whose contact photo addWearExtras looks up; it stays empty when no alert record is
     * read, and becomes null if the record lacks a replyTo value, since ContentValues.getAsString
     * returns null for a missing key.
     */
    private String replyTo = "";
    /**
     * Collects wear actions and the background image; it reaches the notification only when
     * addWearExtras extends the builder with it.
     */
    private final NotificationCompat.WearableExtender wearableExtender;


    public NotificationBuilder(Context context, int notificationId, int infoId) {
        // Channels exist only from Android O, so registration is skipped on older releases, where
        // the channel id given to the builder below is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MailNotifications.registerChannel(context);
        }

        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.builder = new NotificationCompat.Builder(context, MailNotifications.getChannelId(context));
        this.builder.setCategory("email");

        this.notificationId = notificationId;
        this.infoId = infoId;

        this.wearableExtender = new NotificationCompat.WearableExtender();

        ContentValues alertValues = null;
        // A failed lookup is logged and treated like a missing record, so construction still
        // succeeds and replyTo stays empty.
        try {
            alertValues = ProviderUris.AlertRecords.readAlert(context, infoId);
        } catch (Exception e) {
            Logger.error(TAG, "Issue 1: " + e.getMessage());
        }
        if (alertValues != null) {

            try {
                String encoded = alertValues.getAsString("replyTo");
                replyTo = encoded;
            } catch (Exception e) {
                Logger.error(TAG, "Issue 2: " + e.getMessage());
            }
            alertValues.clear();
        }
    }


    /**
     * Wraps an icon, title and intent into an action. For command 2 the given intent is dropped
     * and replaced by an activity intent carrying the notification and info ids, and a RemoteInput
     * keyed extra_reply with preset choices is attached, so the watch offers those choices instead
     * of firing the broadcast.
     */
    private static NotificationCompat.Action buildReplyAction(Context context,
                                                              int notificationId,
                                                              int infoId,
                                                              int cmdIndex,
                                                              int iconResId,
                                                              String title,
                                                              PendingIntent intent) {
        NotificationCompat.Action.Builder actionBuilder =
                new NotificationCompat.Action.Builder(iconResId, title, intent);
        if (cmdIndex == 2) {
            // Command 2 opens the wear reply activity with preset replies
            Intent replyIntent =
                    new Intent(context, com.pelvofen.mailapplib.activity.WearReplyActivity.class);
            replyIntent.putExtra("notification_id", notificationId);
            replyIntent.putExtra("notification_info_id", infoId);
            replyIntent.putExtra("extra_type", 1);
            // Request code infoId gives each mail its own reply PendingIntent, so the extras of
            // one build do not overwrite those of another mail.
            PendingIntent replyPendingIntent =
                    PendingIntent.getActivity(context, infoId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            actionBuilder = new NotificationCompat.Action.Builder(iconResId, title, replyPendingIntent);

            Bundle options = new Bundle();

            // The chosen reply reaches the activity under this key through
            // RemoteInput.getResultsFromIntent.
            RemoteInput.Builder input = new RemoteInput.Builder("extra_reply");
            input.setLabel("Preset Replies");
            input.setLabel("Preset Choices");
            // Choices come from the configured accessory action names, so the watch lists them as
            // tappable replies.
            input.setChoices(MailActions.getAccessoryActionNames(context));
            input.addExtras(options);

            RemoteInput remoteInput = input.build();
            actionBuilder.addRemoteInput(remoteInput);
        }
        return actionBuilder.build();
    }

    /**
     * Builds a broadcast aimed explicitly at CommandReceiver that carries both ids and the
     * command. Example: infoId 5 and cmd_id 9 give request code 5 * 16 + 9 = 89.
     * FLAG_UPDATE_CURRENT makes a later call with the same action and code replace the stored
     * extras rather than create a second intent.
     */
    private static PendingIntent createCommandIntent(Context context,
                                                     String action,
                                                     int notificationId,
                                                     int cmd_id,
                                                     int infoId) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(context, CommandReceiver.class));
        i.setAction(action);
        i.putExtra("notification_id", notificationId);
        i.putExtra("notification_info_id", infoId);
        i.putExtra("cmd_id", cmd_id);
        // One request code per mail and command: the status and wear actions of a slot share the
        // action, so a shared code would let one overwrite the other's extras.
        return PendingIntent.getBroadcast(context,
                infoId * 16 + cmd_id,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }



    /**
     * Builds the notification from everything set so far and posts it under notificationId;
     * calling it again after more setters re-posts the notification in place.
     */
    public void show(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, this.builder.build());
    }


    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        this.builder.setAutoCancel(autoCancel);
        return this;
    }


    /**
     * Adds three status-bar actions for the commands stored in preferences, which default to 0, 9
     * and 8. ActionMapper turns each command number into an icon and a short label, and each
     * command gets a broadcast on its own slot action. Nothing is added when infoId is not
     * positive, and each call appends three more actions, since builder actions accumulate.
     */
    public NotificationBuilder addStatusCommands(Context context) {
        if (infoId > 0) {
            int cmd1 = preferences.getInt("status_command1", 0);
            int cmd2 = preferences.getInt("status_command2", 9);
            int cmd3 = preferences.getInt("status_command3", 8);

            int cmd1Id = ActionMapper.getMenuIcon(cmd1);
            int cmd2Id = ActionMapper.getMenuIcon(cmd2);
            int cmd3Id = ActionMapper.getMenuIcon(cmd3);

            String cmd1Name = context.getString(ActionMapper.getShortCommand(cmd1));
            String cmd2Name = context.getString(ActionMapper.getShortCommand(cmd2));
            String cmd3Name = context.getString(ActionMapper.getShortCommand(cmd3));

            PendingIntent pi1 = createCommandIntent(context, IntentActions.getStatusCmd1Action(this.context), notificationId, cmd1, infoId);
            PendingIntent pi2 = createCommandIntent(context, IntentActions.getStatusCmd2Action(this.context), notificationId, cmd2, infoId);
            PendingIntent pi3 = createCommandIntent(context, IntentActions.getStatusCmd3Action(this.context), notificationId, cmd3, infoId);

            this.builder.addAction(cmd1Id, cmd1Name, pi1);
            this.builder.addAction(cmd2Id, cmd2Name, pi2);
            this.builder.addAction(cmd3Id, cmd3Name, pi3);
        }
        return this;
    }


    /**
     * Makes a tap on the notification send a content broadcast. A notice_action preference of 0
     * maps to command -1, and any other value, including the default 1, maps to command 0. With
     * infoId 5 the request code is 79 or 80.
     */
    public NotificationBuilder setContentAction() {
        int cmdId = 0;
        int action = preferences.getInt("notice_action", 1);
        if (action == 0) {
            cmdId = -1;
        }

        PendingIntent pi1 = createCommandIntent(
                context,
                IntentActions.getStatusCmdContentIntentAction(context),
                notificationId,
                cmdId,
                infoId);
        this.builder.setContentIntent(pi1);
        return this;
    }


    public NotificationBuilder setContentText(String text) {
        this.builder.setContentText(text);
        return this;
    }

    public NotificationBuilder setContentTitle(String title) {
        this.builder.setContentTitle(title);
        return this;
    }


    public NotificationBuilder setDefaults(int defaults) {
        this.builder.setDefaults(defaults);

        return this;
    }


    /**
     * Sends command -1 to CommandReceiver on dismissal. The request code is the elapsed-realtime
     * clock truncated to an int, so successive calls normally get different codes instead of
     * updating one PendingIntent. A later addWearExtras replaces this delete intent.
     */
    public NotificationBuilder setDeleteIntent() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(context, CommandReceiver.class));
        i.setAction(IntentActions.getStatusCmdOnDismissAction(context));
        i.putExtra("notification_id", notificationId);
        i.putExtra("cmd_id", -1);
        i.putExtra("notification_info_id", infoId);

        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                (int) SystemClock.elapsedRealtime(),
                i,
                0);

        this.builder.setDeleteIntent(pi);
        return this;
    }


    public NotificationBuilder setGroup(String key) {
        this.builder.setGroup(key);
        return this;
    }


    public NotificationBuilder setGroupSummary() {
        this.builder.setGroupSummary(true);
        return this;
    }


    /**
     * Turns the LED off unless the led preference is set. When it is on, a flashing LED uses the
     * stored on and off times, 1000 and 300 ms by default. A steady LED uses Integer.MAX_VALUE on
     * and 0 off, so there is no off phase.
     */
    public NotificationBuilder setLights() {
        boolean led = preferences.getBoolean("led", false);
        if (led) {
            boolean flash = preferences.getBoolean("led_flash", true);
            int color = preferences.getInt("led_color", -16777012);
            if (flash) {
                int ledOn = preferences.getInt("led_on", 1000);
                int ledOff = preferences.getInt("led_off", 300);
                this.builder.setLights(color, ledOn, ledOff);
            } else {
                this.builder.setLights(color, Integer.MAX_VALUE, 0);
            }
        } else {
            this.builder.setLights(0, 0, 0);
        }
        return this;
    }


    public NotificationBuilder setLocalOnly(boolean localOnly) {
        this.builder.setLocalOnly(localOnly);
        return this;
    }


    /**
     * The stored int goes straight to the builder; the default 0 is
     * NotificationCompat.PRIORITY_DEFAULT.
     */
    public NotificationBuilder setPriorityFromPreferences() {
        int priority = preferences.getInt("notification_priority", 0);
        this.builder.setPriority(priority);
        return this;
    }


    public NotificationBuilder setPriority(int priority) {
        this.builder.setPriority(priority);
        return this;
    }


    /**
     * Starts from the global icon choice, default index 12, mapped by NotificationUtils. If the
     * alert record and its account row are both found and the account icon is not -1, the account
     * icon wins. Unlike in the constructor, this read of the alert record is not wrapped in a try,
     * so its exceptions reach the caller.
     */
    public NotificationBuilder setSmallIconFromPreferences() {
        int userIcon = preferences.getInt("not_icon_id", 12);
        int icon = NotificationUtils.getNotificationIcon(userIcon);

        ContentValues alertValues = ProviderUris.AlertRecords.readAlert(context, infoId);
        if (alertValues != null) {
            int accountId = alertValues.getAsInteger("accountId");
            ContentValues account = ProviderUris.AccountQueries.readAccountRow(context, accountId);
            if (account != null) {
                userIcon = account.getAsInteger("icon");
                if (userIcon != -1) {
                    icon = NotificationUtils.getNotificationIcon(userIcon);
                }
            }
        }

        this.builder.setSmallIcon(icon);
        return this;
    }

    public NotificationBuilder setSound(Uri soundUri) {
        this.builder.setSound(soundUri);
        return this;
    }


    public NotificationBuilder setStyle(NotificationCompat.Style style) {
        this.builder.setStyle(style);
        return this;
    }


    public NotificationBuilder setTicker(String ticker) {
        this.builder.setTicker(ticker);
        return this;
    }


    public NotificationBuilder setVibrate(long[] vibePattern) {
        this.builder.setVibrate(vibePattern);
        return this;
    }


    public NotificationBuilder setVisibilityFromPreferences() {
        int value = preferences.getInt("notification_visibility", 1);  // default to public
        this.builder.setVisibility(value);
        return this;
    }

    /**
     * Fills the wearable extender and attaches it. For a positive infoId, earlier actions are
     * cleared so repeated calls do not pile up, then up to five slots are added. The count comes
     * from accessory_num_commands (default 3), so a value of 0 adds none and any value above 5
     * adds five. Each slot reads commandN from preferences, labels it with the long command label
     * and runs it through buildReplyAction.
     */
    public NotificationBuilder addWearExtras(Context context) {
        boolean picAdded = false;
        final int numCommands = preferences.getInt("accessory_num_commands", 3);
        if (infoId > 0) {
            wearableExtender.clearActions();

            if (numCommands >= 1) {
                int cmdId = preferences.getInt("command1", 0);
                int cmdIcon = ActionMapper.getMenuIcon(cmdId);
                String cmdName = context.getString(ActionMapper.getCommandLabel(cmdId));
                PendingIntent pi = createCommandIntent(context, IntentActions.getStatusCmd1Action(this.context), notificationId, cmdId, infoId);
                NotificationCompat.Action actionCompat = buildReplyAction(context, notificationId, infoId, cmdId, cmdIcon, cmdName, pi);
                wearableExtender.addAction(actionCompat);
            }

            if (numCommands >= 2) {
                int cmdId = preferences.getInt("command2", 9);
                int cmdIcon = ActionMapper.getMenuIcon(cmdId);
                String cmdName = context.getString(ActionMapper.getCommandLabel(cmdId));
                PendingIntent pi = createCommandIntent(context, IntentActions.getStatusCmd2Action(this.context), notificationId, cmdId, infoId);
                NotificationCompat.Action actionCompat = buildReplyAction(context, notificationId, infoId, cmdId, cmdIcon, cmdName, pi);
                wearableExtender.addAction(actionCompat);
            }

            if (numCommands >= 3) {
                // With the defaults, slot 3 holds command 2, so buildReplyAction turns it into the
                // preset reply action rather than a broadcast.
                int cmdId = preferences.getInt("command3", 2);
                int cmdIcon = ActionMapper.getMenuIcon(cmdId);
                String cmdName = context.getString(ActionMapper.getCommandLabel(cmdId));
                PendingIntent pi = createCommandIntent(context, IntentActions.getStatusCmd3Action(this.context), notificationId, cmdId, infoId);
                NotificationCompat.Action actionCompat = buildReplyAction(context, notificationId, infoId, cmdId, cmdIcon, cmdName, pi);
                wearableExtender.addAction(actionCompat);
            }

            if (numCommands >= 4) {
                int cmdId = preferences.getInt("command4", 3);
                int cmdIcon = ActionMapper.getMenuIcon(cmdId);
                String cmdName = context.getString(ActionMapper.getCommandLabel(cmdId));
                PendingIntent pi = createCommandIntent(context, IntentActions.getStatusCmd4Action(this.context), notificationId, cmdId, infoId);
                NotificationCompat.Action actionCompat = buildReplyAction(context, notificationId, infoId, cmdId, cmdIcon, cmdName, pi);
                wearableExtender.addAction(actionCompat);
            }

            if (numCommands >= 5) {
                int cmdId = preferences.getInt("command5", 6);
                int cmdIcon = ActionMapper.getMenuIcon(cmdId);
                String cmdName = context.getString(ActionMapper.getCommandLabel(cmdId));
                PendingIntent pi = createCommandIntent(context, IntentActions.getStatusCmd5Action(this.context), notificationId, cmdId, infoId);
                NotificationCompat.Action actionCompat = buildReplyAction(context, notificationId, infoId, cmdId, cmdIcon, cmdName, pi);
                wearableExtender.addAction(actionCompat);
            }
        }

        // When enabled (default true), the sender's contact photo, found from replyTo, becomes the
        // background. A decode failure is printed and leaves picAdded false, so the stored image
        // below is tried.
        boolean showContactPhoto = preferences.getBoolean("show_contact_photo", true);
        if (showContactPhoto) {
            Uri imageUri = MailActions.getContactPhotoUri(context, replyTo);
            if (imageUri != null) {
                try {
                    Bitmap background = null;
                    ContentResolver cr = context.getContentResolver();
                    background = MediaStore.Images.Media.getBitmap(cr, imageUri);
                    wearableExtender.setBackground(background);
                    picAdded = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Falls back to the image file path from preferences, unless it is the literal None,
        // whenever no contact photo was set.
        if (!picAdded) {
            final String backgroundPic = preferences.getString("background_image", "None");
            if (!backgroundPic.equals("None")) {
                try {
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // The thumbnail side shrinks as density grows: density 2.0 gives 256 / 2.0 =
                    // 128 pixels, and density 1.0 gives 256.
                    final int size = (int)(256.0f / scale);

                    Bitmap bitmap = android.media.ThumbnailUtils.extractThumbnail(android.graphics.BitmapFactory.decodeFile(backgroundPic), size, size);
                    wearableExtender.setBackground(bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // This delete intent overrides any set by setDeleteIntent; its command comes from
        // commandOnDismiss, default -1.
        Intent i = new Intent();
        i.setComponent(new ComponentName(context, CommandReceiver.class));
        i.setAction(IntentActions.getStatusCmdOnDismissAction(this.context));
        i.putExtra("notification_id", notificationId);

        int cmdId = preferences.getInt("commandOnDismiss", -1);
        i.putExtra("cmd_id", cmdId);
        i.putExtra("notification_info_id", infoId);

        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                (int) SystemClock.elapsedRealtime(),
                i,
                0);

        this.builder.setDeleteIntent(pi);
        // Extending comes last so the actions and background gathered above are written into the
        // builder's extras.
        this.builder.extend(wearableExtender);

        return this;
    }

}
