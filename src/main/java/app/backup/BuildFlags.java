package app.backup;

/** Sound sources of the full build; each app sound is packaged as a raw resource too. */
public final class BuildFlags {
    public static final boolean ASSET_SOUNDS_ENABLED = true;
    public static final boolean CUSTOM_SOUNDS_ENABLED = true;
    public static final boolean DEVICE_SOUNDS_ENABLED = true;
    public static final boolean TTS_ENABLED = true;
    public static final boolean USE_APP_SOUND = true;
    public static final boolean USE_RAW_SOUNDS = true;
}
