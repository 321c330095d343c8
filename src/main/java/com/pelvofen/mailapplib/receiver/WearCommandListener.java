package com.pelvofen.mailapplib.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.service.EmailAlertManager;

import app.backup.MailActions;
import app.spam.SnoozeChecker;

/**
 * Phone listener for the watch app's commands (data items on /mobile-only, op 3): cmd_id 0-11 are
 * the notification commands, 12 snooze, 13/14 resend the last 1/5 alerts, 15 resync the state,
 * 16 check mail now, 17 switch alerts on or off, 100 reply with string_data.
 */
public class WearCommandListener extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            if (event.getType() == DataEvent.TYPE_CHANGED
                    && "/mobile-only".equals(event.getDataItem().getUri().getPath()) && map.getInt("op", -1) == 3) {
                final Context context = getApplicationContext();
                final int cmdId = map.getInt("cmd_id", -1);
                final Intent command = new Intent()
                        .putExtra("cmd_id", cmdId)
                        .putExtra("notification_id", map.getInt("notification_id", -1))
                        .putExtra("notification_info_id", map.getInt("notification_info_id", -1))
                        .putExtra("string_data", map.getString("string_data"));
                new Thread(() -> runCommand(context, cmdId, command)).start();
            }
        }
    }

    static void runCommand(Context context, int cmdId, Intent command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (cmdId) {
            case 12:
                prefs.edit().putLong("snooze", SnoozeChecker.isSnoozed(context) ? 0L : System.currentTimeMillis()).commit();
                sendState(context);
                break;
            case 13:
            case 14:
                EmailAlertManager.resendRecentAlerts(context, cmdId == 13 ? 1 : 5);
                break;
            case 15:
                sendState(context);
                break;
            case 16:
                MailActions.startSync(context);
                break;
            case 17:
                prefs.edit().putBoolean("alerts_enabled", !prefs.getBoolean("alerts_enabled", true)).commit();
                sendState(context);
                break;
            case 100:
                MailActions.replyToNotification(context, null,
                        Integer.toString(command.getIntExtra("notification_info_id", -1)), command.getStringExtra("string_data"));
                break;
            default:
                CommandReceiver.runCommand(context, command);
                break;
        }
    }

    private static void sendState(Context context) {
        context.startService(new Intent(context, WearAppSendService.class).putExtra("op", 5));
    }
}
