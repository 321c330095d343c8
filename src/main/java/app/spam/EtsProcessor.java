package app.spam;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.backup.MailActions;

/** Email-to-SMS: a subject "<prefix>:<number> ..." sends the mail body to that number as an SMS. */
public class EtsProcessor {
    private final Context context;

    public EtsProcessor(Context context) {
        this.context = context;
    }

    public void process(String subject, String body) {
        String keyword = PreferenceManager.getDefaultSharedPreferences(context).getString("prefix", "ets") + ":";
        int start = subject.toLowerCase().indexOf(keyword);
        if (start < 0) {
            return;
        }
        String number = subject.substring(start + keyword.length()).trim().split("\\s+")[0];
        if (!TextUtils.isEmpty(number)) {
            MailActions.sendSms(context, number, body);
        }
    }
}
