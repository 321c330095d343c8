package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import app.backup.ViewIds;
import app.logging.Logger;

import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J28: LogActivity shows the logged lines, live ones too, and the menu's Clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
    @Test
    public void linesShownThenCleared() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Logger.init(RuntimeEnvironment.getApplication());
        Logger.info("test", "first line");
        LogActivity activity = AlertScreens.start(LogActivity.class, null);
        ListFragment log = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f");
        shadowOf(Looper.getMainLooper()).idle();
        Logger.info("test", "live line");
        ListAdapter rows = log.getListAdapter();
        int live = -1, first = -1; // other threads may log too: find the two lines, newest on top
        for (int i = rows.getCount() - 1; i >= 0; i--) {
            live = rows.getItem(i).toString().endsWith("live line") ? i : live;
            first = rows.getItem(i).toString().endsWith("first line") ? i : first;
        }
        assertTrue(rows.getCount() + " rows: " + rows.getItem(0), live >= 0 && live < first);

        shadowOf(activity).clickMenuItem(ViewIds.menu_clear);
        assertEquals(0, rows.getCount());
    }

    /** The mailed log file goes out as a content URI that the mail app can read (a file URI fails from Android 7). */
    @Test
    public void logFileIsMailedThroughTheFileProvider() throws Exception {
        java.lang.reflect.Field initialized = Logger.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false); // the log folder of this test's application, not an earlier one's
        Logger.init(RuntimeEnvironment.getApplication());
        File log = new File(Logger.getLogFilePath());
        Files.write(log.toPath(), "a logged line".getBytes());
        LogActivity activity = AlertScreens.start(LogActivity.class, null);
        shadowOf(activity).clickMenuItem(ViewIds.menu_email);

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(stream, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("log.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
