package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.MailActions;
import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.ChooseSoundActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J20: choosing a user sound writes it to the alert row only, and back returns it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSoundFragmentTest {
    @Test
    public void chooseUserSound() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        Uri other = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "other", 2, 0);
        Bundle extras = new Bundle();
        extras.putString("id", alert.getLastPathSegment());
        extras.putInt("alert_type", 0);
        File sound = new File(MailActions.LogDirs.getUserSoundDir(RuntimeEnvironment.getApplication()), "Ding.wav");
        sound.createNewFile();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ChooseSoundActivity activity = AlertScreens.start(ChooseSoundActivity.class, extras);

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(ViewIds.txt);
            if (name != null && "Ding.wav".contentEquals(name.getText())) {
                list.performItemClick(row, i, 0);
                break;
            }
        }
        try (Cursor row = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            row.moveToFirst();
            assertEquals(16, row.getInt(row.getColumnIndex("soundType")));
            assertEquals("Ding.wav", row.getString(row.getColumnIndex("displayName")));
            assertEquals(sound.getAbsolutePath(), row.getString(row.getColumnIndex("soundFile")));
        }
        assertEquals(0, AlertScreens.rows(ProviderUris.alertUri, "_id=? AND displayName='Ding.wav'",
                other.getLastPathSegment()).getCount());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
