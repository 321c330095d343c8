package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import app.backup.LicenseChecker;
import app.backup.ViewIds;
import app.drawable.StringResources;
import app.provider.ProviderUris;
import c.e.a.errors.BillingHelper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the accounts list of Settings' "Email accounts": add (account type, host type), edit, delete; the second account is sold. */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest {
    @After
    public void forgetPurchase() {
        BillingHelper.clearPurchases();
    }

    /** The accounts list, as AccountActivity shows it when opened without extras. */
    static AccountActivity openList() throws Exception {
        AlertScreens.provider();
        // as the first run leaves it
        ProviderUris.ensureDefaults(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("not_icon_id", 0).apply();
        return AlertScreens.start(AccountActivity.class, null);
    }

    private static ListView rows(AccountActivity list) {
        return ((ListFragment) list.getSupportFragmentManager().findFragmentByTag("list")).getListView();
    }

    /** Taps add, picks the account type by its label and the host type (if asked), and opens the editor it starts. */
    static AccountActivity add(AccountActivity list, int typeLabel, String hostTag, int hostButton) throws Exception {
        AlertScreens.menu(list, ViewIds.menu_add);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = types.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ProviderUris.AccountQueries.AccountTypeInfo) rows.getItemAtPosition(i)).label == typeLabel) {
                shadowOf(types).clickOnItem(i);
                break;
            }
        }
        AlertScreens.idle();
        if (hostTag != null) {
            AlertScreens.tap(list, hostTag, hostButton);
        }
        return editor(list);
    }

    private static AccountActivity editor(AccountActivity list) throws Exception {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        return AlertScreens.start(AccountActivity.class, intent.getExtras());
    }

    private static void enter(AccountActivity editor, int row, String tag, String text) {
        PopupSettingsFragmentTest.tapRow(editor, row);
        AlertScreens.type(editor, tag, ViewIds.edt, text, ViewIds.btn_ok);
    }

    /** Fills in a GreenMail account, checks it and saves it; the editor closes. */
    private static void fillCheckSave(AccountActivity editor, int port) {
        enter(editor, ViewIds.host, "host_dialog_tag", "127.0.0.1:" + port);
        enter(editor, ViewIds.user_name, "user_name_dialog_tag", "me");
        enter(editor, ViewIds.password, "password_dialog_tag", "secret");
        PopupSettingsFragmentTest.tapRow(editor, ViewIds.use_tls);
        PopupSettingsFragmentTest.tapRow(editor, ViewIds.check_connection);
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            AlertScreens.idle();
        }
        assertEquals(editor.getString(StringResources.check_connection_success_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AlertScreens.menu(editor, ViewIds.menu_save);
        assertTrue(editor.isFinishing());
    }

    private static String shown(AccountActivity list) {
        AlertScreens.idle();
        ListView rows = rows(list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.append(((TextView) row.findViewById(ViewIds.txt)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void listAddsEditsDeletesAndTakesPop3() throws Exception {
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        AccountActivity list = openList();
        assertEquals("", shown(list));
        MainActivity main = AlertScreens.start(MainActivity.class, null);
        ViewPager pager = main.findViewById(ViewIds.pgr);
        pager.setCurrentItem(2);
        AlertScreens.idle();
        ListView settings = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                settings = ((ListFragment) f).getListView();
            }
        }
        View row = accountsRow(settings);
        settings.performItemClick(row, 0, row.getId()); // the page reads the row's id
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getExtras());

        // Other -> IMAP; the editor's help icon opens its page
        AccountActivity editor = add(list, StringResources.other, "host_type2", ViewIds.btn_imap);
        ListView rows = ((ListFragment) editor.getSupportFragmentManager().findFragmentByTag("f")).getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View editorRow = rows.getAdapter().getView(i, null, rows);
            if (editorRow.getId() == ViewIds.check_connection) {
                editorRow.findViewById(ViewIds.img_icon).performClick();
            }
        }
        Intent help = shadowOf(editor).getNextStartedActivity();
        WebActivity page = AlertScreens.start(WebActivity.class, help.getExtras());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/generic_mail_help_2020.html", shadowOf(web).getLastLoadedUrl());
        page.getAssets().open("generic_mail_help_2020.html").close();
        fillCheckSave(editor, mail.getImap().getPort());
        assertEquals("My Other;", shown(list));
        assertEquals("1 account", accountsSummary(settings));

        // tap: the editor opens the account; rename it
        ListView accounts = rows(list);
        accounts.performItemClick(null, 0, 0);
        editor = editor(list);
        enter(editor, ViewIds.description, "description_dialog_tag", "Work");
        AlertScreens.menu(editor, ViewIds.menu_save);
        assertEquals("Work;", shown(list));

        // long press: delete it with its folders
        int id = (int) accounts.getItemIdAtPosition(0);
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, null, 0, id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", shown(list));
        assertEquals("0 accounts", accountsSummary(settings));
        try (Cursor c = AlertScreens.rows(ProviderUris.folderUri, "account_id=?", Integer.toString(id))) {
            assertEquals(0, c.getCount());
        }

        // Other -> POP3
        editor = add(list, StringResources.other, "host_type2", ViewIds.btn_pop3);
        fillCheckSave(editor, mail.getPop3().getPort());
        assertEquals("My Other;", shown(list));
        try (Cursor c = AlertScreens.rows(ProviderUris.accountUri, "hidden=0")) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(c.getColumnIndex("serverType")));
        }
        assertEquals("1 account", accountsSummary(settings));
        mail.stop();
    }

    /** The Settings page's "Email accounts" row, as the page shows it now. */
    private static View accountsRow(ListView settings) {
        AlertScreens.idle();
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            if (row != null && row.getId() == ViewIds.email_accounts) {
                return row;
            }
        }
        throw new AssertionError("no Email accounts row");
    }

    private static String accountsSummary(ListView settings) {
        return ((TextView) accountsRow(settings).findViewById(ViewIds.txt_preview)).getText().toString();
    }

    @Test
    public void secondAccountIsSoldThenAdded() throws Exception {
        AccountActivity list = openList();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("description", "Home");
        list.getContentResolver().insert(ProviderUris.accountUri, cv);
        assertEquals("Home;", shown(list));

        // unpaid: the purchase prompt instead of the account types
        AlertScreens.menu(list, ViewIds.menu_add);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(StringResources.iap_title_multiple_accounts), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertScreens.idle();
        Intent products = shadowOf(list).getNextStartedActivity();
        ApActivity store = AlertScreens.start(ApActivity.class, products.getExtras());
        ListView items = (ListView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
        int sku = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(LicenseChecker.multipleAccountsSku)) {
                sku = i;
            }
        }
        items.performItemClick(null, sku, sku);
        AlertScreens.menu(list, ViewIds.menu_add);
        assertEquals(list.getString(StringResources.iap_title_multiple_accounts),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(list).contains("widget_fg_color"));

        // paid: add goes on to the account types; Gmail needs no host type
        BillingHelper.recordPurchase(LicenseChecker.multipleAccountsSku);
        items.performItemClick(null, sku, sku);
        AccountActivity editor = add(list, StringResources.gmail, null, 0);
        Bundle args = editor.getIntent().getExtras();
        assertEquals(-1, args.getInt("account_id"));
        assertEquals(1, args.getInt("type"));
        assertEquals(1, args.getInt("server_type"));
    }
}
