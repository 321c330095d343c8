package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import app.backup.ViewIds;
import app.contacts.ContactCache;
import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import lib.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J16: the viewer shows the mail, its reply opens the composer, and send delivers the reply by SMTP. */
@RunWith(RobolectricTestRunner.class)
public class EmailViewerReplyTest {

    @Test
    public void replyFromViewerArrivesAtServer() throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ProviderUris.initUris();
            server.setUser("bob@example.com", "bob", "secret");
            String key = StringCrypto.STORED_TEXT_KEY;
            ContentValues account = new ContentValues();
            account.put("serverType", 1);
            account.put("smtp_host", "127.0.0.1");
            account.put("smtp_port", server.getSmtp().getPort());
            account.put("use_tls", 0);
            account.put("userName", StringCrypto.encrypt(app, key, "bob"));
            account.put("password", StringCrypto.encrypt(app, key, "secret"));
            account.put("emailAddress", StringCrypto.encrypt(app, key, "bob@example.com"));
            String accountId = app.getContentResolver().insert(ProviderUris.accountUri, account).getLastPathSegment();
            ContentValues row = new ContentValues();
            row.put("accountId", accountId);
            row.put("senderName", "Alice");
            row.put("replyTo", "alice@example.com");
            row.put("data4", StringCrypto.encrypt(app, key, "Quarterly report"));
            row.put("body", StringCrypto.encrypt(app, key, "Numbers attached"));
            row.put("data3", StringCrypto.encrypt(app, key, "Numbers attached"));
            String infoId = app.getContentResolver().insert(ProviderUris.notificationUri, row).getLastPathSegment();

            Intent view = new Intent(app, EmailViewerActivity.class)
                    .putExtra("notification_info_id", Integer.parseInt(infoId)).putExtra("account_id", -1);
            EmailViewerActivity viewer = AlertScreens.start(EmailViewerActivity.class, view.getExtras());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Quarterly report",
                    ((TextView) viewer.findViewById(ViewIds.txt_subject)).getText().toString());

            shadowOf(viewer).clickMenuItem(ViewIds.menu_reply);
            Intent compose = shadowOf(app).getNextStartedActivity();
            assertEquals(EmailComposeActivity.class.getName(), compose.getComponent().getClassName());
            EmailComposeActivity composer = AlertScreens.start(EmailComposeActivity.class, compose.getExtras());
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) composer.findViewById(ViewIds.edt_body)).setText("Thanks");
            shadowOf(composer).clickMenuItem(ViewIds.menu_send);

            server.waitForIncomingEmail(10000, 1);
            for (int i = 0; i < 100 && !composer.isFinishing(); i++) { // the send task's result closes the composer
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(composer.isFinishing());
            MimeMessage reply = server.getReceivedMessages()[0];
            assertEquals("alice@example.com", reply.getAllRecipients()[0].toString());
        } finally {
            server.stop();
        }
    }

    /** The phone's contacts: one contact with one address. Each list read is counted when it is closed. */
    public static class Contacts extends ContentProvider {
        static final Semaphore read = new Semaphore(0);

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns) {
                @Override
                public void close() {
                    super.close();
                    read.release();
                }
            };
            rows.addRow(new Object[]{1, "Alice", 0, "alice@example.com", 1});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The composer's address suggestions are reloaded every fifteen minutes, each contact once. */
    @Test
    public void reloadedContactsAreNotRepeated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactCache cache = new ContactCache();
        cache.setContext(app);
        for (int load = 0; load < 2; load++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
            cache.refreshIfStale();
            assertTrue(Contacts.read.tryAcquire(10, TimeUnit.SECONDS));
        }
        assertEquals(1, cache.getEntries().size());
    }
}
