/*
 * Keeps running cellular and Wi-Fi byte totals for a data plan in the default shared preferences,
 * and raises alerts when cellular use crosses configured limits. startUpdate runs updateUsage on a
 * new thread. That method first resets the totals if a new plan period has begun, then adds the
 * growth of the TrafficStats counters since the stored baselines, stores the current counters as
 * the next baselines, and passes the cellular total to checkDataAlerts. Alert rows live in a
 * content provider and are marked triggered once they fire; resetUsage zeroes the totals,
 * re-baselines the counters and clears every triggered mark. resetUsage and updateUsage
 * synchronize on the class, and static flags make startUpdate and scheduleReset skip while their
 * earlier thread is still running.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;
import app.provider.ProviderUris;
import com.pelvofen.mailapplib.androidnotification.AlertNotifications;

import java.util.Calendar;

public class DataUsageMonitor {
    public interface UpdateListener {
        void onUpdateDone();
    }

    private final static String logTag = "com.pelvofen.mailapplib.service.c";

    /**
     * Set before the reset thread starts and cleared in its finally block; scheduleReset returns
     * early while it is true.
     */
    private static boolean resetting;
    /**
     * Set on the caller's thread before the worker starts, so a second startUpdate returns at
     * once; the worker clears it in finally, even if the update throws.
     */
    private static volatile boolean updating;
    /**
     * Called on the worker thread after every update, failed ones included; clearUpdateListener
     * sets it to null.
     */
    private static UpdateListener updateListener;

    /**
     * Scans only rows with triggered=0, so each alert fires at most once until resetUsage clears
     * the marks. Any exception aborts the rest of the scan and is only logged; try-with-resources
     * closes the cursor either way.
     */
    private static void checkDataAlerts(Context context, long usage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ContentResolver resolver = context.getContentResolver();
        SoundVibrateManager notifier = SoundVibrateManager.getInstance(context);

        try (Cursor cursor = resolver.query(
                ProviderUris.dataUri,
                null,
                "triggered=0",
                null, null)) {
            // A null cursor ends the loop without scanning anything.
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));

                int triggerType =
                        cursor.getInt(cursor.getColumnIndex("triggerType"));

                int triggerLevel =
                        cursor.getInt(cursor.getColumnIndex("triggerLevel"));

                int alertEnabled =
                        cursor.getInt(cursor.getColumnIndex("enabled"));

                // Disabled or unreached rows stay untriggered and are evaluated again on the next
                // update.
                if (alertEnabled != 1 ||
                        !isAlertTriggered(context, triggerType, triggerLevel, usage)) {
                    continue;
                }

                boolean alertsEnabled =
                        prefs.getBoolean("alerts_enabled", true);

                // Skips before the row is marked triggered, so the alert can still fire on a later
                // update once alerts are enabled again.
                if (!alertsEnabled) {
                    Logger.warn(logTag, "network data alert: ALERTS_ENABLED: false");
                    continue;
                }

                MailActions.wakeUpScreen(context);

                // master_switch suppresses the tray notification, the popup and the sound request,
                // but not the accessory block.
                boolean masterSwitch = prefs.getBoolean("master_switch", false);

                boolean overrideGlobalSettings =
                        cursor.getInt(cursor.getColumnIndex(
                                "overrideNotifications")) == 1;

                boolean systemTray =
                        cursor.getInt(cursor.getColumnIndex(
                                "showSystemTray")) == 1;

                if (MailActions.shouldShowSystemTrayNotifications(context, overrideGlobalSettings, systemTray) && !masterSwitch) {
                    showDataNotification(context, triggerType, triggerLevel);
                }

                final String tickerText = tickerText(context, triggerType, triggerLevel);

                boolean popup = cursor.getInt(cursor.getColumnIndex("showPopup")) == 1;

                if (MailActions.shouldShowPopup(context, overrideGlobalSettings, popup) && !masterSwitch) {
                    MailActions.sendNotificationIntent(context,
                            -1,
                            context.getString(StringResources.data_notification_title),
                            "",
                            tickerText,
                            "",
                            0,
                            "",
                            3);
                }

                boolean accessory =
                        cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1;

                if (MailActions.shouldShowAccessory(context, overrideGlobalSettings, accessory)) {
                    AlertNotifications.showBanner(
                            context,
                            context.getString(StringResources.data_notification_title),
                            tickerText);

                    AlertNotifications.showStatusBar(
                            context,
                            context.getString(StringResources.data_notification_title),
                            tickerText);

                    AlertNotifications.showLights(
                            context,
                            context.getString(StringResources.data_notification_title),
                            tickerText);

                    int vibrate = prefs.getInt("vibrate", 500);
                    int pause = prefs.getInt("pause", 500);
                    int cycles = prefs.getInt("cycles", 3);

                    AlertNotifications.vibrate(
                            context,
                            context.getString(StringResources.data_notification_title),
                            tickerText,
                            vibrate,
                            pause,
                            cycles);

                    AlertNotifications.showIcon(
                            context,
                            context.getString(StringResources.data_notification_title),
                            tickerText);

                    AlertNotifications.showAccessoryNotification(
                            context,
                            "-1",
                            context.getString(StringResources.data_notification_title),
                            "",
                            tickerText);
                }

                ContentValues mailActions = new ContentValues();
                // Copies every column of the current row for the sound request; the same object is
                // then cleared and reused to write the triggered mark.
                DatabaseUtils.cursorRowToContentValues(cursor, mailActions);

                if (!masterSwitch) {
                    String vibrateId = cursor.getString(cursor.getColumnIndex("vibrateId"));
                    ContentValues vibrateValues = ProviderUris.RowReader.readRowValues(context, vibrateId);

                    notifier.requestSimpleAlert(mailActions, vibrateValues, tickerText);
                }

                mailActions.clear();
                mailActions.put("triggered", 1);

                // Marks only this row by its _id; any count other than 1 is logged, and the loop
                // moves on.
                int num = resolver.update(
                        ProviderUris.dataUri,
                        mailActions,
                        "_id=?",
                        new String[]{id});

                if (num != 1) {
                    Logger.error(logTag, "update error: " + mailActions);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "Exception during data scan: " + e.getMessage());
        }
    }

    private static String megabyteTickerText(Context context, int triggerLevel) {
        return String.format(
                context.getString(StringResources.cellular_notification_mb_ticker_text),
                triggerLevel);
    }

    private static String percentTickerText(Context context, int triggerLevel) {
        // "%" is passed as an extra format argument, so a literal percent sign is supplied for the
        // resource format to insert.
        return String.format(
                context.getString(StringResources.cellular_notification_percent_ticker_text),
                triggerLevel, "%");
    }

    private static String tickerText(Context context, int triggerType, int triggerLevel) {

        // triggerType 1 means an absolute megabyte limit; any other value is treated as a
        // percentage of the plan limit.
        return triggerType == 1
                ? megabyteTickerText(context, triggerLevel)
                : percentTickerText(context, triggerLevel);
    }

    public static boolean isUpdating() {
        return updating;
    }

    /**
     * Compares usage with cellular_data_limit, which is in megabytes. A limit of 0, the default,
     * never triggers. With a 1000 MB limit (1,048,576,000 bytes), a usage of 524,288,000 bytes
     * gives 50, so an alert at 50 fires. The int cast truncates, so 49.9 counts as 49.
     */
    private static boolean isOverPercentLimit(Context context, int percent, long usage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int limitMb = prefs.getInt("cellular_data_limit", 0);
        // The long cast comes before the multiplication: 4096 MB would overflow int at
        // 4,294,967,296 bytes.
        long limit = (long) limitMb * 1024 * 1024;

        if (limit == 0) {
            return false;
        }

        int usagePercent = (int) ((((double) usage) / ((double) limit)) * 100.0);

        return usagePercent >= percent;
    }

    /**
     * Compares only the month and year of the stored reset time, against either the current month
     * (today=true) or the previous month. The default of 0 is the epoch, so prefs that have never
     * been reset match no recent month, and a reset is forced.
     */
    private static boolean isInSamePlanPeriod(Context context, boolean today) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long resetDate = prefs.getLong("plan_rests_on_day_time", 0);

        Calendar reset = Calendar.getInstance();
        reset.setTimeInMillis(resetDate);

        int resetMonth = reset.get(Calendar.MONTH);
        int resetYear = reset.get(Calendar.YEAR);

        if (today) {
            Calendar now = Calendar.getInstance();

            int nowMonth = now.get(Calendar.MONTH);
            int nowYear = now.get(Calendar.YEAR);

            if (nowMonth == resetMonth && nowYear == resetYear) {
                return true;
            }
        } else {
            Calendar lastMonth = Calendar.getInstance();
            // add carries into the year, so in January this gives December of the previous year.
            lastMonth.add(Calendar.MONTH, -1);

            int year = lastMonth.get(Calendar.YEAR);
            int month = lastMonth.get(Calendar.MONTH);

            if (month == resetMonth && year == resetYear) {
                return true;
            }
        }

        return false;
    }

    private static boolean isAlertTriggered(Context context, int triggerType, int triggerLevel, long usage) {
        return triggerType == 1
                ? isLimitExceeded(triggerLevel, usage)
                : isOverPercentLimit(context, triggerLevel, usage);
    }

    /**
     * Converts megabytes to bytes: a trigger of 500 gives 524,288,000, and usage equal to that
     * already counts as exceeded.
     */
    private static boolean isLimitExceeded(int triggerLevel, long usage) {
        long limit = (long) triggerLevel * 1024 * 1024;
        return usage >= limit;
    }

    public static void clearUpdateListener() {
        updateListener = null;
    }

    // A stored base larger than the current counter means the counters were reset (e.g. reboot).
    private static long correctBaseline(Context context, long base, long usage, String key) {
        // For example, a stored base of 900 against a counter of 100 becomes 0, so the whole
        // counter value of 100 is counted as new usage.
        if (base > usage) {
            base = 0;

            Logger.warn(logTag, "Warning network base statistics not correct");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, 0);
            editor.apply();
        }

        return base;
    }

    /**
     * Decides which month the current period started in. If plan_rests_on_day is 15 and today is
     * 20 March, the period began in March, so a stored reset time from February triggers a reset
     * stamped now. On 10 March the period began in February, so only a stored time outside
     * February triggers a reset, stamped one month back. The default day of 0 always takes the
     * first branch.
     */
    private static void resetIfNewPeriod(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int planResetsOnDay = prefs.getInt("plan_rests_on_day", 0);

        Calendar now = Calendar.getInstance();
        int nowDay = now.get(Calendar.DAY_OF_MONTH);

        if (nowDay >= planResetsOnDay) {
            if (!isInSamePlanPeriod(context, true)) {
                resetUsage(context, true);

                Logger.info(logTag, "Network statistics reset");
            }
        } else {
            if (!isInSamePlanPeriod(context, false)) {
                resetUsage(context, false);

                Logger.info(logTag, "Network statistics reset");
            }
        }
    }

    /**
     * Synchronized on the class like updateUsage, so a reset never interleaves with an update;
     * resetIfNewPeriod calls it while already holding that lock.
     */
    private static synchronized void resetUsage(Context context, boolean today) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Calendar calendar = Calendar.getInstance();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("wifi_usage", 0);
        editor.putLong("cellular_usage", 0);

        if (today) {
            editor.putLong("plan_rests_on_day_time", calendar.getTimeInMillis());
        } else {
            // Same month step as isInSamePlanPeriod, so the stored time lands in the month
            // that method will compare against.
            calendar.add(Calendar.MONTH, -1);
            editor.putLong("plan_rests_on_day_time", calendar.getTimeInMillis());
        }

        // Re-baselines to the current counters so that the next update counts only bytes moved
        // after the reset. Negative readings, such as TrafficStats.UNSUPPORTED (-1), are stored as
        // 0.
        long recv = TrafficStats.getTotalRxBytes();
        long recvMobile = TrafficStats.getMobileRxBytes();
        long send = TrafficStats.getTotalTxBytes();
        long sendMobile = TrafficStats.getMobileTxBytes();

        if (recvMobile < 0) {
            recvMobile = 0;
        }

        if (send < 0) {
            send = 0;
        }

        if (sendMobile < 0) {
            sendMobile = 0;
        }

        editor.putLong("traffic_stats_total_base", recv < 0 ? 0 : recv);

        editor.putLong("traffic_stats_mobile_base", recvMobile);

        editor.putLong("traffic_stats_total_transmit_base", send);

        editor.putLong("traffic_stats_mobile_transmit_base", sendMobile);

        editor.apply();

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("triggered", 0);

        // The null selection clears the triggered mark on every data alert row, re-arming them all
        // for the new period.
        int num = resolver.update(
                ProviderUris.dataUri,
                values,
                null,
                null);

        if (num == 0) {
            Log.i(logTag, "No data plan");
        } else {
            Logger.info(logTag, "data plan reset");
        }
    }

    private static synchronized void updateUsage(Context context) {
        // Runs first so that this update's growth is added to freshly zeroed totals when a new
        // period has begun.
        resetIfNewPeriod(context);

        long totalRecv = TrafficStats.getTotalRxBytes();
        long totalSent = TrafficStats.getTotalTxBytes();

        if (totalRecv == TrafficStats.UNSUPPORTED || totalSent == TrafficStats.UNSUPPORTED) {
            Logger.warn(logTag, "Device does not support traffic statistics");
            return;
        }

        long mobileRecv = TrafficStats.getMobileRxBytes();
        long mobileSent = TrafficStats.getMobileTxBytes();

        if (mobileRecv == TrafficStats.UNSUPPORTED || mobileSent == TrafficStats.UNSUPPORTED) {
            Logger.warn(logTag, "Device does not support cellular traffic statistics");
            // Cellular traffic is taken as zero, so all traffic is counted as Wi-Fi.
            mobileSent = mobileRecv = 0;
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        long baseTotal = prefs.getLong("traffic_stats_total_base", 0);
        long baseMobile = prefs.getLong("traffic_stats_mobile_base", 0);

        long baseTransmitTotal = prefs.getLong("traffic_stats_total_transmit_base", 0);
        long baseTransmitMobile = prefs.getLong("traffic_stats_mobile_transmit_base", 0);

        baseTotal = correctBaseline(context, baseTotal, totalRecv, "traffic_stats_total_base");
        baseMobile = correctBaseline(context, baseMobile, mobileRecv, "traffic_stats_mobile_base");

        baseTransmitTotal = correctBaseline(context, baseTransmitTotal, totalSent, "traffic_stats_total_transmit_base");
        baseTransmitMobile = correctBaseline(context, baseTransmitMobile, mobileSent, "traffic_stats_mobile_transmit_base");

        long recv = totalRecv - baseTotal;
        long recvMobile = mobileRecv - baseMobile;
        long sent = totalSent - baseTransmitTotal;
        long sentMobile = mobileSent - baseTransmitMobile;

        long cellular = recvMobile + sentMobile;
        // Wi-Fi is derived as total minus cellular. With a total rx of 10,000 (base 4,000), tx
        // 3,000 (base 1,000), mobile rx 2,000 (base 500) and mobile tx 700 (base 200), the growth
        // is 8,000 in total, of which 2,000 is cellular, leaving 6,000 for Wi-Fi.
        long wifi = (recv + sent) - cellular;

        cellular += prefs.getLong("cellular_usage", 0);
        wifi += prefs.getLong("wifi_usage", 0);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("cellular_usage", cellular);
        editor.putLong("wifi_usage", wifi);

        // Current counters become the new baselines, so the next update adds only the growth from
        // this point on.
        editor.putLong("traffic_stats_total_base", totalRecv);
        editor.putLong("traffic_stats_mobile_base", mobileRecv);

        editor.putLong("traffic_stats_total_transmit_base", totalSent);
        editor.putLong("traffic_stats_mobile_transmit_base", mobileSent);

        editor.apply();

        // Only the cumulative cellular total for the period is checked; Wi-Fi usage never triggers
        // alerts.
        checkDataAlerts(context, cellular);
    }

    /**
     * Runs resetUsage with today=false on a new thread, so the stored reset time is stamped one
     * month back.
     */
    public static void scheduleReset(final Context context) {
        if (resetting) {
            return;
        }

        final Runnable r = new Runnable() {
            public synchronized void run() {
                try {
                    resetUsage(context, false);
                } finally {
                    resetting = false;
                }
            }
        };

        resetting = true;
        new Thread(r).start();
    }

    public static void startUpdate(final Context context) {
        if (updating) {
            return;
        }

        updating = true;

        Runnable r = new Runnable() {
            public void run() {
                try {
                    updateUsage(context);
                } finally {
                    updating = false;

                    if (updateListener != null) {
                        updateListener.onUpdateDone();
                    }
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Builds the same ticker text as the popup and accessory path, and uses it as both the ticker
     * and the body of the tray notification.
     */
    private static void showDataNotification(Context context, int triggerType, int triggerLevel) {
        final String tickerText = tickerText(context, triggerType, triggerLevel);
        final String mainText = tickerText;

        MailActions.showNotification(
                context,
                128,
                tickerText,
                context.getString(StringResources.data_notification_title),
                mainText);
    }
}
