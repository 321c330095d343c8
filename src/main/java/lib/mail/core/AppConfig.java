package lib.mail.core;

/** Mail screens of the full build. */
public final class AppConfig {
    public static final boolean composerEnabled = true;
    public static final boolean spamFolderPromptEnabled = true;
}
