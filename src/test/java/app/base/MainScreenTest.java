package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.backup.AppConstants;
import app.backup.LicenseChecker2;
import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The launcher and its framework (J2, J3), started behind the licence check; and the check itself (J4). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        c.get().licenseCheckEnabled = false;
        c.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void historyPageListsTheHistoryTable() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("open_to_history", true).putBoolean("hints", false).commit();
        ContentValues mail = new ContentValues();
        mail.put("type", 0);
        String mailId = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ProviderUris.notificationUri, mail).getLastPathSegment();
        ContentValues row = new ContentValues();
        row.put("notification_id", Integer.parseInt(mailId));
        row.put("sender", "ann@example.com");
        row.put("subject", "Lunch");
        row.put("profile", "Work");
        row.put("date", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderUris.historyUri, row);
        MainActivity activity = start();
        assertEquals(0, ((ViewPager) activity.findViewById(ViewIds.pgr)).getCurrentItem());
        assertEquals("History", activity.getSupportActionBar().getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        list.layout(0, 0, 480, 2000);
        TextView sender = list.findViewById(ViewIds.txt_sender);
        assertEquals("ann@example.com", sender.getText().toString());
        assertEquals("Work", ((TextView) list.findViewById(ViewIds.txt_profile)).getText().toString());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EmailViewerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherSavesItsStateWhenLeft() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.get().licenseCheckEnabled = false;
        c.start().resume().visible();
        android.os.Bundle state = new android.os.Bundle();
        c.pause().saveInstanceState(state).stop(); // the user presses Home
        assertFalse(state.isEmpty());
    }

    @Test
    public void menuOpensItsScreens() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(ViewIds.menu_faq);
        assertEquals(FaqActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(ViewIds.menu_share_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(ViewIds.menu_check_now);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AppConstants.ACTION_SYNC, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void certificateTrustPromptAcceptsAllCertificates() {
        ContentValues account = new ContentValues();
        account.put("description", "work");
        String id = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ProviderUris.accountUri, account).getLastPathSegment();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("flag_trust", Integer.parseInt(id)).commit();
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().stream() // the page's hint shows too
                .filter(d -> d instanceof AlertDialog).findFirst().get();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProviderUris.accountUri, null, "_id=" + id, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("accept_all_certs")));
        }
    }

    @Test
    public void hintPanelShowsAndTurnsHintsOff() {
        MainActivity activity = start();
        activity.showHintDialog("Title", "A hint");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment hint = activity.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
        assertEquals("A hint", ((TextView) hint.getView().findViewById(ViewIds.txt_hint)).getText().toString());
        hint.getView().findViewById(ViewIds.btn_off).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.areHintsEnabled());
    }

    @Test
    public void welcomePagesShowFromTheMenu() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(ViewIds.menu_welcome);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment welcome = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_welcome_tag");
        ViewPager pager = welcome.getView().findViewById(ViewIds.pgr);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("1 / 6", ((TextView) welcome.getView().findViewById(ViewIds.txt_page_index)).getText().toString());
        welcome.getView().findViewById(ViewIds.imb_x).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("setup_accounts_shown", false));
    }

    @Test
    public void licenceRefusalClosesTheScreen() throws InterruptedException {
        for (int i = 0; i < 100 && LicenseChecker2.getLicenseChecker() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(LicenseChecker2.getLicenseChecker());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Cannot validate license", ShadowToast.getTextOfLatestToast());
    }
}
