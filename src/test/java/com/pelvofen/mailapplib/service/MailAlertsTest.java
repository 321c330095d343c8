package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.provider.AlertProvider;
import app.provider.ProviderUris;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.service.account.AccountThread;
import lib.crypto.StringCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import javax.mail.Flags;

/** J8, J10, J12: new mail (GreenMail on 127.0.0.1) and SMS reach the active profile's alerts. */
@RunWith(RobolectricTestRunner.class)
public class MailAlertsTest {
    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
    private GreenMailUser me;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the singletons keep the Context of the test that made them: each test starts without them
        for (String[] field : new String[][]{{"EmailAlertManager", "instance"}, {"EmailAlertManager", "spamFilter"},
                {"SoundVibrateManager", "instance"}}) {
            java.lang.reflect.Field f = Class.forName("com.pelvofen.mailapplib.service." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        mail.start();
        me = mail.setUser("me@localhost", "me", "secret");
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        ProviderUris.initUris();
        ProviderUris.ensureDefaults(app);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private void addAccount(int checkInterval) {
        addAccount(checkInterval, mail.getImap().getPort(), 0);
    }

    private String addAccount(int checkInterval, int port, int useTls) {
        ContentValues cv = new ContentValues();
        cv.put("serverType", 1);
        cv.put("description", "Test");
        cv.put("host", "127.0.0.1:" + port);
        cv.put("userName", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "me"));
        cv.put("password", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "secret"));
        cv.put("checkInterval", checkInterval);
        cv.put("use_tls", useTls);
        return app.getContentResolver().insert(ProviderUris.accountUri, cv).getLastPathSegment();
    }

