package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;

/**
 * Sends an alert (mail, battery, data, licence) to the accessory that pref current_accessory
 * names: 0 Toq (ToqManager), 1 Sony SmartWatch, 2 and 3 Pebble (PebbleNotifier), 4 LiveView,
 * 5 MetaWatch, 6 MOTOACTV, 7 Wear (notifyWatch). Each call does nothing for the other devices.
 * The device branches are added with the device classes (accessory helper, [11/11]).
 */
public class AlertNotifications {

    public static void showBanner(Context context, String title, String text) {
    }

    public static void showStatusBar(Context context, String title, String text) {
    }

    public static void showLights(Context context, String title, String text) {
    }

    public static void showIcon(Context context, String title, String text) {
    }

    public static void vibrate(Context context, String title, String text, int vibrate, int pause, int cycles) {
    }

    public static void showAccessoryNotification(Context context, String id, String title, String subTitle, String text) {
    }

    public static void resetAccessory(Context context, int id) {
    }

    public static void reset(Context context, int id) {
    }

    public static void notifyAccessory(Context context, String title, String text) {
    }

    public static void notifyAccessoryText(Context context, String title, String text) {
    }

    public static void notifyAccessoryCompact(Context context, String title, String text) {
    }

    public static void notifyAccessoryVibrating(Context context, String title, String text, int vibrate, int pause, int cycles) {
    }

    public static void notifyAccessoryWithActions(Context context, String id, String accountId, String title, String text,
                                                  String folder, String messageId, String sender, String subject) {
    }

    public static void notifyAccessoryBody(Context context, String id, String title, String subject, String body) {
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
        for (int i = 1; i <= prefs.getInt("accessory_num_commands", 3) && i <= 5; i++) {
            intent.putExtra("cmd" + i, prefs.getInt("command" + i, -1));
        }
        context.startService(intent);
    }

    public static void finishAccessoryAlert(Context context, int id) {
    }
}
