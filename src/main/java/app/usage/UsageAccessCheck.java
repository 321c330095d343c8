/*
 * Answers two device questions for the usage code: whether the platform is Lollipop or newer, and
 * whether the usage-stats app op is currently allowed for this app.
 */
package app.usage;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Helper to check if Usage Access is enabled.
 */
public class UsageAccessCheck {

    /**
     * TargetApi only silences lint and adds no runtime guard.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageAccess(final Context context) {
        boolean hasAccess = false;
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as access,
        // so MODE_DEFAULT or MODE_IGNORED gives false.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final int mode = appOps
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context
                        .getPackageName());
        hasAccess = mode == AppOpsManager.MODE_ALLOWED;
        return hasAccess;
    }

    public static boolean isLollipop() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

}
