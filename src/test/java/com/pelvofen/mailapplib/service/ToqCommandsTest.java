package com.pelvofen.mailapplib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.provider.AlertProvider;
import app.provider.ProviderUris;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.Card;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import lib.crypto.StringCrypto;

import java.util.concurrent.Callable;

import javax.mail.Flags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J36: the wearer picks Open, Archive, Mark as read and Delete message on a Toq card; each does its command on the mail. */
@RunWith(RobolectricTestRunner.class)
public class ToqCommandsTest {
    private final GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void cardCommandsWorkOnTheMail() throws Exception {
        for (String name : new String[]{"com.pelvofen.mailapplib.service.EmailAlertManager", "com.pelvofen.mailapplib.toq.ToqManager",
                DeckOfCardsManager.class.getName(), SoundVibrateManager.class.getName()}) {
            java.lang.reflect.Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AlertProvider.class, AppConstants.AUTHORITY);
        ProviderUris.initUris();
        ProviderUris.ensureDefaults(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_accessory", true).putInt("current_accessory", 0).commit();
        MailActions.installToqIfNeeded(app);
        mail.start();
        GreenMailUser me = mail.setUser("me@localhost", "me", "secret");
        MailFolder archive = mail.getManagers().getImapHostManager().createMailbox(me, "Archive");
        ContentValues account = new ContentValues();
        account.put("serverType", 1);
        account.put("description", "Test");
        account.put("host", "127.0.0.1:" + mail.getImap().getPort());
        account.put("userName", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "me"));
        account.put("password", StringCrypto.encrypt(app, StringCrypto.STORED_TEXT_KEY, "secret"));
        account.put("checkInterval", 15);
        account.put("use_tls", 0);
        account.put("archiveFolderName", "Archive");
        app.getContentResolver().insert(ProviderUris.accountUri, account);
        for (String subject : new String[]{"Open", "Archive", "Read", "Delete"}) {
            GreenMailUtil.sendTextEmail("me@localhost", "ann@example.com", subject, "Body of " + subject,
                    new ServerSetup(mail.getSmtp().getPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        }
        MailActions.startServiceAction(app);
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> DeckOfCardsManager.getInstance(app).getDeck().getListCard().size() >= 4);
        MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(me);

        // default card menu: Open, Archive, a canned reply, Mark as read, Delete message
        while (shadowOf(app).getNextStartedActivity() != null) { }
        String open = choose(app, "Open", 0);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(open, Integer.toString(started[0].getIntExtra("notification_info_id", 0)));
        choose(app, "Read", 3);
        await(() -> stored(inbox, "Read").isSet(Flags.Flag.SEEN));
        choose(app, "Archive", 1);
        await(() -> archive.getMessageCount() == 1 && inbox.getMessageCount() == 3);
        choose(app, "Delete", 4);
        await(() -> inbox.getMessageCount() == 2);
        stored(inbox, "Open");
        service.destroy();
    }

    /** The wearer picks the menu option at that place on the mail's card. */
    private static String choose(Application app, String subject, int option) {
        ListCard deck = DeckOfCardsManager.getInstance(app).getDeck().getListCard();
        for (int i = 0; i < deck.size(); i++) {
            Card card = deck.childAtIndex(i);
            if (subject.equals(card.getTitleText())) {
                DeckOfCardsManager.getInstance(app).selectMenuOption(card.getId(), card.getMenuOptions()[option]);
                return card.getId();
            }
        }
        throw new AssertionError("no card " + subject);
    }

    private static StoredMessage stored(MailFolder folder, String subject) throws Exception {
        for (StoredMessage m : folder.getMessages()) {
            if (subject.equals(m.getMimeMessage().getSubject())) {
                return m;
            }
        }
        throw new AssertionError("no mail " + subject);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("command not done");
    }
}
