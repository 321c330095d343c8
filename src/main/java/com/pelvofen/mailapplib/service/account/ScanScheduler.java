/*
 * Wakes the mail service on a timer by having AlarmManager broadcast a wake-up intent to
 * MailAppServiceStarter, and keeps each account's last scan time in the account provider.
 * scheduleByCheckInterval reads the check intervals of non-hidden accounts and reduces them with
 * gcd, starting from 30 minutes, into one wake interval. It then sets a repeating alarm before
 * Android M, or a single exact alarm that may fire while idle from M on. Both alarm kinds,
 * cancelAlarm and hasPendingWakeIntent use a broadcast PendingIntent with request code 0 and the
 * same intent, so they all act on one shared alarm slot.
 */
package com.pelvofen.mailapplib.service.account;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.backup.AppConstants;
import app.logging.Logger;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.service.MailAppServiceStarter;

/**
 * Schedules next service run.
 */

class ScanScheduler
{
    private static final String TAG = "com.pelvofen.mailapplib.service.j.c";

    private final Context context;

    public ScanScheduler(Context context) {
        this.context = context;
    }

    /**
     * Euclid's algorithm. For example, gcd(1800000, 1200000) becomes gcd(1200000, 600000), then
     * gcd(600000, 0), which returns 600000.
     */
    private int gcd(int p, int q) {
        if (q == 0) {
            return p;
        }
        return gcd(q, p % q);
    }

    private Intent createStarterIntent() {
        Intent intent = new Intent(AppConstants.ACTION_WAKE_UP);
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        return intent;
    }

