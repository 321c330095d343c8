package app.backup;

import com.pelvofen.mailapplib.R;

/** Plurals ids, as aapt numbers them. */
public final class PluralIds {
    public static final int accounts = R.plurals.accounts;
    public static final int alerts = R.plurals.alerts;
    public static final int num_selected = R.plurals.num_selected;
    public static final int secs = R.plurals.secs;
    public static final int secs_float = R.plurals.secs_float;
}
