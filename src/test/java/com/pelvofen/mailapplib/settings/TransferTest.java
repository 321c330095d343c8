package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.backup.ViewIds;
import app.provider.AlertProvider;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J7: export the accounts to the backup file and import them back, encrypted and plain. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private final File backup = new File(Environment.getExternalStorageDirectory(), AppConstants.BACKUP_FILE_NAME);

    private String exportAccounts(boolean plain) throws Exception {
        TransferActivity activity = AlertScreens.start(TransferActivity.class, null);
        if (plain) {
            shadowOf(activity).clickMenuItem(ViewIds.menu_disable_encryption);
        } else {   // the row keeps its choice for the next export
            Taps.tapRow((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f"), ViewIds.account_data);
        }
        activity.findViewById(ViewIds.btn_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);   // shared as content, not as a file URI
        assertEquals("content", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        return new String(Files.readAllBytes(backup.toPath()));
    }

    private int importAccounts() throws Exception {
        Bundle open = new Bundle();
        open.putString("import_file", backup.getPath());
        AlertScreens.start(TransferActivity.class, open);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderUris.accountUri, null, "emailAddress=?", new String[]{"me@example.com"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Sets up the provider and storage and stores the account me@example.com; returns its id. */
    private static String storeAccount(ContentValues account) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        account.put("emailAddress", "me@example.com");
        return RuntimeEnvironment.getApplication().getContentResolver().insert(ProviderUris.accountUri, account).getLastPathSegment();
    }

    @Test
    public void exportThenImportEncryptedAndPlain() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        storeAccount(new ContentValues());

        String encrypted = exportAccounts(false);
        assertFalse(encrypted.contains("me@example.com"));
        resolver.delete(ProviderUris.accountUri, null, null);
        assertEquals(1, importAccounts());

        String plain = exportAccounts(true);
        assertTrue(plain.contains("me@example.com"));
        resolver.delete(ProviderUris.accountUri, null, null);
        assertEquals(1, importAccounts());
    }

    @Test
    public void plainImportKeepsFoldersAndAccents() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues account = new ContentValues();
        account.put("description", "Büro");
        String accountId = storeAccount(account);
        ContentValues folder = new ContentValues();
        folder.put("account_id", accountId);
        folder.put("name", "INBOX");
        resolver.insert(ProviderUris.folderUri, folder);
        exportAccounts(false);
        exportAccounts(true);
        resolver.delete(ProviderUris.accountUri, null, null);   // its folder rows stay

        assertEquals(1, importAccounts());
        Cursor c = resolver.query(ProviderUris.accountUri, null, "emailAddress=?", new String[]{"me@example.com"}, null);
        c.moveToFirst();
        assertEquals("Büro", c.getString(c.getColumnIndex("description")));
        String newId = c.getString(c.getColumnIndex("_id"));
        c.close();
        c = resolver.query(ProviderUris.folderUri, null, "account_id=?", new String[]{newId}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void olderBackupImportsWhenTheUserProceeds() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        storeAccount(new ContentValues());
        exportAccounts(false);   // picks the account data
        String plain = exportAccounts(true);
        Files.write(backup.toPath(), plain.replace("\"db_version\":58", "\"db_version\":57").getBytes());
        resolver.delete(ProviderUris.accountUri, null, null);

        assertEquals(0, importAccounts());
        android.app.AlertDialog warning = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = resolver.query(ProviderUris.accountUri, null, "emailAddress=?", new String[]{"me@example.com"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void exportThatCannotBeWrittenShowsAnError() throws Exception {
        storeAccount(new ContentValues());
        assertTrue(new File(backup, "in the way").mkdirs());   // the backup's path is a folder that cannot be replaced
        TransferActivity activity = AlertScreens.start(TransferActivity.class, null);
        Taps.tapRow((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("f"), ViewIds.account_data);
        activity.findViewById(ViewIds.btn_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(app.resources.StringIds.generic_problem), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableFileImportFails() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(backup.toPath(), "just some text".getBytes());
        importAccounts();
        assertEquals(RuntimeEnvironment.getApplication().getString(app.drawable.StringResources.import_fail_title),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
