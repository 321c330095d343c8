package app.resources;

/**
 * Each value must equal the generated id of the layout file of the same name, or inflation loads
 * the wrong layout or throws Resources.NotFoundException.
 */
public final class LayoutIds {

	/**
	 * All entries share the 0x7f0c upper half; only the low 16 bits differ.
	 */
	public static final int brokenkeyderivation_activity = 0x7f0c0030;

	public static final int page_index = 0x7f0c00b2;
	public static final int dialog_pager = 0x7f0c0062;
	public static final int dialog_pager_page = 0x7f0c0063;

	public static final int notification_action = 0x7f0c00a3;
	public static final int notification_action_tombstone = 0x7f0c00a4;
	public static final int notification_media_action = 0x7f0c00a5;
	public static final int notification_media_cancel_action = 0x7f0c00a6;
	public static final int notification_template_big_media = 0x7f0c00a7;
	public static final int notification_template_big_media_custom = 0x7f0c00a8;
	public static final int notification_template_big_media_narrow = 0x7f0c00a9;
	public static final int notification_template_big_media_narrow_custom = 0x7f0c00aa;
	public static final int notification_template_custom_big = 0x7f0c00ab;
	public static final int notification_template_icon_group = 0x7f0c00ac;
	public static final int notification_template_lines_media = 0x7f0c00ad;
	public static final int notification_template_media = 0x7f0c00ae;
	public static final int notification_template_media_custom = 0x7f0c00af;
	public static final int notification_template_part_chronometer = 0x7f0c00b0;

	public static final int notification_template_part_time = 0x7f0c00b1;
}
