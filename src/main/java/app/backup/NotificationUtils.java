/*
 * Turns stored notification settings into display values: icon positions into drawable IDs,
 * visibility and priority codes into string resources, and millisecond durations into labels. Each
 * mapper is a static switch with a fallback for unknown input, except the icon lookup, which
 * indexes a fixed list.
 */
package app.backup;

import app.drawable.DrawableIds;

import app.drawable.StringResources;

import android.app.Notification;

import java.util.ArrayList;

public class NotificationUtils {
	/**
	 * List order defines the icon positions callers store: 38 entries, so the initial capacity of
	 * 32 grows once. Example: position 0 is ic_not_exclamation and position 12 is ic_launcher.
	 */
	public static ArrayList<Integer> getNotificationIcons() {
		ArrayList<Integer> icons = new ArrayList<>(32);
		icons.add(DrawableIds.ic_not_exclamation);
		icons.add(DrawableIds.ic_not_mail);
		icons.add(DrawableIds.ic_not_chat);
		icons.add(DrawableIds.ic_not_audio);
		icons.add(DrawableIds.ic_not_red);
		icons.add(DrawableIds.ic_not_blue);
		icons.add(DrawableIds.ic_not_green);
		icons.add(DrawableIds.ic_not_orange);
		icons.add(DrawableIds.ic_not_purple);
		icons.add(DrawableIds.ic_not_teal);
		icons.add(DrawableIds.ic_not_yellow);
		icons.add(DrawableIds.ic_not_pink);
		icons.add(DrawableIds.ic_launcher);
		icons.add(DrawableIds.ic_launcher_blue);
		icons.add(DrawableIds.ic_launcher_green);
		icons.add(DrawableIds.ic_launcher_orange);
		icons.add(DrawableIds.ic_launcher_purple);
		icons.add(DrawableIds.ic_launcher_teal);
		icons.add(DrawableIds.ic_launcher_yellow);
		icons.add(DrawableIds.ic_launcher_pink);
		icons.add(DrawableIds.ic_not_exchange2);
		icons.add(DrawableIds.ic_not_gmail2);
		icons.add(DrawableIds.ic_not_aol2);
		icons.add(DrawableIds.ic_not_aim2);
		icons.add(DrawableIds.ic_not_yahoo2);
		icons.add(DrawableIds.ic_not_hotmail2);
		icons.add(DrawableIds.ic_not_icloud2);
		icons.add(DrawableIds.ic_not_other2);
		icons.add(DrawableIds.ic_not_3652);

		icons.add(DrawableIds.ic_list_exchange2);
		icons.add(DrawableIds.ic_list_gmail2);
		icons.add(DrawableIds.ic_list_aol2);
		icons.add(DrawableIds.ic_list_aim2);
		icons.add(DrawableIds.ic_list_yahoo2);
		icons.add(DrawableIds.ic_list_hotmail2);
		icons.add(DrawableIds.ic_list_icloud2);
		icons.add(DrawableIds.ic_list_other2);
		icons.add(DrawableIds.ic_list_3652);
		return icons;
	}

	/**
	 * Builds the list again on each call; a position outside 0 to 37 throws
	 * IndexOutOfBoundsException.
	 */
	public static int getNotificationIcon(int position) {
		ArrayList<Integer> icons = getNotificationIcons();
		return icons.get(position);
	}

	public static class VisibilityMapper {
		/**
		 * Any value other than the three Notification visibility constants falls back to the
		 * public hint.
		 */
		public static int getHintVisibilityResId(int visibilityValue) {
			switch (visibilityValue) {
				case Notification.VISIBILITY_PRIVATE:
					return StringResources.hint_visibility_private;
				case Notification.VISIBILITY_SECRET:
					return StringResources.hint_visibility_secret;
				case Notification.VISIBILITY_PUBLIC:
					return StringResources.hint_visibility_public;
				default:
					return StringResources.hint_visibility_public;
			}
		}
		/**
		 * Same mapping as getHintVisibilityResId, giving the label instead of the hint; unknown
		 * values also fall back to public.
		 */
		public static int getVisibilityResId(int visibilityValue) {
			switch (visibilityValue) {
				case Notification.VISIBILITY_PRIVATE:
					return StringResources.visibility_private;
				case Notification.VISIBILITY_SECRET:
					return StringResources.visibility_secret;
				case Notification.VISIBILITY_PUBLIC:
					return StringResources.visibility_public;
				default:
					return StringResources.visibility_public;
			}
		}
	}

	public static class PriorityMapper {
		/**
		 * Covers -2 to 2, the range of Notification.PRIORITY_MIN to PRIORITY_MAX; any other value
		 * shows as normal.
		 */
		public static int getPriorityResId(int priority) {
			switch (priority) {
				case -2:
					return StringResources.lowest;
				case -1:
					return StringResources.low;
				case 0:
					return StringResources.normal;
				case 1:
					return StringResources.high;
				case 2:
					return StringResources.highest;
				default:
					return StringResources.normal;
			}
		}
	}

	/**
	 * Example: 1 gives long_string, 2 gives short_short, and 0 or any unknown value gives
	 * short_string.
	 */
	public static int getLengthLabelRes(int value) {
		switch (value) {
			case 0:
				return StringResources.short_string;
			case 1:
				return StringResources.long_string;
			case 2:
				return StringResources.short_short;
			default:
				return StringResources.short_string;
		}
	}

	/**
	 * Values are milliseconds: 60000 is one minute and 600000 is ten. Every other value, including
	 * 300000 and 0, gives "5 mins".
	 */
	public static String getDurationLabel(int value) {
		switch (value) {
			case 60000:
				return "1 min";
			case 120000:
				return "2 mins";
			case 600000:
				return "10 mins";
			default:
				return "5 mins";
		}
	}

	/**
	 * Returns the same text as getDurationLabel for every value.
	 */
	public static String getDurationText(int value) {
		switch (value) {
			case 60000:
				return "1 min";
			case 120000:
				return "2 mins";
			case 600000:
				return "10 mins";
			default:
				return "5 mins";
		}
	}
}
