package app.provider;

import android.content.Context;

import app.drawable.StringResources;

/** Short day names of a day mask (Monday 0x01 up to Sunday 0x40; 127 is every day). */
public class DayFormatter {
    private static final int[] DAYS = {StringResources.mon, StringResources.tue, StringResources.wed,
            StringResources.thu, StringResources.fri, StringResources.sat, StringResources.sun};

    public static String format(Context context, int days) {
        if ((days & 0x7F) == 0x7F) {
            return context.getString(StringResources.every_day);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < DAYS.length; i++) {
            if ((days & (1 << i)) != 0) {
                text.append(text.length() > 0 ? ", " : "").append(context.getString(DAYS[i]));
            }
        }
        return text.toString();
    }
}
