package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.backup.ViewIds;

import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;
import com.pelvofen.mailapplib.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24: the launcher's Settings page; its rows write their preference or open their screen or dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    static SettingsFragment openSettingsPage(FragmentActivity activity) {
        ViewPager pager = activity.findViewById(ViewIds.pgr);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        throw new AssertionError("no settings page");
    }

    @Test
    public void rowsWritePreferencesAndOpenScreens() throws Exception {
        AlertScreens.firstRunDone();
        // as the first run leaves it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_do_not_disturb", false).apply();
        MainActivity activity = AlertScreens.start(MainActivity.class, null);
        SettingsFragment settings = openSettingsPage(activity);

        Taps.tapRow(settings, ViewIds.vibrate_on_silent);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("vibrate_on_silent", true));

        Taps.tapRow(settings, ViewIds.advanced_settings);
        assertEquals(AdvancedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Taps.tapRow(settings, ViewIds.enable_do_not_disturb);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_do_not_disturb", false));
        Taps.tapRow(settings, ViewIds.time);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("timeDialog"));
    }

    @Test
    public void smsStaysOffWhenPermissionRefused() throws Exception {
        AlertScreens.firstRunDone();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sms", false).apply();
        MainActivity activity = AlertScreens.start(MainActivity.class, null);
        Taps.tapRow(openSettingsPage(activity), ViewIds.sms);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sms", true));
    }
}
