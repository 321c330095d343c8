package app.backup;

import java.util.UUID;

/**
 * Build constants of the full (paid) phone app com.pelvofen.mailapplib. No value here unlocks a
 * purchase or skips the licence check.
 */
public final class AppConstants {
    public static final String PACKAGE_NAME = "com.pelvofen.mailapplib";
    public static final String packageName = PACKAGE_NAME;
    public static final String LITE_PACKAGE = "com.pelvofen.mailapplite";
    public static final String EMAIL_TO_SMS_PACKAGE = "com.pelvofen.emailtosms";
    /** Must equal the provider authority the manifest declares. */
    public static final String AUTHORITY = PACKAGE_NAME + ".provider";
    public static final String FILE_AUTHORITY = PACKAGE_NAME + ".fileprovider";
    public static final String DATABASE_NAME = "mailalerts.db";
    public static final String APP_NAME = "Mail Alerts";
    public static final String TITLE = APP_NAME;
    public static final String BASE_TAG = "MailAlerts";
    public static final String SUPPORT_EMAIL = "support@example.com";
    public static final String COMMUNITY_URL = "https://example.com/mailalerts/community";

    /** Backup export and the transfer screen share one file. */
    public static final String BACKUP_FILE_NAME = "MailAlertsBackup";
    public static final String TRANSFER_FILE_NAME = BACKUP_FILE_NAME;

    /** Same value as app.notification.IntentActions.getSyncAction for this package. */
    public static final String ACTION_SYNC = PACKAGE_NAME + ".intent.action.sync";
    public static final String ACTION_START_REMOTE = PACKAGE_NAME + ".action.START_REMOTE";
    public static final String ACTION_STOP = PACKAGE_NAME + ".action.STOP";
    public static final String ACTION_SERVICE = PACKAGE_NAME + ".action.SERVICE";
    public static final String ACTION_RESTART_SERVICE = PACKAGE_NAME + ".action.RESTART_SERVICE";
    public static final String ACTION_START_SERVICE = PACKAGE_NAME + ".action.START_SERVICE";
    public static final String ACTION_WAKE_UP = PACKAGE_NAME + ".action.WAKE_UP";
    public static final String ACTION_SHOW_POPUP = PACKAGE_NAME + ".action.SHOW_POPUP";
    public static final String ACTION_ACCOUNTS_RESET = PACKAGE_NAME + ".action.ACCOUNTS_RESET";
    public static final String PROFILE_CHANGED_ACTION = PACKAGE_NAME + ".action.PROFILE_CHANGED";
    public static final String repeatAlarmAction = PACKAGE_NAME + ".action.REPEAT_ALARM";
    public static final String monitorNotificationAction = PACKAGE_NAME + ".action.MONITOR_NOTIFICATION";
    public static final String archiveFolder = PACKAGE_NAME + ".action.ACCOUNT_CHANGE";
    public static final String countryCode = PACKAGE_NAME + ".action.SETUP_COMPLETE";

    public static final String monitorChannelId = "mail_monitor";
    public static final String monitorChannelName = "Mail monitor";
    public static final String mailChannelIdPrefix = "mail_alerts";
    public static final String mailChannelName = "Mail alerts";

    /** The default sound: an app sound (soundType 8). */
    public static final String DEFAULT_SOUND_NAME = "Mail Alert";
    public static final String DEFAULT_SOUND_FILE = "Alerts/Default/Mail_Alert.wav";
    public static final String DEFAULT_SOUND_PATH = DEFAULT_SOUND_FILE;
    public static final String DEFAULT_SOUND_URI = DEFAULT_SOUND_FILE;
    public static final String DEFAULT_ALERT_NAME = DEFAULT_SOUND_NAME;
    public static final String DEFAULT_ALERT_PATH = DEFAULT_SOUND_FILE;
    public static final int DEFAULT_ALERT_TYPE = 8;
    public static final int DEFAULT_POPUP_ID = 1;

    public static final UUID PEBBLE_APP_UUID = UUID.fromString("5f0c6a3e-8a41-4d0e-9b7c-2d1e6f3a9c41");

    public static final boolean IS_LITE = false;
    public static final boolean LITE_VERSION = IS_LITE;
    public static final boolean IS_PAID = true;
    public static final boolean LICENSE_CHECK = true;
    public static final boolean LIMITED = false;
    public static final boolean POPUP_LOCKED = false;
    public static final boolean locked = false;
    public static final boolean firstRun = false;
    public static final boolean premium = false;
    /** Builds the Play licence checker (LicenseChecker2). */
    public static final boolean adsEnabled = true;
    public static final boolean SMS_SUPPORTED = true;
    public static final boolean SMS_ENABLED = SMS_SUPPORTED;
    /** Read as "SMS alerts are on" (AlertDialog2, LicenseChecker2). */
    public static final boolean wakeLockHeld = SMS_ENABLED;
    public static final boolean TTS_ENABLED = true;
    public static final boolean SOUND_PROVIDER_ENABLED = true;
    public static final boolean syncEnabled = true;
    public static final boolean spamFilterEnabled = true;
    public static final boolean etsEnabled = true;
    public static final boolean needsWakeup = false;
    public static final boolean wearSupported = true;

    /** Version codes: installs older than DATA_VERSION get their database repaired. */
    public static final int DATA_VERSION = 1;
    /** Installs older than this keep every feature (none here). */
    public static final int buildNumber = 0;
    public static final int MAX_SDK_VERSION = 35;

    public static final String[] KNOWN_DEVICES = {};
    public static final String[] recipientList = {};

    public static final String base64PublicKey = "";
    public static final String osVersion = "";
    public static final byte[] secretKeyBytes = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

    public static final String multipleAccountsSku = "multiple_accounts";
    public static final String wearAppSku = "wear_app";
    public static final String textColorSku = "text_color";
    public static final String headerColorSku = "header_color";
    public static final String footerColorSku = "footer_color";
    public static final String footerOutlineSku = "footer_outline";
    public static final String materialFooterOutlineSku = "material_footer_outline";
    public static final String soundSku = "sound";
    public static final String vibrateSku = "vibrate";
    public static final String contactsSku = "contacts";
    public static final String blockerSku = "blocker";
    public static final String blacklistSku = "blacklist";
    public static final String unlimitedMessagesSku = "unlimited_messages";
    public static final String unlimitedAliasesSku = "unlimited_aliases";
    public static final String ttsSku = "tts";
    public static final String repositionSku = "reposition";
    public static final String languagesSku = "languages";
    public static final String whitelistSku = "whitelist";

    public static String getAppName() {
        return APP_NAME;
    }

    public static String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    }

    public static String getUpgradeUrl() {
        return "market://details?id=" + PACKAGE_NAME;
    }

    /** Whether a full version exists to upgrade to from a lite build. */
    public static boolean hasFullVersion() {
        return true;
    }
}
