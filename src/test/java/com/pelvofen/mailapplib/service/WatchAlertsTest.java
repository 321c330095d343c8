package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.provider.AlertProvider;
import app.provider.ProviderUris;
import com.getpebble.android.PebbleAppReceiver;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.motorola.motoactv.MotoActvReceiver;
import com.pelvofen.mailapplib.fragment.AlertScreens;
import com.pelvofen.mailapplib.service.account.AccountThread;
import com.pelvofen.mailappwearlib.R;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.sonyericsson.extras.liveview.LiveViewPluginService;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import lib.crypto.StringCrypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.metawatch.manager.MetaWatchReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J33, J36: a new mail reaches the chosen accessory's stand-in; watch commands come back and do their work. */
@RunWith(RobolectricTestRunner.class)
public class WatchAlertsTest {
    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"com.pelvofen.mailapplib.service.EmailAlertManager", "app.pebble.PebbleNotifier",
                "com.pelvofen.mailapplib.toq.ToqManager", DeckOfCardsManager.class.getName(), SoundVibrateManager.class.getName()}) {
            java.lang.reflect.Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        ProviderUris.initUris();
        ProviderUris.ensureDefaults(app);
        prefs.edit().putBoolean("show_accessory", true).commit();
        MailActions.installToqIfNeeded(app); // the accessory screen installs the Toq applet
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        mail.stop();
    }

    /** Runs the wear services the phone and watch apps start, as the system would, until the watch shows an alert. */
    private Notification watchAlert() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().contains(".Wear")) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                services.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if ("WEAR_APP".equals(n.getChannelId())) {
                    return n;
                }
            }
            if (next == null) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no watch alert");
    }

    /** A new mail as the account scan hands it over: rule match, notification row, alert; returns the row id. */
    private String newMail(int device, String subject) {
        prefs.edit().putInt("current_accessory", device).commit();
        AlertManager alerts = new AlertManager(app, new android.os.Handler(Looper.getMainLooper()), "", 0);
        alerts.scanAlerts(new AccountThread.MessageMatch(app, 0, 1, "Test", "INBOX", "1", "Ann", "ann@example.com",
                subject, "Body of " + subject, null, null));
        alerts.closeCursor();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = app.getContentResolver().query(ProviderUris.notificationUri, null, null, null, "_id")) {
            c.moveToLast();
            return c.getString(c.getColumnIndex("_id"));
        }
    }

    @Test
    public void j33_newMailReachesTheChosenAccessory() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.sonyericsson.extras.liveview",
                LiveViewPluginService.class.getName()), new LiveViewPluginService().onBind(null));
        String toq = newMail(0, "Lunch 0");
        assertEquals(toq, DeckOfCardsManager.getInstance(app).getDeck().getListCard().childAtIndex(0).getId());
        String sony = newMail(1, "Lunch 1");
        ContentValues event = NotificationUtil.events.get(NotificationUtil.events.size() - 1);
        assertEquals(sony, event.getAsString("friend_key"));
        assertEquals("Lunch 1\n\nBody of Lunch 1", event.getAsString("message"));
        newMail(2, "Lunch 2");
        assertEquals("Ann", new JSONArray(PebbleAppReceiver.notifications.get(PebbleAppReceiver.notifications.size() - 1))
                .getJSONObject(0).getString("title"));
        String pebble = newMail(3, "Lunch 3");
        assertTrue(PebbleAppReceiver.messages.contains(pebble + " " + body(pebble, "Body of Lunch 3")));
        newMail(4, "Lunch 4");
        assertTrue(LiveViewPluginService.received.contains("notification 0 Ann\nLunch 4\n\nBody of Lunch 4"));
        newMail(5, "Lunch 5");
        assertEquals(500, MetaWatchReceiver.received.get(MetaWatchReceiver.received.size() - 1).getIntExtra("vibrate_on", 0));
        newMail(6, "Lunch 6");
        assertEquals("Lunch 6\n\nBody of Lunch 6", MotoActvReceiver.received.get(MotoActvReceiver.received.size() - 1).getStringExtra("text"));
    }

    private static String body(String id, String text) {
        PebbleDictionary body = new PebbleDictionary();
        body.addString(0, id);
        body.addString(4, text);
        return body.toJsonString();
    }

    @Test
    public void j36_watchCommandsComeBackAndDoTheirWork() throws Exception {
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        ContentValues account = new ContentValues();
        account.put("serverType", 1);
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", Integer.toString(mail.getSmtp().getPort()));
        account.put("use_tls", 0);
        account.put("userName", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "me"));
        account.put("password", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "secret"));
        account.put("emailAddress", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "me@localhost"));
        app.getContentResolver().insert(ProviderUris.accountUri, account);
        prefs.edit().putString("accessory_action1_data", "On my way").commit();

        // Pebble: summary then body, each acked by the watch; the watch sends canned reply 1 back
        String pebble = newMail(3, "Lunch");
        assertTrue(PebbleAppReceiver.messages.contains(pebble + " " + body(pebble, "Body of Lunch")));
        PebbleDictionary command = new PebbleDictionary();
        command.addString(0, pebble);
        command.addInt8(9, (byte) 1);
        PebbleAppReceiver.sendFromWatch(app, AppConstants.PEBBLE_APP_UUID, 77, command);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PebbleAppReceiver.acks.contains(77));
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("On my way"));

        // Toq: the card is in the deck; the wearer picks canned reply 1 on it
        String toq = newMail(0, "Dinner");
        ListCard deck = DeckOfCardsManager.getInstance(app).getDeck().getListCard();
        assertEquals(toq, deck.childAtIndex(0).getId());
        DeckOfCardsManager.getInstance(app).selectMenuOption(toq, app.getString(StringResources.canned_reply_name1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[1]).contains("On my way"));
    }

    /** Issue 19: on untouched command settings a mail on the server reaches the Wear watch with Open / Archive / Reply. */
    @Test
    public void wearAlertCarriesTheDefaultCommands() throws Exception {
        AlertScreens.firstRunDone();
        prefs.edit().putBoolean("enable_watch_app", true).commit();
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        ContentValues account = new ContentValues();
        account.put("serverType", 1);
        account.put("host", "127.0.0.1:" + mail.getImap().getPort());
        account.put("checkInterval", -1);
        account.put("use_tls", 0);
        account.put("userName", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "me"));
        account.put("password", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "secret"));
        app.getContentResolver().insert(ProviderUris.accountUri, account);
        GreenMailUtil.sendTextEmail("me@localhost", "ann@example.com", "Lunch", "Body of Lunch",
                new ServerSetup(mail.getSmtp().getPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        MailActions.startServiceAction(app);
        services.add(Robolectric.buildService(MailAppService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));

        Notification alert = watchAlert();
        assertEquals(3, NotificationCompat.getActionCount(alert));
        assertEquals(app.getString(R.string.command_open_long), NotificationCompat.getAction(alert, 0).title.toString());
        assertEquals(app.getString(R.string.command_archive_long), NotificationCompat.getAction(alert, 1).title.toString());
        assertEquals(app.getString(R.string.command_reply_long), NotificationCompat.getAction(alert, 2).title.toString());
    }
}
