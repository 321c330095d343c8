package common.text;

/** Turns a sound file name into the name shown in the sound list. */
public class DisplayNames {
    public static String fromFileName(String name) {
        return name.replace('_', ' ').trim();
    }
}
