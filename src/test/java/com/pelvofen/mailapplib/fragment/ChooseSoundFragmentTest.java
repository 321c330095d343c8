package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.MailActions;
import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.RecordSoundActivity;
import com.pelvofen.mailapplib.service.MailAppService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J20: choosing a user sound writes it to the alert row only, back returns it; the recorder returns a new sound. */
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
        // the preview plays through MailAppService's player binder
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MailAppService.class),
                Robolectric.buildService(MailAppService.class).get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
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

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordSoundActivity recorder = AlertScreens.start(RecordSoundActivity.class, null);
        View record = ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0);
        record.performClick();
        record.performClick();
        Intent result = shadowOf(recorder).getResultIntent();
        assertEquals(sound.getParent(), new File(result.getStringExtra("path")).getParent());
        assertEquals(result.getStringExtra("display_name"), new File(result.getStringExtra("path")).getName().replace(".m4a", "").replace('_', ' '));
    }
}
