package app.backup;

/** One sound/vibration/speech request as SoundVibrateManager plays it. */
public class AlertData {
    public static int enabled;
    public boolean overrideSilent;
    public int overrideVolume, volume, repeatCount, repeatInterval, soundType, vibrateOnSound, repeatIndex;
    public int ttsOn, ttsSpeed, ttsPauses, ttsPitch;
    public String soundFile, displayName, source, pattern;
    public long lastPlayed;
}
