package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import app.backup.ViewIds;
import app.logging.Logger;

import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;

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
}
