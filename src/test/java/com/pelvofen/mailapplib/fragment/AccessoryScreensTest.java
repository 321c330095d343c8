package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J32: the old-smartwatches screen and the accessory settings screen write their preferences. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryScreensTest {

    @Test
    public void accessoryScreensWriteTheirPreferences() throws Exception {
        AlertScreens.provider();
        FragmentActivity old = AlertScreens.start(OldSmartwatchesActivity.class, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(old);

        PopupSettingsFragmentTest.tapRow(old, ViewIds.accessory);
        assertTrue(prefs.getBoolean("show_accessory", false));
        PopupSettingsFragmentTest.tapRow(old, ViewIds.master_switch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertScreens.idle();
        assertTrue(prefs.getBoolean("master_switch", false));
        PopupSettingsFragmentTest.tapRow(old, ViewIds.configure_accessories);
        Intent next = shadowOf(old).getNextStartedActivity();
        assertEquals(ConfigureAccessoriesActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity screen = AlertScreens.start(ConfigureAccessoriesActivity.class, next.getExtras());
        PopupSettingsFragmentTest.tapRow(screen, ViewIds.accessory);
        ListView devices = AlertScreens.dialogView(screen, "DIALOG_TAG_accessory").findViewById(ViewIds.lst);
        for (int i = 0; i < devices.getCount(); i++) {
            if (((ProviderUris.WearableDevices.WearableDevice) devices.getItemAtPosition(i)).deviceId == 3) {
                devices.performItemClick(null, i, i);
            }
        }
        AlertScreens.idle();
        assertEquals(3, prefs.getInt("current_accessory", -1));

        PopupSettingsFragmentTest.tapRow(screen, ViewIds.pebble_vibration_pattern);
        AlertScreens.tap(screen, "dialog_pebble_vibration", ViewIds.btn_long);
        assertEquals(1, prefs.getInt("accessory_pebble_vibration_pattern", 0));
        PopupSettingsFragmentTest.tapRow(screen, ViewIds.to);
        assertTrue(prefs.getBoolean("to", false));
    }
}
