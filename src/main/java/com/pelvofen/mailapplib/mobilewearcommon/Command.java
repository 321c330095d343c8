/*
 * Defines integer command codes for message actions and turns a code into Android string resources
 * (full, short, long and hint labels), menu icons in two sizes, and a yes/no on whether an alert
 * type supports it. Each mapping is a switch with a default branch, so a code without a case gets
 * an unknown resource or false rather than an error. Nested classes hold preference key names and
 * default command codes for the status bar, the notification accessory and the popup. The popup
 * class reads the default shared preferences to test whether a command is in its overflow menu.
 */
package com.pelvofen.mailapplib.mobilewearcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Command class contains commands and mappings to icon and string resources. It is used by both
 * the Mobile App and Wear App.
 */

public class Command {

    /// Message states
    public final static int NONE = -1;

    /// Message commands
    public final static int OPEN = 0;
    public final static int REMOVE_NOTIFICATION = 1;
    public final static int REPLY = 2;
    public final static int MARK_AS_READ = 3;
    public final static int REMOVE_ALL_NOTIFICATIONS = 4;
    public final static int MARK_AS_HIGH_PRIORITY = 5;
    public final static int DELETE_MESSAGE = 6;
    /**
     * Value 7 is not assigned to any command, so passing 7 to any mapping below lands in its
     * default branch.
     */
    public final static int QUICK_REPLY = 8;
    public final static int ARCHIVE = 9;
    public final static int CLOSE = 10;
    public final static int DISABLE = 11;
    public final static int SNOOZE = 12;
    public final static int REDELIVER = 13;
    public final static int REDELIVER_N = 14;
    public final static int RESYNC_PREFS = 15;
    public final static int SYNC = 16;
    public final static int ENABLE = 17;

    /**
     * OPEN_APP and WEAR_REPLY lie outside the 0 to 17 range. Like SNOOZE through ENABLE, they have
     * no case in any mapping here, so they resolve to the unknown string or icon, and isSupported
     * returns false for them.
     */
    public final static int OPEN_APP = 90;

    public final static int WEAR_REPLY= 100;

    // Alert type
    public static int ALERT_TYPE_EMAIL = 0;
    /**
     * Any alert type other than these two still supports OPEN, REMOVE_NOTIFICATION, CLOSE and
     * DISABLE, because those cases in isSupported ignore the type.
     */
    public static int ALERT_TYPE_SMS = 1;

    /**
     * Gives the resource id of a command's normal-length label; NONE has its own string, and a
     * code with no case, such as 7 or SNOOZE (12), gets command_unknown.
     */
    public static int toStringResId(int command) {
        switch (command) {
            case NONE:
                return R.string.command_none;
            case OPEN:
                return R.string.command_open;
            case REMOVE_NOTIFICATION:
                return R.string.command_remove;
            case REPLY:
                return R.string.command_reply;
            case MARK_AS_READ:
                return R.string.command_mark_as_read;
            case REMOVE_ALL_NOTIFICATIONS:
                return R.string.command_remove_all;
            case MARK_AS_HIGH_PRIORITY:
                return R.string.command_mark_as_high_priority;
            case DELETE_MESSAGE:
                return R.string.command_delete_message;
            case QUICK_REPLY:
                return R.string.command_quick_reply;
            case ARCHIVE:
                return R.string.command_archive;
            case CLOSE:
                return R.string.command_close;
            case DISABLE:
                return R.string.command_disable;
            default:
                return R.string.command_unknown;
        }
    }

