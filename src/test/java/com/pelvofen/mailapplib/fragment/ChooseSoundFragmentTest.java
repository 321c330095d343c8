package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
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
import com.pelvofen.mailapplib.service.EmailAlertManager;
import com.pelvofen.mailapplib.service.MailAppService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * J20: choosing a user sound writes it to the alert row only, back returns it; the recorder returns a new sound.
 * The app sounds list by folder and play their raw resource; an imported sound is kept as its copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseSoundFragmentTest {
    private final List<DataSource> played = new ArrayList<>();

    @Before
    @After
    public void freshSingletons() throws Exception {
        // The managers keep the first context they get (the preview's service, an earlier test's): none is kept.
        new com.pelvofen.mailapplib.service.NewMailAlertTest().freshSingletons();
    }

    /** Opens the sound chooser of the alert; previews play through MailAppService's player binder. */
    private ChooseSoundActivity chooser(Uri alert) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("id", alert.getLastPathSegment());
        extras.putInt("alert_type", 0);
        extras.putString("vibrate_id", "1");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MailAppService.class),
                Robolectric.buildService(MailAppService.class).get().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return AlertScreens.start(ChooseSoundActivity.class, extras);
    }

    /** The text of each row (section header or sound), null for a spacer. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(ViewIds.txt) != null ? row.findViewById(ViewIds.txt) : row.findViewById(ViewIds.txt_title);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    private static View tap(ListView list, String name) {
        int i = rows(list).indexOf(name);
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, 0);
        AlertScreens.idle();
        return row;
    }

    /** Taps the item of the action mode's bar shown over the screen. */
    private static boolean tapActionItem(View view, int id) {
        if (view instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapActionItem(((ViewGroup) view).getChildAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chooseUserSound() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        Uri other = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "other", 2, 0);
        File sound = new File(MailActions.LogDirs.getUserSoundDir(RuntimeEnvironment.getApplication()), "Ding.wav");
        sound.createNewFile();
        ChooseSoundActivity activity = chooser(alert);

        tap(activity.findViewById(android.R.id.list), "Ding.wav");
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

    @Test
    public void appSoundSectionsListEachFoldersSounds() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        List<String> rows = rows(chooser(alert).findViewById(android.R.id.list));

        rows.removeIf(text -> text == null);
        int first = rows.indexOf("Default");
        assertEquals(List.of("Default", "Mail Alert", "Beeps", "Double Beep", "Bells", "Bell", "Chimes", "Chime",
                "Clicks", "Click", "Alarms", "Alarm"), rows.subList(first, first + 12));
    }

    @Test
    public void bellPlaysItsRawSoundInPreviewAndOnNewMail() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(ctx, 1, 3, "invoice", 1, 0);
        ListView list = chooser(alert).findViewById(android.R.id.list);
        Uri bell = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/raw_bell");

        tap(list, "Bell");
        assertEquals(DataSource.toDataSource(ctx, bell), played.get(played.size() - 1));
        assertTrue(ctx.getContentResolver().openInputStream(bell).read() >= 0);

        played.clear();
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ContentValues row = new ContentValues();
        try (Cursor c = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        EmailAlertManager.getInstance(ctx).notifyNewEmail("", "invoice", row, 7, 0, "Alice",
                "alice@example.com", "Invoice", "Due", "Due", 1, "INBOX", "<m1@example.com>", "Alice", null, false, "acc");
        assertEquals(List.of(DataSource.toDataSource(ctx, bell)), played);
    }

    @Test
    public void importedSoundIsKeptAsItsCopy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(ctx, 1, 3, "invoice", 1, 0);
        File original = new File(ctx.getFilesDir(), "Download/Tone.wav");
        original.getParentFile().mkdirs();
        original.createNewFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChooseSoundActivity activity = chooser(alert);
        ListView list = activity.findViewById(android.R.id.list);

        tap(list, activity.getString(app.drawable.StringResources.add_my_own));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(original)));
        AlertScreens.idle();
        View row = tap(list, "Tone");
        File copy = new File(MailActions.LogDirs.getUserSoundDir(ctx), "Tone.wav");
        try (Cursor c = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            c.moveToFirst();
            assertEquals(copy.getPath(), c.getString(c.getColumnIndex("soundFile")));
        }

        list.getOnItemLongClickListener().onItemLongClick(list, row, rows(list).indexOf("Tone"), 0);
        assertTrue(tapActionItem(activity.getWindow().getDecorView(), ViewIds.menu_delete));
        assertTrue(original.exists());
        assertFalse(copy.exists());
    }
}
