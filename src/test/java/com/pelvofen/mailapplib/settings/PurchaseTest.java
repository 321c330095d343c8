package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import app.backup.LicenseChecker;
import app.backup.ViewIds;
import c.e.a.errors.BillingHelper;

import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;
import com.pelvofen.mailapplib.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5: a gated feature (wear-only) shows the purchase prompt; after the test records the purchase, buying it opens the feature. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @After
    public void forgetPurchase() {
        BillingHelper.clearPurchases();
    }

    @Test
    public void wearOnlyIsSoldThenOpens() throws Exception {
        AlertScreens.firstRunDone(); // its setup writes enable_watch_app = false
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("enable_watch_app", true).apply();
        MainActivity main = AlertScreens.start(MainActivity.class, null);
        SettingsFragment settings = SettingsPageTest.openSettingsPage(main);

        Taps.tapRow(settings, ViewIds.wear_only);
        assertFalse(prefs.getBoolean("master_switch", false));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent products = shadowOf(main).getNextStartedActivity();
        assertEquals(ApActivity.class.getName(), products.getComponent().getClassName());

        ApActivity store = AlertScreens.start(ApActivity.class, products.getExtras());
        ListView list = (ListView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
        int wear = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(LicenseChecker.wearAppSku)) {
                wear = i;
            }
        }
        list.performItemClick(null, wear, wear);
        assertFalse(prefs.contains("widget_bg_color"));   // unpaid: the store refuses

        BillingHelper.recordPurchase(LicenseChecker.wearAppSku);
        list.performItemClick(null, wear, wear);
        shadowOf(Looper.getMainLooper()).idle();

        Taps.tapRow(settings, ViewIds.wear_only);
        assertTrue(prefs.getBoolean("master_switch", false));
    }
}
