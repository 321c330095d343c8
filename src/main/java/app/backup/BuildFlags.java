package app.backup;

/** Sound sources of the full build; no raw sound resources are packaged. */
public final class BuildFlags {
    public static final boolean ASSET_SOUNDS_ENABLED = true;
    public static final boolean CUSTOM_SOUNDS_ENABLED = true;
    public static final boolean DEVICE_SOUNDS_ENABLED = true;
    public static final boolean TTS_ENABLED = true;
    public static final boolean USE_APP_SOUND = true;
    public static final boolean USE_RAW_SOUNDS = false;
}
