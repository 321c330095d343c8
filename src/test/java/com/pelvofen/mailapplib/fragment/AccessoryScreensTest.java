package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.backup.LicenseChecker;
import app.backup.ViewIds;
import app.drawable.StringResources;
import app.provider.ProviderUris;
import c.e.a.errors.BillingHelper;

import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.service.AlertManager;
import com.pelvofen.mailapplib.service.account.AccountThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J32: the old-smartwatches screen and the accessory settings screen write their preferences. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryScreensTest {
    @Before
    @After
    public void freshState() throws Exception {
        BillingHelper.clearPurchases();
        // the alert managers keep the Context of the test that made them: start without an earlier test's, leave none
        for (String name : new String[]{"EmailAlertManager", "SoundVibrateManager"}) {
            java.lang.reflect.Field f = Class.forName("com.pelvofen.mailapplib.service." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void masterSwitchRowShowsOnceHoweverOftenTheListDraws() throws Exception {
        AlertScreens.provider();
        FragmentActivity old = AlertScreens.start(OldSmartwatchesActivity.class, null);
        ListView list = ((androidx.fragment.app.ListFragment) old.getSupportFragmentManager().findFragmentByTag("f")).getListView();
        int count = list.getAdapter().getCount();
        for (int pass = 0; pass < 2; pass++) {
            int switches = 0;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getView(i, null, list).getId() == ViewIds.master_switch) {
                    switches++;
                }
            }
            assertEquals(1, switches);
        }
        assertEquals(count, list.getAdapter().getCount());
    }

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

        PopupSettingsFragmentTest.tapRow(screen, ViewIds.to);
        assertTrue(prefs.getBoolean("to", false));
    }

    /** Issue 19: Settings -> Personalize cards has the watch vibration row: sold unpaid, then its choice reaches the next watch alert. */
    @Test
    public void watchVibrationIsSoldThenReachesTheWatch() throws Exception {
        AlertScreens.provider();
        AlertScreens.firstRunDone();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_watch_app", true).putBoolean("show_accessory", true).commit();
        MainActivity main = AlertScreens.start(MainActivity.class, null);
        ((ViewPager) main.findViewById(ViewIds.pgr)).setCurrentItem(2);
        AlertScreens.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                ListView list = ((SettingsFragment) f).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (row.getId() == ViewIds.personalize_cards) {
                        list.performItemClick(row, i, i);
                    }
                }
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        FragmentActivity cards = AlertScreens.start(ConfigureAccessoriesActivity.class, next.getExtras());

        PopupSettingsFragmentTest.tapRow(cards, ViewIds.vibrate);
        assertNull(shadowOf(cards).getNextStartedActivity());
        assertEquals(app.getString(StringResources.products),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        BillingHelper.recordPurchase(LicenseChecker.vibrateSku);
        new LicenseChecker(cards).initBilling();
        PopupSettingsFragmentTest.tapRow(cards, ViewIds.vibrate);
        Intent chooser = shadowOf(cards).getNextStartedActivity();
        assertEquals(1, chooser.getIntExtra("vibration_type", 0));
        ChooseVibrationActivity picker = AlertScreens.start(ChooseVibrationActivity.class, chooser.getExtras());
        ListView patterns = picker.findViewById(android.R.id.list);
        for (int i = 0; i < patterns.getCount(); i++) {
            View row = patterns.getAdapter().getView(i, null, patterns);
            TextView name = row.findViewById(ViewIds.txt);
            if (name != null && "Short".contentEquals(name.getText())) {
                patterns.performItemClick(row, i, 0);
            }
        }

        AlertManager alerts = new AlertManager(app, new Handler(Looper.getMainLooper()), "", 0);
        alerts.scanAlerts(new AccountThread.MessageMatch(app, 0, 1, "Test", "INBOX", "1", "Ann", "ann@example.com",
                "Lunch", "Body of Lunch", null, null));
        alerts.closeCursor();
        String sent = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (WearAppSendService.class.getName().equals(started.getComponent().getClassName())) {
                sent = started.getStringExtra("vibrate_pattern");
            }
        }
        assertEquals("0,300", sent); // the pattern of "Short" goes to the watch with the alert
    }
}
