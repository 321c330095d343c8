package core.mail.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.backup.AppConstants;

import com.pelvofen.mailapplib.service.MailAppServiceStarter;

/** Wakes the mail service now, as its alarm does: a scan plus a data usage update. */
public class StartupParts {
    public static void pingServer(Context context) {
        Intent intent = new Intent(AppConstants.ACTION_WAKE_UP);
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        context.sendBroadcast(intent);
    }
}
