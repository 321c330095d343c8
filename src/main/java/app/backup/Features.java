package app.backup;

/** Menu items of the full build. */
public final class Features {
    public static final boolean helpEnabled = true;
    public static final boolean iapEnabled = true;
    public static final boolean releaseNotesEnabled = true;
    public static final boolean shareEnabled = true;
}
