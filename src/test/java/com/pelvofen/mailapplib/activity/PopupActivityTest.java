package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.backup.AppConstants;
import app.backup.IntentExtras;
import app.backup.MailActions;
import app.backup.ViewIds;
import app.drawable.DrawableIds;
import app.notification.ActionMapper;
import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import javax.mail.internet.MimeMessage;

import lib.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * J15: the popup MailActions opens shows the mail, takes a new popup broadcast, and its close button closes it;
 * it takes its style's background, and its overflow button lists and runs the overflow commands.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    @Test
    public void popupShowsMailAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        MailActions.sendNotificationIntent(app, 7, "Alice", "alice@example.com", "Quarterly report",
                "Numbers attached", 1, null, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals("Alice", ((TextView) popup.findViewById(ViewIds.txt_sender)).getText().toString());
        assertEquals("Quarterly report", ((TextView) popup.findViewById(ViewIds.txt_subject)).getText().toString());
        assertTrue(PopupActivity.lastShownTime > 0);
        assertEquals(0xff80cbc4, ((TextView) popup.findViewById(ViewIds.btn_one)).getCurrentTextColor());

        app.sendBroadcast(new Intent(AppConstants.ACTION_SHOW_POPUP).putExtra("sender", "Bob").putExtra("subject", "Lunch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lunch", ((TextView) popup.findViewById(ViewIds.txt_subject)).getText().toString());

        popup.findViewById(ViewIds.btn_two).performClick();
        assertTrue(popup.isFinishing());
    }

    /** A mail server (IMAP and SMTP). */
    static GreenMail server() {
        GreenMail server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        server.start();
        return server;
    }

    /** Delivers alice's mail to bob and records it as the notification row a new-mail alert makes; returns its id. */
    static int deliverMail(GreenMail server) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProviderUris.initUris();
        MimeMessage mail = GreenMailUtil.createTextEmail("bob@example.com", "alice@example.com",
                "Quarterly report", "Numbers attached", server.getImap().getServerSetup());
        server.setUser("bob@example.com", "bob", "secret").deliver(mail);
        String key = StringCrypto.STORED_TEXT_KEY;
        ContentValues account = new ContentValues();
        account.put("serverType", 1);
        account.put("host", "127.0.0.1:" + server.getImap().getPort());
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", server.getSmtp().getPort());
        account.put("userName", StringCrypto.encrypt(ctx, key, "bob"));
        account.put("password", StringCrypto.encrypt(ctx, key, "secret"));
        account.put("emailAddress", StringCrypto.encrypt(ctx, key, "bob@example.com"));
        account.put("use_password", 1);
        account.put("use_tls", 0);
        ContentValues row = new ContentValues();
        row.put("accountId", ctx.getContentResolver().insert(ProviderUris.accountUri, account).getLastPathSegment());
        row.put("msgId", mail.getMessageID());
        row.put("folder", "INBOX");
        row.put("senderName", "Alice");
        row.put("replyTo", "alice@example.com");
        row.put("data4", StringCrypto.encrypt(ctx, key, "Quarterly report"));
        return Integer.parseInt(ctx.getContentResolver().insert(ProviderUris.notificationUri, row).getLastPathSegment());
    }

    /** The popup MailActions opens for the notification row. */
    static PopupActivity popup(int infoId) {
        Application app = RuntimeEnvironment.getApplication();
        MailActions.sendNotificationIntent(app, infoId, "Alice", "alice@example.com", "Quarterly report",
                "Numbers attached", 1, null, 0);
        return Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The next screen a command's thread starts. */
    static Intent nextStarted() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    static View panel(PopupActivity popup) {
        return (View) popup.findViewById(ViewIds.txt_sender).getParent();
    }

    @Test
    public void popupShowsItsStyle() throws Exception {
        AlertScreens.firstRunDone();
        Application app = RuntimeEnvironment.getApplication();
        // The default style, Material Dark: its dark image behind its white text.
        assertEquals(DrawableIds.bg_material_dark, shadowOf(panel(popup(7)).getBackground()).getCreatedFromResId());

        Cursor c = app.getContentResolver().query(ProviderUris.popupUri, null, "desc=?", new String[] {"Abstract Navy"}, null);
        assertTrue(c.moveToFirst());
        int navy = c.getInt(c.getColumnIndex("_id"));
        c.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("active_popup_id", navy).commit();
        View panel = panel(popup(7));
        assertEquals(DrawableIds.bg_abstract_navy, shadowOf(panel.getBackground()).getCreatedFromResId());
        assertEquals(192, panel.getBackground().getAlpha());
        Outline outline = new Outline();
        panel.getOutlineProvider().getOutline(panel, outline);
        assertTrue(outline.getRadius() > 0);

        // The popup editor's preview of the style shows it the same way.
        Bundle extras = new Bundle();
        extras.putString(IntentExtras.NOTE_ID, Integer.toString(navy));
        PopupEditorActivity editor = AlertScreens.start(PopupEditorActivity.class, extras);
        for (int i = 0; i < 40; i++) { // the editor's loader answers from a background thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(editor).clickMenuItem(ViewIds.menu_preview);
        PopupActivity preview = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(DrawableIds.bg_abstract_navy, shadowOf(panel(preview).getBackground()).getCreatedFromResId());
        assertEquals(192, panel(preview).getBackground().getAlpha());
    }

    @Test
    public void overflowListsAndRunsItsCommands() throws Exception {
        GreenMail server = server();
        try {
            PopupActivity popup = popup(deliverMail(server));
            popup.findViewById(R.id.btn_overflow).performClick();
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            int[] commands = {2, 3, 6, 9, 11};
            assertEquals(commands.length, menu.size());
            for (int i = 0; i < commands.length; i++) {
                assertEquals(popup.getString(ActionMapper.getCommandLabel(commands[i])), menu.getItem(i).getTitle().toString());
            }
            // Delete message deletes the mail on the server.
            PopupMenu.OnMenuItemClickListener listener = shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
            listener.onMenuItemClick(menu.findItem(6));
            for (int i = 0; i < 100 && server.getReceivedMessages().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, server.getReceivedMessages().length);
        } finally {
            server.stop();
        }
    }
}
