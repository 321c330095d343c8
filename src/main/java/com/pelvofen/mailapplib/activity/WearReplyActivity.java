package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.backup.MailActions;

/** Phone side of the notification's reply action: sends the RemoteInput text as the reply. */
public class WearReplyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle results = RemoteInput.getResultsFromIntent(getIntent());
        final String infoId = Integer.toString(getIntent().getIntExtra("notification_info_id", -1));
        if (results != null && results.getCharSequence("extra_reply") != null) {
            final String text = results.getCharSequence("extra_reply").toString();
            new Thread(() -> MailActions.replyToNotification(getApplicationContext(), null, infoId, text)).start();
        }
        finish();
    }
}
