package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.customviews.ProfileRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the Alerts page adds and activates a profile and adds an e-mail alert through its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAlertsFragmentTest {
    @Test
    public void addsProfileAndEmailAlert() throws Exception {
        AlertScreens.provider();
        MainActivity activity = AlertScreens.start(MainActivity.class, null);

        AlertScreens.menu(activity, ViewIds.menu_add);
        AlertScreens.tap(activity, "dialog_profile", ViewIds.btn_profile);
        AlertScreens.type(activity, "dialog_add", ViewIds.edt, "Work", ViewIds.btn_ok);
        try (Cursor profile = AlertScreens.rows(ProviderUris.profileUri, "name=?", "Work")) {
            assertEquals(1, profile.getCount());
            profile.moveToFirst();
            String id = profile.getString(profile.getColumnIndex("_id"));
            // a new profile gets a default e-mail and SMS alert
            assertEquals(2, AlertScreens.rows(ProviderUris.alertUri, "profile_id=?", id).getCount());
            // a tap on its row activates it
            ListView list = null;
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (page instanceof ProfileAlertsFragment) {
                    list = ((ProfileAlertsFragment) page).getListView();
                }
            }
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row instanceof ProfileRow && ((TextView) row.findViewById(ViewIds.txt)).getText().toString().contains("Work")) {
                    list.performItemClick(row, i, 0);
                }
            }
            assertEquals(Integer.parseInt(id), PreferenceManager.getDefaultSharedPreferences(activity).getInt("active_profile_id", 0));
        }

        AlertScreens.menu(activity, ViewIds.menu_add);
        AlertScreens.tap(activity, "dialog_profile", ViewIds.btn_email);
        AlertScreens.tap(activity, "trigger_dialog_tag", ViewIds.btn_subject);
        AlertScreens.type(activity, "TEXT", ViewIds.edt, "invoice", ViewIds.btn_ok);
        try (Cursor trigger = AlertScreens.rows(ProviderUris.triggerUri, "triggerType=3 AND triggerValue=?", "invoice")) {
            assertEquals(1, trigger.getCount());
            trigger.moveToFirst();
            String alertId = trigger.getString(trigger.getColumnIndex("alert_id"));
            assertEquals(1, AlertScreens.rows(ProviderUris.alertUri, "_id=? AND messageType=0", alertId).getCount());
        }
    }
}
