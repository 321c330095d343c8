package com.example.app;

/** Commands offered in the command dialog. */
public final class Flags {
    public static final boolean deleteAllEnabled = true;
    public static final boolean deleteEnabled = true;
}