    /** Starts the service as the app does: its first scan runs at once. */
    private ServiceController<MailAppService> startService() {
        MailActions.startServiceAction(app);
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MailAppService.class, start).create().startCommand(0, 1);
    }

    private StoredMessage stored(String subject) throws Exception {
        for (StoredMessage m : mail.getManagers().getImapHostManager().getInbox(me).getMessages()) {
            if (subject.equals(m.getMimeMessage().getSubject())) {
                return m;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    private void send(String subject, String body) {
        GreenMailUtil.sendTextEmail("me@localhost", "someone@example.com", subject, body,
                new ServerSetup(mail.getSmtp().getPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    }

    private int awaitRows(int n) throws InterruptedException {
        return awaitRows(n, null);
    }

    /** Waits for the n-th notification row (sending "check now" each second) and returns its last row's id. */
    private int awaitRows(int n, ServiceController<MailAppService> checkNow) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (checkNow != null && i % 10 == 0) {
                checkNow.withIntent(new Intent(AppConstants.ACTION_SYNC)).startCommand(0, i + 2);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = app.getContentResolver().query(ProviderUris.notificationUri, null, null, null, "_id")) {
                if (c.getCount() >= n && c.moveToLast() && PreferenceManager.getDefaultSharedPreferences(app)
                        .getInt("curr_notification_info_id", -1) == c.getInt(c.getColumnIndex("_id"))) {
                    return c.getInt(c.getColumnIndex("_id"));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no notification row " + n);
    }

    private Cursor row(int id) {
        Cursor c = app.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                new String[]{Integer.toString(id)}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void j10_newMailFoundByScanThenByIdle() throws Exception {
        addAccount(-1);
        send("First", "found by the scan");
        MailActions.startServiceAction(app);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class, start).create().startCommand(0, 1);
        int first = awaitRows(1);
        Thread.sleep(1000); // the thread is back in IDLE
        send("Second", "found by IDLE");
        int second = awaitRows(2);
        try (Cursor c = row(second)) {
            assertEquals("someone@example.com", c.getString(c.getColumnIndex("replyTo")));
            assertEquals("Second", StringCrypto.decrypt(app, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("data4"))));
        }
        assertTrue(second > first);
        service.destroy();
    }

    @Test
    public void j10_pushGoesOnAfterADeleteCommand() throws Exception {
        addAccount(-1);
        send("First", "deleted from its notification");
        ServiceController<MailAppService> service = startService();
        int first = awaitRows(1);
        CommandReceiver.runCommand(app, new Intent().putExtra("notification_info_id", first).putExtra("cmd_id", 6));
        assertEquals(0, mail.getManagers().getImapHostManager().getInbox(me).getMessageCount());
        Thread.sleep(1000); // the idling thread has seen the expunge
        send("Second", "found by IDLE");
        try (Cursor c = row(awaitRows(2))) {
            assertEquals("Second", StringCrypto.decrypt(app, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("data4"))));
        }
        service.destroy();
    }

    /** The mail check leaves the alerted mail unread; read mail alerts once "Ignore read emails" is off. */
    @Test
    public void j10_scanLeavesMailUnreadAndIgnoresReadMailWhileSet() throws Exception {
        addAccount(15);
        send("Unread", "alerted");
        send("Read", "read in the mail program");
        stored("Read").setFlag(Flags.Flag.SEEN, true);
        ServiceController<MailAppService> service = startService();
        try (Cursor c = row(awaitRows(1))) {
            assertEquals("Unread", StringCrypto.decrypt(app, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("data4"))));
        }
        assertFalse(stored("Unread").isSet(Flags.Flag.SEEN));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ignore_read_emails", false).commit();
        try (Cursor c = row(awaitRows(2, service))) {
            assertEquals("Read", StringCrypto.decrypt(app, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("data4"))));
        }
        service.destroy();
    }

    /** GreenMail's IMAPS certificate is self-signed: the launcher asks to trust it, after which mail is found. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void j10_refusedCertificateShowsTheTrustPrompt() throws Exception {
        GreenMail secure = new GreenMail(ServerSetupTest.IMAPS.dynamicPort());
        secure.start();
        try {
            secure.setUser("me@localhost", "me", "secret").deliver(GreenMailUtil.createTextEmail("me@localhost",
                    "someone@example.com", "Secure", "over IMAPS", secure.getImaps().getServerSetup()));
            String id = addAccount(15, secure.getImaps().getPort(), 1);
            ServiceController<MailAppService> service = startService();
            for (int i = 0; i < 100 && PreferenceManager.getDefaultSharedPreferences(app).getInt("flag_trust", -1) == -1; i++) {
                Thread.sleep(100);
            }
            AlertScreens.start(MainActivity.class, null);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof AlertDialog).findFirst().get();
            assertEquals(String.format(app.getString(StringResources.dialog_cert_warning_message), "Test"),
                    shadowOf(prompt).getMessage().toString());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            try (Cursor c = row(awaitRows(1, service))) {
                assertEquals(id, c.getString(c.getColumnIndex("accountId")));
            }
            service.destroy();
        } finally {
            secure.stop();
        }
    }

    @Test
    public void j08_spamMailIsScored() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("spam_spam_phrases", true).putBoolean("auto_move_spam", true).apply();
        AlertManager alerts = new AlertManager(app, new android.os.Handler(Looper.getMainLooper()), "", 0);
        alerts.scanAlerts(new AccountThread.MessageMatch(app, 0, 1, "Test", "Spam", "1", "Lee", "lee@example.com",
                "An open letter", "Open letters are letters intended to be read by a wide audience", null, null));
        alerts.closeCursor();
        try (Cursor c = app.getContentResolver().query(ProviderUris.notificationUri, null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertTrue(c.getInt(c.getColumnIndex("spam_status")) > 0);
            assertTrue(c.getDouble(c.getColumnIndex("spam_confidence")) > 0.9);
        }
    }

    @Test
    public void j12_smsReachesSmsAlerts() throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        try (Cursor c = row(awaitRows(1))) {
            assertEquals(1, c.getInt(c.getColumnIndex("type")));
            assertEquals("How are you?", StringCrypto.decrypt(app, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("body"))));
        }
    }

    @Test
    public void j12_smsSenderAlertMatchesItsNumber() throws Exception {
        ProviderUris.AlertWriter.insertAlert(app, 1, 7, "+31641600986", 1, 1);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        awaitRows(1);
        try (Cursor c = app.getContentResolver().query(ProviderUris.historyUri, null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("+31641600986", c.getString(c.getColumnIndex("alert_name")));
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
