package app.backup;

/** Settings rows shown in the full build. */
public final class FeatureFlags {
    public static final boolean archiveFolderEnabled = true;
    public static final boolean bothEnabled = true;
    public static final boolean customVibrations = true;
    public static final boolean exchangeEnabled = true;
    public static final boolean iconEnabled = true;
    public static final boolean ledEnabled = true;
    public static final boolean messageBodyEnabled = true;
    public static final boolean numberEnabled = true;
    public static final boolean popupEnabled = true;
    public static final boolean popupNotificationsEnabled = true;
    public static final boolean previewEnabled = true;
    public static final boolean priorityEnabled = true;
    public static final boolean secondaryClientEnabled = true;
    public static final boolean showAccessory = true;
    public static final boolean showAlertDuringCall = true;
    public static final boolean showAudioStream = true;
    public static final boolean showCommandNotes = true;
    public static final boolean showDelay = true;
    public static final boolean showDozeControls = true;
    public static final boolean showGcmTrial = true;
    public static final boolean showIgnoreReadEmails = true;
    public static final boolean showOptimizeEngine = true;
    public static final boolean showWatchApp = true;
    public static final boolean soundEnabled = true;
    public static final boolean spamFolderEnabled = true;
    public static final boolean statusBarEnabled = true;
    public static final boolean statusCommandsEnabled = true;
    public static final boolean summaryCommandsEnabled = true;
    public static final boolean summaryEnabled = true;
    public static final boolean vibrationEnabled = true;
    public static final boolean visibilityEnabled = true;
}
