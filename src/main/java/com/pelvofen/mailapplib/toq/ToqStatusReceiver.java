/*
 * Receives the watch status broadcasts that ToqManager registers for; it only logs the connected
 * and disconnected events, and only when logging is on.
 */
package com.pelvofen.mailapplib.toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.logging.Logger;

class ToqStatusReceiver extends BroadcastReceiver {
    private static final String TAG = ToqStatusReceiver.class.getName();
    private boolean verbose = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Logging turns on under the same preference rule as ToqManager's handler and is never
        // turned off for this receiver instance.
        if (preferences.getBoolean("show_accessory", false)) {
            int currentPref = preferences.getInt("current_accessory", -1);
            if (currentPref == 0) {
                verbose = true;
            }
        }

        // A broadcast without an action is logged and dropped.
        if (action == null) {
            if (verbose) Logger.warn(TAG, "Toq: onReceive: action null");
            return;
        }
        if (action.equals("com.qualcomm.toq.smartwatch.connected")) {
            if (verbose) Logger.warn(TAG, "Toq: onReceive: Connected");
        } else if (action.equals("com.qualcomm.toq.smartwatch.disconnected")) {
            if (verbose) Logger.warn(TAG, "Toq: onReceive: Disconnected");
        }
    }
}
