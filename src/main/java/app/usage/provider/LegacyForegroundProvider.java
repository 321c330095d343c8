package app.usage.provider;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Get the running application from the task list (releases before usage stats).
 */
public class LegacyForegroundProvider implements ForegroundProvider {

    @Override
    public String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
    }
}
