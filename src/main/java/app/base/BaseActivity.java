/*
 * Base for the app's activities: it builds a shared options menu and sends its items to help,
 * share, upgrade and sync actions. It also adds slide transitions after startActivity(Intent),
 * finish and back presses. On each resume with an action bar, it may show one warning about an
 * account's certificate trust flag, start the mail service when sound plays or repeats are
 * pending, and restart it to drop repeat notifications. The welcome, hint and certificate dialogs
 * are held in fields so dismissDialogs can close them before another is shown or on destroy.
 * onCreate must run before the sync helpers because it sets mailService, and it reattaches the
 * welcome listener after recreation.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.backup.AnimIds;
import app.backup.AppConstants;
import app.backup.Features;
import app.backup.LicenseChecker2;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.logging.Logger;
import app.provider.ProviderUris;
import app.ui.dialog.HintDialog;

import app.navigation.Toaster;
import app.common.dialog.WelcomeDialog;

import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.GuideActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;
import com.pelvofen.mailapplib.service.EmailAlertManager;
import com.pelvofen.mailapplib.service.SoundVibrateManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.vending.licensing.d_2;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    /** Log tag */
    protected static final String TAG = BaseActivity.class.getName();
    /**
     * Checked in onStart together with the build constants; a subclass can set it false before
     * onStart to skip the license check for that screen.
     */
    protected boolean licenseCheckEnabled = true;
    /**
     * Set in onCreate when there is no support action bar; it then selects the alternate enter
     * animation and makes onResume skip the cert warning and the mail service calls.
     */
    private boolean noActionBar = false;
    /**
     * Looked up lazily in showAdPlaceholder and cached; it stays null if the layout has no such
     * view, so the lookup is retried on the next call.
     */
    private View adView;
    /**
     * Held so dismissDialogs can close it; like the other dialog fields, it is set to null only
     * after its dismiss succeeds.
     */
    private AlertDialog certWarningDialog;
    private androidx.fragment.app.DialogFragment hintDialog = null;
    /**
     * Set in onCreate; startSyncIfNeeded dereferences it, so that method must not run before
     * onCreate.
     */
    private EmailAlertManager mailService;
    private WelcomeDialog welcomeDialog;
    /**
     * One listener per activity, handed to each new WelcomeDialog and reattached to a restored one
     * in onCreate.
     */
    private final WelcomeListener welcomeListener = new WelcomeListener();

    private void startSyncIfNeeded() {
        // A sound still playing makes the service restart, which stops it.
        boolean isPlaying = SoundVibrateManager.getInstance(getApplicationContext()).isAudioActive();
        // Either condition alone starts the service; for example, no audio but pending repeats
        // still starts it.
        if (isPlaying || mailService.hasRepeats()) {
            MailActions.startMailService(this);
        }
    }

    private void cancelRepeatNotification() {
        EmailAlertManager manager = EmailAlertManager.getInstance(getApplicationContext());
        // The service is restarted only when repeats exist; with none pending, nothing is sent.
        if (manager.hasRepeatsSafe()) {
            Logger.info(TAG, "cancelling repeat notification");
            MailActions.restartMailService(this);
        }
    }

    private void dismissHintDialog() {
        // Looks the fragment up by tag instead of using the hintDialog field, so it also finds a
        // dialog restored by the fragment manager after recreation, when the field is null again;
        // the tag matches showHintDialog.
        androidx.fragment.app.DialogFragment hint = (androidx.fragment.app.DialogFragment)
                getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
        if (hint != null) {
            try {
                hint.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissDialogs() {
        // Each dialog is closed in its own try, so a failure on one does not stop the others; a
        // field stays non-null if its dismiss throws.
        if (welcomeDialog != null) {
            try {
                welcomeDialog.dismiss();
                welcomeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hintDialog != null) {
            try {
                hintDialog.dismiss();
                hintDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (certWarningDialog != null) {
            try {
                certWarningDialog.dismiss();
                certWarningDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void runCheckNow() {
        MailActions.startSync(getApplicationContext());
        // The sync is requested first, then a short snackbar is anchored on the content root so it
        // shows on any layout.
        View v = findViewById(android.R.id.content);
        Snackbar.make(v, getString(StringResources.checking), Snackbar.LENGTH_SHORT).show();
    }

    private void openCommunity() {
        Toaster.openUrl(this, AppConstants.COMMUNITY_URL);
    }

    private void openFaq() {
        Toaster.launch(this, FaqActivity.class);
    }

    private void openGuide() {
        Toaster.launch(this, GuideActivity.class);
    }

    private void openIap() {
        Toaster.launch(this, ApActivity.class);
    }

    private void openLegal() {
        Toaster.launch(this, LegalActivity.class);
    }

    private void openReleaseNotes() {
        Toaster.launch(this, ReleaseNotesActivity.class);
    }

    private void shareApp() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringResources.share_subject));
            // The share_message format string gets the app name as its first argument and the app
            // URL as its second.
            String text = String.format(getString(StringResources.share_message), AppConstants.getAppName(),
                AppConstants.getAppUrl());
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // Sent through a chooser; any exception while building or starting the intent is
            // printed, and the menu action ends without further effect.
            startActivity(Intent.createChooser(sendIntent, getString(StringResources.choose_app)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openUpgradePage() {
        // Unlike shareApp, this call has no try; an exception reaches onOptionsItemSelected, which
        // catches it and passes the item to super.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppConstants.getUpgradeUrl()));
        startActivity(intent);
    }

    private void openVideos() {
        Toaster.launch(this, VideoActivity.class);
    }

    private void showWelcome() {
        dismissDialogs();
        showWelcomeDialog();
    }

    private boolean isPopupRecent() {
        boolean popupRecent;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean providerCheck = prefs.getBoolean("show_popup_nofications", false);
        // True when the pref is set and lastShownTime is 0; otherwise true only if lastShownTime
        // lies within the last 100 ms. For example, 50 ms ago gives true and 150 ms ago gives
        // false. Callers skip startSyncIfNeeded while this is true.
        if (providerCheck && (PopupActivity.lastShownTime == 0)) {
            popupRecent = true;
        } else {
            popupRecent = (System.currentTimeMillis() - PopupActivity.lastShownTime) <= 100L;
        }
        return popupRecent;
    }

    private void overrideTransition() {
        // Must run right after finish, onBackPressed or startActivity to apply to that transition.
        // With an action bar the screen enters with slide_in_left; without one the enter animation
        // is AnimIds.nowt. Both exit with slide_out_right.
        if (!noActionBar) {
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        } else {
            overridePendingTransition(AnimIds.nowt, android.R.anim.slide_out_right);
        }
    }

    /**
     * Shows the ad placeholder view.
     */
    private void showAdPlaceholder() {
        if (adView == null) {
            adView = findViewById(ViewIds.ad_default);
        }
        // Checked again because findViewById returns null when the current layout has no such
        // view.
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachFragment(androidx.fragment.app.Fragment fragment) {}

    private void showCertWarning(String flagTrustDescription, int trustId,
                                 final int warnings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is created first and then configured; the title takes a string resource id,
        // while the message is the text already formatted by showCertTrustWarning.
        certWarningDialog = builder.create();
        certWarningDialog.setTitle(StringResources.dialog_cert_warning_title);
        certWarningDialog.setMessage(flagTrustDescription);
        // Yes sets accept_all_certs to 1 and raises the warning count by one on the account row
        // whose _id is trustId; the update is expected to touch exactly one row.
        certWarningDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("accept_all_certs", 1);
                values.put("accept_all_certs_warnings", warnings + 1);
                int result = cr.update(ProviderUris.accountUri, values, "_id=?",
                        new String[] {Integer.toString(trustId)});
                if (result != 1) {
                    Logger.error(TAG, "failed to accept all certificates");
                }
            }
        });
        // No only raises the warning count, so the warning can come back until the count reaches 3
        // in showCertTrustWarning.
        certWarningDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("accept_all_certs_warnings", warnings + 1);
                int result = cr.update(ProviderUris.accountUri, values, "_id=?",
                        new String[] {Integer.toString(trustId)});
                if (result != 1) {
                    Logger.error(TAG, "failed to accept all certificates");
                }
            }
        });
        certWarningDialog.show();
    }

    /**
     * Shows the welcome dialog after dismissing any dialog that is still open.
     */
    @SuppressLint("CommitTransaction")
    private void showWelcomeDialog() {
        dismissDialogs();
        // New instance bound to welcomeListener; the tag must match the lookup in onCreate so a
        // restored dialog gets the listener back. If show throws, the error is logged and
        // welcomeDialog still holds the instance.
        welcomeDialog = WelcomeDialog.newInstance(welcomeListener);
        try {
            welcomeDialog.show(getFragmentManager(), "dialog_welcome_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showCertTrustWarning() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no account is flagged; any other value is used as an account _id.
        int trustId = prefs.getInt("flag_trust", -1);
        if (trustId != -1) {
            Cursor cursor = null;
            boolean acceptAllCerts = false;
            int warnings = 0;
            try {
                cursor = getContentResolver().query(ProviderUris.accountUri, null, "_id=?",
                        new String[] {Integer.toString(trustId)}, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    // The account counts as accepted if either accept_all_certs or
                    // accept_all_certs2 equals 1.
                    int val = cursor.getInt(cursor.getColumnIndex("accept_all_certs"));
                    if (val != 1) {
                        val = cursor.getInt(cursor.getColumnIndex("accept_all_certs2"));
                        if (val == 1) {
                            acceptAllCerts = true;
                        }
                    } else {
                        acceptAllCerts = true;
                    }
                    warnings = cursor.getInt(cursor.getColumnIndex("accept_all_certs_warnings"));
                }
                // Warns only when the account is not accepted and fewer than 3 answers were
                // recorded. For example, a count of 2 shows the dialog, and either answer raises
                // it to 3, so it does not appear again. If no row matches, the defaults false and
                // 0 lead to a warning.
                if ((!acceptAllCerts) && warnings < 3) {
                    String flagTrustDescription = prefs.getString("flag_trust_description", "");
                    String format = getString(StringResources.dialog_cert_warning_message);
                    String message = String.format(format, flagTrustDescription);
                    showCertWarning(message, trustId, warnings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Cleared after the try, even if the query failed, so each flag leads to at most one
            // warning check.
            prefs.edit().putInt("flag_trust", -1).apply();
        }
    }

    /**
     * Toggle help/hint display.
     */
    public void toggleHints() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Hints default to on when the key was never written, matching areHintsEnabled; each call
        // flips the stored value.
        boolean hints = prefs.getBoolean("hints", true);
        if (hints) {
            prefs.edit().putBoolean("hints", false).apply();
        } else {
            prefs.edit().putBoolean("hints", true).apply();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overrideTransition();
    }

    /**
     * Shows a hint dialog, replacing any hint dialog that is already open.
     * @param title Title of the dialog
     * @param hint Hint message to display in the dialog
     */
    @SuppressLint("CommitTransaction")
    public void showHintDialog(String title, String hint) {
        // Closes a hint shown earlier, including one restored after recreation, so only one dialog
        // with this tag is open.
        dismissHintDialog();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hintDialog = HintDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        hintDialog.setArguments(args);
        try {
            // The transaction is passed to show, which adds the fragment and commits; failures are
            // logged and hintDialog keeps the new instance.
            hintDialog.show(ft, "dialog_tag_hint");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Return current hint display status.
     * @return True if hints are displayed.
     */
    public boolean areHintsEnabled() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("hints", true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overrideTransition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is reloaded here, so layouts and open dialogs stay as they are across the
        // change.
        Log.i(TAG, "Ignoring configuration changes -- initial version locked to portrait");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mailService = EmailAlertManager.getInstance(getApplicationContext());
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringResources.app_name);
        } else {
            noActionBar = true;
        }
        // On recreation the fragment manager restores the welcome dialog, but this field starts
        // null again; the dialog is found by tag and given this activity's listener.
        if (savedInstanceState != null) {
            DialogFragment dialog = (WelcomeDialog) getFragmentManager()
                    .findFragmentByTag("dialog_welcome_tag");
            if (dialog != null) {
                welcomeDialog = (WelcomeDialog) dialog;
                welcomeDialog.setListener(welcomeListener);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //---Inflate our menu from a resource file---
        MenuInflater inflater = getMenuInflater();
        // Every item is inflated here; onPrepareOptionsMenu then hides the ones that build
        // constants or feature flags turn off.
        inflater.inflate(MenuIds.framework, menu);
        return true;
    }

    /** Dismiss any visible dialogs. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Runs after super.onDestroy; dismissDialogs already catches per dialog, and this try
            // covers anything else it throws.
            dismissDialogs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //---Respond to our menu selections---
        int id = item.getItemId();
        try {
            // Each handled item returns true. An exception in any handler is printed and the item
            // then goes to super, as an unknown id does.
            if (id == ViewIds.menu_contact_support) {
                Toaster.sendEmail(this, AppConstants.SUPPORT_EMAIL, getString(StringResources.app_support));
                return true;
            } else if (id == ViewIds.menu_share_app) {
                shareApp();
                return true;
            } else if (id == ViewIds.menu_community) {
                openCommunity();
                return true;
            } else if (id == ViewIds.menu_faq) {
                openFaq();
                return true;
            } else if (id == ViewIds.menu_release_notes) {
                openReleaseNotes();
                return true;
            } else if (id == ViewIds.menu_welcome) {
                showWelcome();
                return true;
            } else if (id == ViewIds.menu_guide) {
                openGuide();
                return true;
            } else if (id == ViewIds.menu_upgrade_to_full_app) {
                openUpgradePage();
                return true;
            } else if (id == ViewIds.menu_videos) {
                openVideos();
                return true;
            } else if (id == ViewIds.menu_check_now) {
                runCheckNow();
                return true;
            } else if (id == ViewIds.menu_iap) {
                openIap();
                return true;
            } else if (id == ViewIds.menu_legal) {
                openLegal();
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // The upgrade item stays visible only when IS_LITE and hasFullVersion are both true;
            // for example, a lite build without a full version hides it.
            if (!AppConstants.IS_LITE || !AppConstants.hasFullVersion()) {
                if (menu != null) {
                    MenuItem mi = menu.findItem(ViewIds.menu_upgrade_to_full_app);
                    if (mi != null) {
                        mi.setVisible(false);
                    }
                }
            }

            // Each remaining item is hidden when its Features flag is false; an item missing from
            // the menu is skipped.
            if ((menu != null) && !Features.shareEnabled) {
                MenuItem mi = menu.findItem(ViewIds.menu_share_app);
                if (mi != null) {
                    mi.setVisible(false);
                }
            }

            if ((menu != null) && !Features.releaseNotesEnabled) {
                MenuItem mi = menu.findItem(ViewIds.menu_release_notes);
                if (mi != null) {
                    mi.setVisible(false);
                }
            }

            if ((menu != null) && !Features.iapEnabled) {
                MenuItem mi = menu.findItem(ViewIds.menu_iap);
                if (mi != null) {
                    mi.setVisible(false);
                }
            }

            if ((menu != null) && !Features.helpEnabled) {
                MenuItem mi = menu.findItem(ViewIds.menu_help);
                if (mi != null) {
                    mi.setVisible(false);
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and the menu is still shown, with whatever visibility changes
            // were already made.
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens without an action bar skip the cert warning and the mail service work;
        // onResumeExtra runs for every screen, with its exceptions printed.
        if (!noActionBar) {
            showCertTrustWarning();
            startSyncIfNeeded();
            cancelRepeatNotification();
        }
        try {
            onResumeExtra();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked only in non-lite builds with LICENSE_CHECK and licenseCheckEnabled set. If the
        // checker exists and its f() returns false, a toast is shown and the activity finishes; a
        // null checker lets it continue.
        if (!AppConstants.IS_LITE && AppConstants.LICENSE_CHECK && licenseCheckEnabled) {
            d_2 license = LicenseChecker2.getLicenseChecker();
            if ((license != null) && !license.f()) {
                Logger.error(TAG, "Cannot obtain license from Google Play");
                Toaster.showToast(this, "Cannot validate license", Toast.LENGTH_SHORT);
                finish();
                // Returning here skips the ad placeholder, which only lite builds show, and this
                // branch never runs in a lite build.
                return;
            }
        }
        if (AppConstants.IS_LITE) {
            showAdPlaceholder();
        }
    }

    @Override
    public void onUserInteraction() {
        // Each user interaction may start the mail service unless isPopupRecent reports true.
        if (!isPopupRecent()) {
            startSyncIfNeeded();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!isPopupRecent()) {
            startSyncIfNeeded();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Only this overload adds the transition; other startActivity variants are passed through
        // without it.
        super.startActivity(intent);
        overrideTransition();
    }

    /**
     * Additional resume work; currently does nothing.
     */
    private void onResumeExtra() {
    }

    private class WelcomeListener implements WelcomeDialog.Listener {
        @Override
        public void onClick(WelcomeDialog dialog, View v) {
            // Opens the upgrade URL, then closes the welcome dialog and clears the field so
            // dismissDialogs does not touch it again.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse(AppConstants.getUpgradeUrl()));
            startActivity(intent);
            dialog.dismiss();
            welcomeDialog = null;
        }

        @Override
        public void onDismiss() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());
            // Checked only until the flag is set; the query counts accounts with hidden=0.
            if (!prefs.getBoolean("setup_accounts_shown", false)) {
                Cursor cursor = getContentResolver().query(ProviderUris.accountUri,
                        null, "hidden=0", null, null);
                try {
                    // With no such accounts, or no cursor, any open dialog is closed and the flag
                    // is written, so this branch runs at most once.
                    if ((cursor == null) || (cursor.getCount() <= 0)) {
                        dismissDialogs();
                        prefs.edit().putBoolean("setup_accounts_shown", true).apply();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        @Override
        public void onShow(WelcomeDialog dialog) {
            // Six pages are added in this order; the first page gets a button resource only in
            // lite builds, and other builds pass 0 for it.
            if (AppConstants.IS_LITE) {
                dialog.addPage(StringResources.dlg_lite_title, StringResources.dlg_lite_msg,
                        StringResources.dlg_lite_button);
            } else {
                dialog.addPage(StringResources.dlg_lite_title, StringResources.dlg_lite_msg, 0);
            }
            dialog.addPage(StringResources.dlg_getting_started_title,
                    StringResources.dlg_getting_started_msg, 0);
            dialog.addPage(StringResources.dlg_tip_private_title, StringResources.dlg_tip_private_msg, 0);
            dialog.addPage(StringResources.dlg_tip_service_title, StringResources.dlg_tip_service_msg, 0);
            dialog.addPage(StringResources.dlg_enterprise_title, StringResources.dlg_enterprise_msg, 0);
            dialog.addPage(StringResources.dlg_tip_vibration_title,
                    StringResources.dlg_tip_vibration_msg, 0);
        }
    }
}
