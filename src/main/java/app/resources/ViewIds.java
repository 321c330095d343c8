package app.resources;

/**
 * Ids for findViewById(). A value that matches no view in the inflated layout returns null rather
 * than failing early, so mismatches surface later as NullPointerException.
 */
public final class ViewIds {
    /**
     * All entries share the 0x7f09 upper half; only the low 16 bits differ. No two entries may
     * share a value, or both names would find the same view.
     */
    public static final int txt_msg = 0x7f09033f;
    public static final int rdl = 0x7f09028e;
    public static final int btn_okay = 0x7f0900ae;
    public static final int txt_page_index = 0x7f090341;
    public static final int txt_title = 0x7f09034d;

    public static final int right_icon = 0x7f09029d;
    public static final int pgr = 0x7f090276;
    public static final int imb_x = 0x7f0901be;

    /**
     * Plain ids like none and normal live in the same id space as view ids and must keep distinct
     * values too.
     */
    public static final int none = 0x7f090251;
    public static final int normal = 0x7f090252;

    public static final int action_container = 0x7f090037;
    public static final int action_divider = 0x7f090039;
    public static final int action_image = 0x7f09003a;
    public static final int action_text = 0x7f090041;
    public static final int actions = 0x7f090042;
    public static final int async = 0x7f090057;
    public static final int blocking = 0x7f090062;
    public static final int bottom = 0x7f090065;
    public static final int cancel_action = 0x7f0900ef;
    public static final int chronometer = 0x7f09011f;
    public static final int end = 0x7f090190;
    public static final int end_padder = 0x7f090191;
    public static final int forever = 0x7f0901a2;
    public static final int icon = 0x7f0901b5;
    public static final int icon_group = 0x7f0901b6;
    public static final int info = 0x7f0901cb;
    public static final int italic = 0x7f0901ce;
    public static final int left = 0x7f0901d8;
    public static final int line1 = 0x7f0901da;
    public static final int line3 = 0x7f0901db;
    public static final int media_actions = 0x7f0901fa;
    public static final int notification_background = 0x7f090257;
    public static final int notification_main_column = 0x7f090258;
    public static final int notification_main_column_container = 0x7f090259;
    public static final int right = 0x7f09029c;
    public static final int right_side = 0x7f09029e;
    public static final int start = 0x7f0902f4;
    public static final int status_bar_latest_event_content = 0x7f0902f5;
    public static final int tag_transition_group = 0x7f090307;
    public static final int tag_unhandled_key_event_manager = 0x7f090308;
    public static final int tag_unhandled_key_listeners = 0x7f090309;
    public static final int text = 0x7f09030f;
    public static final int text2 = 0x7f090310;
    public static final int time = 0x7f09031f;
    public static final int title = 0x7f090321;
    public static final int top = 0x7f090327;
    public static final int action0 = 0x7f09002f;
    public static final int layout1 = 0x7f0901d2;
}
