package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.backup.AppConstants;
import app.backup.IntentExtras;
import app.backup.LicenseChecker;
import app.backup.ViewIds;
import app.provider.AlertProvider;
import app.provider.ProviderUris;
import c.e.a.errors.BillingHelper;

import com.pelvofen.mailapplib.activity.PopupBlockerActivity;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

/** J27: choose the active popup style, save a style in the editor, block an app's popups. */
@RunWith(RobolectricTestRunner.class)
public class PopupStylesTest {

    /** Lets the loaders' and tasks' background threads finish and runs their results. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static ListView list(FragmentActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("f").getView().findViewById(android.R.id.list);
    }

    @After
    public void forgetPurchase() {
        BillingHelper.clearPurchases();
    }

    @Test
    public void chooseStyleThenEditAndSaveIt() throws Exception {
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        FragmentActivity activity = AlertScreens.start(PopupListActivity.class, null);
        settle();
        ListView list = list(activity);
        // position 0 is the header spacer; position 2 is the second style
        View row = list.getAdapter().getView(2, null, list);
        row.findViewById(ViewIds.rbn).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int chosen = prefs.getInt("active_popup_id", 0);
        assertEquals(2, chosen);

        list.performItemClick(row, 2, 2);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("2", editor.getStringExtra(IntentExtras.EXTRA_ID));

        FragmentActivity editorActivity = AlertScreens.start(PopupEditorActivity.class, editor.getExtras());
        settle();
        PopupSettingsFragmentTest.tapRow(editorActivity, ViewIds.button_style);
        DialogFragment dialog = (DialogFragment) editorActivity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_button_style");
        dialog.getDialog().findViewById(ViewIds.btn_minimal).performClick();
        shadowOf(editorActivity).clickMenuItem(ViewIds.menu_save);

        Cursor c = editorActivity.getContentResolver().query(ProviderUris.popupUri, null, "_id=?", new String[]{"2"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("button_style")));
        c.close();
        assertTrue(editorActivity.isFinishing());
    }

    @Test
    public void blockerStoresAnAppOnceItsPurchaseIsRecorded() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent().setType("message/rfc822"), mail);
        FragmentActivity activity = AlertScreens.start(PopupBlockerActivity.class, null);
        settle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ResolveInfo && "com.example.mail".equals(((ResolveInfo) item).activityInfo.packageName)) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Unpaid: the purchase prompt shows and nothing is stored.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getStringSet("popup_blocker_list", java.util.Collections.<String>emptySet()).contains("com.example.mail"));

        // The store reports the purchase when billing is set up again.
        BillingHelper.recordPurchase(LicenseChecker.blockerSku);
        new LicenseChecker(activity).initBilling();
        list.performItemClick(adapter.getView(position, null, list), position, position);
        Set<String> blocked = prefs.getStringSet("popup_blocker_list", null);
        assertTrue(blocked.contains("com.example.mail"));
    }
}
