package app.usage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.usage.provider.ForegroundProvider;
import app.usage.provider.LegacyForegroundProvider;
import app.usage.provider.UsageStatsProvider;

import java.util.HashMap;

/**
 * API for identification of the current running application.
 */
public class AppIdentity {

    final ForegroundProvider provider;

    public AppIdentity() {
        new HashMap<>();
        new Handler(Looper.getMainLooper());
        // Usage stats are available from Lollipop on. Older releases use the legacy provider. The
        // choice is made once per instance.
        if (UsageAccessCheck.isLollipop()) {
            provider = new UsageStatsProvider();
        } else {
            provider = new LegacyForegroundProvider();
        }
    }

    /**
     * Get foreground package
     *
     * @param context Context
     * @return The package name represents the current app in foreground OR null.
     */
    public String getForegroundPackage(final Context context) {
        return provider.getForegroundPackage(context);
    }
}
