package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.backup.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's tables (J6), created and upgraded, and the first start's defaults (J1). */
@RunWith(RobolectricTestRunner.class)
public class AlertProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private int count(Uri uri, String where) {
        try (Cursor c = resolver.query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void everyTableIsCreatedAndSeeded() {
        for (Uri uri : new Uri[] {ProviderUris.accountUri, ProviderUris.alertUri, ProviderUris.autoRespondUri,
                ProviderUris.batteryAlertUri, ProviderUris.contactUri, ProviderUris.dataUri, ProviderUris.emailUri,
                ProviderUris.ewsUri, ProviderUris.folderUri, ProviderUris.historyUri, ProviderUris.msgUri,
                ProviderUris.notificationUri, ProviderUris.profileUri, ProviderUris.scheduleUri,
                ProviderUris.triggerUri, ProviderUris.whitelistUri}) {
            count(uri, null);
        }
        assertEquals(17, count(ProviderUris.popupUri, null));
        assertEquals(12, count(ProviderUris.vibrateUri, null));
        assertEquals(5, count(ProviderUris.cannedUri, null));
        ContentValues values = new ContentValues();
        values.put("triggerLevel", 80);
        Uri row = resolver.insert(ProviderUris.dataUri, values);
        try (Cursor c = resolver.query(ProviderUris.dataUri, null, "_id=?", new String[] {row.getLastPathSegment()}, null)) {
            c.moveToFirst();
            assertEquals("1", c.getString(c.getColumnIndex("vibrateId")));
        }
    }

    @Test
    public void upgradeFromVersion19KeepsTheRowsAndAddsTheLaterSchema() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sherlock_version", 1).commit();
        Robolectric.buildContentProvider(AlertProvider.class).create().get()
                .query(ProviderUris.popupUri, null, null, null, null).close();
        // Take the version 58 tables back to version 19: the tables and columns steps 19-57 add go.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(AppConstants.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String t : new String[] {"notification", "msg", "canned", "email", "contact", "whitelist"}) {
            db.execSQL("DROP TABLE " + t);
        }
        for (String s : new String[] {"alert repeatAccessory repeatAccessoryCount repeatAccessoryInterval isSpam "
                + "overrideDowntime volume accessoryVibrateId accessoryIsVibrate ttsBefore ttsReadSender ttsReadBody "
                + "ttsPreBody ttsBodyN triggerType ttsOn ttsSpeed ttsPauses ttsPitch replace_sender sender_replacement "
                + "replace_subject subject_replacement",
                "account icon archiveFolderName archiveFolderId spamFolderName spamFolderId use_password "
                + "accept_all_certs2 secondaryClientPackageName disable_auth_ntlm disable_auth_plain",
                "history notification_id alert_name", "batteryAlert accessoryVibrateId accessoryIsVibrate",
                "data accessoryVibrateId accessoryIsVibrate"}) {
            String[] w = s.split(" ");
            for (int i = 1; i < w.length; i++) {
                db.execSQL("ALTER TABLE " + w[0] + " DROP COLUMN " + w[i]);
            }
        }
        db.execSQL("INSERT INTO account (description) VALUES ('old account')");
        db.setVersion(19);
        db.close();

        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        assertEquals(1, count(ProviderUris.accountUri, "description='old account'"));
        assertEquals(17, count(ProviderUris.popupUri, null));
        assertEquals(0, count(ProviderUris.notificationUri, "highPriority=0 AND markDeleted=0"));
        assertEquals(0, count(ProviderUris.alertUri, "replace_sender=1"));
        assertEquals(0, count(ProviderUris.whitelistUri, null));
    }

    @Test
    public void firstStartSetsPreferencesAndSeedsDefaults() throws Exception {
        com.pelvofen.mailapplib.fragment.AlertScreens.firstRunDone();
        for (int i = 0; i < 100 && count(ProviderUris.alertUri, "type=1") < 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup", false));
        assertEquals(1, count(ProviderUris.profileUri, null));
        assertEquals(1, count(ProviderUris.alertUri, "type=1 AND messageType=0"));
        assertEquals(1, count(ProviderUris.alertUri, "type=1 AND messageType=1"));
        int profile = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 0);
        assertEquals(1, count(ProviderUris.alertUri, "profile_id=" + profile + " AND messageType=0"));
    }
}
