/*
 * Builds and runs an advanced-settings screen as a list of option rows. Each row is backed by a
 * default SharedPreferences key or, for the Wi-Fi sleep policy, a system setting. onCreate loads
 * the preferences and creates an empty OptionRowAdapter, and onActivityCreated fills it once in
 * populateItems, where feature flags decide which rows and headers appear. onListItemClick routes
 * a tap by the row's view id either to a toggle, which flips the checkbox and stores the new
 * value, or to a picker dialog, whose listener stores the choice and rewrites the row's preview
 * text. activeDialog tracks the one open picker, and restoreDialogListeners reattaches listeners
 * to pickers the fragment manager kept across recreation.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.widget.list.merge.OptionRowAdapter;
import app.navigation.Toaster;
import app.backup.AppConstants;
import app.backup.FeatureFlags;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MailActions.RowViews;
import app.drawable.StringResources;
import app.backup.NotificationUtils;
import app.backup.ViewIds;
import app.ui.dialog.AudioStreamDialog;
import app.ui.dialog.IntervalDialog;
import app.ui.dialog.WifiSleepDialog;

/// Advanced Settings
public class AdvancedSettingsFragment extends ListFragment {

    private static final String TAG = AdvancedSettingsFragment.class.getName();
    /**
     * Fragment tag for the audio stream picker; showAudioStreamDialog and restoreDialogListeners
     * must use the same tag so a picker kept across recreation is found again.
     */
    private static final String AUDIO_DIALOG_TAG = AudioStreamDialog.class.getName();
    /**
     * Static, so it is shared by every instance and reassigned in each onCreate; the add*Row and
     * toggle methods read it, so onCreate must run before populateItems.
     */
    private static SharedPreferences prefs;

    private OptionRowAdapter adapter;
    /**
     * The picker currently shown, or null. It is set by the show*Dialog methods and
     * restoreDialogListeners, and cleared by every listener callback, so dismissDialog only
     * touches a live dialog.
     */
    private DialogFragment activeDialog;
    /**
     * Guard that lets populateItems add rows only on its first call, so rows are never duplicated
     * in the adapter.
     */
    private boolean itemsBuilt;
    /**
     * Row views are kept so a dialog listener or a toggle can reach the row's preview text or
     * checkbox after the list is built; each is assigned in its add*Row method.
     */
    private View idleTimeoutRow;
    private View idleRetryRow;
    private View audioStreamRow;
    private View audioFollowSilentRow;
    private View attachSoundRow;
    private View wifiSleepRow;
    private View ignoreReadEmailsRow;
    private View disableDozeRow;
    private View enableWatchAppRow;

    /**
     * Saves the picked retry interval under "idle_retry" and refreshes the preview with
     * getDurationLabel, the same formatter addIdleRetryRow uses, so the text matches after a
     * rebuild.
     */
    private final IntervalDialog.IntervalListener idleRetryListener = new IntervalDialog.IntervalListener() {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onIntervalSelected(DialogFragment dialog, int intervalMillis) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt("idle_retry", intervalMillis).apply();
            TextView txtPreview = (TextView) idleRetryRow.findViewById(ViewIds.txt_preview);
            txtPreview.setText(NotificationUtils.getDurationLabel(intervalMillis));
            dialog.dismiss();
            activeDialog = null;
        }
    };

    /**
     * Saves the picked timeout under "idle_timeout"; the preview uses getDurationText, matching
     * addIdleTimeoutRow, not the retry row's getDurationLabel.
     */
    private final IntervalDialog.IntervalListener idleTimeoutListener = new IntervalDialog.IntervalListener() {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onIntervalSelected(DialogFragment dialog, int intervalMillis) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt("idle_timeout", intervalMillis).apply();
            TextView txtPreview = (TextView) idleTimeoutRow.findViewById(ViewIds.txt_preview);
            txtPreview.setText(NotificationUtils.getDurationText(intervalMillis));
            dialog.dismiss();
            activeDialog = null;
        }
    };

    /**
     * Stores the chosen AudioManager stream type under "audio_stream" and shows its name through
     * audioStreamLabel.
     */
    private final AudioStreamDialog.AudioStreamListener audioStreamListener = new AudioStreamDialog.AudioStreamListener() {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onAudioStreamSelected(DialogFragment dialog, int streamType) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putInt("audio_stream", streamType).apply();
            TextView txtPreview = (TextView) audioStreamRow.findViewById(ViewIds.txt_preview);
            txtPreview.setText(audioStreamLabel(streamType));
            dialog.dismiss();
            activeDialog = null;
        }
    };

    /**
     * Held as a field so restoreDialogListeners can hand the same listener to a Wi-Fi sleep picker
     * that outlived a recreation.
     */
    private final WifiSleepPolicyListener wifiSleepListener = new WifiSleepPolicyListener();

    /**
     * Maps an AudioManager stream constant to a localized name. For example, STREAM_ALARM gives
     * the alarm label, while a value outside these seven cases, such as STREAM_ACCESSIBILITY,
     * falls back to the notification label, the same stream addAudioStreamRow uses as its default.
     */
    private String audioStreamLabel(int streamType)
    {
        String label;
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                label = getString(StringResources.voice_call);
                break;
            case AudioManager.STREAM_SYSTEM:
                label = getString(StringResources.system);
                break;
            case AudioManager.STREAM_RING:
                label = getString(StringResources.ring);
                break;
            case AudioManager.STREAM_MUSIC:
                label = getString(StringResources.music);
                break;
            case AudioManager.STREAM_ALARM:
                label = getString(StringResources.alarm);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                label = getString(StringResources.notification);
                break;
            case AudioManager.STREAM_DTMF:
                label = getString(StringResources.dtmf);
                break;
            default:
                label = getString(StringResources.notification);
                break;
        }
        return label;
    }

    /**
     * Rows are added in display order, so the sequence of calls below is the screen layout.
     * Headers and spacers are added only with the flags that also add their rows, so a flag that
     * is turned off removes a whole section, not only one row.
     */
    private void populateItems() {
        if (itemsBuilt) return;    // only once.
        itemsBuilt = true;
        if (FeatureFlags.showIgnoreReadEmails) {
            // The leading spacer appears only when the ignore-read-emails flag is set, so it
            // shares that flag with addIgnoreReadEmailsRow.
            adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
        }
        adapter.addRow(RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.sync));
        addEnvironmentServiceRow();
        if (FeatureFlags.showOptimizeEngine) {
            addOptimizeEngineRow();
        }
        if (FeatureFlags.showIgnoreReadEmails) {
            addIgnoreReadEmailsRow();
        }
        addIdleRetryRow();
        addIdleTimeoutRow();
        if (FeatureFlags.showAudioStream) {
            adapter.addRow(RowViews.inflateSpaceRow(getActivity()));
            adapter.addRow(RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.audio));
        }
        if (FeatureFlags.showAlertDuringCall) {
            addAlertDuringCallRow();
        }
        if (FeatureFlags.showAudioStream) {
            addAudioStreamRow();
        }
        // This spacer is added whatever the flags are, so the doze section stays separated from
        // the one above even when its header is hidden.
        adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
        if (FeatureFlags.showDozeControls) {
            adapter.addRow(RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.doze));
        }
        addWifiSleepRow();
        addAppOptimisationRow();
        // The disable-doze toggle and its footer block are added only together, under one flag.
        if (FeatureFlags.showGcmTrial) {
            addDisableDozeRow();
            adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
            adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
            View row = RowViews.inflateFooterRowInGroup(getActivity(), getListView(), StringResources.gcm_trial);
            adapter.addRow(row);
            adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
        }
        adapter.addRow(RowViews.inflateSpaceRowSimple(getActivity()));
        if (FeatureFlags.showWatchApp) {
            addEnableWatchAppRow();
        }
    }

    /**
     * Unlike the other toggle rows, this row is made non-clickable and non-focusable. That lets
     * taps fall through to the ListView, so onListItemClick receives them and calls
     * toggleAlertDuringCall with this row.
     */
    private void addAlertDuringCallRow() {
        int hint = StringResources.hint_alert_during_phone_call;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.alert_during_phone_call, hint);
        row.setId(ViewIds.alert_during_phone_call);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        // The stored value defaults to false, so the alert stays off until the user turns it on.
        chk.setChecked(prefs.getBoolean("alert_during_phone_call", false));
        row.setFocusableInTouchMode(false);
        row.setFocusable(false);
        row.setClickable(false);
    }

    private void addAppOptimisationRow() {
        // Created with an empty preview; the hint view is shown explicitly because this inflater
        // has no hint parameter.
        View row = RowViews.inflateTextPreviewRow(getActivity(), StringResources.app_optimisation, "");
        row.setId(ViewIds.app_optimisation);
        TextView txtHint = (TextView) row.findViewById(ViewIds.txt_hint);
        txtHint.setVisibility(View.VISIBLE);
        txtHint.setText(StringResources.hint_app_optimisation);
        adapter.addRow(row, true);
    }

    private void addAudioStreamRow() {
        int hint = StringResources.hint_audio_stream;
        // Defaults to STREAM_NOTIFICATION when nothing is stored, and the audioStreamLabel
        // fallback gives the same label for unknown values.
        int streamMusic = prefs.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
        String label = audioStreamLabel(streamMusic);
        View row = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.audio_stream, label, hint);
        row.setId(ViewIds.audio_stream);
        adapter.addRow(row, true);
        audioStreamRow = row;
    }

    private void addDisableDozeRow() {
        int hint = StringResources.hint_disable_doze;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.disable_doze, hint);
        row.setId(ViewIds.disable_doze);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        chk.setChecked(prefs.getBoolean("disable_doze", false));
        disableDozeRow = row;
    }

    private void addEnableWatchAppRow() {
        int hint = StringResources.hint_enable_watch_app;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.enable_watch_app, hint);
        row.setId(ViewIds.enable_watch_app);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        chk.setChecked(prefs.getBoolean("enable_watch_app", false));
        enableWatchAppRow = row;
    }

    private void addEnvironmentServiceRow() {
        int hint = StringResources.hint_enable_environment_service;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.enable_environment_service, hint);
        row.setId(ViewIds.enable_environment_service);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        // Defaults to true, so on a fresh install the checkbox starts checked, as with
        // optimize_engine and ignore_read_emails.
        chk.setChecked(prefs.getBoolean("enable_environment_service", true));
    }

    private void addIdleRetryRow() {
        int hint = StringResources.hint_idle_retry;
        int intervalMillis = prefs.getInt("idle_retry", 300000);  // default is 5 minutes
        String label = NotificationUtils.getDurationLabel(intervalMillis);
        View row = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.idle_retry, label, hint);
        // The id is idle_check_interval, not idle_retry; onListItemClick matches on this id to
        // open the retry picker.
        row.setId(ViewIds.idle_check_interval);
        adapter.addRow(row, true);
        idleRetryRow = row;
    }

    private void addIdleTimeoutRow() {
        int hint = StringResources.hint_idle_timeout;
        int intervalMillis = prefs.getInt("idle_timeout", 300000);  // default is 5 minutes
        String label = NotificationUtils.getDurationText(intervalMillis);
        View row = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.idle_timeout, label, hint);
        row.setId(ViewIds.idle_timeout);
        adapter.addRow(row, true);
        idleTimeoutRow = row;
    }

    private void addIgnoreReadEmailsRow() {
        int hint = StringResources.hint_ignore_read_emails;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.ignore_read_emails, hint);
        row.setId(ViewIds.ignore_read_emails);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        chk.setChecked(prefs.getBoolean("ignore_read_emails", true));
        ignoreReadEmailsRow = row;
    }

    private void addOptimizeEngineRow() {
        int hint = StringResources.hint_optimize_engine;
        View row = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.optimize_engine, hint);
        row.setId(ViewIds.optimize_engine);
        adapter.addRow(row, true);
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        chk.setChecked(prefs.getBoolean("optimize_engine", true));
    }

    private void addWifiSleepRow() {
        int hint = StringResources.hint_wifi_sleep_policy;
        // Stays empty on API 17 and later, where the current policy is not read, so the row then
        // shows only its title and hint.
        String label = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int wifiSleepPolicy = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            // wifiSleepLabel returns an empty string for any policy other than the three known
            // constants.
            label = wifiSleepLabel(wifiSleepPolicy);
        }
        View row = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.wifi_sleep_policy, label, hint);
        row.setId(ViewIds.wifi_sleep_policy);
        adapter.addRow(row, true);
        wifiSleepRow = row;
    }

    /**
     * Closes the open picker before a new one is shown. Any exception from dismiss is printed and
     * not thrown again, and activeDialog is not cleared here because each show method overwrites
     * it at once.
     */
    private void dismissDialog() {
        try {
            if (activeDialog != null) {
                activeDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Takes the tapped row from onListItemClick instead of a stored field; this and the other
     * toggles read the checkbox, store the inverted value, then update the checkbox, so the stored
     * value and the check mark end up the same.
     */
    private void toggleAlertDuringCall(View row) {
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("alert_during_phone_call", newState).apply();
        chk.setChecked(newState);
    }

    /**
     * On API 23 and later, a long toast tells the user where to switch off optimisation, shown
     * only while the app is not yet exempt. The battery usage screen is then opened on every API
     * level, with a fallback to the main settings screen if starting it throws.
     */
    private void openBatterySettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getActivity().getPackageName();
            PowerManager pMgr = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringOptimizations = pMgr.isIgnoringBatteryOptimizations(packageName);
            if (!isIgnoringOptimizations) {
                Toast.makeText(getActivity(), "Open: Menu - Battery Optimization - All Apps - " + AppConstants.APP_NAME + " - OFF", Toast.LENGTH_LONG).show();
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            getActivity().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            getActivity().startActivity(intent);
        }
    }

    private void toggleAttachSound() {
        CompoundButton chk = (CompoundButton) attachSoundRow.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("attach_sound", newState).apply();
        chk.setChecked(newState);
        if (newState) {
            // An information dialog is shown only when the option is switched on, not when it is
            // switched off.
            MailActions.showInfoDialog(getActivity(), getString(StringResources.information), getString(StringResources.explanation_attach_sound));
        }
    }

    private void onAudioStreamClicked() {
        showAudioStreamDialog(audioStreamListener);
    }

    private void toggleStreamFollowSilent() {
        CompoundButton chk = (CompoundButton) audioFollowSilentRow.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("stream_other_obey_silent_profile", newState).apply();
        chk.setChecked(newState);
    }

    private void toggleDisableDoze() {
        CompoundButton chk = (CompoundButton) disableDozeRow.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("disable_doze", newState).apply();
        chk.setChecked(newState);
    }

    /**
     * Hands a fixed web address to Toaster.openWebPage.
     */
    private void openDozeEditorDownload() {
        String url = "http://forum.xda-developers.com/attachment.php?attachmentid=3521525&d=1446026464";
        Toaster.openWebPage(getActivity(), url);
    }

    /**
     * Starts the launcher activity of one fixed package by naming its package with MAIN and
     * LAUNCHER, without giving a component class.
     */
    private void launchDozeEditor() {
        Intent i = new Intent();
        i.setPackage("com.example.dozesettingseditor");
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(i);
    }

    private void toggleEnableWatchApp() {
        CompoundButton chk = (CompoundButton) enableWatchAppRow.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("enable_watch_app", newState).apply();
        chk.setChecked(newState);
    }

    private void toggleEnvironmentService(View row) {
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("enable_environment_service", newState).apply();
        chk.setChecked(newState);
    }

    private void openDozeHowto() {
        Toaster.openWebPage(getActivity(), "http://forum.xda-developers.com/android/apps-games/root-doze-settings-editor-android-t3235130");
    }

    private void onIdleRetryClicked() {
        showIdleRetryDialog(idleRetryListener);
    }

    private void onIdleTimeoutClicked() {
        showIdleTimeoutDialog(idleTimeoutListener);
    }

    private void toggleIgnoreReadEmails() {
        CompoundButton chk = (CompoundButton) ignoreReadEmailsRow.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("ignore_read_emails", newState).apply();
        chk.setChecked(newState);

    }

    private void toggleOptimizeEngine(View row) {
        CompoundButton chk = (CompoundButton) row.findViewById(ViewIds.chk);
        boolean newState = !chk.isChecked();
        prefs.edit().putBoolean("optimize_engine", newState).apply();
        chk.setChecked(newState);
    }

    /**
     * Empty string for any policy that is not one of the three known constants, so the preview is
     * then blank.
     */
    private String wifiSleepLabel(int wifiSleepPolicy) {
        String wifiSleepLabel;
        switch (wifiSleepPolicy) {
            case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
                wifiSleepLabel = getString(StringResources.wifi_sleep_default);
                break;
            case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                wifiSleepLabel = getString(StringResources.wifi_sleep_never_plugged);
                break;
            case Settings.System.WIFI_SLEEP_POLICY_NEVER:
                wifiSleepLabel = getString(StringResources.wifi_sleep_never);
                break;
            default:
                wifiSleepLabel = "";
                break;
        }
        return wifiSleepLabel;
    }

    /**
     * On API 17 and later the fragment opens the system Wi-Fi settings, falling back to the
     * wireless settings, and toasts help text; if neither screen exists it toasts that the setting
     * is unavailable. Below API 17 it shows its own picker, whose listener writes the system
     * setting.
     */
    private void openWifiSleepSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                Toaster.showToast(getActivity(), getString(StringResources.sleep_policy_help), Toast.LENGTH_LONG);
            } catch (android.content.ActivityNotFoundException anfe) {
                try {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                    Toaster.showToast(getActivity(), getString(StringResources.sleep_policy_help), Toast.LENGTH_LONG);
                } catch (android.content.ActivityNotFoundException anfe2) {
                    Toaster.showToast(getActivity(), getString(StringResources.unavailable), Toast.LENGTH_LONG);
                }
            }
        } else {
            showWifiSleepDialog();
        }
    }

    /**
     * Called from onCreate when state is restored. The fragment manager may recreate a picker by
     * tag, but its listener belonged to the old fragment, so each found picker gets this
     * instance's listener and becomes activeDialog. The tags here must match those in the
     * show*Dialog methods.
     */
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag("idle_retry_dialog");
        if (dialog != null) {
            IntervalDialog idleRetryDialog = (IntervalDialog) dialog;
            idleRetryDialog.setListener(idleRetryListener);
            activeDialog = idleRetryDialog;
        }
        dialog = fm.findFragmentByTag("idle_timeout_dialog");
        if (dialog != null) {
            IntervalDialog idleTimeoutDialog = (IntervalDialog) dialog;
            idleTimeoutDialog.setListener(idleTimeoutListener);
            activeDialog = idleTimeoutDialog;
        }
        dialog = fm.findFragmentByTag(AUDIO_DIALOG_TAG);
        if (dialog != null) {
            AudioStreamDialog audioStreamDialog = (AudioStreamDialog) dialog;
            audioStreamDialog.setListener(audioStreamListener);
            activeDialog = audioStreamDialog;
        }
        dialog = fm.findFragmentByTag("wifiSleep");
        if (dialog != null) {
            WifiSleepDialog wifiSleepDialog = (WifiSleepDialog) dialog;
            wifiSleepDialog.setListener(wifiSleepListener);
            activeDialog = wifiSleepDialog;
        }
    }

    private void showAudioStreamDialog(AudioStreamDialog.AudioStreamListener audioStreamListener) {
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The new picker is stored before show, so activeDialog refers to it even if show throws
        // and only the log entry is written.
        activeDialog = AudioStreamDialog.newInstance(audioStreamListener);

        try {
            activeDialog.show(ft, AUDIO_DIALOG_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showIdleRetryDialog(IntervalDialog.IntervalListener idleRetryListener) {
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        activeDialog = IntervalDialog.newInstance(idleRetryListener);

        try {
            activeDialog.show(ft, "idle_retry_dialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    private void showIdleTimeoutDialog(IntervalDialog.IntervalListener idleTimeoutListener) {
        dismissDialog();
        FragmentActivity activity = getActivity();
        // dismissDialog runs before these checks, so an old picker is closed even when no new one
        // can be shown.
        if (activity == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        activeDialog = IntervalDialog.newInstance(idleTimeoutListener);

        try {
            activeDialog.show(ft, "idle_timeout_dialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showWifiSleepDialog() {
        dismissDialog();
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        activeDialog = WifiSleepDialog.newInstance(wifiSleepListener);

        try {
            activeDialog.show(ft, "wifiSleep");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Logs through the overridden setMenuVisibility each time state is saved.
        setMenuVisibility(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Row ids are set in the add*Row methods; a row whose id matches none of these branches is
        // ignored.
        long viewId = v.getId();

        if (viewId == ViewIds.optimize_engine) {
            toggleOptimizeEngine(v);
        }
        else if (viewId == ViewIds.enable_environment_service) {
            toggleEnvironmentService(v);
        }
        else  if (viewId == ViewIds.ignore_read_emails) {
            toggleIgnoreReadEmails();
        }
        else  if (viewId == ViewIds.idle_check_interval) {
            onIdleRetryClicked();
        }
        else  if (viewId == ViewIds.idle_timeout) {
            onIdleTimeoutClicked();
        }
        else  if (viewId == ViewIds.alert_during_phone_call) {
            toggleAlertDuringCall(v);
        }
        else  if (viewId == ViewIds.audio_stream) {
            onAudioStreamClicked();
        }
        else  if (viewId == ViewIds.audio_stream_follow_silent) {
            toggleStreamFollowSilent();
        }
        else  if (viewId == ViewIds.attach_sound) {
            toggleAttachSound();
        }
        else  if (viewId == ViewIds.wifi_sleep_policy) {
            openWifiSleepSettings();
        }
        else  if (viewId == ViewIds.howto_configure_doze) {
            openDozeHowto();
        }
        else if (viewId == ViewIds.download_doze_editor_app) {
            openDozeEditorDownload();
        }
        else if (viewId == ViewIds.doze_editor) {
            launchDozeEditor();
        }
        else if (viewId == ViewIds.app_optimisation) {
            openBatterySettings();
        }
        else if (viewId == ViewIds.disable_doze) {
            toggleDisableDoze();
        }
        else if (viewId == ViewIds.enable_watch_app) {
            toggleEnableWatchApp();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringResources.advanced_settings);

        // A transparent selector removes the list's press highlight on rows.
        getListView().setSelector(android.R.color.transparent);
        populateItems();
        setListAdapter(adapter);
        getListView().forceLayout();
        // The itemsBuilt guard makes this second call return at once.
        populateItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs before prefs and adapter are set; it only needs the fragment manager and the
            // listener fields, which exist once the instance is created.
            restoreDialogListeners();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        adapter = new OptionRowAdapter();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /// inflate the view for this fragment
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(LayoutIds.list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The action bar's up button closes the host activity instead of navigating back through
        // fragments; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finishActivity();
            result = true;
        }
        if (!result) result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            Log.i(TAG, "settings fragment visible");
        }
    }

    /**
     * Writes the chosen policy straight into Settings.System and not into the app preferences,
     * then refreshes the Wi-Fi row preview. This picker is shown only below API 17, where the
     * policy is still kept there.
     */
    protected class WifiSleepPolicyListener implements WifiSleepDialog.WifiSleepListener {

        @Override
        public void onWifiSleepSelected(final DialogFragment dialog, final int sleepPolicy) {
            Settings.System.putInt(getActivity().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, sleepPolicy);
            String wifiSleepLabel = wifiSleepLabel(sleepPolicy);
            TextView txtPreview = (TextView) wifiSleepRow.findViewById(ViewIds.txt_preview);
            txtPreview.setText(wifiSleepLabel);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }
}