    /**
     * NONE returns the same command_none resource as toStringResId, since no short variant is
     * listed for it; other covered codes take their _short strings.
     */
    public static int toShortStringResId(int command) {
            switch (command) {
            case NONE:
                return R.string.command_none;
            case OPEN:
                return R.string.command_open_short;
            case REMOVE_NOTIFICATION:
                return R.string.command_remove_short;
            case REPLY:
                return R.string.command_reply_short;
            case MARK_AS_READ:
                return R.string.command_mark_as_read_short;
            case REMOVE_ALL_NOTIFICATIONS:
                return R.string.command_remove_all_short;
            case MARK_AS_HIGH_PRIORITY:
                return R.string.command_mark_as_high_priority_short;
            case DELETE_MESSAGE:
                return R.string.command_delete_message_short;
            case QUICK_REPLY:
                return R.string.command_quick_reply_short;
            case ARCHIVE:
                return R.string.command_archive_short;
            case CLOSE:
                return R.string.command_close_short;
            case DISABLE:
                return R.string.command_disable_short;
            default:
                return R.string.command_unknown;
        }
    }

    /**
     * Unlike the other label mappings this one has no NONE case, so NONE (-1) yields
     * command_unknown rather than command_none.
     */
    public static int toLongStringResId(int command) {
        switch (command) {
            case OPEN:
                return R.string.command_open_long;
            case REMOVE_NOTIFICATION:
                return R.string.command_remove_long;
            case REPLY:
                return R.string.command_reply_long;
            case MARK_AS_READ:
                return R.string.command_mark_as_read_long;
            case REMOVE_ALL_NOTIFICATIONS:
                return R.string.command_remove_all_long;
            case MARK_AS_HIGH_PRIORITY:
                return R.string.command_mark_as_high_priority_long;
            case DELETE_MESSAGE:
                return R.string.command_delete_message_long;
            case QUICK_REPLY:
                return R.string.command_quick_reply_long;
            case ARCHIVE:
                return R.string.command_archive_long;
            case CLOSE:
                return R.string.command_close_long;
            case DISABLE:
                return R.string.command_disable_long;
            default:
                return R.string.command_unknown;
        }
    }

    /**
     * Gives the resource id of a hint text for the command; NONE keeps command_none and unmatched
     * codes fall back to command_unknown.
     */
    public static int toHintStringResId(int command) {
        switch (command) {
            case NONE:
                return R.string.command_none;
            case OPEN:
                return R.string.command_hint_open;
            case REMOVE_NOTIFICATION:
                return R.string.command_hint_remove;
            case REPLY:
                return R.string.command_hint_reply;
            case MARK_AS_READ:
                return R.string.command_hint_mark_as_read;
            case REMOVE_ALL_NOTIFICATIONS:
                return R.string.command_hint_remove_all;
            case MARK_AS_HIGH_PRIORITY:
                return R.string.command_hint_mark_as_high_priority;
            case DELETE_MESSAGE:
                return R.string.command_hint_delete_message;
            case QUICK_REPLY:
                return R.string.command_hint_quick_reply;
            case ARCHIVE:
                return R.string.command_hint_archive;
            case CLOSE:
                return R.string.command_hint_close;
            case DISABLE:
                return R.string.command_disable_long;
            default:
                return R.string.command_unknown;
        }
    }

    /**
     * REMOVE_ALL_NOTIFICATIONS has no icon case, so it, NONE and every other unmatched code get
     * ic_menu_unknown.
     */
    public static int toIconResId(int command) {
        switch (command) {
            case OPEN:
                return R.drawable.ic_menu_view;
            case REMOVE_NOTIFICATION:
                return R.drawable.ic_menu_end_conversation;
            case REPLY:
                return R.drawable.ic_menu_reply;
            case MARK_AS_READ:
                return R.drawable.ic_menu_mark;
            case MARK_AS_HIGH_PRIORITY:
                return R.drawable.ic_menu_star;
            case DELETE_MESSAGE:
                return R.drawable.ic_menu_delete;
            case QUICK_REPLY:
                return R.drawable.ic_menu_quick_reply;
            case ARCHIVE:
                return R.drawable.ic_menu_archive;
            case CLOSE:
                return R.drawable.ic_menu_close;
            case DISABLE:
                return R.drawable.ic_menu_block;
            default:
                return R.drawable.ic_menu_unknown;
        }
    }

