/*
 * Runs a watch screen whose buttons send numbered commands to WearAppSendService, and keeps two
 * button labels in step with the "enabled" and "snooze" shared preferences. Each button handler
 * shows a toast, then calls doCommand, which starts the service with an action name and a "cmd_id"
 * extra. A preference listener is registered in onCreate and unregistered in onDestroy; it
 * refreshes a label when either key changes. On creation the activity also sends a resync-prefs
 * command with cmd_id 15.
 */
package com.pelvofen.mailappwearlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelvofen.mailapplib.mobilewearcommon.Extras;

public class WearableActivity extends AppCompatActivity {

    /**
     * Log tag taken from the class's canonical name.
     */
    private static final String TAG = WearableActivity.class.getCanonicalName();

    /**
     * Default shared preferences, assigned in onCreate; the update methods and handlers read it,
     * so they can only run after that.
     */
    private SharedPreferences mPrefs;
    /**
     * Held in a field so the same instance that is registered in onCreate is the one unregistered
     * in onDestroy.
     */
    private final PrefsListener mPrefsListener = new PrefsListener();
    private Button mEnabled;
    private Button mSnooze;

    private void updateEnabled() {
        // A missing key counts as enabled, so the label reads "Disable" before any value is
        // stored.
        boolean isEnabled = mPrefs.getBoolean("enabled", true);
        String title = (isEnabled ? "Disable" : "Enable");
        mEnabled.setText(title);
    }

    private void updateSnooze() {
        // A missing "snooze" value reads as 0, so now minus 0 is far over 15 minutes and the label
        // shows "Snooze".
        boolean isSnoozed = isSnoozed(this, mPrefs.getLong("snooze", 0L));
        String title = (isSnoozed ? "Stop Snooze" : "Snooze");
        mSnooze.setText(title);
    }

    /**
     * the given time_ms is when the snooze started; it lasts 15 minutes.
     */
    private static boolean isSnoozed(final Context context, final long untilTime_ms) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: a start of 1,000,000 ms and a now of 1,600,000 ms differ by 600,000, which is
        // under 900,000, so snoozed; at 1,900,000 the difference is 900,000, not less, so the
        // snooze has ended.
        long now = System.currentTimeMillis();
        // check if less than 15 minutes have passed since the snooze started
        return (now - untilTime_ms) < 15 * 60 * 1000; /* minutes * seconds * msecs per sec */
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why it sits here; Android rejects window
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_wearable);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the labels are first set, so later preference changes also reach them.
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);

        Button syncButton = (Button) findViewById(R.id.btn_sync);
        if (syncButton != null) {
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSync();
                }
            });
        }

        mEnabled = (Button) findViewById ( R.id.btn_enable);
        if (mEnabled != null) {
            mEnabled.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) { handleEnable(); }
            });
        }
        // Sets the label from the stored value now rather than waiting for a change.
        updateEnabled();

        mSnooze = (Button) findViewById (R.id.btn_snooze);
        if (mSnooze != null) {
            mSnooze.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSnooze();
                }
            });
        }
        updateSnooze();

        View redeliver = findViewById ( R.id.btn_redeliver );
        if (redeliver != null) {
            redeliver.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) { handleRedeliver(); }
            });
        }

        View redeliver5 = findViewById ( R.id.btn_redeliver_5 );
        if (redeliver5 != null) {
            redeliver5.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) { handleRedeliver5(); }
            });
        }

        // Sent on every creation of the activity; any change to "enabled" or "snooze" it leads to
        // reaches the labels through the listener.
        resyncPrefs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private void resyncPrefs() {
        Context context = getApplicationContext();
        String wakeUpAction = Extras.CommandReceiver.ACTION_RESYNC_PREFS(context);
        Intent wakeUpIntent = new Intent (wakeUpAction);
        // The explicit component directs the intent to WearAppSendService in this app, whatever
        // the action string is.
        wakeUpIntent.setComponent(new ComponentName(context, WearAppSendService.class));
        wakeUpIntent.putExtra ("cmd_id", 15);
        context.startService(wakeUpIntent);
    }

    private void handleSync() {
        Toast.makeText(this, "Checking for mail...", Toast.LENGTH_SHORT).show();
        doCommand(16, Extras.CommandReceiver.ACTION_CMD_SNOOZE(getApplicationContext()));
    }

    private void handleEnable() {
        // The toast uses the value from before the command; the label changes only when the
        // preference itself changes.
        if (mPrefs.getBoolean("enabled", true)) {
            Toast.makeText(this, "Disabling Notifications", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText ( this, "Enabling Notifications", Toast.LENGTH_SHORT).show();
        }
        doCommand (17, Extras.CommandReceiver.ACTION_CMD_ENABLED(getApplicationContext()));
    }

    private void handleSnooze() {
        if (isSnoozed(this, mPrefs.getLong("snooze", 0L))) {
            Toast.makeText(this, "Disabling Snooze", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Snoozing for 15 minutes", Toast.LENGTH_SHORT).show();
        }
        doCommand (12, Extras.CommandReceiver.ACTION_CMD_SNOOZE(getApplicationContext()));
    }

    private void handleRedeliver() {
        Toast.makeText(this, "Resent last notification", Toast.LENGTH_SHORT).show();
        doCommand (13, Extras.CommandReceiver.ACTION_CMD_REDELIVER(getApplicationContext()));
    }

    private void handleRedeliver5() {
        Toast.makeText(this, "Resent last 5 notifications", Toast.LENGTH_SHORT).show();
        doCommand (14, Extras.CommandReceiver.ACTION_CMD_SNOOZE(getApplicationContext()));
    }

    /**
     * Every button handler ends here and differs only in the id and action it passes; the service
     * is started with the application context, not the activity.
     */
    private void doCommand (final int cmdID, final String commandName) {
        Context context = getApplicationContext();
        Log.i ( TAG, "onReceive: Command received on watch" );
        Intent wakeUpIntent = new Intent( commandName );
        wakeUpIntent.setComponent(new ComponentName(context, WearAppSendService.class));
        wakeUpIntent.putExtra ("cmd_id", cmdID);
        context.startService(wakeUpIntent);
    }

    private class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys other than these two are ignored.
            if (key.equals("enabled")) {
                updateEnabled();
            } else if (key.equals("snooze")) {
                updateSnooze();
            }
        }
    }
}
