package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.AlertEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the alert editor renames the alert and copies it to another profile. */
@RunWith(RobolectricTestRunner.class)
public class AlertEditFragmentTest {
    @Test
    public void renameAndCopyToOtherProfile() throws Exception {
        AlertScreens.provider();
        int home = profile("Home");
        int away = profile("Away");
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), home, 3, "invoice", 1, 0);
        String alertId = alert.getLastPathSegment();
        Bundle extras = new Bundle();
        extras.putInt("alert_id", Integer.parseInt(alertId));
        extras.putInt("profile_id", home);
        extras.putInt("is_default_alert", 0);
        extras.putInt("alert_type", 0);
        AlertEditActivity activity = AlertScreens.start(AlertEditActivity.class, extras);

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == ViewIds.alert_name) {
                list.performItemClick(row, i, 0);
            }
        }
        AlertScreens.type(activity, "alertName", ViewIds.edt, "Boss", ViewIds.btn_ok);
        assertEquals(1, AlertScreens.rows(ProviderUris.alertUri, "_id=? AND name='Boss'", alertId).getCount());

        AlertScreens.menu(activity, ViewIds.menu_copy);
        AlertScreens.tap(activity, "copy_move_dialog_tag", ViewIds.btn_copy);
        ListView profiles = AlertScreens.dialogView(activity, "profile_dialog_tag").findViewById(ViewIds.lst);
        for (int i = 0; i < profiles.getCount(); i++) {
            if (profiles.getItemIdAtPosition(i) == away) {
                profiles.performItemClick(null, i, away);
            }
        }
        AlertScreens.idle();
        // a copy: the alert stays in Home and a new one named Boss is in Away, with its trigger
        assertEquals(1, AlertScreens.rows(ProviderUris.alertUri, "profile_id=? AND name='Boss'", "" + home).getCount());
        assertEquals(1, AlertScreens.rows(ProviderUris.alertUri, "profile_id=? AND name='Boss'", "" + away).getCount());
        assertEquals(2, AlertScreens.rows(ProviderUris.triggerUri, "triggerValue='invoice'").getCount());
    }

    private static int profile(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ProviderUris.profileUri, values).getLastPathSegment());
    }
}
