/*
 * Builds intent action strings by prefixing the running app's package name, so each installed
 * package gets its own actions, and senders and receivers must use the same context package. Each
 * method returns a fresh concatenation and none is cached.
 */
package app.notification;

import android.content.Context;

public class IntentActions {

    public static final String getStatusCmdAction(Context c) {
        return c.getPackageName()+".intent.action.status_cmd";
    }

    /**
     * Variants 1 through 5 differ only in the trailing digit of the suffix.
     */
    public static final String getStatusCmd1Action(Context c) {
        return c.getPackageName()+".intent.action.status_cmd1";
    }

    public static final String getStatusCmd2Action(Context c) {
        return c.getPackageName()+".intent.action.status_cmd2";
    }

    public static final String getStatusCmd3Action(Context c) {
        return c.getPackageName()+".intent.action.status_cmd3";
    }

    public static final String getStatusCmd4Action(Context c) {
        return c.getPackageName()+".intent.action.status_cmd4";
    }

    public static final String getStatusCmd5Action(Context c) {
        return c.getPackageName()+".intent.action.status_cmd5";
    }

    public static final String getStatusCmdContentIntentAction(Context c) {
        return c.getPackageName()+".intent.action.status_cmd_content_intent";
    }

    /**
     * getSyncAction and getSyncIntentAction return the identical string, so either one matches the
     * same receiver.
     */
    public static final String getSyncAction(Context c) {
        return c.getPackageName()+".intent.action.sync";
    }

    public static final String getStatusCmdOnDismissAction(Context c) {
        return c.getPackageName()+".intent.action.status_cmd_on_dismiss";
    }

    /**
     * The suffix is exactly staus_redeliver, so a filter must use that text; status_redeliver
     * would be a different action.
     */
    public static final String getStatusRedeliverAction(Context c) {
        return c.getPackageName()+".intent.action.staus_redeliver";
    }

    public static final String getStatusRedeliverNAction(Context c) {
        return c.getPackageName()+".intent.action.status_redeliver_n";
    }

    public static final String getStatusSnoozeAction(Context c) {
        return c.getPackageName()+".intent.action.status_snooze";
    }

    public static final String getSyncIntentAction(Context c) {
        return c.getPackageName()+".intent.action.sync";
    }

    public static final String getResyncPrefsAction(Context c) {
        return c.getPackageName()+".intent.action.resync_prefs";
    }
}
