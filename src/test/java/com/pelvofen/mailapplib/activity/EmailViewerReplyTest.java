package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import javax.mail.internet.MimeMessage;

import lib.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
