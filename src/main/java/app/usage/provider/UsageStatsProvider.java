/*
 * Finds the foreground app by scanning the last hour of usage events and keeping the package of
 * the last move-to-foreground event in the returned sequence. Returns null when usage access is
 * not allowed or no such event falls in that window.
 */
package app.usage.provider;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import app.usage.UsageAccessCheck;

/**
 * Get running application usage stats.
 */
public class UsageStatsProvider implements ForegroundProvider {

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackage(final Context context) {
        boolean hasAccess = UsageAccessCheck.hasUsageAccess(context);
        if(!hasAccess)
            return null;

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context
                .USAGE_STATS_SERVICE);
        // The query window ends now and starts 1000 * 3600 = 3,600,000 ms earlier. That product
        // fits in an int.
        long time = System.currentTimeMillis();
        // We get usage events for the last hour
        UsageEvents usageEvents = usm.queryEvents(time - 1000 * 3600, time);
        // One Event instance is reused, because getNextEvent overwrites it on every step.
        UsageEvents.Event currentEvent = new UsageEvents.Event();

        String currentPackage = null;
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(currentEvent);
            if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Keeps overwriting, so the last match in the sequence wins. Other event types are
                // ignored.
                currentPackage = currentEvent.getPackageName();
            }
        }
        return currentPackage;
    }
}
