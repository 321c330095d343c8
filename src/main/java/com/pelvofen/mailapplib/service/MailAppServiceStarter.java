package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.battery.BatteryUtils;

/**
 * Receives the app's service actions (alarms, notifications, screens) and the battery broadcasts,
 * and forwards each to MailAppService with the same action and extras.
 */
public class MailAppServiceStarter extends BroadcastReceiver {
    static final String EXTRA_BATTERY_LEVEL = "battery_level";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MailAppService.class);
        service.setAction(intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            service.putExtra(EXTRA_BATTERY_LEVEL, BatteryUtils.getBatteryLevel(intent));
        }
        context.startForegroundService(service);
    }
}
