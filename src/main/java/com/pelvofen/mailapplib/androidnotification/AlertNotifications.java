package com.pelvofen.mailapplib.androidnotification;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.backup.AppConstants;
import app.liveview.IPluginService;
import app.pebble.PebbleNotifier;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an alert (mail, battery, data, licence) to the accessory that pref current_accessory
 * names: 0 Toq (ToqManager), 1 Sony SmartWatch, 2 and 3 Pebble (PebbleNotifier), 4 LiveView,
 * 5 MetaWatch, 6 MOTOACTV, 7 Wear (notifyWatch). Each call does nothing for the other devices.
 * The show and vibrate calls of battery and data alerts take the same paths as the mail calls.
 */
public class AlertNotifications {

    private static boolean isDevice(Context context, int type) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("current_accessory", -1) == type;
    }

    public static void showBanner(Context context, String title, String text) {
        notifyAccessory(context, title, text);
    }

    public static void showStatusBar(Context context, String title, String text) {
        notifyAccessoryWithActions(context, "-1", "-1", title, text, null, null, title, null);
    }

    public static void showLights(Context context, String title, String text) {
        notifyAccessoryText(context, title, text);
    }

    public static void showIcon(Context context, String title, String text) {
        notifyAccessoryCompact(context, title, text);
    }

    public static void vibrate(Context context, String title, String text, int vibrate, int pause, int cycles) {
        notifyAccessoryVibrating(context, title, text, vibrate, pause, cycles);
    }

    public static void showAccessoryNotification(Context context, String id, String title, String subTitle, String text) {
        notifyAccessoryBody(context, id, title, subTitle, text);
    }

    /** Toq: connects the deck-of-cards API before the cards of a new alert are sent. */
    public static void resetAccessory(Context context, int id) {
        if (isDevice(context, 0))
            ToqManager.getInstance(context.getApplicationContext()).ensureApiStarted();
    }

    public static void reset(Context context, int id) {
        resetAccessory(context, id);
    }

    /** LiveView: binds to the LiveView app's plug-in service and sends the alert as a notification. */
    public static void notifyAccessory(Context context, String title, String text) {
        if (!isDevice(context, 4))
            return;
        Context app = context.getApplicationContext();
        app.bindService(new Intent("com.sonyericsson.extras.liveview.IPluginServiceV1").setPackage("com.sonyericsson.extras.liveview"),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        try {
                            IPluginService.PluginServiceStub.asInterface(service).sendNotification(0, null, null, null,
                                    System.currentTimeMillis(), title + "\n" + text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        app.unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
    }

    /** Pebble (2): the Pebble app's own notification, title and body. */
    public static void notifyAccessoryText(Context context, String title, String text) {
        if (!isDevice(context, 2))
            return;
        try {
            context.sendBroadcast(new Intent("com.getpebble.action.SEND_NOTIFICATION").putExtra("messageType", "PEBBLE_ALERT")
                    .putExtra("sender", AppConstants.TITLE)
                    .putExtra("notificationData", new JSONArray().put(new JSONObject().put("title", title).put("body", text)).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** MOTOACTV: the MOTOACTV app shows title and text. */
    public static void notifyAccessoryCompact(Context context, String title, String text) {
        if (isDevice(context, 6))
            context.sendBroadcast(new Intent("com.motorola.motoactv.NOTIFICATION").putExtra("title", title).putExtra("text", text));
    }

    /** MetaWatch: the MetaWatch app shows the text and vibrates vibrate ms on, pause ms off, cycles times. */
    public static void notifyAccessoryVibrating(Context context, String title, String text, int vibrate, int pause, int cycles) {
        if (isDevice(context, 5))
            context.sendBroadcast(new Intent("org.metawatch.manager.NOTIFICATION").putExtra("title", title).putExtra("text", text)
                    .putExtra("vibrate_on", vibrate).putExtra("vibrate_off", pause).putExtra("vibrate_cycles", cycles));
    }

    /** Sony SmartWatch: an event in the SmartConnect event list; friend_key holds the notification id. */
    public static void notifyAccessoryWithActions(Context context, String id, String accountId, String title, String text,
                                                  String folder, String messageId, String sender, String subject) {
        if (!isDevice(context, 1))
            return;
        ContentValues event = new ContentValues();
        event.put("title", title);
        event.put("message", text);
        event.put("display_name", sender);
        event.put("friend_key", id);
        event.put("publishedTime", System.currentTimeMillis());
        NotificationUtil.addEvent(context, event);
    }

    /** Toq: a card in the deck plus a pop-up notification, with the menu commands. */
    public static void notifyAccessoryBody(Context context, String id, String title, String subject, String body) {
        if (isDevice(context, 0))
            ToqManager.getInstance(context.getApplicationContext()).showNotification(context, id, title, subject, body);
    }

    public static void notifyWatch(Context context, int wearId, int infoId, String ticker, String title, String message,
                                   String vibratePattern) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.Intent intent = new android.content.Intent(context, WearAppSendService.class)
                .putExtra("op", 0).putExtra("notification_id", wearId).putExtra("notification_info_id", infoId)
                .putExtra("ticker", ticker).putExtra("title", title).putExtra("text", message)
                .putExtra("vibrate_pattern", vibratePattern == null ? "" : vibratePattern)
                .putExtra("icon", prefs.getInt("not_icon_id", 12))
                .putExtra("stack_commands", prefs.getBoolean("stack_commands", false))
                .putExtra("replies", app.backup.MailActions.getAccessoryActionNames(context));
        int[] defaultCommands = {0, 9, 2, 3, 6};
        for (int i = 1; i <= prefs.getInt("accessory_num_commands", 3) && i <= 5; i++) {
            intent.putExtra("cmd" + i, prefs.getInt("command" + i, defaultCommands[i - 1]));
        }
        context.startService(intent);
    }

    /** Pebble app (3): the watch app fetches the notification row by id (summary, then body). */
    public static void finishAccessoryAlert(Context context, int id) {
        if (isDevice(context, 3))
            PebbleNotifier.getInstance(context.getApplicationContext()).sendNotification(id, false);
    }
}
