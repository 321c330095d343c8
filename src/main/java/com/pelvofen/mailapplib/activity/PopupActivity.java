package com.pelvofen.mailapplib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.AppConstants;
import app.backup.ViewIds;
import app.notification.ActionMapper;
import app.notification.IntentActions;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

/**
 * Shows the mail or alert bundle MailActions sends (sender, subject, body, notification_info_id),
 * styled by the active popup row and placed by popup_position, with the popup_command1..3
 * buttons and the overflow commands; each command runs as the
 * notification's commands do (CommandReceiver), 10 closes. A popup broadcast replaces the content.
 */
public class PopupActivity extends AppCompatActivity {
    public static long lastShownTime;

    private Bundle extras;

    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        IntentFilter filter = new IntentFilter(AppConstants.ACTION_SHOW_POPUP);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(popupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(popupReceiver, filter);
        }
        show(getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(popupReceiver);
        super.onDestroy();
    }

    private void show(Bundle bundle) {
        extras = bundle == null ? new Bundle() : bundle;
        lastShownTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) findViewById(ViewIds.txt_sender)).setText(extras.getString("sender"));
        ((TextView) findViewById(ViewIds.txt_subject)).setText(extras.getString("subject"));
        ((TextView) findViewById(ViewIds.txt_preview)).setText(
                prefs.getBoolean("popup_show_email_body", false) ? extras.getString("body") : null);
        int position = prefs.getInt("popup_position", 4);
        getWindow().setGravity(new int[] {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM}[position / 3]
                | new int[] {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT}[position % 3]);
        try (Cursor c = getContentResolver().query(ProviderUris.popupUri, null, "_id=?",
                new String[] {Integer.toString(prefs.getInt("active_popup_id", 1))}, null)) {
            if (c != null && c.moveToFirst()) {
                style(ViewIds.txt_sender, c, "sender");
                style(ViewIds.txt_subject, c, "subject");
                style(ViewIds.txt_preview, c, "message");
                ((View) findViewById(ViewIds.txt_sender).getParent()).setBackgroundColor(
                        c.getInt(c.getColumnIndex("bg_color_start")));
            }
        }
        setButton(ViewIds.btn_one, prefs.getInt("popup_command1", 8));
        setButton(ViewIds.btn_two, prefs.getInt("popup_command2", 10));
        setButton(ViewIds.btn_three, prefs.getInt("popup_command3", 0));
    }

    /** Text colour and size of the active popup row's sender, subject or message columns. */
    private void style(int id, Cursor c, String part) {
        TextView view = findViewById(id);
        view.setTextColor(c.getInt(c.getColumnIndex(part + "_text_color")));
        view.setTextSize(c.getInt(c.getColumnIndex(part + "_text_size")));
    }

    private void setButton(int id, final int command) {
        Button button = findViewById(id);
        button.setText(ActionMapper.getShortCommand(command));
        button.setOnClickListener(v -> runCommand(command));
    }

    private void runCommand(int command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (command != 10) {
            final Intent intent = new Intent(IntentActions.getStatusCmdAction(this))
                    .putExtra("cmd_id", command)
                    .putExtra("notification_info_id", extras.getInt("notification_info_id", -1));
            final Context context = getApplicationContext();
            new Thread(() -> CommandReceiver.runCommand(context, intent)).start();
        }
        if (command == 10 || (command == 0 && prefs.getBoolean("popup_close_after_open", true))
                || ((command == 2 || command == 8) && prefs.getBoolean("popup_close_after_reply", true))) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int command = 0; command <= 11; command++) {
            if (ActionMapper.OverflowPrefs.isOverflowCommand(this, command)) {
                menu.add(0, command, 0, ActionMapper.getCommandLabel(command));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        runCommand(item.getItemId());
        return true;
    }
}
