/*
 * Checks battery-level alerts stored in a content provider and notifies when the battery drops to
 * an alert's trigger level. start reads the current level from the sticky ACTION_BATTERY_CHANGED
 * intent and registers a receiver, setBatteryLevel replaces the level, and checkAlerts runs one
 * check on the calling thread. Each check re-arms alerts whose level lies below the battery level,
 * queries the armed alerts in ascending trigger order, notifies for the first one already reached
 * and then disarms every reached alert. As a result an alert fires once per descent and is
 * re-armed only after the level climbs above it.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.util.Log;

import app.battery.BatteryUtils;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.provider.ProviderUris;
import com.pelvofen.mailapplib.androidnotification.AlertNotifications;

class BatteryAlertChecker {

    private static final String logTag = SharedPreferences.OnSharedPreferenceChangeListener.class.getName();

    public interface CheckListener {
        void onCheckDone();
    }

    /**
     * A null projection makes the query return every column, which notifyAlerts and
     * cursorRowToContentValues both read from.
     */
    private static final String[] projection = null;

    private MailAppServiceStarter batteryReceiver;
    private Intent batteryStatus;
    private final CheckListener listener;
    private final SharedPreferences prefs;
    private final ContentResolver resolver;
    /**
     * Reused by activateAlerts and deactivateTriggeredAlerts; each clears it first so only the
     * single "active" value is written.
     */
    private final ContentValues values;
    private final SoundVibrateManager notifier;

    /**
     * Set for the duration of runCheck and cleared in its finally block; checkAlerts skips a new
     * check while it is true.
     */
    private volatile boolean checking;
    /**
     * Battery percentage compared against triggerLevel; it stays 0 until start or setBatteryLevel
     * assigns it.
     */
    private int batteryLevel;

    public BatteryAlertChecker(Context context, CheckListener listener) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.resolver = context.getContentResolver();
        this.values = new ContentValues();
        this.listener = listener;
        this.notifier = SoundVibrateManager.getInstance(context);
    }

    // Marks every alert whose trigger level is above the current battery level as active.
    private void activateAlerts() {
        values.clear();
        values.put("active", 1);

        ProviderUris.initUris();

        try {
            // Re-arms rows whose triggerLevel is strictly below the current level: at 40%, an
            // alert at 20 becomes active again while one at 50 does not. If the provider throws
            // IllegalArgumentException, it is printed and runCheck carries on to the query.
            int num = resolver.update(
                    ProviderUris.batteryAlertUri,
                    values,
                    "triggerLevel<? AND active!=1",
                    new String[]{Integer.toString(batteryLevel)});

            Log.i(logTag, "Num battery alerts updated to active: " + num);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void deactivateTriggeredAlerts() {
        values.clear();
        values.put("active", 0);
        // Disarms every armed row at or above the current level, not only the one notified: at
        // 20%, alerts at 20 and 30 both become inactive, and the one at 20 is re-armed once a
        // check sees 21% or more.
        resolver.update(
                ProviderUris.batteryAlertUri,
                values,
                "triggerLevel>=? AND active=1",
                new String[]{Integer.toString(batteryLevel)});
    }

    private boolean hasReachedAlert(Cursor cursor) {
        // Rewinds before scanning, and on a match leaves the cursor on that row for notifyAlerts
        // to read. Rows arrive in ascending triggerLevel, so with armed alerts at 10, 30 and 50
        // and the battery at 25, the scan stops on 30, the lowest level already reached.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            int triggerLevel =
                    cursor.getInt(cursor.getColumnIndex("triggerLevel"));

            if (batteryLevel <= triggerLevel) {
                return true;
            }
        }

        return false;
    }

    private void runCheck(Context context) {
        Cursor cursor = null;

        try {
            checking = true;

            boolean alertsEnabled = prefs.getBoolean("alerts_enabled", true);

            if (!alertsEnabled) {
                Log.i(logTag, "stopping check -- alerts not enabled");
                return;
            }

            if (MailActions.isDoNotDisturbActive(prefs)) {
                Log.i(logTag, "stopping check -- do not disturb set");
                return;
            }

            // Runs before the query so that alerts re-armed by this same check are included in the
            // armed set.
            activateAlerts();

            cursor = queryActiveAlerts();

            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }

            // notifyAlerts returns true whenever an alert was reached, even when its notification
            // was suppressed, so reached alerts are disarmed either way.
            if (notifyAlerts(context, cursor)) {
                deactivateTriggeredAlerts();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            checking = false;

            // Runs on every path, including the early returns for disabled alerts or do not
            // disturb, so the listener hears of each finished check.
            listener.onCheckDone();
        }
    }

    private void showTickerNotification(Context context, int triggerLevel) {
        // "%%" is appended to the resource format, so the tray text ends with a literal percent
        // sign; the tickerText built in notifyAlerts has no such suffix.
        final String tickerText = String.format(
                context.getString(StringResources.battery_notification_ticker_text)
                        + "%%", triggerLevel);

        final String mainText = tickerText;

        MailActions.showNotification(
                context,
                32,
                tickerText,
                context.getString(StringResources.battery_notification_title),
                mainText);
    }

    private boolean notifyAlerts(Context context, Cursor cursor) {
        if (!hasReachedAlert(cursor)) {
            return false;
        }

        // Read from the row that hasReachedAlert stopped on.
        int alertEnabled =
                cursor.getInt(cursor.getColumnIndex("enabled"));

        boolean alertsEnabled =
                prefs.getBoolean("alerts_enabled", true);

        // Returning true here still lets runCheck disarm the reached alerts, so a disabled alert
        // is consumed without any notification.
        if (!alertsEnabled || alertEnabled != 1) {
            Log.i(logTag, "ALERTS_ENABLED: false");
            return true;
        }

        MailActions.wakeUpScreen(context);

        int triggerLevel =
                cursor.getInt(cursor.getColumnIndex("triggerLevel"));

        boolean overrideGlobalSettings =
                cursor.getInt(
                        cursor.getColumnIndex("overrideNotifications")
                ) == 1;

        boolean systemTray =
                cursor.getInt(
                        cursor.getColumnIndex("showSystemTray")
                ) == 1;

        // When set, master_switch suppresses the tray notification, the popup and the
        // sound/vibration request, but not the accessory block below.
        boolean masterSwitch = prefs.getBoolean("master_switch", false);

        if (MailActions.shouldShowSystemTrayNotifications(context, overrideGlobalSettings, systemTray) && !masterSwitch) {
            showTickerNotification(context, triggerLevel);
        }

        boolean accessory =
                cursor.getInt(
                        cursor.getColumnIndex("showAccessory")
                ) == 1;

        final String tickerText = String.format(
                context.getString(StringResources.battery_notification_ticker_text),
                triggerLevel);

        boolean popup = cursor.getInt(cursor.getColumnIndex("showPopup")) == 1;

        if (MailActions.shouldShowPopup(context, overrideGlobalSettings, popup) && !masterSwitch) {
            MailActions.sendNotificationIntent(context,
                    -1,
                    context.getString(StringResources.battery_notification_title),
                    "",
                    tickerText,
                    "",
                    0,
                    "",
                    2
            );
        }

        if (MailActions.shouldShowAccessory(context, overrideGlobalSettings, accessory)) {
            AlertNotifications.showBanner(
                context,
                context.getString(
                        StringResources.battery_notification_title),
                tickerText);

            AlertNotifications.showStatusBar(
                    context,
                    context.getString(
                            StringResources.battery_notification_title),
                    tickerText);

            AlertNotifications.showLights(
                    context,
                    context.getString(
                            StringResources.battery_notification_title),
                    tickerText);

            int vibrate = prefs.getInt("vibrate", 500);
            int pause = prefs.getInt("pause", 500);
            int cycles = prefs.getInt("cycles", 3);

            AlertNotifications.vibrate(
                    context,
                    context.getString(
                            StringResources.battery_notification_title),
                    tickerText,
                    vibrate,
                    pause,
                    cycles);

            AlertNotifications.showIcon(
                    context,
                    context.getString(
                            StringResources.battery_notification_title),
                    tickerText);

            AlertNotifications.showAccessoryNotification(
                    context,
                    "-1",
                    context.getString(
                            StringResources.battery_notification_title),
                    "",
                    tickerText);
        }

        ContentValues mailActions = new ContentValues();
        // Copies the current row, with all of its columns, for the sound/vibration request.
        DatabaseUtils.cursorRowToContentValues(cursor, mailActions);

        if (!masterSwitch) {
            String vibrateId = cursor.getString(cursor.getColumnIndex("vibrateId"));
            ContentValues vibrateValues = ProviderUris.RowReader.readRowValues(context, vibrateId);

            notifier.requestBatteryAlert(mailActions, vibrateValues, tickerText);
        }

        return true;
    }

    private Cursor queryActiveAlerts() {
        return resolver.query(
                ProviderUris.batteryAlertUri,
                projection,
                "active=1",
                null,
                "triggerLevel ASC");
    }

    public void checkAlerts(Context context) {
        // Runs the check synchronously on the caller's thread; a call arriving while a check is
        // underway returns without checking or calling the listener.
        if (checking) {
            return;
        }

        runCheck(context);
    }

    public void stop(Context context) {
        // Unregisters the receiver created in start, so start must have run on this instance
        // first.
        context.unregisterReceiver(batteryReceiver);
    }

    public boolean isChecking() {
        return checking;
    }

    public void start(Context context) {
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything, which gives an initial level before the first broadcast arrives.
        batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        batteryLevel = BatteryUtils.getBatteryLevel(batteryStatus);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new MailAppServiceStarter();
        context.registerReceiver(batteryReceiver, filter);
    }

    public void setBatteryLevel(int percent) {
        batteryLevel = percent;
    }
}
