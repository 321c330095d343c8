/*
 * Translates integer notification action codes into drawable and string resource ids and decides
 * which codes apply to an account type. The icon, label, short-label and hint lookups are parallel
 * switches over the same codes, and each falls back to an unknown resource for codes it does not
 * list. OverflowPrefs reads the user's chosen overflow commands from the default shared
 * preferences as a JSON array, with a built-in default.
 */
package app.notification;

import app.drawable.DrawableIds;

import app.drawable.StringResources;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionMapper {

    /**
     * Codes 4 and 7 have no icon of their own, so they get ic_menu_unknown, as do any unlisted or
     * negative codes.
     */
    public static int getMenuIcon(int action) {
        switch (action) {
            case 0: return DrawableIds.ic_menu_view;
            case 9: return DrawableIds.ic_menu_archive;
            case 10: return DrawableIds.ic_menu_close;
            case 1: return DrawableIds.ic_menu_end_conversation;
            case 3: return DrawableIds.ic_menu_mark;
            case 2: return DrawableIds.ic_menu_reply;
            case 5: return DrawableIds.ic_menu_star;
            case 8: return DrawableIds.ic_menu_quick_reply;
            case 6: return DrawableIds.ic_menu_delete;
            case 11: return DrawableIds.ic_menu_block;
            default: return DrawableIds.ic_menu_unknown;
        }
    }

    /**
     * Covers the same code set as getMenuIcon with larger drawables, so keep the two switches in
     * step when adding a code.
     */
    public static int getBigIcon(int action) {
        switch (action) {
            case 0: return DrawableIds.ic_big_view;
            case 9: return DrawableIds.ic_big_archive;
            case 10: return DrawableIds.ic_big_close;
            case 1: return DrawableIds.ic_big_end_conversation;
            case 3: return DrawableIds.ic_big_mark;
            case 2: return DrawableIds.ic_big_reply;
            case 5: return DrawableIds.ic_big_star;
            case 8: return DrawableIds.ic_big_quick_reply;
            case 6: return DrawableIds.ic_big_delete;
            case 11: return DrawableIds.ic_big_block;
            default: return DrawableIds.ic_big_unknown;
        }
    }

    /**
     * -1 maps to command_none, and 4 has a label though it has no icon; 7 and other unlisted codes
     * get command_unknown.
     */
    public static int getCommandLabel(int action) {
        switch (action) {
            case -1: return StringResources.command_none;
            case 0: return StringResources.command_open;
            case 9: return StringResources.command_archive;
            case 10: return StringResources.command_close;
            case 1: return StringResources.command_remove;
            case 4: return StringResources.command_remove_all;
            case 3: return StringResources.command_mark_as_read;
            case 2: return StringResources.command_reply;
            case 8: return StringResources.command_quick_reply;
            case 5: return StringResources.command_mark_as_high_priority;
            case 6: return StringResources.command_delete_message;
            case 11: return StringResources.command_disable;
            default: return StringResources.command_unknown;
        }
    }

    /**
     * Account type 0 allows every listed action, type 1 allows 0, 1, 2, 8, 10 and 11, and any
     * other type allows only 0, 1, 10 and 11. Codes 4 and -1 and unlisted codes fall through to
     * false. For example, canUseAction(1, 3) is false and canUseAction(5, 10) is true.
     */
    public static boolean canUseAction(int account_type, int action) {
        switch (action) {
            case 0:
            case 1:
                // they're available on all accounts
                return true;
            case 9:
                return account_type == 0;
            case 6:
                return account_type == 0;
            case 2:
            case 8:
                return account_type == 0 || account_type == 1;
            case 3:
                return account_type == 0;
            case 5:
                return account_type == 0;
            case 10:
            case 11:
                return true;
        }
        return false;
    }

    /**
     * Uses the same codes as getCommandLabel; unknown codes reuse the long command_unknown string.
     */
    public static int getShortCommand(int action) {
        switch (action) {
            case -1: return StringResources.command_none;
            case 0: return StringResources.command_open_short;
            case 9: return StringResources.command_archive_short;
            case 10: return StringResources.command_close_short;
            case 1: return StringResources.command_remove_short;
            case 4: return StringResources.command_remove_all_short;
            case 3: return StringResources.command_mark_as_read_short;
            case 2: return StringResources.command_reply_short;
            case 8: return StringResources.command_quick_reply_short;
            case 5: return StringResources.command_mark_as_high_priority_short;
            case 6: return StringResources.command_delete_message_short;
            case 11: return StringResources.command_disable_short;
            default: return StringResources.command_unknown;
        }
    }

    /**
     * Code 11 uses command_disable_long rather than a hint string; the other codes follow the set
     * in getCommandLabel.
     */
    public static int getHintCommand(int action) {
        switch (action) {
            case -1: return StringResources.command_none;
            case 0: return StringResources.command_hint_open;
            case 9: return StringResources.command_hint_archive;
            case 10: return StringResources.command_hint_close;
            case 1: return StringResources.command_hint_remove;
            case 4: return StringResources.command_hint_remove_all;
            case 3: return StringResources.command_hint_mark_as_read;
            case 2: return StringResources.command_hint_reply;
            case 8: return StringResources.command_hint_quick_reply;
            case 5: return StringResources.command_hint_mark_as_high_priority;
            case 6: return StringResources.command_hint_delete_message;
            case 11: return StringResources.command_disable_long;
            default: return StringResources.command_unknown;
        }
    }

    public static class OverflowPrefs {
        /**
         * Parses the stored array on every call. Entries are read as strings and then parsed to
         * int, so both [2,9] and ["2","9"] match 9. Malformed JSON is printed and counts as not an
         * overflow command.
         */
        public static boolean isOverflowCommand(Context c, int command) {
            String saved = PreferenceManager.getDefaultSharedPreferences(c)
                    .getString("popup_overflow_commands", DEFAULT_OVERFLOW_COMMANDS);
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    int savedCommand = Integer.parseInt(array.getString(i));
                    if (savedCommand == command) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Builds the JSON text [2,9,3,6,11], which by the labels in getCommandLabel are reply,
         * archive, mark as read, delete and disable.
         */
        public static final String DEFAULT_OVERFLOW_COMMANDS = "[" +
                Integer.toString(2) + "," +
                Integer.toString(9) + "," +
                Integer.toString(3) + "," +
                Integer.toString(6) + "," +
                Integer.toString(11) +
                "]";
    }
}
