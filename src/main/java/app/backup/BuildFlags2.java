package app.backup;

/** Transfer screen parts. */
public final class BuildFlags2 {
    public static final boolean WHITELIST_ENABLED = true;
}