    /**
     * Covers exactly the commands toIconResId covers, so each command with a small icon has a
     * matching big one and unmatched codes get ic_big_unknown.
     */
    public static int toBigIconResId(int command) {
        switch (command) {
            case OPEN:
                return R.drawable.ic_big_view;
            case REMOVE_NOTIFICATION:
                return R.drawable.ic_big_end_conversation;
            case REPLY:
                return R.drawable.ic_big_reply;
            case MARK_AS_READ:
                return R.drawable.ic_big_mark;
            case MARK_AS_HIGH_PRIORITY:
                return R.drawable.ic_big_star;
            case DELETE_MESSAGE:
                return R.drawable.ic_big_delete;
            case QUICK_REPLY:
                return R.drawable.ic_big_quick_reply;
            case ARCHIVE:
                return R.drawable.ic_big_archive;
            case CLOSE:
                return R.drawable.ic_big_close;
            case DISABLE:
                return R.drawable.ic_big_block;
            default:
                return R.drawable.ic_big_unknown;
        }
    }

    /**
     * OPEN, REMOVE_NOTIFICATION, CLOSE and DISABLE hold for any alert type; REPLY and QUICK_REPLY
     * need email or SMS; MARK_AS_READ, MARK_AS_HIGH_PRIORITY, DELETE_MESSAGE and ARCHIVE need
     * email only. All other codes, REMOVE_ALL_NOTIFICATIONS and NONE included, are unsupported.
     * For example isSupported(ALERT_TYPE_SMS, ARCHIVE) compares 1 with 0 and returns false.
     */
    public static boolean isSupported(int alertType, int command) {
        switch (command) {
            case OPEN:
                return true;
            case REMOVE_NOTIFICATION:
                return true;
            case REPLY:
                return (alertType == ALERT_TYPE_EMAIL) || (alertType == ALERT_TYPE_SMS);
            case MARK_AS_READ:
                return alertType == ALERT_TYPE_EMAIL;
            case MARK_AS_HIGH_PRIORITY:
                return alertType == ALERT_TYPE_EMAIL;
            case DELETE_MESSAGE:
                return alertType == ALERT_TYPE_EMAIL;
            case QUICK_REPLY:
                return (alertType == ALERT_TYPE_EMAIL) || (alertType == ALERT_TYPE_SMS);
            case ARCHIVE:
                return alertType == ALERT_TYPE_EMAIL;
            case CLOSE:
                return true;
            case DISABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keys for the preferences relating to quick actions within the status bar.
     */

    public static class StatusBar {
        /**
         * Three status bar slot keys, each with a DEFAULT_COMMANDn constant of the same number
         * below.
         */
        public static final String COMMAND1 = "status_command1";
        public static final String COMMAND2 = "status_command2";
        public static final String COMMAND3 = "status_command3";

        /**
         * The defaults are codes from the outer class: OPEN (0), ARCHIVE (9) and QUICK_REPLY (8).
         */
        public static final int DEFAULT_COMMAND1 = OPEN;
        public static final int DEFAULT_COMMAND2 = ARCHIVE;
        public static final int DEFAULT_COMMAND3 = QUICK_REPLY;
    }

    /**
     * Keys for the preferences relating to the notification accessory.
     */

    public static class Accessory {
        // Commands
        public static final String COMMAND1 = "command1";
        /**
         * Five accessory command slot keys, each with a DEFAULT_COMMANDn of the same number
         * further down.
         */
        public static final String COMMAND2 = "command2";
        public static final String COMMAND3 = "command3";
        public static final String COMMAND4 = "command4";
        public static final String COMMAND5 = "command5";

        public static final String CONFIRMATION_NOTIFICATION = "confirmation_notification";

        /**
         * Key names only; the values kept under them are not read in this class.
         */
        public static final String COMMAND_SUCCESS = "accessory_send_success";
        public static final String COMMAND_FAILURE = "accessory_send_failure";

        /**
         * Default slot codes resolve to 0, 9, 2, 3 and 6 in order.
         */
        public static final int DEFAULT_COMMAND1 = OPEN;
        public static final int DEFAULT_COMMAND2 = ARCHIVE;
        public static final int DEFAULT_COMMAND3 = REPLY;
        public static final int DEFAULT_COMMAND4 = MARK_AS_READ;
        public static final int DEFAULT_COMMAND5 = DELETE_MESSAGE;

        // Command on dismiss
        public static final String ON_DISMISS = "commandOnDismiss";
        /**
         * NONE (-1) is the value that toStringResId, toShortStringResId and toHintStringResId turn
         * into command_none.
         */
        public static final int DEFAULT_ON_DISMISS = NONE;

        // Miscellaneous keys
        public static final String IS_VIBRATE_COMMAND = "accessory_vibrate_on_send";

        // Actions
        public static final String ACTION1_NAME = "accessory_action1_name";
        /**
         * Five NAME and DATA key pairs, numbered like the five command slot keys above.
         */
        public static final String ACTION1_DATA = "accessory_action1_data";
        public static final String ACTION2_NAME = "accessory_action2_name";
        public static final String ACTION2_DATA = "accessory_action2_data";
        public static final String ACTION3_NAME = "accessory_action3_name";
        public static final String ACTION3_DATA = "accessory_action3_data";
        public static final String ACTION4_NAME = "accessory_action4_name";
        public static final String ACTION4_DATA = "accessory_action4_data";
        public static final String ACTION5_NAME = "accessory_action5_name";
        public static final String ACTION5_DATA = "accessory_action5_data";

        // Miscellaneous keys
        public static final String PEBBLE_VIBRATION_PATTERN = "accessory_pebble_vibration_pattern";
        public static final String NUM_COMMANDS = "accessory_num_commands";
    }

    /**
     * Keys for the preferences relating to popups.
     */

    public static class Popup {
        // Commands
        public static final String COMMAND1 = "popup_command1";
        public static final String COMMAND2 = "popup_command2";
        public static final String COMMAND3 = "popup_command3";

        /**
         * Key of a string set of decimal command codes, read by isOverflowCommandSet.
         */
        public static final String OVERFLOW_COMMANDS = "popup_overflow_commands";

        /**
         * Popup slot defaults resolve to QUICK_REPLY (8), CLOSE (10) and OPEN (0).
         */
        public static final int DEFAULT_COMMAND1 = QUICK_REPLY;
        public static final int DEFAULT_COMMAND2 = CLOSE;
        public static final int DEFAULT_COMMAND3 = OPEN;

        /**
         * Codes are kept as decimal strings because SharedPreferences string sets hold only
         * strings; LinkedHashSet keeps insertion order, giving "2", "9", "3", "6", "11".
         */
        public static final LinkedHashSet<String> DEFAULT_OVERFLOW_COMMANDS =
                new LinkedHashSet<>(
                    Arrays.asList(Integer.toString(REPLY), Integer.toString(ARCHIVE),
                            Integer.toString(MARK_AS_READ), Integer.toString(DELETE_MESSAGE),
                            Integer.toString(DISABLE)));

        /**
         * Returns whether the specified command is present in the overflow menu of the popup.
         */

        public static boolean isOverflowCommandSet(Context context, int command) {
            SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
            // With nothing stored, the method falls back to DEFAULT_OVERFLOW_COMMANDS.
            Set<String> storedSet =
                    preferences.getStringSet(OVERFLOW_COMMANDS,
                            DEFAULT_OVERFLOW_COMMANDS);
            // Each entry must be a decimal integer string, since a non-numeric one makes
            // Integer.parseInt throw NumberFormatException out of this method. Example: with
            // nothing stored and command ARCHIVE (9), the loop parses "2", then "9", and returns
            // true; QUICK_REPLY (8) matches nothing and ends here with false.
            for (String commandEntry : storedSet) {
                int comm = Integer.parseInt(commandEntry);
                if (comm == command) return true;
            }
            // Also reached when the stored set is empty, because the loop body never runs.
            return false;
        }
    }
}
