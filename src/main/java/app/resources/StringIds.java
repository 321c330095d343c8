package app.resources;

public final class StringIds {
	/**
	 * Shown by Toaster whenever starting an activity fails.
	 */
	public static final int generic_problem = 0x7f1102ac;

	public static final int close = 0x7f110128;

	public static final int status_bar_notification_info_overflow = 0x7f11060e;
}
