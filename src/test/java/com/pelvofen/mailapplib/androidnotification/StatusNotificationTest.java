package com.pelvofen.mailapplib.androidnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import lib.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: the status-bar notification carries its commands; the delete action deletes the mail on the server. */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

    @Test
    public void watchReplyOfEachMailNamesItsOwnMail() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProviderUris.initUris();
        com.pelvofen.mailapplib.fragment.AlertScreens.firstRunDone();   // its defaults are written first
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("number_of_notifications", 2).apply();
        java.util.Set<Integer> posted = new java.util.HashSet<>();
        for (String subject : new String[]{"Quarterly report", "Lunch"}) {
            ContentValues row = new ContentValues();
            row.put("folder", "INBOX");
            int infoId = Integer.parseInt(ctx.getContentResolver().insert(ProviderUris.notificationUri, row).getLastPathSegment());
            posted.add(infoId);
            new NotificationPoster.Builder().setContext(ctx).setInfoId(infoId).setTitle("Alice")
                    .setSubject(subject).setBody("Numbers attached").build().post();
        }
        java.util.Set<Integer> replied = new java.util.HashSet<>();
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // a mail's third watch action is Reply (command 2) on untouched settings; a group summary has none
            java.util.List<androidx.core.app.NotificationCompat.Action> actions = new androidx.core.app.NotificationCompat.WearableExtender(n).getActions();
            if (!actions.isEmpty()) {
                replied.add(shadowOf(actions.get(2).getActionIntent()).getSavedIntent().getIntExtra("notification_info_id", -1));
            }
        }
        assertEquals(posted, replied);
    }

    /**
     * A custom sound (type 16) attached to the notification resolves to its file, shared as content: a
     * file URI fails from Android 7. (From Android 8 the channel's sound is played instead.)
     */
    @Test
    public void attachedCustomSoundResolvesToItsFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        com.pelvofen.mailapplib.fragment.AlertScreens.firstRunDone();
        java.io.File sound = new java.io.File(app.backup.MailActions.LogDirs.getUserSoundDir(ctx), "chime.ogg");
        java.nio.file.Files.write(sound.toPath(), new byte[]{1, 2, 3});

        android.net.Uri uri = app.backup.MailActions.getSoundUri(ctx, 16, sound.getPath());
        try (android.database.Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("chime.ogg", c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void deleteActionDeletesMailOnServer() throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ProviderUris.initUris();
            MimeMessage mail = GreenMailUtil.createTextEmail("bob@example.com", "alice@example.com",
                    "Quarterly report", "Numbers attached", ServerSetupTest.IMAP);
            server.setUser("bob@example.com", "bob", "secret").deliver(mail);

            ContentValues account = new ContentValues();
            account.put("serverType", 1);
            account.put("host", "127.0.0.1:" + server.getImap().getPort());
            account.put("userName", StringCrypto.encrypt(ctx, StringCrypto.STORED_TEXT_KEY, "bob"));
            account.put("password", StringCrypto.encrypt(ctx, StringCrypto.STORED_TEXT_KEY, "secret"));
            account.put("use_password", 1);
            account.put("use_tls", 0);
            String accountId = ctx.getContentResolver().insert(ProviderUris.accountUri, account).getLastPathSegment();
            ContentValues row = new ContentValues();
            row.put("accountId", accountId);
            row.put("msgId", mail.getMessageID());
            row.put("folder", "INBOX");
            int infoId = Integer.parseInt(ctx.getContentResolver().insert(ProviderUris.notificationUri, row).getLastPathSegment());
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("status_command1", 6).apply();

            new NotificationPoster.Builder().setContext(ctx).setInfoId(infoId).setTitle("Alice")
                    .setSubject("Quarterly report").setBody("Numbers attached").build().post();

            Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(3, n.actions.length);
            n.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 100 && server.getReceivedMessages().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, server.getReceivedMessages().length);
        } finally {
            server.stop();
        }
    }
}
