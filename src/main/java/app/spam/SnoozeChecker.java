package app.spam;

import android.content.Context;
import android.preference.PreferenceManager;

/** Alerts are snoozed for 15 minutes from the time stored in pref "snooze". */
public class SnoozeChecker {
    public static boolean isSnoozed(Context context) {
        long start = PreferenceManager.getDefaultSharedPreferences(context).getLong("snooze", 0L);
        return System.currentTimeMillis() - start < 15 * 60 * 1000;
    }
}
