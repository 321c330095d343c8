package com.pelvofen.mailappwearlib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationManagerCompat;
import android.util.Log;

public class CommandReceiver extends BroadcastReceiver {

    private final static String TAG = CommandReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive: Command received on watch");

        String action = intent.getAction();

        // The outgoing intent keeps the incoming action, so the send service receives the same
        // command name.
        Intent actionIntent = new Intent(action);

        // -1 stands for an id missing from the incoming intent. It is forwarded unchanged, not
        // rejected.
        int notificationId = intent.getIntExtra("notification_id", -1);
        int notificationInfoId = intent.getIntExtra("notification_info_id", -1);

        // Address the send service explicitly.
        actionIntent.setComponent(new ComponentName(context, WearAppSendService.class));

        // ensure the command has the notification's metadata and useful additional info
        actionIntent.putExtra("notification_id", notificationId);
        actionIntent.putExtra("notification_info_id", notificationInfoId);

        Log.i(TAG, "onReceive: cmd received on watch");

        // The command id is forwarded as read, with -1 when the incoming intent does not carry
        // one.
        int cmdId = intent.getIntExtra("cmd_id", -1);
        actionIntent.putExtra("cmd_id", cmdId);

        // string_data is always put on the outgoing intent. It is an empty string when the
        // incoming intent lacks it.
        String stringData = "";
        if (intent.hasExtra("string_data")) {
            stringData = intent.getStringExtra("string_data");
        }

        actionIntent.putExtra("string_data", stringData);

        // start a service to transmit the command to the phone
        context.startService(actionIntent);

        // note: the cancel happens speculatively without confirmation.
        // if the send above fails then the knock-on effect is that the
        // phone may not clear the notification.
        doCancel(context, notificationId);
    }

    /**
     * Removes the local notification posted under the id the command carried. This runs whether or
     * not the send succeeded.
     */
    private void doCancel(Context context, int notificationId) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        notificationManager.cancel(notificationId);
    }
}
