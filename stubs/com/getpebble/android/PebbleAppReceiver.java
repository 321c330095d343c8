/*
 * Stand-in for the Pebble phone app with its watch (neither can be had here). PebbleKit talks to the
 * Pebble app through broadcasts: this receiver takes what the phone app sends (app messages, app
 * start, acks, plain notifications), keeps it in the lists below as it reached the watch, and acks
 * each app message as the watch does. sendFromWatch is the watch app sending a dictionary to the phone.
 */
package com.getpebble.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PebbleAppReceiver extends BroadcastReceiver {
    /** App messages: "transactionId json". */
    public static final List<String> messages = new ArrayList<>();
    /** Acks the phone app sent for watch messages (transaction ids). */
    public static final List<Integer> acks = new ArrayList<>();
    /** Plain notifications (notificationData JSON). */
    public static final List<String> notifications = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int transactionId = intent.getIntExtra("transaction_id", -1);
        if ("com.getpebble.action.app.SEND".equals(action)) {
            messages.add(transactionId + " " + intent.getStringExtra("msg_data"));
            context.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE_ACK").putExtra("transaction_id", transactionId));
        } else if ("com.getpebble.action.app.ACK".equals(action)) {
            acks.add(transactionId);
        } else if ("com.getpebble.action.SEND_NOTIFICATION".equals(action)) {
            notifications.add(intent.getStringExtra("notificationData"));
        }
    }

    public static void sendFromWatch(Context context, UUID app, int transactionId, PebbleDictionary data) {
        context.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", app)
                .putExtra("transaction_id", transactionId).putExtra("msg_data", data.toJsonString()));
    }
}
