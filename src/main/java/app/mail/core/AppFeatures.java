package app.mail.core;

/** Settings rows of the full build. */
public final class AppFeatures {
    public static final boolean ALERTS_ENABLED_ROW = true;
}
