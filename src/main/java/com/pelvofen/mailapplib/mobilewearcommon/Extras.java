package com.pelvofen.mailapplib.mobilewearcommon;

import android.content.Context;

import app.notification.IntentActions;

/**
 * Intent action names shared by the phone app and the watch app. The watch's command actions are
 * the phone's status-bar command actions, so a command carries the same name on both sides.
 */
public class Extras {

    public static class CommandReceiver {
        public static String ACTION_CMD1(Context c) {
            return IntentActions.getStatusCmd1Action(c);
        }

        public static String ACTION_CMD2(Context c) {
            return IntentActions.getStatusCmd2Action(c);
        }

        public static String ACTION_CMD3(Context c) {
            return IntentActions.getStatusCmd3Action(c);
        }

        public static String ACTION_CMD4(Context c) {
            return IntentActions.getStatusCmd4Action(c);
        }

        public static String ACTION_CMD5(Context c) {
            return IntentActions.getStatusCmd5Action(c);
        }

        public static String ACTION_CMD_ON_DISMISS(Context c) {
            return IntentActions.getStatusCmdOnDismissAction(c);
        }

        public static String ACTION_CMD_SNOOZE(Context c) {
            return IntentActions.getStatusSnoozeAction(c);
        }

        public static String ACTION_CMD_REDELIVER(Context c) {
            return IntentActions.getStatusRedeliverAction(c);
        }

        public static String ACTION_CMD_REDELIVER_N(Context c) {
            return IntentActions.getStatusRedeliverNAction(c);
        }

        public static String ACTION_RESYNC_PREFS(Context c) {
            return IntentActions.getResyncPrefsAction(c);
        }

        public static String ACTION_CMD_SYNC(Context c) {
            return IntentActions.getSyncAction(c);
        }

        public static String ACTION_CMD_ENABLED(Context c) {
            return c.getPackageName() + ".intent.action.status_enabled";
        }
    }

    public static class WearUpdateService {
        /** The watch app's command action, also the data-map key that carries a command's action. */
        public static String ACTION_CMD(Context c) {
            return c.getPackageName() + ".intent.action.watch_app_cmd";
        }
    }
}
