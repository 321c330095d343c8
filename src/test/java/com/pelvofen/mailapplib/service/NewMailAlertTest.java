package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import app.provider.ProviderUris;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J13: a new-mail alert speaks, vibrates its pattern and writes the history row. */
@RunWith(RobolectricTestRunner.class)
public class NewMailAlertTest {

    @Before
    @After
    public void freshSingletons() throws Exception {
        // Both managers keep the first context they get: start without an earlier test's, leave none (its volume) behind.
        for (Class<?> c : new Class<?>[] {SoundVibrateManager.class, EmailAlertManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void newMailSpeaksVibratesAndLogsHistory() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProviderUris.initUris();
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ContentResolver cr = ctx.getContentResolver();
        ContentValues vib = new ContentValues();
        vib.put("name", "test");
        vib.put("pattern", "0,200,100,200");
        vib.put("repeat_index", -1);
        Uri vibUri = cr.insert(ProviderUris.vibrateUri, vib);
        ContentValues row = new ContentValues();
        row.put("name", "Boss");
        row.put("soundType", 32);
        row.put("soundFile", "tts");
        row.put("vibrateId", vibUri.getLastPathSegment());
        row.put("ttsPreSender", "Mail from");
        Uri alertUri = cr.insert(ProviderUris.alertUri, row);
        ContentValues alert = new ContentValues();
        try (Cursor c = cr.query(ProviderUris.alertUri, null, "_id=?", new String[] {alertUri.getLastPathSegment()}, null)) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, alert);
        }

        EmailAlertManager.getInstance(ctx).notifyNewEmail("", "Boss", alert, 7, 0, "Alice",
                "alice@example.com", "Quarterly report", "Numbers attached", "Numbers attached",
                1, "INBOX", "<m1@example.com>", "Alice", null, false, "acc");

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Mail from Alice Quarterly report", shadowOf(tts).getLastSpokenText().trim().replaceAll("\\s+", " "));
        Vibrator vibrator = ctx.getSystemService(Vibrator.class);
        assertArrayEquals(new long[] {0, 200, 100, 200}, shadowOf(vibrator).getPattern());
        try (Cursor h = cr.query(ProviderUris.historyUri, null, null, null, null)) {
            h.moveToFirst();
            assertEquals("Quarterly report", h.getString(h.getColumnIndex("subject")));
        }
    }
}
