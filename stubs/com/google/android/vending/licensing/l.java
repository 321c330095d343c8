/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (com.google.android.vending.licensing,
 * not served): keeps the licence server's last answer, obfuscated, in the app's preferences and
 * allows access only after a LICENSED answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class l {
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;
    private static final String KEY = "lastResponse";
    private final SharedPreferences prefs;
    private final a_2 obfuscator;

    public l(Context context, a_2 obfuscator) {
        this.prefs = context.getSharedPreferences("com.google.android.vending.licensing.ServerManagedPolicy", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    public void processServerResponse(int response) {
        prefs.edit().putString(KEY, obfuscator.obfuscate(Integer.toString(response), KEY)).commit();
    }

    public boolean allowAccess() {
        String stored = prefs.getString(KEY, null);
        return stored != null && Integer.toString(LICENSED).equals(obfuscator.unobfuscate(stored, KEY));
    }
}
