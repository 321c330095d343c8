package com.pelvofen.mailapplib.mobilewearcommon;

public class Config {

    // Constants

    public final static String NOTIFICATION_CHANNEL_ID =
        "com.maxlabmobile.wearmail.channel_main";
    /**
     * Fixed id for the group summary notification. It should stay clear of the range that
     * per-message ids are drawn from.
     */
    public final static int NOTIFICATION_SUMMARY_ID = 2048;

    // Attach a set of vibration parameters to Wear App notifications.
    public final static boolean WEAR_APP_ATTACH_VIBRATIONS = true;

    // Constant for grouping notifications
    public final static String GROUP_KEY_APP = "mail-app-messages";
}
