package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.service.MailAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J21: speech edits are written to the tts columns of the alert row; preview speaks through the service. */
@RunWith(RobolectricTestRunner.class)
public class TtsFragmentTest {
    @Test
    public void editsWriteTtsColumns() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        Bundle extras = new Bundle();
        extras.putString("id", alert.getLastPathSegment());
        extras.putInt("alert_type", 0);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MailAppService.class),
                Robolectric.buildService(MailAppService.class).get().onBind(null));
        TtsActivity activity = AlertScreens.start(TtsActivity.class, extras);

        ((EditText) activity.findViewById(ViewIds.edt_before)).setText("Attention");
        activity.findViewById(ViewIds.speed).performClick();
        AlertScreens.tap(activity, "tag_speed", ViewIds.btn_fast);

        AlertScreens.menu(activity, ViewIds.menu_preview);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AlertScreens.idle();
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Attention"));
        try (Cursor row = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            row.moveToFirst();
            assertEquals("Attention", row.getString(row.getColumnIndex("ttsBefore")));
            assertEquals(1, row.getInt(row.getColumnIndex("ttsSpeed")));
        }
    }
}
