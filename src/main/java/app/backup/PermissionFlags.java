package app.backup;

/** Permissions the app asks for. */
public final class PermissionFlags {
    public static final boolean PHONE_STATE_ENABLED = true;
}
