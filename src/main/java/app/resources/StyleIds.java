package app.resources;

/**
 * Each value must equal the generated id of the style of the same name; a stale number applies the
 * wrong theme or fails to resolve.
 */
public final class StyleIds {
	/**
	 * All entries share the 0x7f12 upper half; only the low 16 bits differ.
	 */
	public static final int HermesDialog = 0x7f1200ed;
	public static final int SlideUpDownDialogAnimation = 0x7f120131;

	public static final int TextAppearance_Compat_Notification = 0x7f12016d;
	public static final int TextAppearance_Compat_Notification_Info = 0x7f12016e;
	public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f12016f;
	public static final int TextAppearance_Compat_Notification_Line2 = 0x7f120170;
	public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f120171;
	public static final int TextAppearance_Compat_Notification_Media = 0x7f120172;
	public static final int TextAppearance_Compat_Notification_Time = 0x7f120173;
	public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f120174;
	public static final int TextAppearance_Compat_Notification_Title = 0x7f120175;
	public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f120176;

	public static final int Widget_Compat_NotificationActionContainer = 0x7f12025c;
	public static final int Widget_Compat_NotificationActionText = 0x7f12025d;
	public static final int Widget_Support_CoordinatorLayout = 0x7f1202c9;
}
