package app.resources;

/**
 * Each value must equal the id generated for the packaged drawable of that name. If the resources
 * change and these numbers are not regenerated, lookups load a different drawable or throw
 * Resources.NotFoundException.
 */
public final class DrawableIds {
	/**
	 * Every entry shares the 0x7f08 upper half, the package and type bytes of the resource id.
	 * Only the low 16 bits tell entries apart, and the order here follows no numeric sequence.
	 */
	public static final int btn_check_off_disable_focused_holo_light = 0x7f080076;
	public static final int btn_check_off_disable_holo_light = 0x7f080077;
	public static final int btn_check_off_disabled_focused_holo_light = 0x7f080078;
	public static final int btn_check_off_disabled_holo_light = 0x7f080079;
	public static final int btn_check_off_focused_holo_light = 0x7f08007a;
	public static final int btn_check_off_holo_light = 0x7f08007b;
	public static final int btn_check_off_normal_holo_light = 0x7f08007c;
	public static final int btn_check_off_pressed_holo_light = 0x7f08007d;
	public static final int btn_check_on_disable_focused_holo_light = 0x7f08007e;
	public static final int btn_check_on_disable_holo_light = 0x7f08007f;
	public static final int btn_check_on_disabled_focused_holo_light = 0x7f080080;
	public static final int btn_check_on_disabled_holo_light = 0x7f080081;
	public static final int btn_check_on_focused_holo_light = 0x7f080082;
	public static final int btn_check_on_holo_light = 0x7f080083;
	public static final int btn_check_on_pressed_holo_light = 0x7f080084;

	public static final int radio_light_off = 0x7f08017e;
	public static final int radio_light_on = 0x7f08017f;
	public static final int selector_checkbox = 0x7f080183;
	public static final int selector_checkbox_on_off = 0x7f080184;
	public static final int chk_off = 0x7f0800a0;
	public static final int chk_on = 0x7f0800a1;

	public static final int shape_dialog_bg = 0x7f08018d;

	public static final int x = 0x7f0801a1;

	public static final int notification_template_icon_bg = 0x7f080176;
	public static final int notification_template_icon_low_bg = 0x7f080177;

	public static final int notify_panel_notification_icon_bg = 0x7f080179;
	public static final int notification_action_background = 0x7f08016e;
	public static final int notification_icon_background = 0x7f080175;
	public static final int notification_bg_normal_pressed = 0x7f080174;
	public static final int notification_bg_low_normal = 0x7f080171;
	public static final int notification_bg_low_pressed = 0x7f080172;
	public static final int notification_tile_bg = 0x7f080178;
	public static final int notification_bg_normal = 0x7f080173;
	public static final int notification_bg_low = 0x7f080170;
	public static final int notification_bg = 0x7f08016f;
}
