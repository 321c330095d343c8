package app.usage.provider;

import android.content.Context;

/**
 * Get running application.
 */
public interface ForegroundProvider {

    /**
     * Get foreground package
     *
     * @param context Context
     * @return The package name represents the current app in foreground OR null.
     */
    String getForegroundPackage(Context context);
}
