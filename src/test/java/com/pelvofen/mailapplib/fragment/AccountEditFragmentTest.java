package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.backup.ViewIds;
import app.drawable.StringResources;
import app.provider.ProviderUris;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.service.MailAppService;

import exchange.EwsServer;

import lib.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9, J11: accounts added in the account editor, checked against GreenMail and the EWS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditFragmentTest {

    /** Add on the accounts list: Exchange asks EWS or IMAP, Other asks IMAP or POP3; the editor opens. */
    private static AccountActivity newAccount(int hostButton) throws Exception {
        AccountActivity list = AccountListTest.openList();
        return hostButton == ViewIds.btn_exchange_web_services
                ? AccountListTest.add(list, StringResources.exchange, "host_type", hostButton)
                : AccountListTest.add(list, StringResources.other, "host_type2", hostButton);
    }

    private static void enter(AccountActivity activity, int row, String tag, String text) {
        PopupSettingsFragmentTest.tapRow(activity, row);
        AlertScreens.type(activity, tag, ViewIds.edt, text, ViewIds.btn_ok);
    }

    private static String check(AccountActivity activity) {
        return check(activity, ViewIds.check_connection);
    }

    /** Taps "Check connection" (or "Check SMTP") and returns the title and message of the alert that ends the check. */
    private static String check(AccountActivity activity, int row) {
        PopupSettingsFragmentTest.tapRow(activity, row);
        for (int i = 0; i < 100; i++) {
            AlertScreens.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
            }
        }
        throw new AssertionError("the check did not end");
    }

    private static Cursor account() {
        Cursor c = AlertScreens.rows(ProviderUris.accountUri, "hidden=0");
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void j09_imapAccountChecksAndSaves() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        AccountActivity activity = newAccount(ViewIds.btn_imap);
        enter(activity, ViewIds.host, "host_dialog_tag", "127.0.0.1:" + mail.getImap().getPort());
        enter(activity, ViewIds.user_name, "user_name_dialog_tag", "me");
        enter(activity, ViewIds.password, "password_dialog_tag", "wrong");
        PopupSettingsFragmentTest.tapRow(activity, ViewIds.use_tls);

        String fail = check(activity);
        assertTrue(fail, fail.startsWith(activity.getString(StringResources.check_connection_fail_title) + ": "));
        assertTrue(fail, fail.contains("LOGIN failed"));

        enter(activity, ViewIds.password, "password_dialog_tag", "secret");
        assertEquals(activity.getString(StringResources.check_connection_success_title) + ": "
                + activity.getString(StringResources.check_connection_success_message), check(activity));
        AlertScreens.menu(activity, ViewIds.menu_save);
        try (Cursor c = account()) {
            assertEquals("secret", StringCrypto.decrypt(activity, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("password"))));
        }
        mail.stop();
    }

    @Test
    public void j09_smtpCheckFailsWhenTheServerCannotBeReached() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AccountActivity activity = newAccount(ViewIds.btn_imap);
        enter(activity, ViewIds.email_address, "email_address_dialog_tag", "me@localhost");
        enter(activity, ViewIds.user_name, "user_name_dialog_tag", "me");
        enter(activity, ViewIds.password, "password_dialog_tag", "secret");
        enter(activity, ViewIds.smtp_host, "smtp_host_dialog_tag", "127.0.0.1");
        enter(activity, ViewIds.smtp_port, "smtp_port_dialog_tag", Integer.toString(closed));
        assertEquals(activity.getString(StringResources.check_connection_fail_title) + ": "
                + activity.getString(StringResources.check_smtp_connection_fail_message), check(activity, ViewIds.check_smtp_connection));

        enter(activity, ViewIds.smtp_port, "smtp_port_dialog_tag", Integer.toString(mail.getSmtp().getPort()));
        assertTrue(check(activity, ViewIds.check_smtp_connection).startsWith(
                activity.getString(StringResources.check_smtp_connection_success_title)));
        assertEquals(1, mail.getReceivedMessages().length);
        mail.stop();
    }

    @Test
    public void j11_exchangeAccountChecksScansAndActs() throws Exception {
        EwsServer server = new EwsServer("me", "secret", "me@example.com");
        AccountActivity activity = newAccount(ViewIds.btn_exchange_web_services);
        enter(activity, ViewIds.email_address, "email_address_dialog_tag", "me@example.com");
        enter(activity, ViewIds.user_name, "user_name_dialog_tag", "me");
        enter(activity, ViewIds.service_url, "service_url_dialog_tag", server.url());
        enter(activity, ViewIds.password, "password_dialog_tag", "wrong");
        String fail = check(activity);
        assertTrue(fail, fail.contains(String.format(activity.getString(StringResources.ews_server_error), "401 Unauthorized")));

        enter(activity, ViewIds.password, "password_dialog_tag", "secret");
        assertTrue(check(activity).startsWith(activity.getString(StringResources.check_connection_success_title)));
        AlertScreens.menu(activity, ViewIds.menu_save);

        // "check now": the first scan subscribes to the inbox; the next one finds what arrived since
        Application app = RuntimeEnvironment.getApplication();
        MailActions.startServiceAction(app);
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(new Intent(AppConstants.ACTION_SYNC));
        scan(service, ProviderUris.ewsUri).close();
        String itemId = server.deliver("Ann", "ann@example.com", "Budget", "The numbers are in.");
        String id;
        try (Cursor c = scan(service, ProviderUris.notificationUri)) {
            assertEquals(itemId, c.getString(c.getColumnIndex("msgId")));
            id = c.getString(c.getColumnIndex("_id"));
        }

        assertTrue(MailActions.replyToNotification(app, "", id, "Thanks"));
        assertEquals("ann@example.com", server.items("sentitems").get(0).to.get(0));
        assertTrue(MailActions.moveMessageToFolder(app, id));
        assertTrue(server.items("inbox").get(0).read);
        assertTrue(MailActions.deleteMessage(app, id));
        assertEquals(itemId, server.items("deleteditems").get(0).id);
        service.destroy();
        server.stop();
    }

    /** Sends "check now" (again while a scan is still running) until a row shows up in uri. */
    private static Cursor scan(ServiceController<MailAppService> service, android.net.Uri uri) {
        for (int i = 0; i < 60; i++) {
            service.startCommand(0, i + 2);
            AlertScreens.idle();
            Cursor c = AlertScreens.rows(uri, null);
            if (c.moveToFirst()) {
                return c;
            }
            c.close();
        }
        throw new AssertionError("no row in " + uri);
    }
}
