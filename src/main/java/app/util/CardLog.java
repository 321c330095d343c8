/*
 * Wraps android.util.Log at error, info and warning levels under one fixed tag. Each call does
 * nothing when the enabled flag is false.
 */
package app.util;

import android.util.Log;

/**
 * Used to log many types of messages.
 */
public final class CardLog {

    /**
     * Starts true and is only read within this class.
     */
    private static boolean enabled = true;

    /**
     * The single log tag shared by every method here.
     */
    private static String tag = "DeckOfCards";

    public static void logError(final String message, final Throwable e) {
        if (enabled) {
            Log.e(tag, message, e);
        }
    }

    public static void logInfo(final String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void logWarning(final String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void logWarningWithThrowable(final String message, final Throwable throwable) {
        if (enabled) {
            Log.w(tag, message, throwable);
        }
    }

}
