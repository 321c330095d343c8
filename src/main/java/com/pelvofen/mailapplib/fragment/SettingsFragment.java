/*
 * Builds a settings screen as a list of rows held in one OptionRowAdapter and routes each row tap,
 * by the view id set when the row was made, to a toggle or to a launcher for another activity or
 * dialog. onCreate loads the default SharedPreferences into a static field and registers a change
 * listener. onActivityCreated then builds the rows once, attaches the adapter and starts a cursor
 * loader that fills in the number of visible accounts. Each toggle reads its checkbox, writes the
 * inverted value with apply() and updates the checkbox itself, and the change listener resyncs
 * some rows when their keys change. Open dialogs are tracked in dialogFragment and dialog so that
 * dismissDialogs can close the previous one before a new one opens, and restoreDialogListeners
 * reattaches this fragment's listeners to dialog fragments the system recreates.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.navigation.Toaster;
import app.backup.AppConstants;
import app.mail.core.AppFeatures;
import app.backup.LayoutIds;
import app.backup.LicenseChecker;
import app.backup.MailActions;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import c.e.a.adapters.AnimatedListAdapter;
import app.ui.dialog.AppListDialog;
import app.ui.dialog.NoticeActionDialog;
import app.ui.dialog.TimeRangeDialog;
import app.logging.Logger;
import app.provider.DayFormatter;
import app.provider.ProviderUris;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import junit.framework.Assert;

public class SettingsFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Tag shared by the Log and Logger calls in this class and in its inner adapters.
     */
    protected static final String logTag = SettingsFragment.class.getName();
    /**
     * Derived from the class hash so that initLoader, onCreateLoader and onLoadFinished all use
     * the same id, and a loader with any other id is rejected or ignored.
     */
    private final static int loaderId = SettingsFragment.class.hashCode();
    /**
     * Holds every row in display order. It is created in onCreate and filled once by addItems.
     * Handlers later find rows again through findRow with the id each row was given.
     */
    protected OptionRowAdapter adapter;
    /**
     * Static so that the static showLiteWarningDialog helper can write through it from its button
     * lambda. It is reassigned on every onCreate, and the inner classes read it through this
     * field.
     */
    protected static SharedPreferences preferences;
    /**
     * The dialog fragment shown most recently. dismissDialogs closes it before another opens,
     * onDestroy dismisses it, and the notice and SMS-picker listeners set it back to null when
     * they close.
     */
    protected androidx.fragment.app.DialogFragment dialogFragment;
    /**
     * Guard that makes addItems add its rows only on the first call for this instance, so a
     * repeated onActivityCreated does not duplicate the list.
     */
    protected boolean loaded;
    /**
     * Set in onActivityCreated. If the options menu is created while it is still null,
     * onCreateOptionsMenu sets pendingTitle instead, and the title is applied once the bar is
     * known.
     */
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Kept in a field so that onDestroy can unregister the same instance. The field also keeps a
     * strong reference while the listener is registered, because SharedPreferences holds
     * registered listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Row views kept in fields because later handlers and the change listener look up their
     * checkboxes or previews directly instead of through the adapter.
     */
    private View alertsView;
    private View dndView;
    private View smsView;
    /**
     * Stays null until addDoNotDisturbController runs. setDndChecked and
     * DndTimeListener.onTimeSaved dereference it without a check.
     */
    private DndScheduleAdapter dndAdapter = null;
    /**
     * Created only when AppFeatures.ALERTS_ENABLED_ROW is set, so toggleAlertsEnabled checks it
     * for null before use.
     */
    private MissedMessagesAdapter alertsAdapter;
    private View wakeupView;
    private View rootView;
    /**
     * True when the title could not be set because the action bar was not yet available.
     * onActivityCreated applies the title and clears the flag.
     */
    private boolean pendingTitle;
    /**
     * The last AlertDialog stored for dismissDialogs. Only some dialogs are assigned here; the
     * every-message warning and the watch-app dialogs are not.
     */
    private AlertDialog dialog;
    private View wearOnlyView;
    private View popupView;
    private View systemTrayView;
    private View emailView;
    private View noticeActionView;
    /**
     * The listeners are final and created with the fragment, so restoreDialogListeners can hand
     * these same objects to recreated dialog fragments.
     */
    private final NoticeActionHandler noticeActionListener = new NoticeActionHandler();
    private final DndTimeListener timeListener = new DndTimeListener();
    /**
     * Requested together when SMS is switched on, with request code 128.
     * onRequestPermissionsResult answers that code.
     */
    private final String[] permissions =
            new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_MMS,
                    Manifest.permission.READ_CONTACTS};
    /**
     * After the permission result, only this subset is checked. SMS therefore proceeds if
     * RECEIVE_SMS alone was granted.
     */
    private final String[] smsPermissions =
            new String[]{Manifest.permission.RECEIVE_SMS};
    private final SmsAppPickerListener clientListener = new SmsAppPickerListener();

    private void openAdvancedSettings()
    {
        Toaster.launchActivity(getActivity(), AdvancedActivity.class);
    }

    /**
     * Computes the new value as the inverse of the current checkbox, writes it, then updates the
     * checkbox. A warning dialog appears only when the option is being turned on.
     */
    private void toggleAlertEveryMessage(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean alert = !chk.isChecked();
        preferences.edit().putBoolean("alert_every_message", alert).apply();
        chk.setChecked(alert);

        if (alert)
        {
            showEveryMessageWarning();
        }
    }

    /**
     * isToggleBlocked returns false, so the toggle always proceeds. The missed-messages adapter
     * gets the inverse of the new value. The change listener also reacts to alerts_enabled, so the
     * checkbox is set a second time and a second sync is started.
     */
    private void toggleAlertsEnabled(View view)
    {
        if (isToggleBlocked())
        {
            return;
        }
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean enabled = !chk.isChecked();
        preferences.edit().putBoolean("alerts_enabled", enabled).apply();
        setAlertsEnabledChecked(enabled);
        if (alertsAdapter != null)
        {
            alertsAdapter.setItems(!enabled, true);
        }
        MailActions.startSync(getActivity().getApplicationContext());
    }

    private void openConfigureNotifications()
    {
        Toaster.launchActivity(getActivity(), ConfigureNotificationsActivity.class);
    }

    /**
     * The value flips when isFeatureLocked(4) returns true. Otherwise the purchase dialog for the
     * contacts SKU is shown and nothing is written.
     */
    private void toggleContactsOnly(View view)
    {
        LicenseChecker licenseChecker = new LicenseChecker(getActivity().getApplicationContext());
        if (licenseChecker.isFeatureLocked(4))
        {
            CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
            boolean contactsOnly = !chk.isChecked();
            preferences.edit().putBoolean("contacts_only", contactsOnly).apply();
            chk.setChecked(contactsOnly);
        }
        else
        {
            licenseChecker.showPurchaseDialog(getActivity(), LicenseChecker.contactsSku);
        }
    }

    private void downloadWatchApp()
    {
        // Hands a fixed address to any activity that handles ACTION_VIEW. If no activity can
        // handle it, startActivity throws.
        openUrl("http://downloads.example/wearMailWearApp-2.25.apk");
    }

    private void openAccounts()
    {
        Toaster.launchActivity(getActivity(), AccountActivity.class);
    }

    /**
     * setDndChecked updates both the checkbox and the schedule row. Because the change listener
     * also handles enable_do_not_disturb, it calls setDndChecked again with the same value and
     * starts a sync.
     */
    private void toggleDoNotDisturb(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean enabled = !chk.isChecked();
        preferences.edit().putBoolean("enable_do_not_disturb", enabled).apply();
        setDndChecked(enabled);
    }

    /**
     * Writes the inverted watch-app flag and shows the matching enable or disable dialog.
     */
    private void toggleWatchApp()
    {
        CompoundButton chk = (CompoundButton) rootView.findViewById(ViewIds.chk);
        boolean enabled = !chk.isChecked();
        preferences.edit().putBoolean("enable_watch_app", enabled).apply();
        chk.setChecked(enabled);
        if (!enabled)
        {
            showWatchAppDialog(false);
        }
        else
        {
            showWatchAppDialog(true);
        }
        // Turning the watch app off also clears master_switch and unticks the wear-only row,
        // because toggleWearOnly refuses to work while enable_watch_app is false.
        if (!enabled)
        {
            preferences.edit().putBoolean("master_switch", false).apply();
            if (wearOnlyView != null)
            {
                chk = (CompoundButton) wearOnlyView.findViewById(ViewIds.chk);
                chk.setChecked(false);
            }
        }
    }

    private void openNoticeAction()
    {
        showNoticeActionDialog();
    }

    private void openOldSmartwatches()
    {
        Toaster.launchActivity(getActivity(), OldSmartwatchesActivity.class);
    }

    /**
     * The preference is applied before the activity finishes, so the relaunched activity started
     * from its own intent reads the new value.
     */
    private void toggleOpenToHistory(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean state = !chk.isChecked();
        preferences.edit().putBoolean("open_to_history", state).apply();
        chk.setChecked(state);

        // Restart this activity
        Intent startIntent = getActivity().getIntent();
        getActivity().finish();
        startActivity(startIntent);
    }

    private void openPersonalizeCards()
    {
        // Writes accessory id 7 before launching the activity. The change listener also reacts to
        // current_accessory by trying to update a configure_accessories row, and any exception it
        // meets there is caught and printed.
        preferences.edit().putInt("current_accessory", 7).apply();
        Toaster.launchActivity(getActivity(), ConfigureAccessoriesActivity.class);
    }

    private void toggleShowDisconnects(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean show = !chk.isChecked();
        preferences.edit().putBoolean("show_disconnects", show).apply();
        chk.setChecked(show);
    }

    /**
     * The row belongs to MissedMessagesAdapter, which is why its id is set in that adapter's
     * getView. A sync follows so that the running service sees the new value.
     */
    private void toggleShowMissedMessages(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean show = !chk.isChecked();
        preferences.edit().putBoolean("alerts_disabled_show_missed_messages", show).apply();
        chk.setChecked(show);
        MailActions.startSync(getActivity().getApplicationContext());
    }

    private void addWearSection()
    {
        addWearOnlyItem();
        addPersonalizeItem();
    }

    /**
     * Turning popups on shows an over-other-apps warning on Android Q and later. On a lite build,
     * turning them off shows a warning with a "don't show again" button unless that button was
     * pressed before.
     */
    private void togglePopupNotifications(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean show = !chk.isChecked();
        if (show)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                dialog = showWarningDialog(getActivity(), getString(StringResources.warning), getString(StringResources.allow_display_over_other_apps));
            }
        }
        if (AppConstants.LITE_VERSION)
        {
            if (!show)
            {
                if (preferences.getBoolean("show_popup_lite_warning", true))
                {
                    dismissDialogs();
                    dialog = showLiteWarningDialog(getActivity(), getString(StringResources.warning), getString(StringResources.lite_popup_disabled));
                }
            }
        }
        // The time is taken from elapsedRealtime, the time since boot, not the wall clock. The two
        // keys are written with separate apply calls, the timestamp first.
        preferences.edit().putLong("show_popup_nofications_time", SystemClock.elapsedRealtime()).apply();
        preferences.edit().putBoolean("show_popup_nofications", show).apply();
        chk.setChecked(show);
    }

    private void addMessagingSection()
    {
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addEmailAccountsItem();
        addSmsItems();
        addTransferItem();
    }

    /**
     * With SMS unsupported on this build, the method only shows a notice and the preference stays
     * unchanged.
     */
    private void toggleSms()
    {
        if (!AppConstants.SMS_SUPPORTED)
        {
            MailActions.showInfoDialog(getActivity(), getString(StringResources.sorry), getString(StringResources.sms_removed));
            return;
        }
        boolean s = ((CompoundButton) (smsView.findViewById(ViewIds.chk))).isChecked();
        s = !s;
        // The new value is stored before permissions are known. If the user then denies them,
        // onSmsPermissionResult writes false back.
        preferences.edit().putBoolean("sms", s).apply();

        if (s)
        {
            // When permissions are missing, the checkbox is left as it is until the result
            // arrives. For example, with the box unticked and permission missing, the box stays
            // unticked until onSmsPermissionResult flips it.
            if (!hasPermissions(getActivity(), permissions))
            {
                requestPermissions(permissions, 128);
            }
            else
            {
                dialog = MailActions.showInfoDialog(getActivity(), getString(StringResources.sms_warning_title), getString(StringResources.sms_warning_message));
                resetSmsToggle();
            }
        }
        else
        {
            resetSmsToggle();
        }
    }

    /**
     * Closes any open dialog, then shows the app picker with type 1 under the tag that
     * restoreDialogListeners searches for. An exception from show is logged, not thrown.
     */
    private void openSmsAppPicker()
    {
        if (!AppConstants.SMS_SUPPORTED)
        {
            MailActions.showInfoDialog(getActivity(), getString(StringResources.sorry), getString(StringResources.sms_removed));
            return;
        }
        dismissDialogs();
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        dialogFragment = AppListDialog.newInstance(clientListener);
        try
        {
            Bundle args = new Bundle();
            args.putInt("type", 1);
            dialogFragment.setArguments(args);
            dialogFragment.show(transaction, "client_dialog_tag");
        }
        catch (Exception e)
        {
            Log.e(logTag, e.toString());
        }
    }

    private void toggleStarredContactsOnly(View view)
    {
        LicenseChecker licenseChecker = new LicenseChecker(getActivity().getApplicationContext());
        if (licenseChecker.isFeatureLocked(4))
        {
            CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
            boolean starredOnly = !chk.isChecked();
            preferences.edit().putBoolean("starred_contacts_only", starredOnly).apply();
            chk.setChecked(starredOnly);
        }
        else
        {
            licenseChecker.showPurchaseDialog(getActivity(), LicenseChecker.contactsSku);
        }
    }

    private void toggleSystemTray()
    {
        CompoundButton chk = (CompoundButton) systemTrayView.findViewById(ViewIds.chk);
        boolean enabled = !chk.isChecked();
        preferences.edit().putBoolean("show_system_tray_notifications", enabled).apply();
        chk.setChecked(enabled);
    }

    private void openDndTimeDialog()
    {
        showTimeDialog();
    }

    private void addDiagnosticsSection()
    {
        adapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.diagnostics));
        addAdvancedItem();
        addViewLogItem();
    }

    private void openTransfer()
    {
        Toaster.launchActivity(getActivity(), TransferActivity.class);
    }

    /**
     * The row is added before addDoNotDisturbController adds its schedule adapter, which places
     * the schedule directly below this toggle.
     */
    private View addDoNotDisturbItem()
    {
        int hint = StringResources.hint_enable_do_not_disturb;
        dndView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.enable_do_not_disturb, hint);
        CompoundButton chk = (CompoundButton) dndView.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("enable_do_not_disturb", false));
        dndView.setId(ViewIds.enable_do_not_disturb);
        adapter.addRow(dndView, true);
        return dndView;
    }

    private void toggleVibrateOnSilent(View view)
    {
        CompoundButton chk = (CompoundButton) view.findViewById(ViewIds.chk);
        boolean b = !chk.isChecked();
        preferences.edit().putBoolean("vibrate_on_silent", b).apply();
        chk.setChecked(b);
    }

    private void openLog()
    {
        Toaster.launchActivity(getActivity(), LogActivity.class);
    }

    /**
     * The order matters: addAlertsEnabledItem appends its missed-messages adapter right after its
     * own row, and the do-not-disturb toggle is followed directly by its schedule controller.
     */
    private void addGeneralSection()
    {
        adapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.global_settings));
        addAlertsEnabledItem();
        addAlertEveryMessageItem();
        addVolumeItem();
        addVibrateItem();
        addDisconnectsItem();
        addDoNotDisturbItem();
        addDoNotDisturbController();
        addOpenToHistoryItem();
    }

    /**
     * Falls back to the general settings screen when no activity handles the sound-settings
     * action. The request code 0 result reaches onActivityResult, which ignores it.
     */
    private void openSoundSettings()
    {
        try
        {
            Intent settings = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
            startActivityForResult(settings, 0);
        }
        catch (ActivityNotFoundException ex)
        {
            Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(settings);
        }
    }

    private void addNoticeActionItem()
    {
        int hint = StringResources.hint_action;
        // The stored action code defaults to 0, which noticeActionLabel maps to the "none" label.
        String summary = getString(noticeActionLabel(preferences.getInt("notice_action", 0)));
        noticeActionView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.notice_action, summary, hint);
        noticeActionView.setId(ViewIds.notice_action);
        adapter.addRow(noticeActionView, true);
    }

    /**
     * A warning appears only when the option is switched on. The same value is written to both
     * wakeup_screen and remove_screen_lock, so the two keys always move together from here.
     */
    private void toggleWakeupScreen()
    {
        CompoundButton chk = (CompoundButton) wakeupView.findViewById(ViewIds.chk);
        boolean b = !chk.isChecked();
        if (b)
        {
            MailActions.showInfoDialog(getActivity(), getString(StringResources.warning), getString(StringResources.wakeup_warning));
        }
        preferences.edit().putBoolean("wakeup_screen", b).apply();
        preferences.edit().putBoolean("remove_screen_lock", b).apply();
        chk.setChecked(b);
    }

    /**
     * If the watch app is off, this shows a notice with an empty title and returns without
     * touching master_switch.
     */
    private void toggleWearOnly()
    {
        LicenseChecker licenseChecker = new LicenseChecker(getActivity().getApplicationContext());
        boolean watchEnabled = preferences.getBoolean("enable_watch_app", false);
        if (!watchEnabled)
        {
            MailActions.showInfoDialog(getActivity(), "", getString(StringResources.watch_only_warning));
            return;
        }

        // Feature 2 gates the wear-only switch. When isFeatureLocked(2) returns false, the
        // purchase dialog for the wear-app SKU is shown instead.
        if (licenseChecker.isFeatureLocked(2))
        {
            watchEnabled = preferences.getBoolean("enable_watch_app", false);
            if (!watchEnabled)
            {
                Toaster.showToast(getActivity(), "Requires watch app", Toast.LENGTH_SHORT);
            }
            else
            {
                CompoundButton chk = (CompoundButton) wearOnlyView.findViewById(ViewIds.chk);
                boolean wearOnly = !chk.isChecked();
                preferences.edit().putBoolean("master_switch", wearOnly).apply();
                chk.setChecked(wearOnly);
            }
        }
        else
        {
            licenseChecker.showPurchaseDialog(getActivity(), LicenseChecker.wearAppSku);
        }
    }

    private void addSmartwatchItem()
    {
        int hint = StringResources.hint_accessories;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.smartwatch_or_accessory, hint);
        item.setId(ViewIds.old_smartwatches);
        adapter.addRow(item, true);
    }

    /**
     * Opens a page bundled in the app's assets inside WebActivity, passing its address in the url
     * extra.
     */
    private void openWidgetHelp()
    {
        Bundle args = new Bundle();
        args.putString("url", "file:///android_asset/widget.html");
        Toaster.launchActivityWithExtras(Objects.requireNonNull(getActivity()), WebActivity.class, args);
    }

    private void openUrl(String url)
    {
        Intent download = new Intent(Intent.ACTION_VIEW);
        download.setData(Uri.parse(url));
        startActivity(download);
    }

    /**
     * Resolves the package to its app label. When the lookup yields nothing, the prompt_me string
     * is shown instead.
     */
    private String getSmsAppLabel(String packageName)
    {
        String appName = MailActions.getAppLabel(getActivity(), packageName);
        if (TextUtils.isEmpty(appName))
        {
            appName = getString(StringResources.prompt_me);
        }
        return appName;
    }

    /**
     * The checkbox is seeded after the row is added, with a default of true when the key has never
     * been written.
     */
    private void addDisconnectsItem()
    {
        int hint = StringResources.hint_show_disconnects;
        View item = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.show_disconnects, hint);
        item.setId(ViewIds.show_disconnects);
        adapter.addRow(item, true);
        CompoundButton chk = (CompoundButton) item.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("show_disconnects", true));
    }

    /**
     * The OK button has an empty handler, but AlertDialog buttons close their dialog anyway. The
     * returned dialog is not kept in the dialog field, so dismissDialogs cannot close it.
     */
    private AlertDialog showEveryMessageWarning()
    {
        AlertDialog warningDialog = new AlertDialog.Builder(getActivity()).create();
        warningDialog.setTitle(StringResources.dialog_title__alert_every_message);
        warningDialog.setMessage(getString(StringResources.dialog_message_alert_every_message));
        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) ->
        {
        });
        warningDialog.show();

        return warningDialog;
    }

    /**
     * Kept in popupView because the change listener sets this checkbox whenever
     * show_popup_nofications changes.
     */
    private void addPopupItem()
    {
        int hint = StringResources.hint_popup;
        popupView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.popup_notifications, hint);
        popupView.setId(ViewIds.popup_notifications);
        adapter.addRow(popupView, true);
        CompoundButton chk = (CompoundButton) popupView.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("show_popup_nofications", true));
    }

    /**
     * The two branches differ only in their title and message strings. Neither dialog is stored,
     * and each OK button dismisses its own dialog.
     */
    private void showWatchAppDialog(boolean enable)
    {
        if (enable)
        {
            AlertDialog enableDialog = new AlertDialog.Builder(getActivity()).create();
            enableDialog.setTitle(StringResources.title_enable_watch_app);
            enableDialog.setMessage(getString(StringResources.message_enable_watch_app));
            enableDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            enableDialog.show();
        }
        else
        {
            AlertDialog disableDialog = new AlertDialog.Builder(getActivity()).create();
            disableDialog.setTitle(StringResources.title_disable_watch_app);
            disableDialog.setMessage(getString(StringResources.message_disable_watch_app));
            disableDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            disableDialog.show();
        }
    }

    /**
     * The lint warning is suppressed because DialogFragment.show(transaction, tag) commits the
     * transaction itself. The tag must match the one restoreDialogListeners looks up.
     */
    @SuppressLint("CommitTransaction")
    private void showNoticeActionDialog()
    {
        dismissDialogs();
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = NoticeActionDialog.newInstance(noticeActionListener);
        try
        {
            dialogFragment.show(transaction, "tag_notice_action_dialog");
        }
        catch (Exception e)
        {
            Log.e(logTag, e.toString());
        }
    }

    private void addSmsItems()
    {
        int hint = StringResources.hint_sms;
        // smsView is kept because toggleSms, resetSmsToggle and the permission result all find
        // this checkbox through it.
        smsView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.sms, hint);
        smsView.setId(ViewIds.sms);
        adapter.addRow(smsView, true);
        CompoundButton chk = (CompoundButton) smsView.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("sms", false));

        hint = StringResources.hint_sms_app;
        // The preview shows the label of the stored SMS package. Both onAppSelected and the change
        // listener later rewrite this same preview.
        View smsApp = MailActions.RowViews
                .inflateTextPreviewRowWithHint(getActivity(), StringResources.sms_app, getSmsAppLabel(preferences.getString("sms_package_name", "")),
                        hint);
        smsApp.setId(ViewIds.sms_app);
        adapter.addRow(smsApp, true);
    }

    /**
     * Static, so it takes the activity explicitly. The OK handler is empty because the button
     * dismisses the dialog on its own.
     */
    private static AlertDialog showWarningDialog(Activity activity, String title, String message)
    {
        AlertDialog warningDialog = new AlertDialog.Builder(activity).create();
        warningDialog.setTitle(title);
        warningDialog.setMessage(message);
        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) ->
        {
        });
        warningDialog.show();

        return warningDialog;
    }

    /**
     * Reads the key with the same default of false as addDoNotDisturbItem and the do-not-disturb
     * check, so with no stored value the checkbox and the schedule row start in step.
     */
    private void addDoNotDisturbController()
    {
        boolean enabled = preferences.getBoolean("enable_do_not_disturb", false);
        try
        {
            // The adapter starts with an empty list of initial capacity 1, and setItems decides
            // what it holds. If the constructor throws, dndAdapter stays null and no schedule row
            // is added.
            dndAdapter = new DndScheduleAdapter(getActivity(), new Vector<>(1));
            if (enabled)
            {
                dndAdapter.setItems(true, false);
            }
            else
            {
                dndAdapter.setItems(false, false);
            }
            adapter.addAdapter(dndAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Like showWarningDialog, but adds a neutral button. That button stores
     * show_popup_lite_warning as false, so togglePopupNotifications stops showing this dialog.
     */
    private static AlertDialog showLiteWarningDialog(Activity activity, String title, String message)
    {
        AlertDialog warningDialog = new AlertDialog.Builder(activity).create();
        warningDialog.setTitle(title);
        warningDialog.setMessage(message);
        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) ->
        {
        });
        warningDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(StringResources.dont_show_again),
                (dialog, which) -> preferences.edit().putBoolean("show_popup_lite_warning", false).apply());
        warningDialog.show();

        return warningDialog;
    }

    private void addTransferItem()
    {
        int hint = StringResources.hint_transfer_settings_and_data;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.transfer_settings_and_data, hint);
        item.setId(ViewIds.transfer_settings_and_data);
        adapter.addRow(item, true);
    }

    /**
     * Closes any open dialog, then passes the stored schedule to the time-range dialog as
     * arguments. Hours and minutes default to 0 and days to 127, the same days default that
     * DndScheduleAdapter reads.
     */
    @SuppressLint("CommitTransaction")
    private void showTimeDialog()
    {
        dismissDialogs();
        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        dialogFragment = TimeRangeDialog.newInstance(timeListener);
        try
        {
            int startHour = preferences.getInt("do_not_disturb_start_hour", 0);
            int startMin = preferences.getInt("do_not_disturb_start_min", 0);
            int endHour = preferences.getInt("do_not_disturb_end_hour", 0);
            int endMin = preferences.getInt("do_not_disturb_end_min", 0);
            int days = preferences.getInt("do_not_disturb_days", 127);

            Bundle args = new Bundle();
            args.putInt("start_hour", startHour);
            args.putInt("start_min", startMin);
            args.putInt("end_hour", endHour);
            args.putInt("end_min", endMin);
            args.putInt("days", days);
            dialogFragment.setArguments(args);
            // The tag must match the one restoreDialogListeners looks up, so that timeListener is
            // reattached after recreation.
            dialogFragment.show(transaction, "timeDialog");
        }
        catch (Exception e)
        {
            Log.e(logTag, e.toString());
        }
    }

    private void addVibrateItem()
    {
        int hint = StringResources.hint_vibrate_on_silent;
        View item = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.vibrate_on_silent, hint);
        item.setId(ViewIds.vibrate_on_silent);
        adapter.addRow(item, true);
        CompoundButton chk = (CompoundButton) item.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("vibrate_on_silent", true));
    }

    /**
     * Only updates the checkbox. The preference write and the sync are done by the callers.
     */
    private void setAlertsEnabledChecked(boolean enabled)
    {
        CompoundButton chk = (CompoundButton) alertsView.findViewById(ViewIds.chk);
        chk.setChecked(enabled);
    }

    /**
     * Requires dndAdapter to exist. Enabling passes true as the second argument of setItems, while
     * disabling passes false, the same values addDoNotDisturbController uses at build time.
     */
    private void setDndChecked(boolean enabled)
    {
        CompoundButton chk = (CompoundButton) dndView.findViewById(ViewIds.chk);
        chk.setChecked(enabled);
        if (enabled)
        {
            dndAdapter.setItems(true, true);
        }
        else
        {
            dndAdapter.setItems(false, false);
        }
    }

    /**
     * Inflated by hand from a text-and-icon layout, using the list view as parent with
     * attachToRoot false so the row gets list layout params. It therefore needs the list view,
     * which exists by the time addItems runs in onActivityCreated.
     */
    private void addVolumeItem()
    {
        int hint = StringResources.hint_volume;
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View item = inflater.inflate(LayoutIds.row_text_icon, getListView(), false);
        item.setId(ViewIds.volume);
        adapter.addRow(item, true);

        TextView title = (TextView) item.findViewById(ViewIds.txt);
        title.setText(StringResources.volume);
        TextView hintTxt = (TextView) item.findViewById(ViewIds.txt_hint);
        // If setting the hint text throws, the exception is printed and the hint is still made
        // visible below.
        try
        {
            hintTxt.setText(hint);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        hintTxt.setVisibility(View.VISIBLE);
        ImageView imgIcon = (ImageView) item.findViewById(ViewIds.img_icon);
        imgIcon.setImageResource(DrawableIds.ic_volume);
        imgIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Inverts whatever the checkbox currently shows, without reading the preference. For example,
     * when toggleSms stores true while the box is unticked, one call ticks it. Each flow calls it
     * at most once after the write.
     */
    private void resetSmsToggle()
    {
        CompoundButton chk = (CompoundButton) smsView.findViewById(ViewIds.chk);
        chk.setChecked(!chk.isChecked());
    }

    private void addWakeupItem()
    {
        int hint = StringResources.hint_wakeup_screen;
        wakeupView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.wakeup_screen, hint);
        wakeupView.setId(ViewIds.wakeup_screen);
        adapter.addRow(wakeupView, true);
        CompoundButton chk = (CompoundButton) wakeupView.findViewById(ViewIds.chk);
        // The default of false for wakeup_screen matches toggleWakeupScreen, which inverts the box
        // as the user sees it.
        chk.setChecked(preferences.getBoolean("wakeup_screen", false));
    }

    private void addWidgetItem()
    {
        int hint = StringResources.hint_widget;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.widget, hint);
        item.setId(ViewIds.widget);
        adapter.addRow(item, true);
    }

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * Formats the stored start and end times as two-digit hour:minute pairs, for example 22, 0, 7,
     * 30 becomes "22:00 - 07:30". The default locale decides which digits are used.
     */
    @SuppressLint("DefaultLocale")
    private String formatDndRange()
    {
        int startHour = preferences.getInt("do_not_disturb_start_hour", 0);
        int startMin = preferences.getInt("do_not_disturb_start_min", 0);
        int endHour = preferences.getInt("do_not_disturb_end_hour", 0);
        int endMin = preferences.getInt("do_not_disturb_end_min", 0);
        return String.format(Locale.getDefault(),
                "%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin);
    }

    /**
     * Maps the stored action code to a string resource: 0, 1 and 2 have their own labels, and any
     * other value falls back to "none".
     */
    private int noticeActionLabel(int action)
    {
        switch (action)
        {
            case 0:
                return StringResources.none;
            case 1:
                return StringResources.app;
            case 2:
                return StringResources.mail_sms;
            default:
                break;
        }
        return StringResources.none;
    }

    /**
     * The grant results are ignored. onSmsPermissionResult checks the permissions again instead,
     * and any other request code is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode == 128)
        {
            onSmsPermissionResult();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Marks the options menu as visible after the state has been saved. setMenuVisibility logs
        // when this is true.
        setMenuVisibility(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows are told apart only by the id set when they were built, either in the add*Item
        // methods or in the inner adapters' getView. Rows added without an id, such as spacers and
        // headers, reach the last branch.
        int _id = v.getId();
        if (_id == ViewIds.alerts_enabled)
        {
            toggleAlertsEnabled(v);
        }
        else if (_id == ViewIds.show_missed_messages)
        {
            toggleShowMissedMessages(v);
        }
        else if (_id == ViewIds.alert_every_message)
        {
            toggleAlertEveryMessage(v);
        }
        else if (_id == ViewIds.volume)
        {
            // sound settings
            openSoundSettings();
        }
        else if (_id == ViewIds.vibrate_on_silent)
        {
            toggleVibrateOnSilent(v);
        }
        else if (_id == ViewIds.show_disconnects)
        {
            toggleShowDisconnects(v);
        }
        else if (_id == ViewIds.enable_do_not_disturb)
        {
            toggleDoNotDisturb(v);
        }
        else if (_id == ViewIds.time)
        {
            openDndTimeDialog();
        }
        else if (_id == ViewIds.open_to_history)
        {
            toggleOpenToHistory(v);
        }
        else if (_id == ViewIds.notice_action)
        {
            openNoticeAction();
        }
        else if (_id == ViewIds.system_tray_notifications)
        {
            toggleSystemTray();
        }
        else if (_id == ViewIds.popup_notifications)
        {
            togglePopupNotifications(v);
        }
        else if (_id == ViewIds.configure_notifications)
        {
            openConfigureNotifications();
        }
        else if (_id == ViewIds.old_smartwatches)
        {
            openOldSmartwatches();
        }
        else if (_id == ViewIds.wear_only)
        {
            toggleWearOnly();
        }
        else if (_id == ViewIds.personalize_cards)
        {
            openPersonalizeCards();
        }
        else if (_id == ViewIds.enable_watch_app)
        {
            toggleWatchApp();
        }
        else if (_id == ViewIds.download_watch_app)
        {
            downloadWatchApp();
        }
        else if (_id == ViewIds.email_accounts)
        {
            openAccounts();
        }
        else if (_id == ViewIds.sms)
        {
            toggleSms();
        }
        else if (_id == ViewIds.sms_app)
        {
            openSmsAppPicker();
        }
        else if (_id == ViewIds.transfer_settings_and_data)
        {
            openTransfer();
        }
        else if (_id == ViewIds.contacts_only)
        {
            toggleContactsOnly(v);
        }
        else if (_id == ViewIds.starred_contacts_only)
        {
            toggleStarredContactsOnly(v);
        }
        else if (_id == ViewIds.widget)
        {
            openWidgetHelp();
        }
        else if (_id == ViewIds.advanced_settings)
        {
            openAdvancedSettings();
        }
        else if (_id == ViewIds.wakeup_screen)
        {
            toggleWakeupScreen();
        }
        else if (_id == ViewIds.view_log)
        {
            openLog();
        }
        else
        {
            Assert.fail();
            Logger.info(logTag, "Unknown Option" + _id);
        }
    }

    /**
     * Queries only the _id column of accounts whose hidden column is 0, which is enough to count
     * them. Any other id returns null and logs an error.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.i(logTag, "onCreateLoader: Loading");
        androidx.loader.content.Loader<Cursor> loader;
        if (id == loaderId)
        {
            loader = new androidx.loader.content.CursorLoader(
                    getActivity(),                      // context
                    ProviderUris.accountUri,  // uri
                    new String[]{"_id"},      // projection
                    "hidden=0",               // selection
                    null,                     // selectionArgs
                    null                      // sort
            );
        }
        else
        {
            loader = null;
            Log.e(logTag, "error no loader support");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data)
    {
        Log.i(logTag, "onLoadFinished(): Finishing");
        // The count fills the email-accounts preview through a plural resource; for example, 2
        // rows pick the plural form for 2. emailView exists because addItems runs before
        // initLoader.
        int id = loader.getId();
        if (data != null && id == loaderId)
        {
            TextView summary = (TextView) this.emailView.findViewById(ViewIds.txt_preview);
            if (summary != null)
            {
                summary.setText(accountsSummary(data.getCount()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Listeners are reattached only when the fragment is being recreated, which is when the
        // fragment manager may hold dialog fragments from before.
        if (savedInstanceState != null)
        {
            restoreDialogListeners();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        preferenceListener = new PreferenceChangeListener();
        // Registered here and unregistered in onDestroy, so updates from the listener can arrive
        // while the fragment has no views yet. Its own try-catch absorbs any failures that result.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        adapter = new OptionRowAdapter();
        setHasOptionsMenu(true);

        // The broadcast is sent on every creation, including recreation after a configuration
        // change.
        getActivity().sendBroadcast(new Intent("migration.hermes.com.myapplication.SHOW_NOTIFICATION"));
    }

    /**
     * Each dialog found overwrites dialogFragment. If more than one exists, the app-picker dialog,
     * checked last, is the one kept. The casts rely on each tag being used only for its own dialog
     * type.
     */
    protected void restoreDialogListeners()
    {
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("tag_notice_action_dialog");
        if (fragment != null)
        {
            dialogFragment = (NoticeActionDialog) fragment;
            ((NoticeActionDialog) dialogFragment).setListener(noticeActionListener);
        }

        fragment = fm.findFragmentByTag("timeDialog");
        if (fragment != null)
        {
            dialogFragment = (TimeRangeDialog) fragment;
            ((TimeRangeDialog) dialogFragment).setListener(timeListener);
        }

        fragment = fm.findFragmentByTag("client_dialog_tag");
        if (fragment != null)
        {
            dialogFragment = (AppListDialog) fragment;
            ((AppListDialog) dialogFragment).setListener(clientListener);
        }
    }

    /**
     * Receives the sound-settings result started with request code 0 and does nothing with it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("", "");
    }

    /**
     * Builds the whole list in display order: spacer rows and section headers are added directly,
     * while each section helper adds its own rows.
     */
    protected void addItems()
    {
        if (loaded)
        {
            return;
        }
        loaded = true;
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addGeneralSection();
        addMessagingSection();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        adapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.device_notifications));
        addStatusItems();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        adapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.advanced_wear_notifications));
        addWearSection();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        adapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.first_generation_smartwatches));
        addSmartwatchItem();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addWidgetItem();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addDiagnosticsSection();
        adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
    }

    protected void addAdvancedItem()
    {
        int hint = StringResources.hint_advanced_settings;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.advanced_settings, hint);
        item.setId(ViewIds.advanced_settings);
        adapter.addRow(item, true);
    }

    protected void addAlertEveryMessageItem()
    {
        int hint = StringResources.hint_alert_every_message;
        View item = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.alert_every_message, hint);
        item.setId(ViewIds.alert_every_message);
        adapter.addRow(item, true);
        CompoundButton chk = (CompoundButton) item.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("alert_every_message", false));
    }

    protected void addAlertsEnabledItem()
    {
        int hint = StringResources.hint_alerts_enabled;
        alertsView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.alerts_enabled, hint);
        alertsView.setId(ViewIds.alerts_enabled);
        adapter.addRow(alertsView, true);
        CompoundButton chk = (CompoundButton) alertsView.findViewById(ViewIds.chk);
        boolean enabled = preferences.getBoolean("alerts_enabled", true);
        chk.setChecked(enabled);

        // The row is made non-clickable and non-focusable so that ListView handles the tap and
        // onListItemClick is called. A row that consumes clicks itself would not reach it.
        alertsView.setFocusableInTouchMode(false);
        alertsView.setFocusable(false);
        alertsView.setClickable(false);

        if (AppFeatures.ALERTS_ENABLED_ROW)
        {
            alertsAdapter = new MissedMessagesAdapter(getActivity(), new ArrayList<>());
            // The missed-messages adapter starts with the inverse of the alerts switch, and
            // toggleAlertsEnabled keeps that relation afterward.
            alertsAdapter.setItems(!enabled, false);
            adapter.addAdapter(alertsAdapter);
        }
    }

    protected void addConfigureItem()
    {
        int hint = StringResources.hint_configure_notifications;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.configure, hint);
        item.setId(ViewIds.configure_notifications);
        adapter.addRow(item, true);
    }

    protected void addEmailAccountsItem()
    {
        int hint = StringResources.hint_email_accounts;
        // The preview starts blank. onLoadFinished fills in the account count once the cursor
        // loads.
        String summary = "";
        emailView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.email_accounts, summary, hint);
        emailView.setId(ViewIds.email_accounts);
        adapter.addRow(emailView, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity is an AppCompatActivity.
        actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (pendingTitle)
        {
            actionBar.setTitle(StringResources.settings);
            pendingTitle = false;
        }
        getListView().setSelector(android.R.color.transparent);
        // The rows are built before the adapter is set and before the loader starts, because
        // onLoadFinished writes into emailView.
        addItems();
        setListAdapter(adapter);
        getListView().forceLayout();

        androidx.loader.app.LoaderManager.getInstance(this).initLoader(loaderId, null, this);
    }

    protected void addStatusItems()
    {
        addNoticeActionItem();
        addSystemTrayItem();
        addPopupItem();
        addWakeupItem();
        addConfigureItem();
    }

    protected void addOpenToHistoryItem()
    {
        int hint = StringResources.hint_open_to_history;
        View item = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.open_to_history, hint);
        item.setId(ViewIds.open_to_history);
        adapter.addRow(item, true);
        CompoundButton chk = (CompoundButton) item.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("open_to_history", false));
        // Made non-clickable like the alerts row, so that taps reach onListItemClick and trigger
        // toggleOpenToHistory.
        item.setFocusableInTouchMode(false);
        item.setFocusable(false);
        item.setClickable(false);
    }

    protected void addPersonalizeItem()
    {
        int hint = StringResources.hint_personalize_cards;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.personalize_cards, hint);
        item.setId(ViewIds.personalize_cards);
        adapter.addRow(item, true);
    }

    protected void addSystemTrayItem()
    {
        int hint = StringResources.hint_system_tray;
        systemTrayView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.system_tray, hint);
        systemTrayView.setId(ViewIds.system_tray_notifications);
        adapter.addRow(systemTrayView, true);
        CompoundButton chk = (CompoundButton) systemTrayView.findViewById(ViewIds.chk);
        // Defaults to true here, and toggleSystemTray flips the box as shown. The change listener
        // rereads the key whenever it changes.
        chk.setChecked(preferences.getBoolean("show_system_tray_notifications", true));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Before onActivityCreated the bar is still null, so the title is deferred through
        // pendingTitle.
        if (actionBar != null)
        {
            actionBar.setTitle(StringResources.settings);
        }
        else
        {
            pendingTitle = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(logTag, "onCreateView()");
        return inflater.inflate(LayoutIds.list, container, false);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
    {
        Log.i(logTag, "onLoadFinished(): reset");
    }

    @Override
    public void onDestroy()
    {
        // A failure to dismiss is printed, and teardown still continues to the unregister call.
        if (null != dialogFragment)
        {
            try
            {
                dialogFragment.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Unregistered before super.onDestroy, with the same instance that onCreate registered.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        super.onDestroy();
    }

    protected void addViewLogItem()
    {
        int hint = StringResources.hint_view_log;
        View item = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.view_log, hint);
        item.setId(ViewIds.view_log);
        adapter.addRow(item, true);
    }

    protected void addWearOnlyItem()
    {
        int hint = StringResources.hint_wear_only;
        wearOnlyView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.wear_only, hint);
        wearOnlyView.setId(ViewIds.wear_only);
        adapter.addRow(wearOnlyView, true);
        CompoundButton chk = (CompoundButton) wearOnlyView.findViewById(ViewIds.chk);
        chk.setChecked(preferences.getBoolean("master_switch", false));
    }

    /**
     * Each field is cleared only when its dismiss call returns normally. If dismiss throws, the
     * reference stays set.
     */
    protected void dismissDialogs()
    {
        if (null != dialogFragment)
        {
            try
            {
                dialogFragment.dismiss();
                dialogFragment = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (null != dialog)
        {
            try
            {
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected String accountsSummary(int count)
    {
        Activity activity = getActivity();
        // Returns an empty string when the fragment is detached. Otherwise count picks the plural
        // form and also fills the format argument.
        return activity != null ? activity.getResources().getQuantityString(
                PluralIds.accounts, count, count) : "";
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser)
    {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser)
        {
            Log.i(logTag, "settings fragment visible");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Consulted only by toggleAlertsEnabled. Because it returns false, that toggle is never
     * blocked.
     */
    private boolean isToggleBlocked()
    {
        return false;
    }

    private void onSmsPermissionResult()
    {
        // If granted, the checkbox is flipped to match the stored true value and the SMS warning
        // is stored in dialog. If denied, false is written back and the checkbox is left unticked,
        // since toggleSms never flipped it.
        if (hasPermissions(getActivity(), smsPermissions))
        {
            resetSmsToggle();
            dialog = MailActions.showInfoDialog(getActivity(), getString(StringResources.sms_warning_title), getString(StringResources.sms_warning_message));
        }
        else
        {
            preferences.edit().putBoolean("sms", false).apply();
            Toaster.showToast(getActivity(), getString(StringResources.disabled), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install time. It also returns
     * true when the context or the array is null, and false as soon as any one permission is not
     * granted.
     */
    private static boolean hasPermissions(Context context, String... permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps several rows in step with preference changes, including changes written by this
     * fragment. Any exception, for example from a view that does not exist yet, is caught and
     * printed so the preference write is unaffected.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            try
            {
                // Handled before the switch so that the popup checkbox follows the key, including
                // after togglePopupNotifications has already set it.
                if (key.equals("show_popup_nofications"))
                {
                    boolean enabled = sharedPreferences.getBoolean("show_popup_nofications", false);
                    CompoundButton chk = SettingsFragment.this.popupView.findViewById(ViewIds.chk);
                    chk.setChecked(enabled);
                }

                switch (key)
                {
                    // setDndChecked is called with the stored value, and a sync is started so the
                    // service sees the change. The toggle that wrote the key has already done the
                    // same UI update.
                    case "enable_do_not_disturb":
                        setDndChecked(sharedPreferences.getBoolean(key, false));
                        MailActions.startSync(getActivity().getApplicationContext());
                        break;
                    case "show_system_tray_notifications":
                        boolean enabled = sharedPreferences.getBoolean("show_system_tray_notifications", false);
                        ((CompoundButton) systemTrayView.findViewById(ViewIds.chk))
                                .setChecked(enabled);
                        break;
                    case "alerts_enabled":
                        setAlertsEnabledChecked(sharedPreferences.getBoolean(key, false));
                        MailActions.startSync(getActivity().getApplicationContext());
                        break;
                    // Writes the same preview text that onAppSelected sets. The value is reread
                    // from the stored key, falling back to the prompt label when it is empty.
                    case "sms_package_name":
                        String packageName = sharedPreferences.getString("sms_package_name", "");
                        ((TextView) adapter.findRow(ViewIds.sms_app).findViewById(ViewIds.txt_preview)).setText(getSmsAppLabel(packageName));
                        break;
                    case "current_accessory": {
                        View row = adapter.findRow(ViewIds.configure_accessories);
                        String deviceSummary = "";
                        // A value of -1 means no accessory is stored and leaves the summary empty.
                        // Any other id is turned into a device-name string resource.
                        int deviceId = sharedPreferences.getInt("current_accessory", -1);
                        if (deviceId != -1)
                        {
                            deviceSummary = getString(ProviderUris.WearableDevices.DeviceResources.getDeviceName(deviceId));
                        }
                        ((TextView) row.findViewById(ViewIds.txt_preview)).setText(deviceSummary);
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the result of the time-range dialog opened by showTimeDialog. The fragment field
     * also points to that dialog, but this listener dismisses the dialog it is given.
     */
    protected class DndTimeListener implements TimeRangeDialog.TimeRangeListener
    {
        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog)
        {
            dialog.dismiss();
        }

        @Override
        public void onTimeSaved(androidx.fragment.app.DialogFragment dialog, int startHour, int startMinute, int endHour, int endMinute, int days)
        {
            // All five schedule keys are written in one editor and applied once. apply() updates
            // the in-memory values at once, so the schedule row redrawn after notifyDataSetChanged
            // reads the new range and days.
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit();
            editor.putInt("do_not_disturb_start_hour", startHour);
            editor.putInt("do_not_disturb_start_min", startMinute);
            editor.putInt("do_not_disturb_end_hour", endHour);
            editor.putInt("do_not_disturb_end_min", endMinute);
            editor.putInt("do_not_disturb_days", days);
            editor.apply();
            SettingsFragment.this.dndAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    /**
     * Stores the chosen list position as the notice_action code and updates the preview with the
     * label from noticeActionLabel, so positions 0 to 2 map to the three labels.
     */
    protected class NoticeActionHandler implements NoticeActionDialog.NoticeActionListener
    {
        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog)
        {
            dialog.dismiss();
            SettingsFragment.this.dialogFragment = null;
        }

        @Override
        public void onActionSelected(androidx.fragment.app.DialogFragment dialog, int position)
        {
            SettingsFragment.preferences.edit().putInt("notice_action", position).apply();
            TextView summary = noticeActionView.findViewById(ViewIds.txt_preview);
            summary.setText(getString(noticeActionLabel(position)));
            dialog.dismiss();
            SettingsFragment.this.dialogFragment = null;
        }
    }

    /**
     * Draws the do-not-disturb schedule row. Its contents come from the preferences at draw time,
     * not from the list items, so notifyDataSetChanged is enough to show new values.
     */
    protected class DndScheduleAdapter extends AnimatedListAdapter<Integer>
    {

        DndScheduleAdapter(Context context, List<Integer> list)
        {
            super(context, list, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Uses the same days default of 127 as showTimeDialog. DayFormatter turns the stored
            // value into the text shown in the row.
            int days = preferences.getInt("do_not_disturb_days", 127);
            String daysOfWeek = DayFormatter.format(getContext(), days);
            // A new row is inflated on every call and convertView is not reused. The row id is set
            // to time so that tapping it opens the time dialog.
            View dndSchedule = MailActions.RowViews.
                    inflateTwoPreviewRow(getActivity(), StringResources.time, getString(StringResources.hint_time), formatDndRange(), daysOfWeek);
            dndSchedule.setId(ViewIds.time);

            super.getView(position, dndSchedule, parent);
            return dndSchedule;
        }

    }

    /**
     * Draws the show-missed-messages toggle shown alongside the alerts switch. It reads the key
     * fresh on each draw and logs the adapter count each time.
     */
    protected class MissedMessagesAdapter extends AnimatedListAdapter<Integer>
    {

        MissedMessagesAdapter(Context context, List<Integer> list)
        {
            super(context, list, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Log.i(logTag, "count = " + getCount());
            boolean show = preferences.getBoolean("alerts_disabled_show_missed_messages", false);
            // The row id must be show_missed_messages so that onListItemClick routes taps to
            // toggleShowMissedMessages. The checkbox reflects the key with a default of false.
            View item = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.show_missed_messages, StringResources.hint_show_missed_messages);
            CompoundButton chk = item.findViewById(ViewIds.chk);
            item.setId(ViewIds.show_missed_messages);
            chk.setChecked(show);
            super.getView(position, item, parent);
            return item;
        }
    }

    /**
     * Handles the SMS app picker. Both callbacks close the dialog through the fragment's
     * dialogFragment field rather than the dialog passed in, so they depend on that field still
     * pointing at the picker.
     */
    protected class SmsAppPickerListener implements AppListDialog.AppListListener
    {

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog)
        {
            SettingsFragment.this.dialogFragment.dismiss();
            SettingsFragment.this.dialogFragment = null;
        }

        @Override
        public void onAppSelected(androidx.fragment.app.DialogFragment dialog, String value)
        {
            SettingsFragment.this.dialogFragment.dismiss();
            SettingsFragment.this.dialogFragment = null;
            // The package is stored before the preview is updated. The change listener then sets
            // the same preview text again from the stored value.
            preferences.edit().putString("sms_package_name", value).apply();
            TextView summary = adapter
                    .findRow(ViewIds.sms_app).findViewById(ViewIds.txt_preview);
            summary.setText(getSmsAppLabel(value));
        }
    }
}
