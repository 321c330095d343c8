package app.backup;

/**
 * A plain mutable holder. Unset fields keep Java defaults: 0 for numbers and null for label.
 */
public class AlertRecord {
    public int index;
    public int flags;
    public long duration;
    public long timestamp;
    public int mode;
    public int count;
    public String label;
}
