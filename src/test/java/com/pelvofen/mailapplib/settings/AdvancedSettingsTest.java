package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import app.backup.ViewIds;

import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: AdvancedActivity's rows: a toggle writes its preference, the interval dialog stores its choice. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    @Test
    public void toggleAndIntervalDialog() throws Exception {
        AdvancedActivity activity = AlertScreens.start(AdvancedActivity.class, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ListFragment advanced = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f");

        Taps.tapRow(advanced, ViewIds.ignore_read_emails);
        assertFalse(prefs.getBoolean("ignore_read_emails", true));

        Taps.tapRow(advanced, ViewIds.idle_check_interval);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("idle_retry_dialog");
        ListView intervals = dialog.getDialog().findViewById(ViewIds.lst);
        intervals.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, prefs.getInt("idle_retry", 0));
        TextView preview = advanced.getListView().findViewById(ViewIds.idle_check_interval).findViewById(ViewIds.txt_preview);
        assertEquals("1 min", preview.getText().toString());
    }
}
