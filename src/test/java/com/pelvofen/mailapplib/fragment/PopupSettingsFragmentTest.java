package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.backup.ViewIds;
import app.provider.AlertProvider;

import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J26: rows of the notification and popup settings screen write their preferences. */
@RunWith(RobolectricTestRunner.class)
public class PopupSettingsFragmentTest {

    /** Taps the list row whose view has this id, as a user would. */
    static void tapRow(FragmentActivity activity, int id) {
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f");
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            if (row != null && row.getId() == id) {
                list.performItemClick(row, i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void ledAndAnimationRowsWriteTheirPreferences() throws Exception {
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        FragmentActivity activity = AlertScreens.start(ConfigureNotificationsActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        tapRow(activity, ViewIds.led);
        assertTrue(prefs.getBoolean("led", false));

        tapRow(activity, ViewIds.popup_animation_open);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_popup_animation_open");
        dialog.getDialog().findViewById(ViewIds.btn_slide_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("popup_animation_open", 0));
    }
}
