package com.pelvofen.mailapplib.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.backup.MailActions;
import app.ui.dialog.CannedDialog;

/** Quick reply: lists the preset messages (CannedDialog); the chosen one is sent as the reply to notification_info_id. */
public class ReplyActivity extends AppCompatActivity implements CannedDialog.CannedListener {
    public static boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CannedDialog.newInstance(this).show(getSupportFragmentManager(), "canned");
        }
    }

    @Override
    public void onCannedSelected(DialogFragment dialog, String text) {
        final String infoId = Integer.toString(getIntent().getIntExtra("notification_info_id", -1));
        final Context context = getApplicationContext();
        new Thread(() -> MailActions.replyToNotification(context, null, infoId, text)).start();
        finish();
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }
}
