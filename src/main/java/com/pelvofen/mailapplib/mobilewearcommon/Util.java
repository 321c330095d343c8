/*
 * Turns a comma-separated string of millisecond durations into a long array and plays it on the
 * device vibrator, falling back to one 300 ms pulse when parsing or playback throws.
 */
package com.pelvofen.mailapplib.mobilewearcommon;

import android.content.Context;
import android.os.Vibrator;

public class Util {
    public static void vibrate(Context context, String pattern, int repeat) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            vibrator.vibrate(patternToArray(pattern), repeat);
        } catch (Exception ex) {
            ex.printStackTrace();
            vibrator.vibrate(300L);
        }
    }

    public static long[] patternToArray(String pattern) {
        // Parts are not trimmed, so "0, 200" fails Long.parseLong and triggers the fallback.
        String[] patternNums = pattern.split(",");
        long[] patternNumsLong = new long[patternNums.length];
        int numIdx = 0;
        for (String num : patternNums) {
            patternNumsLong[numIdx++] = Long.parseLong(num);
        }
        return patternNumsLong;
    }
}
