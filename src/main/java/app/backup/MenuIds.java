package app.backup;

import com.pelvofen.mailapplib.R;

/** Menu ids, as aapt numbers them. */
public final class MenuIds {
    public static final int context_choose_vibration = R.menu.context_choose_vibration;
    public static final int context_history = R.menu.context_history;
    public static final int fragment_account = R.menu.fragment_account;
    public static final int fragment_account_edit = R.menu.fragment_account_edit;
    public static final int fragment_alert_edit = R.menu.fragment_alert_edit;
    public static final int fragment_alert_order = R.menu.fragment_alert_order;
    public static final int fragment_battery = R.menu.fragment_battery;
    public static final int fragment_battery_edit = R.menu.fragment_battery_edit;
    public static final int fragment_canned = R.menu.fragment_canned;
    public static final int fragment_configure_accessories = R.menu.fragment_configure_accessories;
    public static final int fragment_data = R.menu.fragment_data;
    public static final int fragment_email_compose = R.menu.fragment_email_compose;
    public static final int fragment_email_viewer = R.menu.fragment_email_viewer;
    public static final int fragment_history = R.menu.fragment_history;
    public static final int fragment_log = R.menu.fragment_log;
    public static final int fragment_popup_editor = R.menu.fragment_popup_editor;
    public static final int fragment_profile = R.menu.fragment_profile;
    public static final int fragment_tts = R.menu.fragment_tts;
    public static final int framework = R.menu.framework;
    public static final int fragment_transfer = R.menu.fragment_transfer;
}
