package com.pelvofen.mailapplib.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.MailActions;

/** Quick reply: lists the canned replies; the chosen one is sent as the reply to notification_info_id. */
public class ReplyActivity extends AppCompatActivity {
    public static boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String infoId = Integer.toString(getIntent().getIntExtra("notification_info_id", -1));
        final String[] names = MailActions.getAccessoryActionNames(this);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            final Context context = getApplicationContext();
            final String text = MailActions.getCannedReplyText(context, names[position]);
            new Thread(() -> MailActions.replyToNotification(context, null, infoId, text)).start();
            finish();
        });
        setContentView(list);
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
