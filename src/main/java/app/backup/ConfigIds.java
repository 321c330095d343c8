/*
 * Holds ids for five config resources; account_type is a compile-time constant, while the four set
 * in the static block are not.
 */
package app.backup;

public final class ConfigIds {
    public static final int account_type=0x7f030000;
    public static final int check_interval;
    public static final int idle_retry;
    public static final int legal;
    public static final int videos;

    static {
        check_interval=0x7f030001;
        idle_retry=0x7f030002;
        legal=0x7f030003;
        videos=0x7f030004;
    }
}
