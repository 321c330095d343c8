/*
 * Shows one scrolling list of profiles, email alerts, optional SMS alerts, and battery and data
 * alert counts, all read from the app's content provider. The list is a merged adapter that
 * combines header, spacer and footer rows with three cursor adapters; loaders fill those adapters
 * or the preview text of the battery and data rows. The active profile is stored in default shared
 * preferences under "active_profile_id"; changing it restarts the alert loaders and broadcasts a
 * profile-changed intent while the fragment is resumed. New profiles and alerts are created
 * through a chain of dialog fragments, with the chosen trigger id carried between dialogs in
 * pendingAlertType. A long press starts an action mode that collects selected ids across the
 * profile, email and SMS adapters and deletes them together.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.navigation.Toaster;
import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import c.e.a.adapters.AlertListAdapter;
import c.e.a.adapters.AlertEntry;
import app.ui.dialog.AccountDialog;
import app.ui.dialog.BulkAlertDialog;
import app.ui.dialog.AlertDialog2;
import app.ui.dialog.EmailPickerDialog;
import app.ui.dialog.SenderDialog;
import app.ui.dialog.TriggerDialog2;
import app.ui.dialog.PhoneNumberDialog;
import app.ui.dialog.TextEditDialog;
import app.ui.dialog.TriggerDialog;
import app.logging.Logger;
import app.provider.ProviderUris;
import app.base.BaseActivity;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.customviews.ProfileRow;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import junit.framework.Assert;

public class ProfileAlertsFragment extends androidx.fragment.app.ListFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ProfileAlertsFragment.class.getName();
    /**
     * Loader ids are compared by value in onCreateLoader, onLoadFinished and onLoaderReset. The +1
     * and +2 offsets keep the profile, email and SMS ids distinct from one another.
     */
    private static final int PROFILE_LOADER_ID = ProfileAlertsFragment.class.hashCode();
    private static final int EMAIL_ALERTS_LOADER_ID = ProfileAlertsFragment.class.hashCode() + 1;
    private static final int SMS_ALERTS_LOADER_ID = ProfileAlertsFragment.class.hashCode() + 2;
    private static final int BATTERY_LOADER_ID = SettingsFragment.class.hashCode() + 3;
    private static final int DATA_LOADER_ID = SettingsFragment.class.hashCode() + 4;
    /**
     * Profile rows need only the id and the display name read in ProfileListAdapter.bindView. The
     * battery and data queries are only counted, so "_id" is enough for them.
     */
    private static final String[] PROFILE_PROJECTION = {"_id", "name"};
    private static final String[] BATTERY_PROJECTION = {"_id"};
    private static final String[] DATA_PROJECTION = {"_id"};

    /**
     * Created in inflateEmailRow during onActivityCreated, so it is null before the list is built;
     * onLoadFinished depends on buildAlertsList running before initLoaders.
     */
    private AlertListAdapter emailAlertAdapter;
    /**
     * Stays null when AppConstants.SMS_ENABLED is false, which is why most uses check that flag or
     * test for null first.
     */
    private AlertListAdapter smsAlertAdapter;
    /**
     * Created in onCreate with no cursor; the profile loader supplies its cursor through
     * swapCursor.
     */
    private ProfileListAdapter profileAdapter;
    /**
     * Holds every visible row in display order; its getCount() is also used as the order index
     * passed when new alerts are inserted.
     */
    private OptionRowAdapter mergeAdapter = new OptionRowAdapter();
    /**
     * Latest battery and data cursors from their loaders, read by the row builders to fill the
     * initial summary text and cleared in onLoaderReset.
     */
    private Cursor batteryCursor;
    private Cursor dataCursor;
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Set when onCreateOptionsMenu runs before onActivityCreated has fetched the action bar;
     * onActivityCreated then applies the title and clears the flag.
     */
    private boolean actionBarTitlePending;
    /**
     * Non-null while multi-select is active; list taps then toggle selection instead of opening
     * items, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Cached copy of the "active_profile_id" preference (default 1). The alert loaders use it as
     * their selection argument, and new alerts are inserted under it.
     */
    private int activeProfileId;
    /**
     * With this false, the battery and data rows are built with hint id -1.
     */
    private boolean showHints = false;
    /**
     * Registered for the whole onCreate to onDestroy span, so the alert loaders follow profile
     * changes even while the fragment is paused.
     */
    private final ActiveProfileListener activeProfileListener = new ActiveProfileListener();
    /**
     * Non-null only when the fragment was recreated from saved state; setMenuVisibility then skips
     * the hint dialog.
     */
    private Bundle savedState;
    private SharedPreferences preferences;
    /**
     * The plain info dialog from showInfoDialog, kept separate from dialogFragment and cleared
     * when its OK button is pressed.
     */
    private AlertDialog alertDialog;
    /**
     * Registered only between onResume and onPause, so the profile-changed broadcast is sent only
     * for changes made while the fragment is in front.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener profileChangeReceiver =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // The emptiness check also rejects a null key, which would otherwise make
                    // key.equals throw.
                    if (!TextUtils.isEmpty(key) && key.equals("active_profile_id")) {
                        Logger.info(TAG, "New profile set");
                        Intent intent = new Intent();
                        intent.setAction(AppConstants.PROFILE_CHANGED_ACTION);
                        Activity activity = getActivity();
                        // getActivity() returns null once the fragment is detached; the broadcast
                        // is then dropped.
                        if (activity != null) {
                            activity.sendBroadcast(intent);
                        }
                    }
                }
            };
    /**
     * Static, so it is shared by every instance of this fragment in the process. It is set when
     * the email or phone picker dialog is shown and cleared after an alert is created, and the
     * picker listeners create an alert only while it is true.
     */
    private static boolean awaitingContactPick = false;
    /**
     * Contact id read in readContactPick from a pick result; onResume shows the matching picker
     * dialog and then resets this to -1, so values of 0 or less mean nothing is pending.
     */
    private int pendingContactId = -1;
    /**
     * Trigger id chosen in the email or SMS trigger dialog. It is saved as "mTrigger" across
     * recreation and read when the follow-up dialog's listener creates the alert.
     */
    private int pendingAlertType;
    /**
     * The dialog most recently shown by the show helpers. Each helper dismisses it first so only
     * one is open at a time, and each listener sets it back to null when its dialog closes.
     */
    private androidx.fragment.app.DialogFragment dialogFragment;
    /**
     * Listeners are held in fields so restoreDialogListeners can attach these same instances to
     * dialogs the fragment manager recreates.
     */
    private final AddDialogListener addDialogListener = new AddDialogListener();
    private final ReorderListener reorderListener = new ReorderListener();
    private final NewProfileListener newProfileListener = new NewProfileListener();
    private final CopyProfileListener copyProfileListener = new CopyProfileListener();
    private final RenameProfileListener renameProfileListener = new RenameProfileListener();
    /**
     * Drives the contextual delete bar; the three adapters' selectedIds tables are the shared
     * selection state that it reads and clears.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Refreshes the profile rows so their checked state is drawn; returning false tells
            // the framework the menu itself was not changed.
            profileAdapter.notifyDataSetChanged();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the field only when the ending mode is the current one, so a mode that
            // finishes late cannot null out a newer mode.
            if (actionMode == mode) {
                actionMode = null;
            }

            // Ending the mode in any way, whether by delete, back or another menu item, drops
            // every selection and redraws all three lists.
            profileAdapter.selectedIds.clear();
            emailAlertAdapter.selectedIds.clear();
            // smsAlertAdapter is never created when SMS is disabled, so touching it then would
            // throw.
            if (AppConstants.SMS_ENABLED) {
                smsAlertAdapter.selectedIds.clear();
            }

            profileAdapter.notifyDataSetChanged();
            emailAlertAdapter.notifyDataSetChanged();
            if (AppConstants.SMS_ENABLED) {
                smsAlertAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.context_history, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item performs work; any other item just ends the mode, which clears
            // the selections.
            int id = item.getItemId();
            if (id == ViewIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            } else {
                mode.finish();
                return false;
            }
        }

        // Deletes in the order profiles, email alerts, SMS alerts, then finishes the mode;
        // finishing triggers onDestroyActionMode, which clears the selections that the deletes
        // just read.
        private void deleteSelected() {
            deleteProfiles();
            deleteEmailAlerts();
            if (AppConstants.SMS_ENABLED) {
                deleteSmsAlerts();
            }
            Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();
        }

        private void deleteProfiles() {
            // keySet() is a live view of the selection table; the loop below only reads it, and
            // deleteProfile does not modify it.
            Set<Integer> profiles = profileAdapter.selectedIds.keySet();
            if (profiles.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            boolean success = false;
            // only the result of the last delete is reported
            for (int id : profiles) {
                success = deleteProfile(id);
            }

            if (success) {
                Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
            } else {
                Toaster.showDeleteError(getActivity());
            }
        }

        // For each selected email alert id, deletes the alert row and then every trigger and
        // schedule row whose alert_id matches. A failed alert delete is logged as an error, while
        // missing trigger or schedule rows are only logged at info level.
        private void deleteEmailAlerts() {
            Set<Integer> alerts = emailAlertAdapter.selectedIds.keySet();
            if (alerts.isEmpty()) {
                return;
            }

            for (Integer id : alerts) {
                // Objects.requireNonNull turns a detached fragment into an immediate
                // NullPointerException instead of a later one.
                ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
                int count = resolver.delete(ProviderUris.alertUri,
                        "_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }

                count = resolver.delete(ProviderUris.triggerUri,
                        "alert_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.i(TAG, "no triggers deleted: " + id);
                }

                count = resolver.delete(ProviderUris.scheduleUri,
                        "alert_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.i(TAG, "no schedules deleted: " + id);
                }
            }
        }

        // Same three-step delete as the email version, applied to the SMS adapter's selection; it
        // is only called when SMS is enabled.
        private void deleteSmsAlerts() {
            Set<Integer> alerts = smsAlertAdapter.selectedIds.keySet();
            if (alerts.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            for (Integer id : alerts) {
                ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
                int count = resolver.delete(ProviderUris.alertUri,
                        "_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }

                count = resolver.delete(ProviderUris.triggerUri,
                        "alert_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.i(TAG, "no triggers deleted: " + id);
                }

                count = resolver.delete(ProviderUris.scheduleUri,
                        "alert_id=?", new String[]{Integer.toString(id)});
                if (count <= 0) {
                    Log.i(TAG, "no schedules deleted: " + id);
                }
            }
        }

        // Deletes one profile row by id and returns true if at least one row was removed. When the
        // removed profile is the active one, selectOtherProfile makes another profile active.
        private boolean deleteProfile(int profileId) {
            ContentResolver resolver = getActivity().getContentResolver();
            int count = resolver.delete(ProviderUris.profileUri, "_id=?",
                    new String[]{Integer.toString(profileId)});
            if (count == 1) {
                Log.i(TAG, "successful delete: " + profileId);
                int activeProfileId = preferences.getInt("active_profile_id", 0);
                // The stored active id is compared before any other profile is chosen, so deleting
                // an inactive profile leaves the preference untouched.
                if (activeProfileId == profileId) {
                    preferences.edit().putInt("active_profile_id", 0);
                    selectOtherProfile(profileId);
                }
            } else {
                Log.i(TAG, "delete failed: " + profileId);
            }
            return count > 0;
        }
    };
    private final SmsAlertNameListener smsAlertNameListener = new SmsAlertNameListener();
    private final EmailAlertNameListener emailAlertNameListener = new EmailAlertNameListener();
    private final AccountListener accountListener = new AccountListener();
    private final EmailAddressListener emailAddressListener = new EmailAddressListener();
    private final SenderEmailListener senderEmailListener = new SenderEmailListener();
    private final SmsTriggerListener smsTriggerListener = new SmsTriggerListener();
    private final SenderSmsListener senderSmsListener = new SenderSmsListener();
    private final TriggerListener triggerListener = new TriggerListener();
    private final PhoneTagListener phoneTagListener = new PhoneTagListener();
    private final BulkAddListener bulkAddListener = new BulkAddListener();

    public static ProfileAlertsFragment newInstance() {
        return new ProfileAlertsFragment();
    }

    /**
     * Handles the SMS trigger dialog. The trigger id is stored first so the later name dialog
     * creates an alert of that type. For example, id 7 opens the sender dialog and id 8 opens a
     * text dialog titled message_text.
     */
    private class SmsTriggerListener implements TriggerDialog2.TriggerListener {

        @Override
        public void onFieldSelected(androidx.fragment.app.DialogFragment dialog, int triggerId) {
            pendingAlertType = triggerId;
            switch (triggerId) {
                case 7:
                    showSenderDialog("sender_sms_dialog_tag", getString(StringResources.enter_sender_phone_number), senderSmsListener);
                    break;
                case 8:
                    showSmsTypedDialog(StringResources.message_text, StringResources.message_text, 0);
                    break;
                case 9:
                case 11:
                    // Ids 9 and 11 need READ_CONTACTS before the name dialog is shown. Without it,
                    // request code 133 is sent and handleSmsPermission continues after the user
                    // answers.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        showSmsAlertNameDialog();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 133);
                        // Returning here skips the dismiss below, so the trigger dialog stays open
                        // and tracked in dialogFragment until the permission result opens the name
                        // dialog, which dismisses it.
                        return;
                    }
                    break;
                default:
                    showSmsTypedDialog(0, 0, 0);
                    break;
            }

            // DialogFragment.dismiss() can throw if the host state has already been saved; the
            // exception is printed and the tracked reference is cleared regardless.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Handles the email trigger dialog by mapping each trigger id to the dialog that collects the
     * alert's value, for example 1 to the account list, 2 to the sender choice, and 3 to a subject
     * keyword text dialog.
     */
    private class TriggerListener implements TriggerDialog.TriggerListener {

        @Override
        public void onTriggerSelected(androidx.fragment.app.DialogFragment dialog, int triggerId) {
            pendingAlertType = triggerId;
            switch (triggerId) {
                case 1:
                    showAccountDialog(accountListener);
                    break;
                case 2:
                    showSenderEmailDialog(senderEmailListener);
                    break;
                case 9:
                case 11:
                    // Unlike the SMS path, the trigger dialog is still dismissed when permission
                    // is missing; the answer to request code 131 reaches handleEmailPermission,
                    // which opens the name dialog.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        showEmailAlertNameDialog();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 131);
                    }
                    break;
                case 0:
                    showEmailTextDialog(StringResources.email_domain, StringResources.email_domain);
                    break;
                case 10:
                    showEmailTextDialog(StringResources.email_body, StringResources.email_body);
                    break;
                case 3:
                    showEmailTextDialog(StringResources.subject_keyword_or_phrase, StringResources.keyword_or_phrase);
                    break;
                case 4:
                    showEmailTextDialog(StringResources.recipient_email_address, StringResources.email_address);
                    break;
                case 5:
                case 6:
                    showEmailTextDialog(StringResources.new_alert_name, StringResources.name);
                    break;
                default:
                    showEmailTextDialog(0, 0);
                    break;
            }

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Binds one profile row per cursor row. selectedIds is used as a set of selected profile ids,
     * and the stored value is always 1.
     */
    class ProfileListAdapter extends CursorAdapter {
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        ProfileListAdapter(Context context) {
            super(context, null, 0);
        }

        /**
         * Adds the id if it is absent and removes it otherwise, then redraws so the row's checked
         * state updates at once.
         */
        void toggleSelection(int profileId) {
            if (!selectedIds.containsKey(profileId)) {
                selectedIds.put(profileId, 1);
            } else {
                selectedIds.remove(profileId);
            }
            notifyDataSetChanged();
        }

        /**
         * The radio button marks the active profile (preference default 0 here) and carries the
         * profile id as its tag. The row's own checked state shows multi-select.
         */
        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // set radio button state and index
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int activeProfileId = preferences.getInt("active_profile_id", 0);
            boolean checked = activeProfileId == id;
            RadioButton rbn = (RadioButton) view.findViewById(ViewIds.rbn);
            rbn.setChecked(checked);
            rbn.setTag(id);

            // set text
            TextView txt = (TextView) view.findViewById(ViewIds.txt);
            String text = String.format(getString(StringResources.profile_x),
                    cursor.getString(cursor.getColumnIndex("name")));
            txt.setText(text);

            // Selection state is looked up by profile id, not by position, so it stays with the
            // same profile when the cursor is swapped.
            boolean selected = selectedIds.containsKey(id);
            ((ProfileRow) view).setChecked(selected);
            // Forces the row's drawable state to be recomputed so the new checked state is
            // reflected in its background right away.
            view.refreshDrawableState();

            // set alert tag
            AlertEntry tag = new AlertEntry();
            // Position within this adapter's cursor, not within the merged list; the click and
            // toggle handlers use it to move the cursor back to this row.
            tag.position = cursor.getPosition();
            tag.flags = 0;
            // The tag's profileId carries the section id ViewIds.profile, not a profile id.
            // onListItemClick and the long-click listener dispatch on it.
            tag.profileId = ViewIds.profile;
            view.setTag(tag);
        }

        /**
         * Passes the parent for layout parameters but attachToRoot false, because the list view
         * attaches the returned row itself.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(LayoutIds.row_profile_layout, parent, false);
        }
    }

    /**
     * flags 1 marks the "add profile" row built in inflateProfileRow; any other profile row makes
     * that profile active.
     */
    private void onProfileClick(AlertEntry tag) {
        if (tag.flags == 1) {
            showNewProfileDialog();
        } else {
            activateProfile(tag);
        }
    }

    /**
     * Tapping the add row starts the trigger chain. Otherwise the tapped alert opens in the
     * editor, except that type 1 alerts first show a hint while
     * "show_email_default_alert_hint_dialog" is still true (its default).
     */
    private void onEmailAlertClick(AlertEntry tag) {
        if (tag.flags == 1) {
            showTriggerDialog(triggerListener);
        } else {
            Cursor cursor = emailAlertAdapter.getCursor();
            // Moves the adapter's shared cursor; the hint dialog captures the same cursor and
            // reads whatever row it points to when a button is pressed.
            cursor.moveToPosition(tag.position);
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            if (type == 1 && preferences.getBoolean("show_email_default_alert_hint_dialog", true)) {
                showEmailDefaultHint(cursor);
            } else {
                openAlertEditor(cursor);
            }
        }
    }

    /**
     * Opens the SMS alert editor directly with the same four extras as openAlertEditor; no hint
     * dialog is shown on this path.
     */
    private void onSmsAlertClick(AlertEntry tag) {
        if (tag.flags == 1) {
            showSmsTriggerDialog(smsTriggerListener);
        } else {
            Cursor cursor = smsAlertAdapter.getCursor();
            cursor.moveToPosition(tag.position);

            int alertId = cursor.getInt(cursor.getColumnIndex("_id"));
            int profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));

            Bundle extras = new Bundle();
            extras.putInt("alert_id", alertId);
            extras.putInt("profile_id", profileId);
            extras.putInt("is_default_alert", type);
            extras.putInt("alert_type", messageType);
            Toaster.launchActivityWithExtras(getActivity(), AlertEditActivity.class, extras);
        }

    }

    /**
     * Reads the row the cursor currently points to, so the caller must position it first. The
     * alert's type column is passed as "is_default_alert" and its messageType as "alert_type".
     */
    private void openAlertEditor(Cursor cursor) {
        int alertId = cursor.getInt(cursor.getColumnIndex("_id"));
        int profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messageType"));

        Bundle extras = new Bundle();
        extras.putInt("alert_id", alertId);
        extras.putInt("profile_id", profileId);
        extras.putInt("is_default_alert", type);
        extras.putInt("alert_type", messageType);
        Toaster.launchActivityWithExtras(getActivity(), AlertEditActivity.class, extras);
    }

    /**
     * Toggles a profile in the delete selection but refuses to select the last unselected one. For
     * example, with 3 profiles and 2 selected, tapping the third gives 2 + 1 == 3 with the id
     * absent, so a toast is shown and nothing changes. Tapping an already selected profile still
     * deselects it.
     */
    private boolean toggleProfileSelection(AlertEntry tag) {
        // CursorAdapter.getItem returns the adapter's cursor, moved to the position, or null when
        // there is no valid data.
        Cursor cursor = (Cursor) profileAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }

        cursor.moveToPosition(tag.position);
        int profileId = cursor.getInt(cursor.getColumnIndex("_id"));
        if (profileAdapter.selectedIds.keySet().size() + 1 == cursor.getCount() &&
                !profileAdapter.selectedIds.containsKey(profileId)) {
            // prevent selecting every profile for deletion
            Toaster.showToast(getActivity(), getString(StringResources.cannot_delete_profile), Toast.LENGTH_LONG);
            return true;
        }

        profileAdapter.toggleSelection(profileId);

        // The first selection starts the action mode; later toggles reuse it and only update the
        // title.
        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        int size = profileAdapter.selectedIds.keySet().size();
        // This title counts only profile selections, while the alert toggles add all three tables
        // together.
        String title = getResources().getQuantityString(PluralIds.num_selected, size, size);
        actionMode.setTitle(title);
        return true;
    }

    /**
     * The first email alert row (position 0) is never selectable; tapping it shows a toast and
     * reports the click as handled.
     */
    private boolean toggleEmailAlertSelection(AlertEntry tag) {
        if (tag.position == 0) {
            Toaster.showToast(getActivity(), getString(StringResources.cannot_delete_default_alert), Toast.LENGTH_LONG);
            return true;
        }

        Cursor cursor = (Cursor) emailAlertAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }

        cursor.moveToPosition(tag.position);
        int alertId = cursor.getInt(cursor.getColumnIndex("_id"));
        emailAlertAdapter.toggleSelection(alertId);

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        // The title counts selections across every section. For example, 1 profile and 2 email
        // alerts give size 3.
        int size = emailAlertAdapter.selectedIds.keySet().size() +
                profileAdapter.selectedIds.keySet().size();
        if (AppConstants.SMS_ENABLED) {
            size += smsAlertAdapter.selectedIds.keySet().size();
        }

        String title = getResources().getQuantityString(PluralIds.num_selected, size, size);
        actionMode.setTitle(title);
        actionMode.setTitle(title);
        return true;
    }

    /**
     * SMS counterpart of the email toggle; it is reachable only from SMS rows, so smsAlertAdapter
     * exists here and the sum needs no SMS_ENABLED check.
     */
    private boolean toggleSmsAlertSelection(AlertEntry tag) {
        if (tag.position == 0) {
            Toaster.showToast(getActivity(), getString(StringResources.cannot_delete_default_alert), Toast.LENGTH_LONG);
            return true;
        }

        Cursor cursor = (Cursor) smsAlertAdapter.getItem(tag.position);
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }

        cursor.moveToPosition(tag.position);
        int alertId = cursor.getInt(cursor.getColumnIndex("_id"));
        smsAlertAdapter.toggleSelection(alertId);

        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }

        int size = smsAlertAdapter.selectedIds.keySet().size() +
                emailAlertAdapter.selectedIds.keySet().size() +
                profileAdapter.selectedIds.keySet().size();
        String title = getResources().getQuantityString(PluralIds.num_selected, size, size);
        actionMode.setTitle(title);
        return true;
    }

    /**
     * initLoader reuses an existing loader with the same id, so after recreation the last result
     * can be delivered again without a new query.
     */
    private void initLoaders() {
        androidx.loader.app.LoaderManager manager = Objects.requireNonNull(getActivity()).getSupportLoaderManager();
        manager.initLoader(PROFILE_LOADER_ID, null, this);
        manager.initLoader(EMAIL_ALERTS_LOADER_ID, null, this);
        if (AppConstants.SMS_ENABLED) {
            manager.initLoader(SMS_ALERTS_LOADER_ID, null, this);
        }
        manager.initLoader(BATTERY_LOADER_ID, null, this);
        manager.initLoader(DATA_LOADER_ID, null, this);
    }

    /**
     * restartLoader discards the old query so the new activeProfileId is used in the selection
     * arguments. The profile list itself is not reloaded.
     */
    private void reloadAlertLoaders() {
        androidx.loader.app.LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.restartLoader(EMAIL_ALERTS_LOADER_ID, null, this);
        if (AppConstants.SMS_ENABLED) {
            manager.restartLoader(SMS_ALERTS_LOADER_ID, null, this);
        }
        manager.restartLoader(BATTERY_LOADER_ID, null, this);
        manager.restartLoader(DATA_LOADER_ID, null, this);
    }

    private void registerListeners() {
        preferences.registerOnSharedPreferenceChangeListener(profileChangeReceiver);
    }

    /**
     * Listeners are restored before anything else so that dialogs recreated by the fragment
     * manager call back into this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreDialogListeners(savedInstanceState);
        }
        savedState = savedInstanceState;

        // Fetched here rather than in the field initializer because the preferences need the
        // activity's context.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(activeProfileListener);

        setHasOptionsMenu(true);

        profileAdapter = new ProfileListAdapter(getActivity());
        // Default 1 matches ActiveProfileListener and showRenameProfileDialog, unlike bindView and
        // the delete path, which default to 0.
        activeProfileId = preferences.getInt("active_profile_id", 1);
    }

    /**
     * Only the pending trigger id and the email-or-phone flag are saved; the key names must match
     * those read in restoreDialogListeners.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mTrigger", pendingAlertType);
        outState.putBoolean("mEmailContact", emailContactPending);
    }

    /**
     * Each tag is used by exactly one show helper, so the cast to that dialog class holds. When
     * several are found, dialogFragment ends as the last one matched in this list.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        emailContactPending = savedInstanceState.getBoolean("mEmailContact");
        pendingAlertType = savedInstanceState.getInt("mTrigger");

        androidx.fragment.app.FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_add");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TextEditDialog dialog = (TextEditDialog) dialogFragment;
            dialog.setListener(newProfileListener);
        }

        fragment = fm.findFragmentByTag("dialog_profile");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            AlertDialog2 dialog = (AlertDialog2) dialogFragment;
            dialog.setListener(addDialogListener);
        }

        fragment = fm.findFragmentByTag("dialog_reorder");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            AlertDialog2 dialog = (AlertDialog2) dialogFragment;
            dialog.setListener(reorderListener);
        }

        fragment = fm.findFragmentByTag("dialog_copy_profile");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TextEditDialog dialog = (TextEditDialog) dialogFragment;
            dialog.setListener(copyProfileListener);
        }

        fragment = fm.findFragmentByTag("dialog_rename");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TextEditDialog dialog = (TextEditDialog) dialogFragment;
            dialog.setListener(renameProfileListener);
        }

        fragment = fm.findFragmentByTag("account_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            AccountDialog dialog = (AccountDialog) dialogFragment;
            dialog.setListener(accountListener);
        }

        fragment = fm.findFragmentByTag("trigger_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TriggerDialog dialog = (TriggerDialog) dialogFragment;
            dialog.setListener(triggerListener);
        }

        fragment = fm.findFragmentByTag("sender_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            SenderDialog dialog = (SenderDialog) dialogFragment;
            dialog.setListener(senderEmailListener);
        }

        fragment = fm.findFragmentByTag("sms_trigger_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TriggerDialog2 dialog = (TriggerDialog2) dialogFragment;
            dialog.setListener(smsTriggerListener);
        }

        fragment = fm.findFragmentByTag("bulk_add_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            BulkAlertDialog dialog = (BulkAlertDialog) dialogFragment;
            dialog.setListener(bulkAddListener);
        }

        fragment = fm.findFragmentByTag("tag_phone_number");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            PhoneNumberDialog dialog = (PhoneNumberDialog) dialogFragment;
            dialog.setListener(phoneTagListener);
        }

        // "TEXT" is used only by showTextDialog, which is reached only through
        // showEmailTextDialog, so this dialog always gets the email alert name listener.
        fragment = fm.findFragmentByTag("TEXT");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TextEditDialog dialog = (TextEditDialog) dialogFragment;
            dialog.setListener(emailAlertNameListener);
        }

        fragment = fm.findFragmentByTag("email_address_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            EmailPickerDialog dialog = (EmailPickerDialog) dialogFragment;
            dialog.setListener(emailAddressListener);
        }

        fragment = fm.findFragmentByTag("sms_text_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            TextEditDialog dialog = (TextEditDialog) dialogFragment;
            dialog.setListener(smsAlertNameListener);
        }

        fragment = fm.findFragmentByTag("sender_sms_dialog_tag");
        if (fragment != null) {
            dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
            SenderDialog dialog = (SenderDialog) dialogFragment;
            dialog.setListener(senderSmsListener);
        }
    }

    /**
     * A contact picked through onActivityResult is turned into a picker dialog here.
     * emailContactPending chooses the email picker (set by pickContact) or the phone picker (set
     * on the SMS sender path), and the id is reset so the dialog opens once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (pendingContactId > 0) {
            if (emailContactPending) {
                showEmailAddressDialog(pendingContactId, emailAddressListener);
                pendingContactId = -1;
            } else {
                showPhoneTagDialog(pendingContactId, phoneTagListener);
                pendingContactId = -1;
            }
        }

        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    /**
     * Dismisses any tracked dialog and removes the listener registered in onCreate;
     * profileChangeReceiver is already removed in onPause.
     */
    @Override
    public void onDestroy() {
        dismissDialog();
        preferences.unregisterOnSharedPreferenceChangeListener(activeProfileListener);
        super.onDestroy();
    }

    private void unregisterListeners() {
        preferences.unregisterOnSharedPreferenceChangeListener(profileChangeReceiver);
    }

    /**
     * Re-reads the active profile when the preference changes and restarts the alert, battery and
     * data loaders. It also fires after this fragment's own writes in activateProfile and
     * selectOtherProfile.
     */
    private class ActiveProfileListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("active_profile_id".equals(key)) {
                activeProfileId = preferences.getInt("active_profile_id", 1);
                reloadAlertLoaders();
            }
        }
    }

    /**
     * Makes the first listed profile other than profileId active. The cursor may still contain the
     * deleted row until the loader reloads, which is why that id is skipped. If no other row
     * exists, the preference is not written.
     */
    private void selectOtherProfile(int profileId) {
        Cursor cursor = profileAdapter.getCursor();
        // Rewinds to before the first row so the first moveToNext lands on row 0 whatever position
        // the cursor had.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            if (id != profileId) {
                preferences.edit().putInt("active_profile_id", id).apply();
                profileAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private class EmailAlertNameListener implements TextEditDialog.InputListener {

        /**
         * Closes the text dialog, then creates an email alert of the pending trigger type. The
         * entered text becomes the alert name, even when the dialog asked for something like a
         * domain or subject keyword.
         */
        @Override
        public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String alertName) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
            createEmailAlert(pendingAlertType, alertName);
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    private class SmsAlertNameListener implements TextEditDialog.InputListener {

        /**
         * SMS counterpart: the entered text and the pending trigger id are passed to
         * createSmsAlert after the dialog closes.
         */
        @Override
        public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String alertName) {

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
            createSmsAlert(pendingAlertType, alertName);
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Inserts an email alert (message type 0, matching the email loader's messageType=0 filter)
     * for the active profile. The merged list's row count is passed as the alert's index. A
     * success toast appears only when the insert returns a URI.
     */
    private void createEmailAlert(int alertTypeId, String alertName) {

        int index = mergeAdapter.getCount();
        // With an empty merged list, a default email alert is inserted first; a failed insert is
        // only logged and the new alert is still created.
        if (index == 0) {
            if (!ProviderUris.AlertWriter.insertDefaultAlert(getActivity().getApplicationContext(),
                    activeProfileId, 0)) {
                Logger.info(TAG, "Cannot create default alert -- " +
                        "Allowing user to create");
            }
        }

        Uri alertUri = ProviderUris.AlertWriter.insertAlert(getActivity().getApplicationContext(),
                activeProfileId, alertTypeId, alertName, index, 0);
        if (alertUri != null) {
            Toaster.showToast(getActivity(), getActivity().getString(StringResources.alert_created), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same as createEmailAlert but with message type 1, matching the SMS loader's filter, and a
     * plural "alerts created" toast.
     */
    private void createSmsAlert(int alertTypeId, String alertName) {

        int index = mergeAdapter.getCount();
        if (index == 0) {
            if (!ProviderUris.AlertWriter.insertDefaultAlert(getActivity().getApplicationContext(),
                    activeProfileId, 1)) {
                Logger.info(TAG, "Cannot create default alert -- " +
                        "Allowing user to create");
            }
        }

        Uri alertUri = ProviderUris.AlertWriter.insertAlert(getActivity().getApplicationContext(),
                activeProfileId, alertTypeId, alertName, index, 1);
        if (alertUri != null) {
            Toaster.showToast(getActivity(), getActivity().getString(StringResources.alerts_created), Toast.LENGTH_SHORT);
        }
    }

    private class AccountListener implements AccountDialog.AccountListener {

        /**
         * The chosen account string is used as the alert name for the pending trigger type; the
         * alert is created before the dialog is dismissed.
         */
        @Override
        public void onAccountSelected(androidx.fragment.app.DialogFragment dialog, String account) {
            createEmailAlert(pendingAlertType, account);
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Button 1 asks for a phone number in the SMS text dialog. Button 2 opens the system contact
     * picker with emailContactPending false, so onResume later shows the phone number dialog. Any
     * other value only closes the dialog.
     */
    private class SenderSmsListener implements SenderDialog.SenderListener {

        @Override
        public void onSenderChosen(androidx.fragment.app.DialogFragment dialog, int whichButton) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;

            switch (whichButton) {
                case 1:
                    int alertTypeId = StringResources.sender_phone_number;
                    showSmsTypedDialog(alertTypeId, alertTypeId, 2);
                    break;
                case 2:
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    emailContactPending = false;
                    // Request code 49152 is the one onActivityResult checks before reading the
                    // picked contact.
                    startActivityForResult(intent, 49152);
                    break;
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    private void showEmailAlertNameDialog() {
        showEmailTextDialog(StringResources.new_alert_name, StringResources.name);
    }

    private void showSmsAlertNameDialog() {
        showSmsTypedDialog(StringResources.new_alert_name, StringResources.name, 0);
    }

    /**
     * alertTypeId is only placed in the dialog's arguments as "type"; the created alert's type
     * comes from pendingAlertType.
     */
    private void showSmsTypedDialog(int titleId, int hintId, int alertTypeId) {
        showSmsTextDialog(titleId, hintId, alertTypeId, smsAlertNameListener);
    }

    private void showEmailTextDialog(int titleId, int hintId) {
        showTextDialog(titleId, hintId, emailAlertNameListener);
    }

    /**
     * Stores the _ID of the first row of the picked contact into pendingContactId; the finally
     * block closes the cursor on every path.
     */
    private void readContactPick(Uri contactUri) {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                pendingContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Button 1 asks for the sender address as text. Button 2 picks a contact, first requesting
     * READ_CONTACTS with code 129 if needed; handleContactsPermission then retries pickContact.
     */
    private class SenderEmailListener implements SenderDialog.SenderListener {

        @Override
        public void onSenderChosen(androidx.fragment.app.DialogFragment dialog, int whichButton) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;

            switch (whichButton) {
                case 1:
                    int alertTypeId = StringResources.sender_email_address;
                    showEmailTextDialog(alertTypeId, alertTypeId);
                    break;
                case 2:
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        pickContact();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 129);
                    }
                    break;
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Creates an SMS alert with trigger id 7 named after the chosen number, only while
     * awaitingContactPick is set by showPhoneTagDialog. The flag is then cleared so a second
     * callback creates nothing.
     */
    private class PhoneTagListener implements PhoneNumberDialog.PhoneNumberListener {

        @Override
        public void onNumberSelected(androidx.fragment.app.DialogFragment dialog, String phoneNumber) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;

            if (phoneNumber != null && awaitingContactPick) {
                createSmsAlert(7, phoneNumber);
                awaitingContactPick = false;
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * The picked section decides which alert list is reordered; the reorder screen receives the
     * active profile id as a string and the message type (0 email, 1 SMS).
     */
    class ReorderListener implements AlertDialog2.AlertListener {

        @Override
        public void onAlertSelected(androidx.fragment.app.DialogFragment dialog, int tagId) {
            dialog.dismiss();
            dialogFragment = null;

            if (tagId == ViewIds.email_alerts) {
                reorderEmailAlerts();
            } else if (tagId == ViewIds.sms_alerts) {
                reorderSmsAlerts();
            }
        }

        private void reorderEmailAlerts() {
            Cursor cursor = emailAlertAdapter.getCursor();
            // Two or fewer rows, or no cursor yet, shows an info dialog instead. For example, a
            // cursor with 2 alerts gives 2 <= 2, so nothing can be reordered.
            if (cursor == null || cursor.getCount() <= 2) {
                showInfoDialog(StringResources.reorder_alerts, StringResources.dialog_no_reorder_message);
                return;
            }

            Bundle args = new Bundle();
            args.putString("profile_id", Integer.toString(activeProfileId));
            args.putInt("message_type", 0);
            Toaster.launchActivityWithExtras(Objects.requireNonNull(getActivity()), AlertOrderActivity.class, args);
        }

        private void reorderSmsAlerts() {
            Cursor cursor = smsAlertAdapter.getCursor();
            if (cursor == null || cursor.getCount() <= 2) {
                showInfoDialog(StringResources.reorder_alerts, StringResources.dialog_no_reorder_message);
                return;
            }

            Bundle args = new Bundle();
            args.putString("profile_id", Integer.toString(activeProfileId));
            args.putInt("message_type", 1);
            Toaster.launchActivityWithExtras(Objects.requireNonNull(getActivity()), AlertOrderActivity.class, args);
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Routes the "add" choice to the new-profile text dialog, the email trigger dialog or the SMS
     * trigger dialog, based on the section id the dialog returns.
     */
    class AddDialogListener implements AlertDialog2.AlertListener {

        @Override
        public void onAlertSelected(androidx.fragment.app.DialogFragment dialog, int tagId) {
            dialog.dismiss();
            dialogFragment = null;

            if (tagId == ViewIds.profile) {
                showNewProfileDialog();
            } else if (tagId == ViewIds.email_alerts) {
                showTriggerDialog(triggerListener);
            } else if (tagId == ViewIds.sms_alerts) {
                showSmsTriggerDialog(smsTriggerListener);
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    private void onBulkAddClicked() {
        showBulkAddDialog(bulkAddListener);
    }

    class BulkAddListener implements BulkAlertDialog.Listener {
        @Override
        public void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int import_target) {

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    runBulkAdd(0);
                }
            };

            new Thread(runner).start();

            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Target 0 imports contact emails, 1 does nothing, and any other value throws through
     * Assert.fail.
     */
    private void runBulkAdd(int import_target) {
        switch (import_target) {
            case 0:
                importContactEmails();
                break;
            case 1:
                break;
            default:
                Assert.fail();
                break;
        }
    }

    private class NewProfileListener implements TextEditDialog.InputListener {

        /**
         * A non-empty name inserts the profile plus a default email (0) and SMS (1) alert for it,
         * then closes the dialog. An empty name shows a toast and leaves the dialog open for
         * another try.
         */
        @Override
        public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String profileName) {
            ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
            if (!TextUtils.isEmpty(profileName)) {
                ContentValues values = new ContentValues();
                values.put("name", profileName);
                Uri uri = resolver.insert(ProviderUris.profileUri, values);
                int profileId = -1;
                if (uri != null) {
                    // The provider returns the new row's id as the last path segment of the
                    // inserted URI.
                    profileId = Integer.parseInt(uri.getLastPathSegment());
                }
                ProviderUris.AlertWriter.insertDefaultAlert(getActivity().getApplicationContext(),
                        profileId, 0);
                ProviderUris.AlertWriter.insertDefaultAlert(getActivity().getApplicationContext(),
                        profileId, 1);

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogFragment = null;
            } else {
                Toaster.showToast(getActivity(), getString(StringResources.enter_profile_name), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    private class RenameProfileListener implements TextEditDialog.InputListener {

        /**
         * Renames the profile whose id is stored as active (preference default 0 here). Any update
         * count other than 1 is logged, and the dialog still closes.
         */
        @Override
        public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String profileName) {
            ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
            if (!TextUtils.isEmpty(profileName)) {
                ContentValues values = new ContentValues();
                values.put("name", profileName);
                int id = preferences.getInt("active_profile_id", 0);
                int count = resolver.update(ProviderUris.profileUri, values,
                        "_id=?", new String[]{"" + id});
                if (count != 1) {
                    Log.e(TAG, "update failed");
                }

                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogFragment = null;
            } else {
                Toaster.showToast(getActivity(), getString(StringResources.enter_profile_name), Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    private void showCopyProfileDialog() {
        showTextInputDialog("dialog_copy_profile", getString(StringResources.copy_profile), "",
                "", copyProfileListener);
    }

    private class CopyProfileListener implements TextEditDialog.InputListener {

        /**
         * Unlike the new and rename listeners, this one closes the dialog even when the name is
         * empty, after showing the toast.
         */
        @Override
        public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String profileName) {
            if (!TextUtils.isEmpty(profileName)) {
                copyProfile(profileName);
            } else {
                Toaster.showToast(getActivity(), getString(StringResources.enter_profile_name), Toast.LENGTH_SHORT);
            }
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Creates a profile with the given name, then copies every alert of the active profile into
     * it. Each copied alert gets a new id, and its sender rows and keyword rows are copied into
     * the trigger and schedule tables under the new alert id. For example, alert 12 copied as
     * alert 40 gets its trigger rows reinserted with alert_id 40.
     */
    private void copyProfile(String profileName) {

        // create new profile
        ContentValues values = new ContentValues();
        values.put("name", profileName);
        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
        Uri uri = resolver.insert(ProviderUris.profileUri, values);
        int newProfileId = -1;
        if (uri != null) {
            newProfileId = Integer.parseInt(uri.getLastPathSegment());
        }

        // copy alerts
        int oldProfileId = preferences.getInt("active_profile_id", 0);

        // try-with-resources closes the alert cursor; a null cursor simply ends the loop at once.
        try (Cursor cursor = resolver.query(ProviderUris.alertUri, null,
                "profile_id=?",
                new String[]{Integer.toString(oldProfileId)}, null)) {

            while (cursor != null && cursor.moveToNext()) {
                ContentValues alertValues = new ContentValues();
                // Copies every column of the current row; profile_id is then replaced and _id
                // removed so the provider assigns a fresh id instead of clashing with the source
                // row.
                DatabaseUtils.cursorRowToContentValues(cursor, alertValues);
                alertValues.put("profile_id", newProfileId);
                String alertId = alertValues.getAsString("_id");
                alertValues.remove("_id");
                uri = resolver.insert(ProviderUris.alertUri, alertValues);

                int newAlertId = -1;
                if (uri != null) {
                    newAlertId = Integer.parseInt(uri.getLastPathSegment());
                }

                // Sender rows of the source alert are reinserted into the trigger table with the
                // new alert_id; rows with no columns are skipped.
                List<ContentValues> alertTones =
                        MailActions.getAlertSenderRows(getActivity(), "" + alertId);
                if (alertTones != null) {
                    for (ContentValues tone : alertTones) {
                        if (tone.keySet().size() == 0) {
                            continue;
                        }
                        tone.remove("_id");
                        tone.remove("alert_id");
                        tone.put("alert_id", newAlertId);
                        resolver.insert(ProviderUris.triggerUri, tone);
                    }
                }

                // Keyword rows are reinserted into the schedule table with their own _id dropped
                // and alert_id pointed at the copy.
                List<ContentValues> alertPatterns =
                        MailActions.getAlertKeywordRows(getActivity(), "" + alertId);
                if (alertPatterns != null && alertValues.keySet().size() != 0) {
                    for (ContentValues pattern : alertPatterns) {
                        pattern.remove("_id");
                        pattern.remove("alert_id");
                        pattern.put("alert_id", newAlertId);
                        resolver.insert(ProviderUris.scheduleUri, pattern);
                    }
                }
            }
        }
    }

    private void showNewProfileDialog() {
        showTextInputDialog("dialog_add", getString(StringResources.new_profile_name),
                "", getString(StringResources.name), newProfileListener);
    }

    /**
     * AlertDialog2 is opened with type 0 for the add choice and type 1 for the reorder choice,
     * each under its own tag and listener.
     */
    private void showAddDialog() {
        showProfileDialog("dialog_profile", getString(StringResources.add_new),
                0, addDialogListener);
    }

    private void showReorderDialog() {
        showProfileDialog("dialog_reorder", getString(StringResources.reorder_alerts),
                1, reorderListener);
    }

    /**
     * Profile id 1, also the default when nothing is stored, cannot be renamed. Other profiles
     * open the rename dialog prefilled with the current name.
     */
    private void showRenameProfileDialog() {
        int profileId = preferences.getInt("active_profile_id", 1);
        if (profileId == 1) {
            Toaster.showToast(getActivity(), getString(StringResources.cannot_rename_default), Toast.LENGTH_SHORT);
        } else {
            String profileName = ProviderUris.ProfileManager.profileName(
                    Objects.requireNonNull(getActivity()).getApplicationContext(), "" + profileId);
            showTextInputDialog("dialog_rename", getString(StringResources.new_profile_name),
                    profileName, getString(StringResources.name), renameProfileListener);
        }
    }

    /**
     * Alert loaders select rows for the cached active profile, with messageType 0 for email and 1
     * for SMS, ordered by fireOrder. The battery and data loaders read whole tables. An unknown id
     * returns null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        androidx.loader.content.CursorLoader loader = null;
        if (id == PROFILE_LOADER_ID) {
            loader = new androidx.loader.content.CursorLoader(getActivity(),
                    ProviderUris.profileUri,
                    PROFILE_PROJECTION, null,
                    null, null);
        } else if (id == EMAIL_ALERTS_LOADER_ID) {
            Log.i(TAG, "onCreateLoader: Loading");
            loader = new androidx.loader.content.CursorLoader(getActivity(),
                    ProviderUris.alertUri,
                    null, "profile_id=? AND messageType=0",
                    new String[]{Integer.toString(activeProfileId)}, "fireOrder ASC");
        } else if (id == SMS_ALERTS_LOADER_ID) {
            Log.i(TAG, "onCreateLoader: Loading");
            loader = new androidx.loader.content.CursorLoader(getActivity(),
                    ProviderUris.alertUri,
                    null, "profile_id=? AND messageType=1",
                    new String[]{Integer.toString(activeProfileId)}, "fireOrder ASC");
        } else if (id == BATTERY_LOADER_ID) {
            loader = new androidx.loader.content.CursorLoader(getActivity(),
                    ProviderUris.batteryAlertUri,
                    BATTERY_PROJECTION, null,
                    null, null);
        } else if (id == DATA_LOADER_ID) {
            loader = new androidx.loader.content.CursorLoader(getActivity(),
                    ProviderUris.dataUri,
                    DATA_PROJECTION, null,
                    null, null);
        }
        return loader;
    }

    /**
     * Cursor-backed sections swap the new cursor into their adapter. Battery and data results are
     * stored and turned into the preview text of their fixed rows. For example, 3 battery rows set
     * the preview to the "alerts" plural for 3.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        int id = loader.getId();
        if (id == PROFILE_LOADER_ID) {
            profileAdapter.swapCursor(data);
        } else if (id == EMAIL_ALERTS_LOADER_ID) {
            emailAlertAdapter.swapCursor(data);
        } else if (id == SMS_ALERTS_LOADER_ID) {
            if (smsAlertAdapter != null) {
                smsAlertAdapter.swapCursor(data);
            }
        } else if (id == BATTERY_LOADER_ID) {
            batteryCursor = data;
            // Finds the row by the id assigned in inflateBatteryRow, so that row must already be
            // in the merged adapter when the first result arrives.
            TextView preview = (TextView) mergeAdapter.findView(ViewIds.battery_alerts)
                    .findViewById(ViewIds.txt_preview);
            if (preview != null && data != null) {
                int count = data.getCount();
                String text = batteryCountText(count);
                preview.setText(text);
            }
        } else if (id == DATA_LOADER_ID) {
            dataCursor = data;
            TextView preview = (TextView) mergeAdapter.findView(ViewIds.data_alerts)
                    .findViewById(ViewIds.txt_preview);
            if (preview != null && data != null) {
                int count = data.getCount();
                String text = dataCountText(count);
                preview.setText(text);
            }
        } else {
            Log.w(TAG, "bad loader ID");
        }
    }

    /**
     * Releases cursors before the loader closes them. The profile case returns early, so it never
     * reaches the final "bad reset" log.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");

        int id = loader.getId();
        if (id == PROFILE_LOADER_ID) {
            if (profileAdapter != null) {
                profileAdapter.swapCursor(null);
                return;
            }
        }
        if (id == EMAIL_ALERTS_LOADER_ID) {
            emailAlertAdapter.swapCursor(null);
        } else if (id == SMS_ALERTS_LOADER_ID) {
            smsAlertAdapter.swapCursor(null);
        } else if (id == BATTERY_LOADER_ID) {
            batteryCursor = null;
        } else if (id == DATA_LOADER_ID) {
            dataCursor = null;
        } else Log.e(TAG, "bad reset");
    }

    /**
     * Both counts use the same plural resource, which picks the singular or plural form from
     * count.
     */
    private String batteryCountText(int count) {
        return getResources().getQuantityString(PluralIds.alerts, count, count);
    }

    private String dataCountText(int count) {
        return getResources().getQuantityString(PluralIds.alerts, count, count);
    }

    /**
     * When the fragment becomes visible with hints enabled and it was not recreated from saved
     * state, the profiles hint is shown. Any running action mode is finished on every call,
     * visible or not.
     */
    @Override
    public void setMenuVisibility(boolean menuVisibile) {
        super.setMenuVisibility(menuVisibile);
        if (menuVisibile) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && activity.areHintsEnabled() && savedState == null) {
                activity.showHintDialog(getString(StringResources.profiles), getString(StringResources.profiles_hint));
            }
        }

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        Log.i(TAG, "settings fragment not visible");
    }

    /**
     * The show helpers share one pattern: dismiss the tracked dialog, build a fresh transaction
     * and show the new dialog under its tag. DialogFragment.show commits that transaction, which
     * is why the lint warning is suppressed, and failures such as a show after state saving are
     * only logged.
     */
    @SuppressLint("CommitTransaction")
    private void showTriggerDialog(TriggerDialog.TriggerListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TriggerDialog.newInstance(listener);
        Bundle extras = new Bundle();
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showSmsTriggerDialog(TriggerDialog2.TriggerListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TriggerDialog2.newInstance(listener);
        Bundle extras = new Bundle();
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "sms_trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showAccountDialog(AccountDialog.AccountListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = AccountDialog.newInstance(listener);
        Bundle extras = new Bundle();
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "account_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Only dismisses; the field is cleared by the listeners when their dialog reports a result or
     * cancel.
     */
    private void dismissDialog() {
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("CommitTransaction")
    private void showEmailAddressDialog(int id, EmailPickerDialog.EmailSelectListener listener) {
        dismissDialog();

        // Set before the dialog is shown, so EmailAddressListener will accept the address that
        // comes back from this picker.
        awaitingContactPick = true;

        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = EmailPickerDialog.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putInt("contact_id", id);
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "email_address_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showPhoneTagDialog(int id, PhoneNumberDialog.PhoneNumberListener listener) {
        dismissDialog();

        awaitingContactPick = true;

        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = PhoneNumberDialog.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putInt("contact_id", id);
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "tag_phone_number");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showBulkAddDialog(BulkAlertDialog.Listener listener) {
        dismissDialog();

        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = BulkAlertDialog.newInstance(listener);
        Bundle extras = new Bundle();
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "bulk_add_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The title and the type (0 add, 1 reorder) are passed to AlertDialog2 through its arguments;
     * the tag decides which listener restoreDialogListeners reattaches.
     */
    @SuppressLint("CommitTransaction")
    private void showProfileDialog(String tag, String title, int type,
                                   AlertDialog2.AlertListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = AlertDialog2.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putInt("type", type);
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The title is optional and left out of the arguments when null.
     */
    @SuppressLint("CommitTransaction")
    private void showSenderDialog(String tag, String title, SenderDialog.SenderListener listener) {

        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = SenderDialog.newInstance(listener);
        Bundle extras = new Bundle();
        if (title != null) {
            extras.putString("title", title);
        }
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Resolves the title and hint resource ids to strings before passing them, so both ids must be
     * valid string resources.
     */
    @SuppressLint("CommitTransaction")
    private void showTextDialog(int titleId, int hintId, TextEditDialog.InputListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TextEditDialog.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putString("title", getString(titleId));
        extras.putString("hint", getString(hintId));
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "TEXT");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * "text" prefills the input, as the rename dialog does with the current profile name.
     */
    @SuppressLint("CommitTransaction")
    private void showTextInputDialog(String tag, String title, String text, String hint,
                                     TextEditDialog.InputListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TextEditDialog.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("text", text);
        extras.putString("hint", hint);
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses the "sms_text_tag" tag, so a recreated dialog gets the SMS alert name listener back.
     */
    @SuppressLint("CommitTransaction")
    private void showSmsTextDialog(int titleId, int hintId, int alertTypeId,
                                   TextEditDialog.InputListener listener) {
        dismissDialog();
        androidx.fragment.app.FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TextEditDialog.newInstance(listener);
        Bundle extras = new Bundle();
        extras.putString("title", getString(titleId));
        extras.putString("hint", getString(hintId));
        extras.putInt("type", alertTypeId);
        dialogFragment.setArguments(extras);
        try {
            dialogFragment.show(trans, "sms_text_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The action bar is looked up in onActivityCreated, so when the menu is created first the
     * title is marked pending instead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_profile, menu);
        if (actionBar != null) {
            actionBar.setTitle(StringResources.alerts);
        } else {
            actionBarTitlePending = true;
        }
    }

    /**
     * Each item opens its dialog and reports the event as handled; unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishActivity();
            return true;
        } else if (id == ViewIds.menu_add) {
            showAddDialog();
            return true;
        } else if (id == ViewIds.menu_rename) {
            showRenameProfileDialog();
            return true;
        } else if (id == ViewIds.menu_copy_profile) {
            showCopyProfileDialog();
            return true;
        } else if (id == ViewIds.menu_reorder) {
            showReorderDialog();
            return true;
        } else if (id == ViewIds.menu_bulk_add) {
            onBulkAddClicked();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void finishActivity() {
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Inflates with a null root, so the layout's own root layout parameters are not resolved
     * against a container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(LayoutIds.fragment_profile, null, false);
    }

    /**
     * The list rows and adapters must exist before setListAdapter and initLoaders, because
     * onLoadFinished writes into emailAlertAdapter and into the battery and data rows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar = ((androidx.appcompat.app.AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (actionBarTitlePending && actionBar != null) {
            actionBar.setTitle(StringResources.alerts);
            actionBarTitlePending = false;
        }
        buildAlertsList();
        getListView().setSelector(android.R.color.transparent);
        // Long press acts only on real item rows (flags 0) of the profile, email and SMS sections.
        // Add rows and the battery and data rows return false.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                AlertEntry tag = (AlertEntry) v.getTag();
                if (tag.flags == 0) {
                    int viewId = tag.profileId;
                    if (viewId == ViewIds.email_alerts) {
                        return toggleEmailAlertSelection(tag);
                    }
                    if (viewId == ViewIds.sms_alerts) {
                        return toggleSmsAlertSelection(tag);
                    }
                    if (viewId == ViewIds.profile) {
                        return toggleProfileSelection(tag);
                    }
                }
                return false;
            }

        });
        setListAdapter(mergeAdapter);
        initLoaders();
    }

    /**
     * Fixes the on-screen order: spacer, profiles with add row and footer, spacer, email alerts,
     * the optional SMS block, spacer, the global header with battery and data rows, then a final
     * spacer. Only rows that carry click tags are added with true.
     */
    private void buildAlertsList() {
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);

        inflateProfileRow();
        mergeAdapter.addFooter(MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.long_press_profiles));
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);

        inflateEmailRow();
        mergeAdapter.addFooter(MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.alerts_instructions));

        if (AppConstants.SMS_ENABLED) {
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);
            inflateSmsRow();
            mergeAdapter.addFooter(MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.alerts_instructions));
        }

        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRow(getActivity()), false);

        mergeAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.global_header), false);
        addBatteryRow();
        inflateDataRow();
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRow(getActivity()), false);
    }

    private void inflateProfileRow() {
        mergeAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.profile_header), false);

        mergeAdapter.addAdapter(profileAdapter);

        View row = MailActions.RowViews.inflateTextRow(getActivity(), StringResources.add_profile);
        AlertEntry tag = new AlertEntry();
        tag.flags = 1;
        tag.profileId = ViewIds.profile;
        tag.position = -1;
        row.setTag(tag);
        mergeAdapter.addView(row, true);
    }

    private void inflateEmailRow() {
        mergeAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.email_alerts), false);

        emailAlertAdapter = new AlertListAdapter(getActivity(), ViewIds.email_alerts);
        mergeAdapter.addAdapter(emailAlertAdapter);

        View row = MailActions.RowViews.inflateTextRow(getActivity(), StringResources.add_email_alert);
        AlertEntry tag = new AlertEntry();
        tag.flags = 1;
        tag.profileId = ViewIds.email_alerts;
        tag.position = -1;
        row.setTag(tag);
        mergeAdapter.addView(row, true);
    }

    private void inflateSmsRow() {
        mergeAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.sms_alerts), false);

        smsAlertAdapter = new AlertListAdapter(getActivity(), ViewIds.sms_alerts);
        mergeAdapter.addAdapter(smsAlertAdapter);

        View row = MailActions.RowViews.inflateTextRow(getActivity(), StringResources.add_sms_alert);
        AlertEntry tag = new AlertEntry();
        tag.flags = 1;
        tag.profileId = ViewIds.sms_alerts;
        tag.position = -1;
        row.setTag(tag);
        mergeAdapter.addView(row, true);
    }

    private void addBatteryRow() {
        inflateBatteryRow();
    }

    /**
     * Because buildAlertsList runs before initLoaders, batteryCursor is normally null here and the
     * summary starts empty until onLoadFinished fills it.
     */
    private void inflateBatteryRow() {
        int hintId = showHints ? StringResources.hint_battery_alerts : -1;
        String summary = "";
        if (batteryCursor != null) {
            int count = batteryCursor.getCount();
            summary = batteryCountText(count);
        }
        View batteryRow = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
                StringResources.battery_alerts, summary, hintId);
        // This view id lets onLoadFinished find the row inside the merged adapter.
        batteryRow.setId(ViewIds.battery_alerts);

        mergeAdapter.addView(batteryRow, true);

        // set alert tag
        AlertEntry tag = new AlertEntry();
        tag.flags = 0;
        tag.profileId = ViewIds.battery_alerts;
        batteryRow.setTag(tag);
    }

    private void inflateDataRow() {
        int hintId = showHints ? StringResources.hint_cellular_data_alerts : -1;
        String summary = "";
        if (dataCursor != null) {
            int count = dataCursor.getCount();
            summary = dataCountText(count);
        }
        View batteryRow = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.cellular_data_alerts,
                summary, hintId);
        batteryRow.setId(ViewIds.data_alerts);

        mergeAdapter.addView(batteryRow, true);

        // set alert tag
        AlertEntry tag = new AlertEntry();
        tag.flags = 0;
        tag.profileId = ViewIds.data_alerts;
        batteryRow.setTag(tag);
    }

    private void openBatteryActivity() {
        Toaster.launchActivity(getActivity(), BatteryActivity.class);
    }

    private void openDataActivity() {
        Toaster.launchActivity(getActivity(), DataActivity.class);
    }

    /**
     * Stores the tapped profile as active, redraws the radio buttons and restarts only the email
     * and SMS alert loaders. ActiveProfileListener reacts to the same preference write as well.
     */
    private void activateProfile(AlertEntry tag) {
        Cursor cursor = (Cursor) profileAdapter.getItem(tag.position);
        cursor.moveToPosition(tag.position);
        activeProfileId = cursor.getInt(cursor.getColumnIndex("_id"));
        preferences.edit().putInt("active_profile_id", activeProfileId).apply();
        profileAdapter.notifyDataSetChanged();

        androidx.loader.app.LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.restartLoader(EMAIL_ALERTS_LOADER_ID, null, this);
        if (AppConstants.SMS_ENABLED) {
            manager.restartLoader(SMS_ALERTS_LOADER_ID, null, this);
        }
    }

    /**
     * Dispatches on the section id held in each row's tag. While an action mode is active, profile
     * and alert taps toggle selection; battery and data rows always open their screens, and an
     * unknown section fails through Assert.fail.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AlertEntry tag = (AlertEntry) v.getTag();
        // Rows without a tag, such as spacers or headers if they receive clicks, are logged and
        // ignored.
        if (tag == null) {
            Logger.error(TAG, "Error: Row tag is null");
            return;
        }

        if (tag.profileId == ViewIds.profile) {
            if (actionMode == null) {
                onProfileClick(tag);
            } else {
                toggleProfileSelection(tag);
            }
        } else if (tag.profileId == ViewIds.email_alerts) {
            if (actionMode == null) {
                onEmailAlertClick(tag);
            } else {
                toggleEmailAlertSelection(tag);
            }
        } else if (tag.profileId == ViewIds.sms_alerts) {
            if (actionMode == null) {
                onSmsAlertClick(tag);
            } else {
                toggleSmsAlertSelection(tag);
            }
        } else if (tag.profileId == ViewIds.battery_alerts) {
            openBatteryActivity();
        } else if (tag.profileId == ViewIds.data_alerts) {
            openDataActivity();
        } else {
            Assert.fail();
        }
    }

    /**
     * Creates an email alert with trigger id 2, named after the chosen address, only while
     * awaitingContactPick is set; the flag is then cleared.
     */
    private class EmailAddressListener implements EmailPickerDialog.EmailSelectListener {

        @Override
        public void onEmailSelected(androidx.fragment.app.DialogFragment dialog, String email) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;

            if (email != null && awaitingContactPick) {
                createEmailAlert(2, email);
                awaitingContactPick = false;
            }
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogFragment = null;
        }
    }

    /**
     * Both contact picks use request code 49152; a null result intent, as on a cancelled pick, is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 49152 && data != null) {
            readContactPick(data.getData());
        }
    }

    /**
     * Does nothing when READ_CONTACTS is missing. Otherwise it marks the pick as an email pick so
     * onResume opens the email address dialog.
     */
    private void pickContact() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            emailContactPending = true;
            startActivityForResult(intent, 49152);
        }
    }

    /**
     * Request codes map to their callers: 129 to the email sender contact pick, 131 to the email
     * name dialog, 133 to the SMS name dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 129) {
            handleContactsPermission(grantResults);
        } else if (requestCode == 131) {
            handleEmailPermission(grantResults);
        } else if (requestCode == 133) {
            handleSmsPermission(grantResults);
        } else {
            Logger.info(TAG, "Unknown case:" + requestCode);
        }
    }

    private void handleEmailPermission(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showEmailAlertNameDialog();
        } else {
            Toaster.showToast(getActivity(), getString(StringResources.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    private void handleSmsPermission(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showSmsAlertNameDialog();
        } else {
            Toaster.showToast(getActivity(), getString(StringResources.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    private void handleContactsPermission(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            Toaster.showToast(getActivity(), getString(StringResources.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * True when the contact pick started from the email sender path and false from the SMS path;
     * it is saved across recreation as "mEmailContact".
     */
    private boolean emailContactPending;

    private void showSenderEmailDialog(SenderDialog.SenderListener listener) {
        showSenderDialog("sender_dialog_tag", getString(StringResources.enter_sender_email_address),
                listener);
    }

    /**
     * Runs on the worker thread started by BulkAddListener. Each contact with at least one email
     * becomes one alert of type 5, named after its first email row's display name, with one
     * trigger of type 2 per address. For example, a contact with 2 addresses gives one alert, two
     * triggers and trigger_mode 1.
     */
    private void importContactEmails() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null)) {

            // Order numbers start one past the merged list's row count and increase by one for
            // each created alert.
            int alertOrder = mergeAdapter.getCount() + 1;
            int profileId = preferences.getInt("active_profile_id", 1);
            if (contactCursor != null && contactCursor.getCount() > 0) {
                while (contactCursor.moveToNext()) {
                    String contactId = contactCursor.getString(
                            contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    try (Cursor emailCursor = resolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{contactId}, null)) {
                        if (emailCursor != null && emailCursor.getCount() > 0) {
                            String alertIdString = null;
                            boolean firstEmail = true;
                            while (emailCursor.moveToNext()) {
                                String name = emailCursor.getString(emailCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                Log.i("Name :", name);
                                String email = emailCursor.getString(
                                        emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                Log.i("Email", email);
                                // Only the first email row creates the alert; later rows reuse its
                                // id for their triggers.
                                if (firstEmail) {
                                    firstEmail = false;
                                    Uri alertUri = ProviderUris.AlertWriter.insertAlert(activity.getApplicationContext(),
                                            profileId, 5, name,
                                            alertOrder++, 0);
                                    // The alert id is read as the second path segment of the
                                    // returned URI.
                                    alertIdString = alertUri.getPathSegments().get(1);
                                }

                                ProviderUris.TriggerWriter.insertTrigger(activity,
                                        alertIdString, 2, email);
                            }
                            // trigger_mode is set to 1 only for contacts with more than one
                            // address, since single-address alerts keep the inserted default.
                            if (emailCursor.getCount() > 1) {
                                ContentValues values = new ContentValues();
                                values.put("trigger_mode", 1);
                                activity.getContentResolver().update(ProviderUris.alertUri,
                                        values,
                                        "_id=?", new String[]{alertIdString});
                            }
                        }
                    }
                }
            }

            // The toast is posted to the UI thread because this method runs on a worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toaster.showToast(activity, activity.getString(StringResources.alerts_created), Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Not cancelable, so the user must pick a button. "Open" edits the alert, "don't show again"
     * stores false under the hint preference and then edits, and cancel only closes the dialog.
     */
    private void showEmailDefaultHint(final Cursor cursor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Hint");
        String message = getString(StringResources.hello_email_default_alert);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(StringResources.open,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openAlertEditor(cursor);
                                dialog.cancel();
                            }
                        })
                .setNeutralButton(StringResources.dont_show_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                preferences.edit().putBoolean("show_email_default_alert_hint_dialog", false).apply();
                                openAlertEditor(cursor);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(StringResources.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Dismisses any tracked dialog fragment first, then shows a plain AlertDialog held in
     * alertDialog until its OK button clears the field.
     */
    private void showInfoDialog(int titleId, int messageId) {

        dismissDialog();

        alertDialog = new AlertDialog
                .Builder(getActivity())
                .create();

        alertDialog.setTitle(titleId);
        alertDialog.setMessage(getString(messageId));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog = null;
                    }
                });

        alertDialog.show();
    }
}
