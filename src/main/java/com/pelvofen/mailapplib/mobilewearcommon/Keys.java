/*
 * Holds a second set of integer command codes whose shared values match those in Command, and maps
 * some of them to notification action drawables. It also keeps an ordered list of notification and
 * list icons, rebuilt on each call, from which a caller picks a drawable by position through
 * iconIndexToResId. A preference key name and a base value for wear notification ids sit alongside
 * these.
 */
package com.pelvofen.mailapplib.mobilewearcommon;

import java.util.ArrayList;

public class Keys {
    public static final String CURRENT_WEAR_NOTIFICATION_ID = "current_wear_notification_id";
    public static final int WEAR_NOTIFICATION_BASE_DEFAULT = 5000;

    // Commands
    public static final int COMMAND_OPEN = 0;
    /**
     * COMMAND_DELETE shares value 1 with Command.REMOVE_NOTIFICATION, not with
     * Command.DELETE_MESSAGE, which is 6 like COMMAND_DELETE_MESSAGE here.
     */
    public static final int COMMAND_DELETE = 1;
    public static final int COMMAND_REPLY = 2;
    public static final int COMMAND_MARK_AS_READ = 3;
    public static final int COMMAND_MARK_HIGH_PRIORITY = 5;
    public static final int COMMAND_DELETE_MESSAGE = 6;
    public static final int COMMAND_QUICK_REPLY = 8;
    public static final int COMMAND_ARCHIVE = 9;

    /**
     * These underscore codes repeat the numbers of Command's constants from OPEN (0) through
     * ENABLE (17), plus WEAR_REPLY (100).
     */
    public final static int _OPEN = 0;
    public final static int _DELETE = 1;
    public final static int _REPLY = 2;
    public final static int _MARK_AS_READ = 3;
    private final static int _DELETE_ALL = 4;
    public final static int _MARK_HIGH_PRIORITY = 5;
    public final static int _DELETE_MESSAGE = 6;
    public final static int _QUICK_REPLY = 8;
    public final static int _ARCHIVE = 9;
    public final static int _CLOSE = 10;
    public final static int _DISABLE = 11;
    public final static int _SNOOZE = 12;
    public final static int _REDELIVER = 13;
    public final static int _REDELIVER_N = 14;
    public final static int _RESYNC_PREFS = 15;
    public final static int _SYNC = 16;
    public final static int _ENABLED = 17;

    public final static int _WEAR_REPLY= 100;

    /**
     * Any code without a case, such as _DISABLE (11) or _SNOOZE (12), returns -1, which is not a
     * resource id, so callers must check before using it. _CLOSE (10) is the only underscore code
     * handled and takes the ic_menu_close drawable also used by Command.toIconResId.
     */
    public static int commandToIconResId(int command) {
        switch (command) {
            case COMMAND_OPEN:
                return R.drawable.ic_not_action_open;
            case COMMAND_REPLY:
                return R.drawable.ic_not_action_reply;
            case COMMAND_MARK_AS_READ:
                return R.drawable.ic_not_action_mark_as_read;
            case COMMAND_MARK_HIGH_PRIORITY:
                return R.drawable.ic_not_high_pri;
            case COMMAND_DELETE_MESSAGE:
                return R.drawable.ic_not_action_delete_message;
            case COMMAND_QUICK_REPLY:
                return R.drawable.ic_not_action_quick_reply;
            case COMMAND_DELETE:
                return R.drawable.ic_not_action_delete;
            case COMMAND_ARCHIVE:
                return R.drawable.ic_not_action_archive;
            case _CLOSE:
                return R.drawable.ic_menu_close;
            default:
                return -1;
        }
    }


    public static int iconIndexToResId(int index) {
        // Builds the whole list on each call and indexes into it; valid indexes run from 0 to 37
        // and any other throws IndexOutOfBoundsException. For example index 1 gives ic_not_mail
        // and index 12 gives ic_launcher.
        return getIconList().get(index);
    }

    public static ArrayList<Integer> getIconList() {
        // 32 is only the starting capacity; the list ends up with 38 entries and grows past it.
        final int size = 32;
        ArrayList<Integer> icons = new ArrayList<>(size);

        // List positions are the icon indexes, so reordering or inserting entries changes which
        // drawable an existing index selects, while appending at the end keeps existing indexes
        // valid.
        icons.add(R.drawable.ic_not_exclamation);
        icons.add(R.drawable.ic_not_mail);
        icons.add(R.drawable.ic_not_chat);
        icons.add(R.drawable.ic_not_audio);

        icons.add(R.drawable.ic_not_red);
        icons.add(R.drawable.ic_not_blue);
        icons.add(R.drawable.ic_not_green);
        icons.add(R.drawable.ic_not_orange);

        icons.add(R.drawable.ic_not_purple);
        icons.add(R.drawable.ic_not_teal);
        icons.add(R.drawable.ic_not_yellow);
        icons.add(R.drawable.ic_not_pink);

        icons.add(R.drawable.ic_launcher);
        icons.add(R.drawable.ic_launcher_blue);
        icons.add(R.drawable.ic_launcher_green);
        icons.add(R.drawable.ic_launcher_orange);

        icons.add(R.drawable.ic_launcher_purple);
        icons.add(R.drawable.ic_launcher_teal);
        icons.add(R.drawable.ic_launcher_yellow);
        icons.add(R.drawable.ic_launcher_pink);

        icons.add(R.drawable.ic_not_exchange2);
        icons.add(R.drawable.ic_not_gmail2);
        icons.add(R.drawable.ic_not_aol2);
        icons.add(R.drawable.ic_not_aim2);

        icons.add(R.drawable.ic_not_yahoo2);
        icons.add(R.drawable.ic_not_hotmail2);
        icons.add(R.drawable.ic_not_icloud2);
        icons.add(R.drawable.ic_not_other2);

        icons.add(R.drawable.ic_not_3652);

        icons.add(R.drawable.ic_list_exchange2);
        icons.add(R.drawable.ic_list_gmail2);
        icons.add(R.drawable.ic_list_aol2);
        icons.add(R.drawable.ic_list_aim2);

        icons.add(R.drawable.ic_list_yahoo2);
        icons.add(R.drawable.ic_list_hotmail2);
        icons.add(R.drawable.ic_list_icloud2);
        icons.add(R.drawable.ic_list_other2);

        icons.add(R.drawable.ic_list_3652);
        return icons;
    }
}
