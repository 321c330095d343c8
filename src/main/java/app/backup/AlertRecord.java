package app.backup;

/**
 * A plain mutable holder. Unset fields keep Java defaults: 0 for numbers and null for senderName.
 */
public class AlertRecord {
    public int notificationId;
    public int alertId;
    public long interval;
    public long startTime;
    public int remainingCount;
    public long fireTime;
    public String senderName;
}
