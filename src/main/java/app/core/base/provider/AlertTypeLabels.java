package app.core.base.provider;

import android.content.Context;

import app.drawable.StringResources;

/** Label of a data alert type: 1 = MB used, any other type = percent of plan used. */
public class AlertTypeLabels {
    public static String labelFor(Context context, int triggerType) {
        return context.getString(triggerType == 1 ? StringResources.mb_used : StringResources.percent_plan_used);
    }
}
