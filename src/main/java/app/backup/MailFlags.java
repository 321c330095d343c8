package app.backup;

/** Mail commands offered. */
public final class MailFlags {
    public static final boolean mailAlert = true;
}
