package app.backup;

/** Argument keys; the popup list hands the popup id to the editor under one key. */
public final class IntentExtras {
    public static final String EXTRA_ID = "popup_id";
    public static final String NOTE_ID = EXTRA_ID;
}
