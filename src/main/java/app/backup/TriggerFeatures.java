package app.backup;

/** Trigger kinds offered in the trigger dialog. */
public final class TriggerFeatures {
    public static final boolean accountEnabled = true;
    public static final boolean customEnabled = true;
    public static final boolean domainEnabled = true;
    public static final boolean favoriteContactEnabled = true;
    public static final boolean priorityEnabled = true;
    public static final boolean recipientEnabled = true;
    public static final boolean senderContactEnabled = true;
}
