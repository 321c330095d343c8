package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.TtsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: speech edits are written to the tts columns of the alert row. */
@RunWith(RobolectricTestRunner.class)
public class TtsFragmentTest {
    @Test
    public void editsWriteTtsColumns() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        Bundle extras = new Bundle();
        extras.putString("id", alert.getLastPathSegment());
        extras.putInt("alert_type", 0);
        TtsActivity activity = AlertScreens.start(TtsActivity.class, extras);

        ((EditText) activity.findViewById(ViewIds.edt_before)).setText("Attention");
        activity.findViewById(ViewIds.speed).performClick();
        AlertScreens.tap(activity, "tag_speed", ViewIds.btn_fast);

        try (Cursor row = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            row.moveToFirst();
            assertEquals("Attention", row.getString(row.getColumnIndex("ttsBefore")));
            assertEquals(1, row.getInt(row.getColumnIndex("ttsSpeed")));
        }
    }
}
