/*
 * Builds the command intent action string from the app's package name.
 */
package app.notification;

import android.content.Context;

public class CommandIntents {

    public static final String getCmdAction(Context c) {
        return c.getPackageName() + ".intent.action.cmd";
    }
}