    /**
     * With noCreate, FLAG_NO_CREATE makes getBroadcast return null when no matching intent exists,
     * so the check creates nothing. Otherwise FLAG_UPDATE_CURRENT creates the intent or reuses the
     * existing one.
     */
    private PendingIntent createPendingIntent(boolean noCreate) {
        PendingIntent pendingIntent;
        if (noCreate) {
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    createStarterIntent(),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    createStarterIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Returns a period that divides 30 minutes and every account's interval, so each account's
     * turn falls on a wake-up. For example, intervals of 15 and 20 minutes give gcd(30, 15) = 15
     * and then gcd(15, 20) = 5 minutes. A null or empty cursor gives 30 minutes, and an interval
     * of 0 leaves the value unchanged because gcd(w, 0) = w.
     */
    private int computeWakeInterval(Cursor cursor) {
        if (cursor == null) {
           return 1800000;
        }

        int wakeInterval = 1800000;
        // Rewinds to before the first row so the loop sees every row even if the cursor was
        // already moved.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int checkInterval = cursor.getInt(cursor.getColumnIndex("checkInterval"));
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A value of -1 takes the "idle_retry" preference, which defaults to 5 minutes.
            if (checkInterval == -1) {
                checkInterval = sp.getInt("idle_retry", 300000);
            }
            wakeInterval = gcd(wakeInterval, checkInterval);
        }

        Logger.info(TAG, "Requesting app wake-up: " + (wakeInterval / 60000) + " minutes");
        return wakeInterval;
    }

    /**
     * Sets lastScanTime to 0 for non-hidden accounts only, with one provider update per row
     * through updateLastScanTime. A null cursor updates nothing.
     */
    public static void resetAllScanTimes(Context context) {
        Logger.info(TAG, "Reset all scan times");

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            String countColumn = "_id";
            String[] cols = new String[]{countColumn};
            cursor = cr.query(ProviderUris.accountUri, cols,
                    "hidden=0", null, null);

            while (cursor != null && cursor.moveToNext()) {
                updateLastScanTime(context, cursor.getInt(cursor.getColumnIndex("_id")), 0L);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void setRepeatingAlarm(long whenMs, int intervalMs) {
        // Cancels both the old alarm and its PendingIntent, so createPendingIntent then builds a
        // new one.
        cancelAlarm();

        Logger.debug(TAG, "Setting repeating alarm: " + (intervalMs / 60000) + " mins");

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            PendingIntent pendingIntent = createPendingIntent(false);
            try {
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenMs,
                        intervalMs,
                        pendingIntent);
            }
            catch (Exception svwx) {
                svwx.printStackTrace();
                Logger.error(TAG, "Cannot schedule alarm on device with defective software: Example Samsung 'After Hours'");
            }
        }
    }

    /**
     * Sets a one-shot alarm, so a later call is needed for the next wake-up. Only
     * SecurityException is caught here.
     */
    private void setExactAlarm(long whenMs) {
        Intent intent = createStarterIntent();

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenMs,
                        pendingIntent);
            }
            catch (SecurityException svwx) {
                svwx.printStackTrace();
                Logger.error(TAG, "Cannot schedule alarm on device with defective software");
            }
        }
    }

    private void scheduleWakeUp(Cursor cursor) {
        int wakeInterval = computeWakeInterval(cursor);
        // The time is measured on the elapsedRealtime clock, which matches
        // ELAPSED_REALTIME_WAKEUP.
        long whenMs = SystemClock.elapsedRealtime() + wakeInterval;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setRepeatingAlarm(whenMs, wakeInterval);
        }
        else {
            setExactAlarm(whenMs);
        }
    }


    /**
     * An update count other than 1 is logged as a deleted account. A full database is logged, and
     * the exception is not rethrown.
     */
    public static void updateLastScanTime(Context context, int accountId, long lastMs) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("lastScanTime", lastMs);
        try {
            int count = cr.update(ProviderUris.accountUri, cv, "_id=?",
                    new String[] {Integer.toString(accountId)} );
            if (count != 1) {
                Logger.info(TAG, "Update of last scan time failed -> Account was deleted");
            }
        }
        catch (SQLiteFullException sfex) {
            Logger.warn(TAG, "Database is full, app cannot function " + sfex.getMessage());
        }
    }

    public void cancelAlarm() {
        Logger.debug(TAG, "Clearing alarm state");

        // Passing false creates the PendingIntent if none exists, so the null check guards only
        // against the platform returning null. After the cancel, hasPendingWakeIntent returns
        // false.
        final PendingIntent pendingIntent = createPendingIntent(false);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.cancel(pendingIntent);
        }
    }

    /**
     * Clears every account, hidden ones included, unlike resetAllScanTimes. When no rows are
     * updated, which includes having no accounts, an error is logged.
     */
    public void clearLastScanTime() {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("lastScanTime", 0);
        int count = cr.update(ProviderUris.accountUri, cv, null, null);
        if (count <= 0) {
            Logger.error(TAG, "Update failed: clearLast");
        }
    }

    public boolean hasPendingWakeIntent() {
        return (createPendingIntent(true) != null);
    }

    /**
     * lastScanTime must come from the elapsedRealtime clock. After a reset to 0, diff equals the
     * device uptime. For example, with an interval of 900000, a diff of 895000 exceeds 890000, so
     * the scan is due.
     */
    public boolean isScanDue(String accountName, int checkInterval, long lastScanTime) {
        long now = SystemClock.elapsedRealtime();

        long diff = now - lastScanTime;
        Logger.info(TAG, accountName + ", now: " + now / 60000 + ", last: " + lastScanTime / 60000 + ", diff: " + diff / 60000 + " mins, interval: " + checkInterval);
        if (diff > checkInterval - 10 * 1000) { // 10 seconds of leeway before the interval ends
            Logger.info(TAG, "Scan window open: " + accountName);
            return true;
        }
        else if (diff < 0) {
            Logger.info(TAG, "Last scan in the future: " + accountName);
            return true;
        }
        return false;
    }

    /**
     * Queries only the checkInterval column of non-hidden accounts and closes the cursor once
     * scheduleWakeUp has read it. A null cursor falls back to a 30-minute wake-up.
     */
    public void scheduleByCheckInterval() {
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            String[] cols = new String[]{"checkInterval"};
            cursor =  cr.query(ProviderUris.accountUri, cols,
                    "hidden=0", null, null);
            scheduleWakeUp(cursor);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
