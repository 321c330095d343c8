/*
 * Edits one stored alert as a scrolling list of option rows and writes every change straight back
 * through the ContentResolver. Three loaders feed the list. The alert cursor is turned into option
 * rows once, inside an OptionRowAdapter. The trigger and schedule cursors are swapped into two
 * CursorAdapters that are merged into the same list, each followed by its own "add" row. Tapping a
 * row either toggles a value in place or opens a DialogFragment whose listener class writes the
 * new value and refreshes the row. currentDialog tracks the open dialog, and
 * restoreDialogListeners reattaches listeners after recreation. Long-pressing triggers or
 * schedules starts an action mode that deletes the selected rows and rewrites the alert's stored
 * counts.
 */
package com.pelvofen.mailapplib.fragment;

import static app.provider.ProviderUris.alertUri;
import static app.provider.ProviderUris.profileUri;
import static app.provider.ProviderUris.scheduleUri;
import static app.provider.ProviderUris.triggerUri;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.navigation.Toaster;
import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MailActions.RowViews;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.ui.dialog.AccountDialog;
import app.ui.dialog.AlertStateDialog;
import app.ui.dialog.CopyMoveDialog;
import app.ui.dialog.EmailPickerDialog;
import app.ui.dialog.PhoneNumberDialog;
import app.ui.dialog.AccountListDialog;
import app.ui.dialog.RepeatCountDialog;
import app.ui.dialog.RepeatIntervalDialog;
import app.ui.dialog.SenderDialog;
import app.ui.dialog.TriggerDialog2;
import app.ui.dialog.TextEditDialog;
import app.ui.dialog.TimeRangeDialog;
import app.ui.dialog.TriggerDialog;
import app.ui.dialog.VolumeDialog;
import app.logging.Logger;
import app.provider.DayFormatter;
import app.provider.ProviderUris;
import c.e.a.adapters.AnimatedListAdapter;
import c.e.a.adapters.NotificationsRowAdapter;
import c.e.a.adapters.VolumeRowAdapter;
import app.widget.list.merge.OptionRowAdapter;

import com.commonsware.cwac.richedit.RichEditText;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.customviews.CheckedSecondaryTextRow;
import com.pelvofen.mailapplib.customviews.CheckedTextRow2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jsoup.Jsoup;

/**
 * The fragment is the callback for all three of its loaders, and it tells them apart by loader id
 * in onCreateLoader, onLoadFinished and onLoaderReset.
 */
public class AlertEditFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AlertEditFragment.class.getName();
    /**
     * The loaders are registered on the activity's LoaderManager, so the three ids are the class
     * hash code and that value plus one and plus two. This keeps them distinct from each other.
     */
    private static final int ALERT_LOADER_ID = AlertEditFragment.class.hashCode();
    private static final int TRIGGER_LOADER_ID = AlertEditFragment.class.hashCode() + 1;
    private static final int SCHEDULE_LOADER_ID = AlertEditFragment.class.hashCode() + 2;
    /**
     * A null projection makes each CursorLoader return every column. bindAlertData, the activity
     * launchers and the body-text adapters all read columns by name, so they depend on every
     * column being present.
     */
    private final static String[] ALERT_PROJECTION = null;

    private static final String[] TRIGGER_PROJECTION = null;
    private static final String[] SCHEDULE_PROJECTION = null;
    /**
     * Created by addReplaceSenderRow and addReplaceSubjectRow when the alert is bound, and null
     * before that. The toggle methods call setItems on them to show or hide the editable body row.
     */
    private SenderReplacementAdapter senderReplacementAdapter;
    private SubjectReplacementAdapter subjectReplacementAdapter;

    /**
     * This initial instance is replaced in onCreate, and again in onLoadFinished just before the
     * first bind, so the rows are always built into a fresh adapter.
     */
    private OptionRowAdapter rowAdapter = new OptionRowAdapter();
    /**
     * Set by addOverrideNotificationsRow. It holds the system tray, popup and accessory sub-rows
     * that toggleSystemTray, togglePopup and toggleAccessory update.
     */
    private NotificationsRowAdapter notificationsAdapter;
    private AutoResponseAdapter autoResponseAdapter;

    /**
     * Created in onCreate before the loaders start. It receives the trigger cursor only through
     * swapCursor in onLoadFinished, and gets null back in onLoaderReset.
     */
    private TriggerAdapter triggerAdapter;

    private ScheduleAdapter scheduleAdapter;
    /**
     * Set by addRepeatRow. RepeatCountListener and RepeatIntervalListener push new values into it
     * so its two rows are rebuilt with fresh labels.
     */
    private RepeatAdapter repeatAdapter;
    private VolumeRowAdapter overrideSilentAdapter;
    /**
     * Default shared preferences. They are read for "audio_stream", with 5 as the fallback,
     * whenever the main volume row's percentage text is formatted.
     */
    private SharedPreferences preferences;
    /**
     * Ids and modes that must survive recreation. onSaveInstanceState writes it, and
     * restoreDialogListeners replaces the whole object with the saved copy.
     */
    private Model model = new Model();
    /**
     * The dialog most recently shown by one of the show methods. Each show method calls
     * dismissDialog first, so opening a new dialog closes the previous one. Most listeners set
     * this back to null when they close their dialog.
     */
    private DialogFragment currentDialog;

    /**
     * Non-null while the contextual selection mode is running. The row click handlers in both
     * CursorAdapters check it to decide whether a tap toggles a row's selection.
     */
    private ActionMode actionMode;

    /**
     * The latest cursor from the alert loader, moved to its first row. The cursor belongs to the
     * loader, so this class reads it but never closes it. Several launchers call moveToFirst again
     * before reading it.
     */
    private Cursor alertCursor;

    /**
     * Kept so that AlertStateListener can update the state label later without searching the
     * adapter.
     */
    private View enabledRow;
    /**
     * Kept so that the SEND_SMS permission result can toggle the auto-respond row after the system
     * permission prompt returns.
     */
    private View autoRespondRow;
    /**
     * The body row last built by AutoResponseAdapter. onActivityResult writes the edited text into
     * it when the row exists.
     */
    private View autoResponseRow;

    /**
     * Drives the contextual action mode started by the long-press handlers. A delete removes every
     * selected trigger and schedule. Ending the mode, for any reason, clears both selection
     * tables.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Deletes each selected trigger by _id. The alert's trigger_count starts from the row
        // count of the cursor the list is showing and drops by one for each successful delete. For
        // example, with 4 triggers and 2 selected, both deleted, the count is written as 3 and
        // then as 2. A failed delete is logged and leaves the count as it was.
        private void deleteTriggers(){
            Set<Integer> items = triggerAdapter.selected.keySet();
            if (items.isEmpty()){
                return;
            }
            ContentValues u_values = new ContentValues();
            // Read once, before the loop, from the cursor currently in the adapter. The later
            // decrements are therefore relative to the rows the user saw when making the
            // selection.
            int tciot_new_i = triggerAdapter.getCursor().getCount();
            for(Integer id : items){
                ContentResolver cr = getActivity().getContentResolver();
                int t_rows = cr.delete(triggerUri, "_id=?", new String[] { Integer.toString(id) });
                if  (t_rows <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                } else {
                    --tciot_new_i;
                    u_values.clear();
                    u_values.put("trigger_count", tciot_new_i);
                    // The alert is updated after every delete rather than once at the end, so the
                    // stored count matches the deletes that actually succeeded, even if a later
                    // one fails.
                    cr.update(alertUri, u_values, "_id=?", new String[] { Integer.toString(model.alertId) });
                }
            }
        }


        // Does for schedules what deleteTriggers does for triggers. Selected schedule ids are
        // deleted one at a time, and each success lowers schedule_count by one from the cursor's
        // row count.
        private void deleteSchedules(){
            Set<Integer> items = scheduleAdapter.selected.keySet();
            if( items.isEmpty() ) {
                return;
            }
            ContentValues u_values = new ContentValues();
            // count the schedule rows only, not the trailing "add schedule" row
            Cursor scheduleCursor = scheduleAdapter.getCursor();
            // A missing cursor counts as zero rows.
            int schedule_count = scheduleCursor == null ? 0 : scheduleCursor.getCount();
            for(Integer id : items){
                ContentResolver cr = getActivity().getContentResolver();
                int t_rows = cr.delete(scheduleUri, "_id=?", new String[] { Integer.toString(id) });
                if  (t_rows <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                } else {
                    --schedule_count;
                    u_values.clear();
                    u_values.put("schedule_count", schedule_count);
                    cr.update(alertUri, u_values, "_id=?", new String[] { Integer.toString(model.alertId) });
                }
            }
        }

        // Triggers are deleted before schedules, then a toast is shown. Finishing the mode last
        // leads to onDestroyActionMode, which clears both selection tables and redraws the lists.
        private void deleteSelected(){
            deleteTriggers();
            deleteSchedules();
            Toaster.show(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT );
            actionMode.finish();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item does any work. Any other item just closes the mode without
            // deleting anything.
            int i1 = item.getItemId();
            if(i1 == ViewIds.menu_delete){
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            mode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater mn_inflater = mode.getMenuInflater();
            // The menu comes from the context_history resource. Only its menu_delete item is
            // handled in onActionItemClicked.
            mn_inflater.inflate(MenuIds.context_history, menu );
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when the mode that is ending is the current one, so a
            // newer mode that has already replaced it stays tracked.
            if (actionMode == mode){
                actionMode = null;
            }
            // Both selection tables are emptied and both adapters notified, so the checked marks
            // disappear from trigger and schedule rows together.
            triggerAdapter.selected.clear();
            triggerAdapter.notifyDataSetChanged();
            scheduleAdapter.selected.clear();
            scheduleAdapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false to report that the menu was not changed. The only effect is a redraw
            // of the option rows.
            rowAdapter.notifyDataSetChanged();
            return false;
        }
    };

    /**
     * The listeners are final fields so restoreDialogListeners can attach these same instances to
     * dialogs that the FragmentManager recreated.
     */
    private final CopyMoveListener copyMoveListener = new CopyMoveListener();
    private final EmailAddressListener emailAddressListener = new EmailAddressListener();

    private final PhoneNumberListener phoneNumberListener = new PhoneNumberListener();

    private final ProfileListener profileListener = new ProfileListener();

    private View senderReplacementRow;
    private View subjectReplacementRow;


    private View speechRow;

    private final TimeListener timeListener = new TimeListener();

    /**
     * Set by bindAlertData so the option rows are built only once for each load. onActivityResult
     * clears it before restarting the alert loader, so the next finished load rebuilds every row
     * with the stored values.
     */
    private boolean bound = false;

    private final AlertNameListener alertNameListener = new AlertNameListener();

    private final OverrideVolumeListener overrideVolumeListener = new OverrideVolumeListener();

    /**
     * Parcelable state for the fragment. Six ints are written in a fixed order, and profileMode is
     * stored as 1 or 0.
     */
    public static class Model implements Parcelable {

        private int profileId;
        /**
         * The alert's key. Every "_id=?" update uses it, and so does the alert_id column of each
         * new trigger and schedule.
         */
        private int alertId;
        private int isDefault;
        /**
         * Read from the "alert_type" argument, which defaults to -1 when missing. A value of 0 or
         * 1 chooses which trigger dialog, permission request and contact-detail dialog are used.
         */
        private int alertType;

        /**
         * The trigger type chosen last in a trigger dialog. The text, sender and phone listeners
         * read it later as the triggerType, so it has to be set before those dialogs open.
         */
        private int messageType;

        /**
         * true when the profile picker should copy the alert, and false when it should move the
         * alert. CopyMoveListener sets it just before showing the picker.
         */
        private boolean profileMode;

        Model(){
            profileId = 0;
            alertId = 0;
            isDefault = 0;
            alertType = 0;
            messageType = 0;
            profileMode = false;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them. Any change to one order
         * must be made to the other as well.
         */
        Model(Parcel parcel){
            profileId = parcel.readInt();
            alertId = parcel.readInt();
            isDefault = parcel.readInt();
            alertType = parcel.readInt();
            messageType = parcel.readInt();
            profileMode = parcel.readInt() == 1;
        }

        /**
         * Needed so that getParcelable("model") in restoreDialogListeners can rebuild the object.
         */
        public static final Creator<Model>
                CREATOR = new Creator<Model>() {
            @Override
            public Model createFromParcel(Parcel source) {
                return new Model(source);
            }

            @Override
            public Model[] newArray(int size) {
                return new Model[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(profileId);
            dest.writeInt(alertId);
            dest.writeInt(isDefault);
            dest.writeInt(alertType);
            dest.writeInt(messageType);
            dest.writeInt(profileMode ? 1 : 0);
        }

    }

    /**
     * Writes the chosen level to the overrideVolume column. It then formats the summary with
     * stream argument 3, the same value used by editOverrideVolume and by addOverrideSilentRow for
     * the first summary.
     */
    private class OverrideVolumeListener implements VolumeDialog.VolumeListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onLevelSelected(DialogFragment dialog, int level) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("overrideVolume", level);
            int rows = cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
            // A zero row count is only logged. The summary below is still updated to the chosen
            // level.
            if( rows <= 0 ){
                Log.e(TAG, "update error: " + values);
            }

            String v_percent = MailActions.getVolumeText(getActivity().getApplicationContext(), 3, level);
            overrideSilentAdapter.setSummary(v_percent);

            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Saves a new alert name. It first updates the visible alert-name row and then stores the name
     * in the provider.
     */
    private class AlertNameListener implements TextEditDialog.InputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onInputEntered(DialogFragment dialog, String name) {
            // An empty name returns without dismissing, so the dialog stays open and currentDialog
            // is left as it is.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // update view
            View alertName = rowAdapter.findRow(ViewIds.alert_name);
            // The row is found by its view id. It exists only for non-default alerts, which is
            // also the only case where this dialog can be opened.
            TextView alertNameTv = (TextView) alertName.findViewById(ViewIds.txt_preview);
            alertNameTv.setText(name);

            // update model
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("name", name);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Stores the chosen value in repeatCount. It then passes the value to repeatAdapter, which
     * rebuilds the count row with the new label.
     */
    private class RepeatCountListener implements RepeatCountDialog.RepeatCountListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onRepeatCountSelected(DialogFragment dialog, int res_id) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("repeatCount", res_id);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
            repeatAdapter.setRepeatCount(res_id);
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Adds a schedule to the alert. fireOrder is the current schedule count plus one, and the same
     * value is written as the alert's schedule_count. With 2 schedules, the new row gets fireOrder
     * 3 and schedule_count becomes 3. The schedule loader sorts by fireOrder ascending, so the new
     * schedule shows up last.
     */
    private class TimeListener implements TimeRangeDialog.TimeRangeListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTimeSaved(DialogFragment dialog, int startHour, int startMin, int endHour, int endMin, int days) {

            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("alert_id", model.alertId);
            values.put("startHour", startHour);
            values.put("startMin", startMin);
            values.put("endHour", endHour);
            values.put("endMin", endMin);
            values.put("days", days);
            // This relies on the schedule cursor having loaded. The add row that opens this dialog
            // only appears once it has, because getCount returns 0 while the cursor is null.
            int fireOrder = scheduleAdapter.getCursor().getCount() + 1;
            values.put("fireOrder", fireOrder);
            Uri newSchedule = cr.insert(scheduleUri, values);
            if( newSchedule == null ){
                Log.e(TAG, "insert failed: " + values);
            } else {
                values.clear();
                values.put("schedule_count", fireOrder);
                cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
            }

            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Handles the profile picker for both copy and move, choosing between them with
     * model.profileMode.
     */
    private class ProfileListener implements AccountListDialog.Listener{

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onOptionSelected(DialogFragment dialog, int profileId) {
            if( model.profileMode ){
                copyAlertToProfile(profileId);
            } else {
                saveProfileId(profileId);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Receives the address picked from a contact and adds it as a type 2 trigger. An exception
     * thrown by dismiss is printed and ignored, so the insert still runs. A null address adds
     * nothing.
     */
    private class EmailAddressListener implements EmailPickerDialog.EmailSelectListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onEmailSelected(DialogFragment dialog, String emailAddress) {

            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
            if (emailAddress != null) {
                String trigger = Integer.toString(model.alertId);
                insertTrigger(trigger, 2, emailAddress);
            }
        }
    }

    /**
     * Adds the picked phone number as a trigger of whatever type is in model.messageType, which
     * SmsTriggerListener set before the sender dialog led here.
     */
    private class PhoneNumberListener implements PhoneNumberDialog.PhoneNumberListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onNumberSelected(DialogFragment dialog, String phoneNumber) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
            if (phoneNumber != null) {
                insertTrigger(Integer.toString(model.alertId), model.messageType, phoneNumber);
            }
        }
    }

    /**
     * Adds the chosen account string as a type 1 trigger on the alert.
     */
    private class AccountListener implements AccountDialog.AccountListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onAccountSelected(DialogFragment dialog, String account) {
            insertTrigger(Integer.toString(model.alertId), 1, account);
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Offers two ways to supply a sender. Choice 1 opens a text prompt, and the typed text becomes
     * a trigger through TriggerTextListener. Choice 2 opens the contact picker, asking for
     * READ_CONTACTS first if it has not been granted.
     */
    private class SenderListener implements SenderDialog.SenderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onSenderChosen(DialogFragment dialog, int res_id) {
            dialog.dismiss();
            currentDialog = null;
            if (res_id == 1) {
                int sender_label = StringResources.sender_email_address;
                // The title and the hint use the same string, and input type 0 is passed to the
                // text dialog.
                showTextPrompt(sender_label, sender_label, 0);
            } else if (res_id == 2) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    // The request code decides which permission handler runs. Code 129 is used
                    // when alertType is 0 and 130 otherwise. Both handlers call pickContact when
                    // permission is granted.
                    int code = (model.alertType == 0) ? 129 : 130;
                    String perms[] = new String[]{"android.permission.READ_CONTACTS"};
                    AlertEditFragment.this.requestPermissions(perms, code);
                }
            }
        }
    }

    /**
     * Handles the email-alert trigger menu. It stores the chosen type first so that later dialogs
     * can use it. Type 6 is added at once with an empty value. Types 9 and 11 need READ_CONTACTS
     * and otherwise wait for the permission result. Type 1 opens the account dialog and type 2 the
     * sender dialog. Every other type opens a text prompt, with a title and hint chosen by type.
     */
    private class TriggerListener implements TriggerDialog.TriggerListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onTriggerSelected(DialogFragment dialog, int res_id) {

            model.messageType = res_id;

            if (res_id == 6) {
                insertTrigger(Integer.toString(model.alertId), 6, "");
            } else if (res_id == 9) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                    String perms[] = new String[]{"android.permission.READ_CONTACTS"};
                    // Request code 131 leads to onSpamPermissionResult, which adds the type 9
                    // trigger once permission is granted.
                    requestPermissions( perms, 131);
                } else {
                    insertTrigger(Integer.toString(model.alertId), 9, "");
                }
            } else if (res_id == 11) {
                if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                    String perms[] = new String[]{"android.permission.READ_CONTACTS"};
                    // Request code 132 leads to onSmsPermissionResult, which adds the type 11
                    // trigger once permission is granted.
                    requestPermissions( perms, 132);
                } else {
                    insertTrigger(Integer.toString(model.alertId), 11, "");
                }
            } else if (res_id == 1) {
                showAccountDialog(accountListener);
            } else if (res_id == 2) {
                showSenderDialog(senderListener);
            } else {
                int sender_name = 0;
                int hint = 0;
                if (res_id == 0) {
                    sender_name = StringResources.email_domain;
                    hint = sender_name;
                } else if (res_id == 10) {
                    sender_name = StringResources.email_body;
                    hint = sender_name;
                } else if (res_id == 3) {
                    sender_name = StringResources.subject_keyword_or_phrase;
                    hint = StringResources.keyword_or_phrase;
                } else if (res_id == 4) {
                    sender_name = StringResources.recipient_email_address;
                    hint = StringResources.email_address;
                } else if (res_id == 5) {
                    sender_name = StringResources.new_alert_name;
                    hint = StringResources.name;
                }

                // The text the user enters reaches TriggerTextListener, which adds it as a trigger
                // of the type stored in model.messageType above.
                showTextPrompt(sender_name, hint, 0);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Both copy and move record the mode and then open the profile picker, passing the current
     * profileId as "exclude_id". ProfileListener carries out the chosen action.
     */
    private class CopyMoveListener implements CopyMoveDialog.CopyMoveListener{

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onCopy(DialogFragment dialog) {
            model.profileMode = true;
            dialog.dismiss();
            Bundle args = new Bundle(); // args for dialog fragment
            args.putInt("exclude_id", model.profileId);
            showProfileDialog(args, profileListener);
        }

        @Override
        public void onMove(DialogFragment dialog) {
            model.profileMode = false;
            dialog.dismiss();
            Bundle args = new Bundle(); // args for dialog fragment
            args.putInt("exclude_id", model.profileId);
            showProfileDialog(args, profileListener);
        }
    }

    /**
     * Adds the entered text unchanged as the triggerValue of a trigger whose type is
     * model.messageType.
     */
    private class TriggerTextListener implements TextEditDialog.InputListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void onInputEntered(DialogFragment dialog, String text) {

            dialog.dismiss();
            currentDialog = null;

            String trigger = Integer.toString(model.alertId);
            insertTrigger(trigger, model.messageType, text);
        }
    }

    /**
     * Stores the chosen value in repeatInterval and refreshes the interval row in repeatAdapter.
     */
    private class RepeatIntervalListener implements RepeatIntervalDialog.RepeatIntervalListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onIntervalSelected(DialogFragment dialog, int res_id) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("repeatInterval", res_id);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
            repeatAdapter.setRepeatInterval(res_id);
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Handles the trigger menu for non-email alerts, storing the chosen type first. Type 7 goes on
     * to the sender dialog and then to the phone number path. Types 9 and 11 are added directly
     * with empty values. Type 8 opens a text prompt titled with message_text.
     */
    private class SmsTriggerListener implements TriggerDialog2.TriggerListener{
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch( Exception ex ){
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onFieldSelected(DialogFragment dialog, int res_id) {
            model.messageType = res_id;
            if (res_id == 7) {
                showSenderDialog(senderListener);
            } else if (res_id == 9) {
                insertTrigger(Integer.toString(model.alertId), 9, "");
            } else if( res_id == 11 ){
                insertTrigger(Integer.toString(model.alertId), 11, "");
            } else {
                int message = res_id == 8 ? StringResources.message_text : 0;
                showTextPrompt(message, message, 0);
            }

            try{
                dialog.dismiss();
            }catch( Exception ex ){
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    /**
     * Shows one checkable row for each schedule, followed by a trailing "add schedule" row. The
     * selected table is used as a set: each key is a schedule _id and the value is always 1.
     */
    private class ScheduleAdapter extends CursorAdapter {
        final Hashtable<Integer, Integer> selected = new Hashtable<>();
        private final AddScheduleClickListener addClickListener;

        ScheduleAdapter(Context context){
            super(context, null, 0);
            addClickListener = new AddScheduleClickListener();
        }

        private class AddScheduleClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                showTimeDialog( timeListener );
            }
        }

        /**
         * Adds the id to the selection or removes it, then redraws so the row's checked state
         * follows.
         */
        void toggle(int schedule){
            if( !selected.containsKey(schedule) ) {
                selected.put(schedule, 1);
            } else {
                selected.remove(schedule);
            }
            notifyDataSetChanged();
        }

        /**
         * Fills a schedule row. The times are zero-padded: start 9:05 and end 17:30 give "09:05 -
         * 17:30". The days value goes through DayFormatter. The view's tag holds the cursor
         * position, which onScheduleLongClick uses later to move back to this row and read its
         * _id.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int startHour = cursor.getInt(cursor.getColumnIndex("startHour"));
            int startMin = cursor.getInt(cursor.getColumnIndex("startMin"));
            int endHour = cursor.getInt(cursor.getColumnIndex("endHour"));
            int endMin = cursor.getInt(cursor.getColumnIndex("endMin"));
            String startString = String.format(Locale.getDefault(), "%02d:%02d", startHour, startMin);
            String endString = String.format(Locale.getDefault(), "%02d:%02d", endHour, endMin);
            String timeString = startString + " - " + endString;

            int days = cursor.getInt(cursor.getColumnIndex("days"));
            String dayString = DayFormatter.format(context, days);

            TextView primary  = (TextView) view.findViewById(ViewIds.txt);
            primary.setText(timeString);
            TextView secondary  = (TextView) view.findViewById(ViewIds.txt2);
            secondary.setText(dayString);

            view.setTag(cursor.getPosition());

            int schedule = cursor.getInt( cursor.getColumnIndex("_id") );
            boolean is_checked = selected.containsKey( schedule );


            CheckedTextRow2 checked_text_view = (CheckedTextRow2) view;
            checked_text_view.setChecked( is_checked );
            view.refreshDrawableState();

            view.setOnLongClickListener( new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    Log.i(TAG, "called");
                    return false;
                }
            } );

            // A tap only redraws the list, unless selection mode is active. In that case it
            // toggles this schedule the same way a long press does.
            view.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    notifyDataSetChanged();
                    if( actionMode != null ){
                        onScheduleLongClick( v, (Integer) v.getTag() );
                    }
                }
            } );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions below the cursor's count are schedule rows, and the position equal to the
            // count is the add row. With 2 schedules, positions 0 and 1 are bound from the cursor
            // and position 2 is the add row.
            if( position < getCursor().getCount() ) {
                // A recycled view that is not a schedule row, such as an old add row, is dropped
                // so that bindView is never given the wrong layout. A reused schedule row loses
                // its old click listener before being bound again.
                if (convertView != null && convertView.getId() != ViewIds.schedule) {
                    convertView = null;
                } else if (convertView != null) {
                    convertView.setOnClickListener(null);
                }
                return super.getView(position, convertView, parent);
            }

            // The add row is inflated fresh on every call and opens the time range dialog through
            // AddScheduleClickListener.
            View v = RowViews.inflateTextRow(getActivity(), StringResources.add_schedule);
            v.setOnClickListener(addClickListener);
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View result = inflater.inflate(LayoutIds.row_text_layout2, parent, false);
            // The schedule id marks rows that came from the cursor. getView and the list's
            // long-click listener both check for it.
            result.setId(ViewIds.schedule);
            return result;
        }

        @Override
        public int getCount() {
            Cursor cursor = getCursor();
            if( cursor == null ){
                return 0;
            }
            // The extra row is the add row. With no cursor the count is 0, so no rows, not even
            // the add row, appear before the first load.
            return cursor.getCount() + 1;
        }
    }

    /**
     * Writes the chosen level to the volume column. It then reformats the volume row using the
     * "audio_stream" preference, which defaults to 5. That row exists only when addVolumeRow ran,
     * which needs SDK 21 or later, and this dialog is opened only from that row.
     */
    private class VolumeListener implements VolumeDialog.VolumeListener{
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onLevelSelected(DialogFragment dialog, int level) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("volume", level);
            int rows = cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
            if( rows <= 0 ){
                Log.e(TAG, "update error: " + values);
            }

            View item = rowAdapter.findRow(ViewIds.volume);
            TextView volume_row = (TextView) item.findViewById(ViewIds.txt_preview);

            int t_stream = preferences.getInt("audio_stream", 5);
            String v_percent = MailActions.getVolumeText(getActivity().getApplicationContext(), t_stream, level);
            volume_row.setText(v_percent);

            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Stores the chosen state in the enabled column and shows that state's label, from
     * StateMapper, on the enabled row.
     */
    private class AlertStateListener implements AlertStateDialog.AlertStateListener{
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onStateSelected(DialogFragment dialog, int res_id) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            values.put("enabled", res_id);
            cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
            TextView text = (TextView) enabledRow.findViewById(ViewIds.txt_preview);
            text.setText(ProviderUris.StateMapper.stateLabel(res_id));

            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Shows one checkable row for each trigger, followed by an "add trigger" row. Its selection
     * table and position handling follow ScheduleAdapter.
     */
    private class TriggerAdapter  extends CursorAdapter{
        final Hashtable<Integer, Integer> selected = new Hashtable<>();
        final AddTriggerClickListener addClickListener;

        TriggerAdapter(Context context){
            super(context, null, 0);
            addClickListener = new AddTriggerClickListener();
        }

        private class AddTriggerClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                onAddTriggerClicked();
            }
        }

        void toggle(int trigger){
            if( !selected.containsKey(trigger) ) {
                selected.put(trigger, 1);
            } else {
                selected.remove(trigger);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
                // describeTrigger turns the stored type and value into the text the row shows.
                int type = cursor.getInt(cursor.getColumnIndex("triggerType"));
                String value = cursor.getString(cursor.getColumnIndex("triggerValue"));
                String trigger = ProviderUris.TriggerWriter.TriggerDescriber.describeTrigger(getActivity(), type, value);
                TextView primaryText  = (TextView) view.findViewById(ViewIds.txt);
                primaryText.setText(trigger);

                // The cursor position stored here lets onTriggerLongClick move back to this row
                // and read its _id.
                view.setTag(cursor.getPosition());

                int trigger_id = cursor.getInt( cursor.getColumnIndex("_id") );
                boolean is_checked = selected.containsKey( trigger_id );

                CheckedSecondaryTextRow checked_text_view = (CheckedSecondaryTextRow) view;
                checked_text_view.setChecked( is_checked );

                view.setOnLongClickListener( new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        Log.i(TAG, "called");
                        return false;
                    }

                } );

                view.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // A tap does nothing outside selection mode. In selection mode it redraws
                        // and toggles this trigger.
                        if( actionMode != null ){
                            notifyDataSetChanged();
                            onTriggerLongClick(v, (Integer) v.getTag() );
                        }
                    }
                } );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < getCursor().getCount()) {
                // A recycled view carrying the row_text_primary id is dropped before binding, so a
                // new trigger row is inflated instead.
                if (convertView != null && convertView.getId() == ViewIds.row_text_primary) {
                    convertView = null;
                }
                return super.getView(position, convertView, parent);
            }
            View v = RowViews.inflateTextRow(getActivity(), StringResources.add_trigger);
            v.setOnClickListener(addClickListener);
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View result = inflater.inflate(LayoutIds.row_text_secondary_layout, parent, false);
            // The trigger id lets the list's long-click listener send long presses on these rows
            // to onTriggerLongClick.
            result.setId(ViewIds.trigger);
            return result;
        }

        @Override
        public int getCount() {
            Cursor cursor = getCursor();
            if(cursor == null){
                return 0;
            }
            // One row more than the cursor, for the add row. Before the trigger cursor loads the
            // count is 0, so no rows show.
            return cursor.getCount() + 1;
        }
    }

    /**
     * Holds either no item or one item. When it holds one, a single editable auto-response body
     * row appears below the auto-respond toggle. getView inflates a new row on every call rather
     * than reusing views.
     */
    class AutoResponseAdapter extends ArrayAdapter<Integer> {
        private boolean animate;

        AutoResponseAdapter(Context context, List<Integer> list) {
            super(context, 0, list);
        }

        /**
         * Slides the row in from 600 pixels to the right over 250 ms. Clearing animate when the
         * animation ends keeps later redraws of the same row from sliding in again.
         */
        @TargetApi(11)
        private void animateIn(ViewGroup group) {
            Animator animator = ObjectAnimator.ofFloat(group, "translationX", new float[]{600.0F, 0.0F});
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animate = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
            animator.setDuration(250L);
            animator.start();
        }

        /**
         * Builds the body row and records it in autoResponseRow. The stored HTML is rendered
         * through fromHtml. The field cannot take focus, so a tap opens EditorActivity instead.
         * The result comes back under request code 512 and is saved as auto_response.
         */
        private View createView() {
            View view = getActivity().getLayoutInflater().inflate(LayoutIds.row_body, getListView(), false);
            autoResponseRow = view;
            view.setId(ViewIds.auto_response);
            EditText text = (RichEditText) view.findViewById(ViewIds.edt);
            String string = alertCursor.getString(alertCursor.getColumnIndex("auto_response"));
            if (string != null) {
                text.setText(MailActions.fromHtml(string));
            }
            text.setFocusable(false);
            text.setFocusableInTouchMode(false);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    // The text is read from alertCursor when the row is tapped, not when it is
                    // built, so the editor starts from the most recently loaded value.
                    params.putString("text", alertCursor.getString(alertCursor.getColumnIndex("auto_response")));
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
                    i.putExtras(params);
                    startActivityForResult(i, 512);
                }
            });
            return view;
        }

        /**
         * Adding one item shows the body row and clearing removes it. The animate flag decides
         * whether the next getView slides it in.
         */
        void setExpanded(boolean expanded, boolean animate) {
            this.animate = animate;
            if (expanded) {
                add(0);
            } else {
                clear();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = createView();
            if (animate) {
                animateIn((ViewGroup) row);
            }
            return row;
        }
    }

    /**
     * Same pattern as the auto-response row, built on AnimatedListAdapter, for the subject
     * replacement text. Its editor result returns under request code 514.
     */
    class SubjectReplacementAdapter extends AnimatedListAdapter<Integer> {
        SubjectReplacementAdapter(Context context, List<Integer> list) {
            super(context, list, 1);
        }

        private View createView() {
            View view = Objects.requireNonNull(getActivity()).getLayoutInflater()
                    .inflate(LayoutIds.row_body, getListView(), false);
            subjectReplacementRow = view;
            view.setId(ViewIds.subject_replacement);
            EditText text = (RichEditText) view.findViewById(ViewIds.edt);
            String string = alertCursor.getString(alertCursor.getColumnIndex("subject_replacement"));
            if (string != null) {
                text.setText(MailActions.fromHtml(string));
            }
            text.setFocusable(false);
            text.setFocusableInTouchMode(false);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("text", alertCursor.getString(alertCursor.getColumnIndex("subject_replacement")));
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
                    i.putExtras(params);
                    startActivityForResult(i, 514);
                }
            });
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = createView();
            // The new row is passed to super.getView, and the value that call returns is not used.
            super.getView(position, row, parent);
            return row;
        }
    }

    /**
     * Same pattern for the sender replacement text. Its editor result returns under request code
     * 513.
     */
    class SenderReplacementAdapter extends AnimatedListAdapter<Integer> {
        SenderReplacementAdapter(Context context, List<Integer> list) {
            super(context, list, 1);
        }

        private View createView() {
            View view = Objects.requireNonNull(getActivity()).getLayoutInflater()
                    .inflate(LayoutIds.row_body, getListView(), false);
            senderReplacementRow = view;
            view.setId(ViewIds.sender_replacement);
            EditText text = (RichEditText) view.findViewById(ViewIds.edt);
            String string = alertCursor.getString(alertCursor.getColumnIndex("sender_replacement"));
            if (string != null) {
                text.setText(MailActions.fromHtml(string));
            }
            text.setFocusable(false);
            text.setFocusableInTouchMode(false);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("text", alertCursor.getString(alertCursor.getColumnIndex("sender_replacement")));
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
                    i.putExtras(params);
                    startActivityForResult(i, 513);
                }
            });
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = createView();
            super.getView(position, row, parent);
            return row;
        }
    }

    /**
     * When expanded it holds two items: position 0 shows the repeat count row and position 1 shows
     * the repeat interval row. It is static, so it keeps its own Context and receives its current
     * values through the setters.
     */
    private static class RepeatAdapter extends ArrayAdapter<Integer> {
        private boolean animate;
        private int repeatCount;
        private int repeatInterval;
        private final Context context;

        RepeatAdapter(Context context, List<Integer> list, int repeatCount, int repeatInterval) {
            super(context, 0, list);
            this.repeatCount = repeatCount;
            this.repeatInterval = repeatInterval;
            this.context = context;
        }

        @TargetApi(11)
        private void animateIn(ViewGroup group) {
            Animator animator = ObjectAnimator.ofFloat(group, "translationX", new float[]{600.0F, 0.0F});
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animate = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
            animator.setDuration(250L);
            animator.start();
        }

        /**
         * The preview text comes from RepeatCountLabels for the stored count. The repeat_count id
         * sends taps on this row to onRepeatCountClicked.
         */
        private View createCountView(int count) {
            View view = RowViews.inflateTextPreviewRowWithHint(context, StringResources.repeat_count,
                    ProviderUris.AlertWriter.RepeatCountLabels.repeatCountLabel(context, count), StringResources.hint_repeat_number);
            view.setId(ViewIds.repeat_count);
            return view;
        }

        /**
         * The preview text comes from RepeatIntervalLabels for the stored interval. The
         * repeat_interval id sends taps on this row to onRepeatIntervalClicked.
         */
        private View createIntervalView(int interval) {
            View view = RowViews.inflateTextPreviewRowWithHint(context, StringResources.repeat_interval,
                    ProviderUris.AlertWriter.RepeatIntervalLabels.repeatIntervalLabel(context, interval), StringResources.hint_repeat_interval);
            view.setId(ViewIds.repeat_interval);
            return view;
        }

        /**
         * Stores the new value and notifies the adapter, so getView rebuilds the row with its new
         * label.
         */
        private void setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            notifyDataSetChanged();
        }

        private void setRepeatInterval(int repeatInterval) {
            this.repeatInterval = repeatInterval;
            notifyDataSetChanged();
        }

        /**
         * The values 0 and 1 that are added only set the item count. getView picks each row by
         * position, not by item value.
         */
        void setExpanded(boolean expanded, boolean animate) {
            this.animate = animate;
            if (expanded) {
                add(0);
                add(1);
            } else {
                clear();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row = createCountView(repeatCount);
            } else {
                row = createIntervalView(repeatInterval);
            }
            if (animate) {
                animateIn((ViewGroup) row);
            }
            return row;
        }
    }

    private final VolumeListener volumeListener = new VolumeListener();
    private final RepeatCountListener repeatCountListener = new RepeatCountListener();

    private final RepeatIntervalListener repeatIntervalListener = new RepeatIntervalListener();

    private final TriggerListener triggerListener = new TriggerListener();
    private final SmsTriggerListener smsTriggerListener = new SmsTriggerListener();
    private final SenderListener senderListener = new SenderListener();

    private final AccountListener accountListener = new AccountListener();

    private final TriggerTextListener triggerTextListener = new TriggerTextListener();

    private final AlertStateListener alertStateListener = new AlertStateListener();

    /**
     * The contact row id from the picker, or -1 when nothing is pending. readAlertIdFromUri sets
     * it, and onResume uses it to open the email or phone dialog and then resets it to -1.
     */
    private int pickedContactId = -1;


    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 49152 is handled in onActivityResult, which reads the picked contact's id.
        startActivityForResult(contactPickerIntent, 49152);
    }

    private void saveModelState(Bundle outState){
        outState.putParcelable("model", model);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is restored before the arguments are read. alertId, profileId, isDefault and
        // alertType are then overwritten from the arguments, while messageType and profileMode
        // keep their saved values.
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if( savedInstanceState != null ){
            restoreDialogListeners( savedInstanceState );
        }

        Bundle args = getArguments();
        if( args != null ){
            model.alertId = args.getInt("alert_id", 0);
            model.profileId = args.getInt("profile_id", 0);
            model.isDefault = args.getInt("is_default_alert", 0);
            // A missing "alert_type" argument gives -1, which matches neither branch in
            // onAutoRespondClicked or onAddTriggerClicked that checks for 0 or 1.
            model.alertType = args.getInt("alert_type", -1);
            Log.i(TAG, "alert ID: " + model.alertId);
        } else {
            Log.e(TAG, "error no arguments");
        }

        rowAdapter = new OptionRowAdapter();

        triggerAdapter = new TriggerAdapter(getActivity());
        scheduleAdapter = new ScheduleAdapter(getActivity());

        setHasOptionsMenu(true);

        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.initLoader(ALERT_LOADER_ID, null, this);
        // Triggers and schedules are loaded only for non-default alerts. bindAlertData adds those
        // two sections under the same condition.
        if( model.isDefault != 1 ){
            lm.initLoader(TRIGGER_LOADER_ID, null, this);
            lm.initLoader(SCHEDULE_LOADER_ID, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any open dialog is dismissed before the model is saved.
        dismissDialog();
        setMenuVisibility(true);
        saveModelState(outState);
    }

    /**
     * Copies the alert's id, vibrateId, vibrateOnSound and messageType into extras for
     * ChooseVibrationActivity. Its result restarts the alert loader so the vibration row is
     * rebuilt.
     */
    private void chooseVibration() {

        alertCursor.moveToFirst();

        Intent i = new Intent();
        i.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
        Bundle params = new Bundle();
        int columnIndex = alertCursor.getColumnIndex("_id");
        params.putString("id", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("vibrateId");
        params.putString("vibrate_id", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("vibrateOnSound");
        params.putInt("vibrate_on_sound", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("messageType");
        params.putInt("alert_type", alertCursor.getInt(columnIndex));
        i.putExtras(params);
        startActivityForResult(i, 49156);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Each option row was given a view id when it was added, and that id picks the handler.
        // Unmatched ids, such as spacers and headers, are only logged.
        long l_id = v.getId();

        if (l_id == ViewIds.enabled) {
            toggleEnabled( );
        } else if (l_id == ViewIds.alert_name) {
            editAlertName();
        } else if (l_id == ViewIds.override_silent) {
            toggleOverrideSilent(v);
        } else if (l_id == ViewIds.override_volume) {
            editOverrideVolume();
        } else if (l_id == ViewIds.vibrate) {
            chooseVibration();
        } else if (l_id == ViewIds.repeat_alert) {
            toggleRepeat(v);
        } else if (l_id == ViewIds.repeat_count) {
            onRepeatCountClicked();
        } else if (l_id == ViewIds.repeat_interval) {
            onRepeatIntervalClicked();
        } else if (l_id == ViewIds.override_notifications) {
            toggleOverrideNotifications(v);
        } else if (l_id == ViewIds.system_tray_notifications) {
            toggleSystemTray(v);
        } else if (l_id == ViewIds.popup_notifications) {
            togglePopup(v);
        } else if (l_id == ViewIds.accessory) {
            toggleAccessory(v);
        } else if (l_id == ViewIds.replace_sender) {
            toggleReplaceSender(v);
        } else if (l_id == ViewIds.replace_subject) {
            toggleReplaceSubject(v);
        } else if (l_id == ViewIds.auto_respond) {
            onAutoRespondClicked(v);
        } else if (l_id == ViewIds.move_to_spam) {
            toggleSpam(v);
        } else if (l_id == ViewIds.sound) {
            chooseSound();
        } else if (l_id == ViewIds.speech) {
            toggleSpeech();
        } else if (l_id == ViewIds.speech_options) {
            showSpeechOptions();
        } else if (l_id == ViewIds.volume) {
            editVolume();
        } else if (l_id == ViewIds.auto_response) {
            editDefaultAutoResponse();
        } else {
            Log.d(TAG, "Ignoring: " + l_id);
        }
    }

    /**
     * Copies the alert into another profile. The alert row is read back, its _id is dropped, it is
     * re-pointed to the new profile and inserted. The new alert id comes from the returned URI.
     * The alert's trigger rows and schedule rows are then copied the same way under the new id.
     * The first insert that fails stops the copy and leaves whatever was already copied.
     */
    private void copyAlertToProfile(int profileId) {
        ContentValues values = loadAlertValues();
        values.remove("profile_id");
        String originalId = values.getAsString("_id");
        values.remove("_id");
        values.put("profile_id", profileId);

        ContentResolver cr = getActivity().getContentResolver();
        Uri newAlert = cr.insert(alertUri, values);

        if( newAlert == null ){
            Toaster.showError(getActivity());
            return;
        }

        List<String> pathSegments = newAlert.getPathSegments();
        // The new id is taken from path segment 1 of the returned URI, so a URI with the path
        // "/x/42" gives 42. A non-numeric segment would make parseInt throw.
        int newAlertId = Integer.parseInt(pathSegments.get(1));

        List<ContentValues> triggerValues = MailActions.getAlertSenderRows(getActivity(), originalId);
        for(ContentValues triggerValue : triggerValues ){
            // Each copied row loses its own _id so that the provider assigns a new one, and its
            // alert_id is pointed at the new alert.
            triggerValue.remove("_id");
            triggerValue.remove("alert_id");
            triggerValue.put("alert_id", newAlertId);
            Uri insert = cr.insert(triggerUri, triggerValue);
            if( insert == null ){
                Log.e(TAG, "could not insert trigger: " + triggerValue.toString());
                return;
            }
        }

        List<ContentValues> scheduleValues = MailActions.getAlertKeywordRows(getActivity(), originalId);
        for(ContentValues scheduleValue : scheduleValues ){
            scheduleValue.remove("_id");
            scheduleValue.remove("alert_id");
            scheduleValue.put("alert_id", newAlertId);
            Uri insert = cr.insert(scheduleUri, scheduleValue);
            if( insert == null ){
                Log.e(TAG, "could not insert schedule: " + scheduleValue.toString());
                return;
            }
        }
    }

    /**
     * Returns the alert row as ContentValues. It is empty when the query returns null, finds no
     * row, or throws. A thrown exception is printed and ignored.
     */
    private ContentValues loadAlertValues() {
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues result = new ContentValues();

        try(Cursor c = cr.query(alertUri, null, "_id=?", new String[]{String.valueOf(model.alertId)}, null)) {
            if (c != null && c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, result);
            }
        } catch (Exception ex ){
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.list, container, false);
    }

    private void editVolume() {
        alertCursor.moveToFirst();

        int volume = this.alertCursor.getInt(this.alertCursor.getColumnIndex("volume"));
        // The dialog receives stream -1 and the override-default flag. VolumeListener handles the
        // result because the tag passed to showVolumeDialog depends on which listener is given.
        showVolumeDialog(volume, true, -1, volumeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.getSupportActionBar().setTitle(StringResources.edit_alert);

        // Long presses are sent by row id to the trigger or schedule selection handler. Returning
        // false leaves the event unconsumed.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                if (arg1.getId() == ViewIds.trigger) {
                    onTriggerLongClick(arg1, arg2);
                } else if (arg1.getId() == ViewIds.schedule) {
                    onScheduleLongClick(arg1, arg2);
                }
                return false;
            }
        });
    }

    /**
     * Opens the editor with the default auto-response string. Its result uses request code 512,
     * the same code as the auto-response body row, and is saved as auto_response.
     */
    private void editDefaultAutoResponse() {

        Bundle params = new Bundle();
        params.putString("text", getString(StringResources.default_auto_response));

        Intent i = new Intent();
        i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
        i.putExtras(params);
        startActivityForResult(i, 512);
    }

    private void chooseSound() {

        alertCursor.moveToFirst();

        Intent i = new Intent();
        i.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseSoundActivity.class));
        Bundle params = new Bundle();
        int columnIndex = alertCursor.getColumnIndex("_id");
        params.putString("id", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("messageType");
        int alertType = alertCursor.getInt(columnIndex);
        // Every messageType other than 1 is passed as 0.
        alertType = alertType == 1 ? 1 : 0;
        params.putInt("alert_type", alertType);
        columnIndex = alertCursor.getColumnIndex("displayName");
        params.putString("name", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("soundType");
        params.putInt("type", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsBefore");
        params.putString("tts_before", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsReadSender");
        params.putInt("tts_read_sender", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsPreSender");
        params.putString("tts_pre_sender", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsReadSubject");
        params.putInt("tts_read_subject", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsPreSubjecct");
        params.putString("tts_pre_subject", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsReadBody");
        params.putInt("tts_read_body", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsPreBody");
        params.putString("tts_pre_body", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsBodyN");
        params.putInt("tts_body_n", alertCursor.getInt(columnIndex));
        columnIndex = alertCursor.getColumnIndex("ttsAfter");
        params.putString("tts_after", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("vibrateId");
        params.putString("vibrate_id", alertCursor.getString(columnIndex));
        columnIndex = alertCursor.getColumnIndex("vibrateOnSound");
        params.putInt("vibrate_on_sound", alertCursor.getInt(columnIndex));
        i.putExtras(params);
        // If the activity cannot be started, a generic toast is shown and the error is logged,
        // instead of the fragment crashing.
        try{
            startActivityForResult(i, 1);
        }catch( Exception ex ){
            Toast.makeText(getActivity(), getString(StringResources.generic_problem), Toast.LENGTH_SHORT).show();
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The position argument is not used. The row's tag gives the cursor position, and the trigger
     * _id is read from there. Action mode starts with the first selection. The title counts
     * selections from both adapters, so 2 triggers and 1 schedule give a count of 3.
     */
    private void onTriggerLongClick(View v, int position) {
        int id = (int) v.getTag();
        Log.i(TAG, "long click trigger");
        Cursor cur = triggerAdapter.getCursor();
        if (cur == null || cur.getCount() == 0) {
            return;
        }
        cur.moveToPosition(id);
        int trigger = cur.getInt(cur.getColumnIndex("_id"));
        triggerAdapter.toggle(trigger);
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        int total = triggerAdapter.selected.keySet().size() + scheduleAdapter.selected.keySet().size();
        String header = getResources().getQuantityString(PluralIds.num_selected, total, total);
        actionMode.setTitle(header);
    }

    /**
     * Same as onTriggerLongClick, but toggles a schedule id in scheduleAdapter. The title still
     * adds up selections from both adapters.
     */
    private void onScheduleLongClick(View v, int position) {
        int id = (int) v.getTag();
        Log.i(TAG, "long click schedule");
        Cursor cur = scheduleAdapter.getCursor();
        if (cur == null || cur.getCount() == 0) {
            return;
        }
        cur.moveToPosition(id);
        int schedule = cur.getInt(cur.getColumnIndex("_id"));
        scheduleAdapter.toggle(schedule);
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        int total = triggerAdapter.selected.keySet().size() + scheduleAdapter.selected.keySet().size();
        String header = getResources().getQuantityString(PluralIds.num_selected, total, total);
        actionMode.setTitle(header);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The contact id from the picker opens the phone-number dialog when alertType is 1 and the
        // email dialog otherwise. The id is reset in either case, so a contact is offered only
        // once.
        if( pickedContactId >= 0 ){
            if( model.alertType == 1 ){
                showPhoneNumberDialog(pickedContactId, phoneNumberListener);
            } else {
                showEmailAddressDialog(pickedContactId, emailAddressListener);
            }

        }
        pickedContactId = -1;
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_alert_edit, menu);

        // The copy item is hidden for the default alert, and also when countAlerts finds at most
        // one row.
        if( model.isDefault == 1 || countAlerts() <= 1 ){
            MenuItem item = menu.findItem(ViewIds.menu_copy);
            if( item != null ){
                item.setVisible( false );
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    private void finishEditing() {
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if( itemId == android.R.id.home ) {
            finishEditing();
            return true;
        }

        if(itemId == ViewIds.menu_copy) {
            onCopyMoveSelected();
            return true;
        }

        return super.onOptionsItemSelected(item);


    }

    private void onCopyMoveSelected() {
        showCopyMoveDialog( copyMoveListener );
    }

    /**
     * Adds a trigger with fireOrder set to the current count plus one. The same value is written
     * as the alert's trigger_count. With 3 triggers shown, the new one gets fireOrder 4 and
     * trigger_count becomes 4. This needs the trigger cursor to be loaded. A failed insert is only
     * logged.
     */
    private void insertTrigger(String alertId, int messageType, String text) {
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        int fireOrder = triggerAdapter.getCursor().getCount() + 1;
        // The alert id passed in is stored as a string in alert_id. The count update below uses
        // model.alertId.
        values.put("alert_id", alertId);
        values.put("triggerType", messageType);
        values.put("triggerValue", text);
        values.put("fireOrder", fireOrder);
        Uri newTrigger = cr.insert(triggerUri, values);
        if( newTrigger == null ){
            Log.e(TAG, "insert failed: " + values);
        } else {
            values.clear();
            values.put("trigger_count", fireOrder);
            cr.update(alertUri, values, "_id=?", new String[] {Integer.toString(model.alertId)});
        }
    }

    /**
     * Counts rows behind profileUri. Returns 0 if the query returns null.
     */
    private int countAlerts() {
        ContentResolver cr = getActivity().getContentResolver();

        int count = 0;

        try(Cursor cursor = cr.query(profileUri, new String[]{"_id"}, null, null, null)) {

            if (cursor != null) {
                count = cursor.getCount();
            }

        }

        return count;
    }

    /**
     * Builds the query for each loader id. The alert is selected by _id, while triggers and
     * schedules are selected by alert_id and sorted by fireOrder ascending, which matches how
     * fireOrder is assigned when they are inserted. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        Loader<Cursor> loader = null;

        if (id == ALERT_LOADER_ID) {
            loader = new CursorLoader(getActivity(), alertUri, ALERT_PROJECTION, "_id=?", new String[]{Integer.toString(model.alertId)}, null);
        } else if (id == TRIGGER_LOADER_ID) {
            loader = new CursorLoader(getActivity(), triggerUri, TRIGGER_PROJECTION, "alert_id=?", new String[]{Integer.toString(model.alertId)}, "fireOrder ASC");
        } else if (id == SCHEDULE_LOADER_ID) {
            loader = new CursorLoader(getActivity(), scheduleUri, SCHEDULE_PROJECTION, "alert_id=?", new String[]{Integer.toString(model.alertId)}, "fireOrder ASC");
        } else {
            Log.w(TAG, "Unknown cursor loader ID: " + id);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        // Every alert load refreshes alertCursor. The option rows are built only while bound is
        // false, into a new OptionRowAdapter that then becomes the list adapter. A null alert
        // cursor falls through to the warning at the end.
        if( id == ALERT_LOADER_ID && data != null) {
            alertCursor = data;
            alertCursor.moveToFirst();
            if( !bound ){
                rowAdapter = new OptionRowAdapter();
                bindAlertData(data);
                setListAdapter(rowAdapter);
            }
        } else if( id == TRIGGER_LOADER_ID ) {
            // swapCursor does not close the old cursor, which stays with the loader. The add row
            // appears once this cursor is set.
            triggerAdapter.swapCursor(data);
        } else if (id == SCHEDULE_LOADER_ID) {
            scheduleAdapter.swapCursor(data);
        } else {
            Log.w(TAG, "Unknown cursor loader ID: " + id);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        Log.i(TAG, "onLoadFinished(): reset: " + id);
        // Passing null to the adapters makes them stop using the cursors the loader is about to
        // release. With no cursor, getCount drops to 0 and the add rows disappear too.
        if( id == TRIGGER_LOADER_ID ){
            Log.i(TAG, "onLoadFinished(): clear trigger adapter");
            triggerAdapter.swapCursor(null);
        } else if( id == SCHEDULE_LOADER_ID ) {
            Log.i(TAG, "onLoadFinished(): clear schedule adapter");
            scheduleAdapter.swapCursor(null);
        }
    }

    /**
     * Restores the model from the saved bundle, then looks up each dialog tag that the show
     * methods use and gives any surviving dialog back its listener. When several dialogs are
     * found, the last one checked becomes currentDialog. A tag added in a show method needs a
     * matching lookup here.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {

        model = savedInstanceState.getParcelable("model");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment existing_ae_dialog = fm.findFragmentByTag("alertName");
        if (existing_ae_dialog != null) {
            currentDialog = (DialogFragment) existing_ae_dialog;
            ((TextEditDialog) currentDialog).setListener(alertNameListener);
        }

        Fragment override_volume_dialog = fm.findFragmentByTag("override_OVERRIDE_VOLUME_DIALOG_TAG");
        if (override_volume_dialog != null) {
            currentDialog = (DialogFragment) override_volume_dialog;
            ((VolumeDialog) currentDialog).setListener(overrideVolumeListener);
        }

        Fragment volume_dialog = fm.findFragmentByTag("VOLUME_DIALOG_TAG");
        if (volume_dialog != null) {
            currentDialog = (DialogFragment) volume_dialog;
            ((VolumeDialog) currentDialog).setListener(volumeListener);
        }

        Fragment count_dialog = fm.findFragmentByTag("repeat_count_dialog_tag");
        if (count_dialog != null) {
            currentDialog = (DialogFragment) count_dialog;
            ((RepeatCountDialog) currentDialog).setListener(repeatCountListener);
        }

        Fragment repeat_dialog = fm.findFragmentByTag("interval_dialog_tag");
        if (repeat_dialog != null) {
            currentDialog = (DialogFragment) repeat_dialog;
            ((RepeatIntervalDialog) currentDialog).setListener(repeatIntervalListener);
        }

        Fragment trigger_dialog = fm.findFragmentByTag("trigger_dialog_tag");
        if (trigger_dialog != null) {
            currentDialog = (DialogFragment) trigger_dialog;
            ((TriggerDialog) currentDialog).setListener(triggerListener);
        }

        Fragment sms_dialog = fm.findFragmentByTag("sms_trigger_dialog_tag");
        if (sms_dialog != null) {
            currentDialog = (DialogFragment) sms_dialog;
            ((TriggerDialog2) currentDialog).setListener(smsTriggerListener);
        }

        // The tag "text" is the one showTextPrompt uses through showTextInputDialog, so a
        // surviving trigger text prompt gets TriggerTextListener again.
        Fragment text_trigger_dialog = fm.findFragmentByTag("text");
        if (text_trigger_dialog != null) {
            currentDialog = (DialogFragment) text_trigger_dialog;
            ((TextEditDialog) currentDialog).setListener(triggerTextListener);
        }

        Fragment account_dialog = fm.findFragmentByTag("account_dialog_tag");
        if (account_dialog != null) {
            currentDialog = (DialogFragment) account_dialog;
            ((AccountDialog) currentDialog).setListener(accountListener);
        }

        Fragment sender_dialog = fm.findFragmentByTag("sender_dialog_tag");
        if (sender_dialog != null) {
            currentDialog = (DialogFragment) sender_dialog;
            ((SenderDialog) currentDialog).setListener(senderListener);
        }

        Fragment address_dialog = fm.findFragmentByTag("email_address_dialog_tag");
        if (address_dialog != null) {
            currentDialog = (DialogFragment) address_dialog;
            ((EmailPickerDialog) currentDialog).setListener(emailAddressListener);
        }

        Fragment time_dialog = fm.findFragmentByTag("time_dialog_tag");
        if (time_dialog != null) {
            currentDialog = (DialogFragment) time_dialog;
            ((TimeRangeDialog) currentDialog).setListener(timeListener);
        }

        Fragment move_copy_dialog = fm.findFragmentByTag("copy_move_dialog_tag");
        if( move_copy_dialog != null ){
            currentDialog = (DialogFragment) move_copy_dialog;
            ((CopyMoveDialog) currentDialog).setListener(copyMoveListener);
        }

        Fragment profile_dialog = fm.findFragmentByTag("profile_dialog_tag");
        if( profile_dialog != null ){
            currentDialog = (DialogFragment) profile_dialog;
            ((AccountListDialog) currentDialog).setListener(profileListener);
        }

        Fragment phone_dialog = fm.findFragmentByTag("tag_phone_number");
        if (phone_dialog != null ){
            currentDialog = (DialogFragment) phone_dialog;
            ((PhoneNumberDialog) currentDialog).setListener(phoneNumberListener);
        }

        Fragment toggle_dialog = fm.findFragmentByTag("alert_state_dialog_tag");
        if (toggle_dialog != null) {
            currentDialog = (DialogFragment) toggle_dialog;
            ((AlertStateDialog) currentDialog).setListener(alertStateListener);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) { // sound selection
            LoaderManager lm = getActivity().getSupportLoaderManager();
            // Clearing bound before the restart lets onLoadFinished build the rows again from the
            // reloaded alert, so the changed sound or speech settings appear.
            bound = false;
            lm.restartLoader(ALERT_LOADER_ID, null, this);
        } else if( requestCode == 49156 ) { // vibration selection
            LoaderManager lm = getActivity().getSupportLoaderManager();
            bound = false;
            lm.restartLoader(ALERT_LOADER_ID, null, this);
        } else if( requestCode == 49152 && data != null )  { // contact chooser
            // bound is cleared and the contact id is stored here. The follow-up dialog opens in
            // onResume.
            bound = false;
            Uri contactData = data.getData();
            readAlertIdFromUri(contactData);
        } else if( requestCode == 513 && data != null) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            // Jsoup reduces the editor's HTML to plain text, and that text is what gets stored. It
            // is then displayed through fromHtml. A result with no "text" extra goes to
            // Jsoup.parse as null.
            String text = Jsoup.parse(extras.getString("text")).text();
            ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
            ContentValues values = new ContentValues();
            values.put("sender_replacement", text);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});

            // The body row exists only while it is expanded and has been drawn. If it is missing,
            // the value is still stored, and the row shows it the next time it is built.
            if( senderReplacementRow != null ) {
                EditText view = (RichEditText) senderReplacementRow.findViewById(ViewIds.edt);
                if (text != null) {
                    view.setText(MailActions.fromHtml(text));
                }
            }

        } else if( requestCode == 514 && data != null) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            String text = Jsoup.parse(extras.getString("text")).text();
            ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
            ContentValues values = new ContentValues();
            values.put("subject_replacement", text);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});

            if( subjectReplacementRow != null ) {
                EditText view = (RichEditText) subjectReplacementRow.findViewById(ViewIds.edt);
                if (text != null) {
                    view.setText(MailActions.fromHtml(text));
                }
            }
        } else if( requestCode == 512 && data != null ){
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            String text = Jsoup.parse(extras.getString("text")).text();
            ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
            ContentValues values = new ContentValues();
            values.put("auto_response", text);
            cr.update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});

            if( autoResponseRow != null ) {
                EditText view = (RichEditText) autoResponseRow.findViewById(ViewIds.edt);
                if (text != null) {
                    view.setText(MailActions.fromHtml(text));
                }
            }
        } else {
            Log.w(TAG, "Unrecognised request code: " + requestCode);
        }
    }

    /**
     * Reads the "_id" column from the first row of the picked contact's URI into pickedContactId.
     * The cursor is closed in the finally block, even if reading it throws.
     */
    private void readAlertIdFromUri(Uri contactData) {
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(contactData, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex("_id");
                pickedContactId = c.getInt(columnIndex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void showCopyMoveDialog(CopyMoveDialog.CopyMoveListener listener ){
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // CopyMoveDialog is shown under "copy_move_dialog_tag", which restoreDialogListeners looks
        // up. An exception from show is only logged.
        currentDialog = CopyMoveDialog.newInstance( listener );
        try {
            currentDialog.show(ft, "copy_move_dialog_tag");
        } catch (Exception ex ){
            Log.e(TAG, ex.toString());
        }
    }

    private void showProfileDialog(Bundle args, AccountListDialog.Listener listener ){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The caller's arguments, including exclude_id, are attached before the dialog is shown
        // under "profile_dialog_tag".
        currentDialog = AccountListDialog.newInstance(listener);
        currentDialog.setArguments(args);
        currentDialog.show(transaction, "profile_dialog_tag");
    }

    /**
     * Moves the alert by storing the new profile id as a string. model.profileId changes only when
     * exactly one row was updated.
     */
    private void saveProfileId(int profileId) {
        ContentValues values = new ContentValues();
        values.put("profile_id", Integer.toString(profileId));
        int update = getActivity().getContentResolver().update(alertUri, values, "_id=?", new String[]{Integer.toString(model.alertId)});
        if( update == 1 ){
            model.profileId = profileId;
        }
    }

    private void showSpeechOptions() {

        Logger.info(TAG, "onSpeechOptions");

        Cursor data = this.alertCursor;

        Logger.info(TAG, "onSpeechOptions: Obtaining alert data");

        // With no alert cursor, or an empty one, nothing is launched.
        if (data == null || data.getCount() == 0) {
            return;
        }

        data.moveToFirst();

        Logger.info(TAG, "onSpeechOptions: assembling data");

        Bundle params = new Bundle();
        int columnIndex = data.getColumnIndex("_id");
        params.putString("id", data.getString(columnIndex));
        columnIndex = data.getColumnIndex("messageType");
        params.putInt("alert_type", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsBefore");
        params.putString("tts_before", data.getString(columnIndex));
        columnIndex = data.getColumnIndex("ttsReadSender");
        params.putInt("tts_read_sender", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsPreSender");
        params.putString("tts_pre_sender", data.getString(columnIndex));
        columnIndex = data.getColumnIndex("ttsReadSubject");
        params.putInt("tts_read_subject", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsPreSubjecct");
        params.putString("tts_pre_subjecct", data.getString(columnIndex));
        columnIndex = data.getColumnIndex("ttsReadBody");
        params.putInt("tts_read_body", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsPreBody");
        params.putString("tts_pre_body", data.getString(columnIndex));
        columnIndex = data.getColumnIndex("ttsBodyN");
        params.putInt("tts_body_n", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsAfter");
        params.putString("tts_after", data.getString(columnIndex));

        Logger.info(TAG, "onSpeechOptions: Adding new settings");

        columnIndex = data.getColumnIndex("ttsSpeed");
        params.putInt("tts_speed", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsPauses");
        params.putInt("tts_pauses", data.getInt(columnIndex));
        columnIndex = data.getColumnIndex("ttsPitch");
        params.putInt("tts_pitch", data.getInt(columnIndex));

        Intent i = new Intent();
        Context appCtx = getActivity().getApplicationContext();
        i.setComponent(new ComponentName(appCtx, TtsActivity.class));
        i.putExtras(params);

        Logger.info(TAG, "onSpeechOptions: Starting activity");
        // Request code 1 is shared with the sound chooser, so a result that carries data restarts
        // the alert loader and rebuilds the rows.
        startActivityForResult(i, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Sends each permission result to the code that asked for it. 128 comes from the SEND_SMS
        // request for auto-respond. 129 and 130 come from contact picking. 131 and 132 come from
        // adding type 9 and type 11 triggers.
        switch (requestCode) {
            case 128:{
                onAutoRespondPermissionResult(grantResults);
                break;
            }
            case 129: {
                onContactPermissionResult(grantResults);
                break;
            }
            case 130:{
                onContactPermissionResultAlt( grantResults);
                break;
            }
            case 131:{
                onSpamPermissionResult(grantResults);
                break;
            }
            case 132: {
                onSmsPermissionResult(grantResults);
                break;
            }
            default:{
                Logger.info(TAG, "Unknown case:" + requestCode );
            }
        }
    }

    private void onContactPermissionResult(int[] grantResults) {
        // Only the first grant result is checked. An empty result array counts as a denial and
        // shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            String denied_str = getString(StringResources.permission_denied);
            Toaster.show(getActivity(), denied_str, Toast.LENGTH_SHORT);
        }
    }

    private void onContactPermissionResultAlt(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            String denied_str = getString(StringResources.permission_denied);
            Toaster.show(getActivity(), denied_str, Toast.LENGTH_SHORT);
        }
    }

    private void onAutoRespondPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The row saved by addAutoRespondRow is used here because the original click view is
            // not available once the permission prompt returns.
            toggleAutoRespond( autoRespondRow );
        } else {
            String denied_str = getString(StringResources.permission_denied);
            Toaster.show(getActivity(), denied_str, Toast.LENGTH_SHORT);
        }
    }

    private void onSpamPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            insertTrigger(Integer.toString(model.alertId), 9, "");
        } else {
            String denied_str = getString(StringResources.permission_denied);
            Toaster.show(getActivity(), denied_str, Toast.LENGTH_SHORT);
        }
    }

    private void onSmsPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            insertTrigger(Integer.toString(model.alertId), 11, "");
        } else {
            String denied_str = getString(StringResources.permission_denied);
            Toaster.show(getActivity(), denied_str, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows a text prompt with empty initial text and sends the entry to triggerTextListener. It
     * is always shown under the "text" tag that restoreDialogListeners checks.
     */
    private void showTextPrompt(int titleId, int hintId, int inputType) {
        showTextDialog(titleId, StringResources.empty, hintId, inputType, triggerTextListener);
    }

    private void showTextDialog(int titleId, int textId, int hintId, int inputType, TextEditDialog.InputListener listener) {
        showTextInputDialog("text", getString(titleId), getString(textId), getString(hintId), inputType, listener);
    }

    /**
     * The dialog receives title, text, hint and input type as arguments. Any exception while
     * showing it is logged rather than thrown.
     */
    private void showTextInputDialog(String tag, String title, String text, String hint, int inputType, TextEditDialog.InputListener listener ){
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentDialog = TextEditDialog.newInstance( listener );
        try {
            Bundle args = new Bundle(); // args for dialog fragment
            args.putString( "title", title );
            args.putString( "text", text );
            args.putString( "hint", hint );
            args.putInt( "type", inputType );
            currentDialog.setArguments(args);
            currentDialog.show(ft, tag);
        } catch (Exception ex ){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The sound row shows the alert's displayName. Tapping it opens ChooseSoundActivity through
     * the sound view id.
     */
    private void addSoundRow(String name) {
        View v = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.sound, name, StringResources.hint_sound );
        v.setId(ViewIds.sound);
        rowAdapter.addRow(v, true);
    }

    private void addVibrationRow(String name) {
        View v = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.vibration, name , StringResources.hint_vibration );
        v.setId(ViewIds.vibrate);
        rowAdapter.addRow(v, true);
    }

    /**
     * Recorded in speechRow because toggleSpeech reads the checkbox from this saved row rather
     * than from the clicked view.
     */
    private void addSpeechRow(boolean state) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.speech, StringResources.hint_speech );
        speechRow = v;
        v.setId(ViewIds.speech);
        final CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(state);
        rowAdapter.addRow(v, true);
    }

    private void addSpeechOptionsRow() {
        View v = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.speech_options, "", StringResources.hint_speech_options);
        v.setId(ViewIds.speech_options);
        rowAdapter.addRow(v, true);
    }

    private void addAlertNameRow(String alert_name) {
        // Default alerts get no name row, which is also why AlertNameListener can only be reached
        // for non-default alerts.
        if( model.isDefault != 1 ) {
            View v = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.alert_name, alert_name, StringResources.hint_alert_name );
            v.setId(ViewIds.alert_name);
            rowAdapter.addRow(v, true);
        }
    }

    private void addEnabledRow(int state) {
        // The preview text is the state label for the stored enabled value, formatted with the
        // enabled string as its argument. The row is saved so that AlertStateListener can update
        // it.
        enabledRow = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.enabled, getString(ProviderUris.StateMapper.stateLabel(state), StringResources.enabled), StringResources.hint_alerts_enabled);
        enabledRow.setId(ViewIds.enabled);
        rowAdapter.addRow(enabledRow, true);
    }

    private void addOverrideSilentRow(boolean checked, int volume) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.override_silent, StringResources.hint_override_silent);
        v.setId(ViewIds.override_silent);
        CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
        // The toggle row is followed by a one-item VolumeRowAdapter. The adapter is expanded when
        // the toggle is on, and its summary is formatted for stream 3 from the stored
        // overrideVolume.
        overrideSilentAdapter = new VolumeRowAdapter( getActivity(), new ArrayList<>(1));
        overrideSilentAdapter.setItems(checked, false);
        String t_percent = MailActions.getVolumeText(getActivity().getApplicationContext(), 3, volume);
        overrideSilentAdapter.setSummary( t_percent );
        rowAdapter.addAdapter(overrideSilentAdapter);
    }

    private void addMoveToSpamRow(boolean checked) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.move_to_spam, StringResources.hint_alert_move_to_spam);
        v.setId(ViewIds.move_to_spam);
        CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
    }

    private void addOverrideNotificationsRow(boolean overrideEnabled, boolean systemTrayEnabled, boolean popupEnabled, boolean accessoryEnabled ) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.override_notifications, StringResources.hint_override);
        v.setId(ViewIds.override_notifications);
        CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(overrideEnabled);
        rowAdapter.addRow(v, true);
        // The sub-adapter gets the three notification flags and is shown or hidden with the
        // override toggle. It is not animated on first build.
        notificationsAdapter = new NotificationsRowAdapter(getActivity(), new ArrayList<>(3), systemTrayEnabled, popupEnabled, accessoryEnabled );
        notificationsAdapter.setItems(overrideEnabled, false);
        rowAdapter.addAdapter(notificationsAdapter);
    }

    private void addAutoRespondRow(boolean checked) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.auto_respond, StringResources.hint_alert_auto_respond);
        v.setId(ViewIds.auto_respond);
        CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
        autoResponseAdapter = new AutoResponseAdapter(getActivity(), new ArrayList<>(1));
        // Starts expanded when auto-respond is already on, without the slide-in, so the body row
        // appears at once on first build.
        autoResponseAdapter.setExpanded(checked, false);
        rowAdapter.addAdapter(autoResponseAdapter);
        autoRespondRow = v;
    }

    private void addTriggerModeRow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(LayoutIds.row_trigger_mode, getListView(), false);
        RadioGroup group = (RadioGroup) v.findViewById(ViewIds.rgp_mode);
        v.findViewById(ViewIds.and);
        // Mode 0 checks the "and" button and any other value checks "or".
        int mode = alertCursor.getInt(alertCursor.getColumnIndex("trigger_mode"));
        group.check(mode == 0 ? ViewIds.and : ViewIds.or);
        rowAdapter.addRow(v, true);
        // The listener is attached after the initial check, so restoring the stored mode does not
        // write it back. Later changes store 1 for "or" and 0 for anything else.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                ContentResolver cr = getActivity().getContentResolver();
                ContentValues values = new ContentValues();
                values.put("trigger_mode", checkedRadioButtonId == ViewIds.or ? 1 : 0);
                cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
            }
        });
    }

    private void addRepeatRow(boolean checked, int repeatCount, int repeatInterval) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.repeat_alert, StringResources.hint_repeat);
        v.setId(ViewIds.repeat_alert);
        CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
        // The sub-adapter starts with the stored count and interval and shows them only when
        // repeat is on.
        repeatAdapter = new RepeatAdapter(getActivity(), new ArrayList<>(2), repeatCount, repeatInterval);
        repeatAdapter.setExpanded(checked, false);
        rowAdapter.addAdapter(repeatAdapter);
    }

    private void addReplaceSenderRow(boolean checked) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.replace_sender, StringResources.hint_replace_sender);
        v.setId(ViewIds.replace_sender);
        final CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
        // The sender replacement body row is shown only while the toggle is checked, and it is not
        // animated on first build.
        senderReplacementAdapter = new SenderReplacementAdapter(getActivity(), new ArrayList<>(1));
        senderReplacementAdapter.setItems(checked, false);
        rowAdapter.addAdapter(senderReplacementAdapter);
    }

    private void addReplaceSubjectRow(boolean checked) {
        View v = RowViews.inflateToggleRowWithHint(getActivity(), StringResources.replace_subject, StringResources.hint_replace_subject);
        v.setId(ViewIds.replace_subject);
        final CompoundButton box = (CompoundButton) v.findViewById(ViewIds.chk);
        box.setChecked(checked);
        rowAdapter.addRow(v, true);
        // The subject replacement body row follows the same rules as the sender one.
        subjectReplacementAdapter = new SubjectReplacementAdapter(getActivity(), new ArrayList<>(1));
        subjectReplacementAdapter.setItems(checked, false);
        rowAdapter.addAdapter(subjectReplacementAdapter);
    }

    @SuppressLint("CommitTransaction")
    private void showSenderDialog(SenderDialog.SenderListener listener ){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = SenderDialog.newInstance(listener);
        Bundle args = new Bundle();
        currentDialog.setArguments(args);
        try {
            currentDialog.show(transaction, "sender_dialog_tag" );
        } catch (Exception ex ){
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showTriggerDialog(TriggerDialog.TriggerListener listener ){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        try {
            currentDialog = TriggerDialog.newInstance( listener );
            Bundle args = new Bundle();
            // The trigger dialog gets "mode" 2 in its arguments. The SMS trigger dialog below is
            // given the same value.
            args.putInt( "mode", 2 );
            currentDialog.setArguments(args);
            currentDialog.show(transaction, "trigger_dialog_tag");
        }catch (Exception ex ) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showSmsTriggerDialog(TriggerDialog2.TriggerListener listener ){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        try {
            currentDialog = TriggerDialog2.newInstance( listener );
            Bundle args = new Bundle();
            args.putInt( "mode", 2 );
            currentDialog.setArguments(args);
            currentDialog.show(transaction, "sms_trigger_dialog_tag");
        }catch (Exception ex ) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showAccountDialog(AccountDialog.AccountListener listener ) {
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = AccountDialog.newInstance(listener);
        Bundle args = new Bundle();
        currentDialog.setArguments(args);
        try {
            currentDialog.show(transaction, "account_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showEmailAddressDialog(int contact_id, EmailPickerDialog.EmailSelectListener listener ){
        dismissDialog();
        FragmentManager fragm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragm.beginTransaction();
        currentDialog = EmailPickerDialog.newInstance( listener );
        Bundle args = new Bundle();
        args.putInt("contact_id", contact_id);
        currentDialog.setArguments( args );
        try{
            currentDialog.show(transaction, "email_address_dialog_tag");
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showPhoneNumberDialog(int contact_id, PhoneNumberDialog.PhoneNumberListener listener ){
        dismissDialog();
        FragmentManager fragm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragm.beginTransaction();
        currentDialog = PhoneNumberDialog.newInstance( listener );
        Bundle args = new Bundle();
        args.putInt("contact_id", contact_id);
        currentDialog.setArguments(args);
        try{
            currentDialog.show(transaction, "tag_phone_number");
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showTimeDialog(TimeRangeDialog.TimeRangeListener listener ){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = TimeRangeDialog.newInstance( listener );
        try {

            // Start and end are both filled with the same Calendar.HOUR and MINUTE values, so the
            // dialog opens on an empty range that the user then adjusts.
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR);
            int minutes = c.get(Calendar.MINUTE);

            Bundle args = new Bundle();
            args.putInt("start_hour", hour);
            args.putInt("start_min", minutes);
            args.putInt("end_hour", hour );
            args.putInt("end_min", minutes);
            // every day of the week
            args.putInt("days", 127);
            currentDialog.setArguments(args);
            currentDialog.show(transaction, "time_dialog_tag");
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showAlertStateDialog(AlertStateDialog.AlertStateListener listener){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = AlertStateDialog.newInstance( listener );
        try {
            Bundle args = new Bundle();
            currentDialog.setArguments( args );
            currentDialog.show(transaction, "alert_state_dialog_tag");
        }catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    private void showRepeatCountDialog(RepeatCountDialog.RepeatCountListener listener){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = RepeatCountDialog.newInstance( listener );
        currentDialog.show(transaction, "repeat_count_dialog_tag");
    }

    private void showRepeatIntervalDialog(RepeatIntervalDialog.RepeatIntervalListener listener){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = RepeatIntervalDialog.newInstance( listener );
        currentDialog.show(transaction, "interval_dialog_tag");
    }

    @SuppressLint("CommitTransaction")
    private void showVolumeDialog(int defaultLevel, boolean overrideDefaultVolumeSwitch, int stream, VolumeDialog.VolumeListener listener){
        dismissDialog();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentDialog = VolumeDialog.newInstance( listener );
        try {
            Bundle args = new Bundle();
            args.putInt("volume", defaultLevel);
            if (overrideDefaultVolumeSwitch){
                args.putInt("default", 1);
            }
            args.putInt("stream", stream);
            currentDialog.setArguments(args);
            // The tag depends on which listener is passed. volumeListener uses "VOLUME_DIALOG_TAG"
            // and any other uses the override tag, which lets restoreDialogListeners attach the
            // right listener. The "default" key is present only when the flag is true.
            currentDialog.show(transaction, listener == volumeListener ? "VOLUME_DIALOG_TAG" : "override_OVERRIDE_VOLUME_DIALOG_TAG");
        }catch (Exception ex ) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Dismisses the tracked dialog but leaves the field set. Exceptions from dismiss, for example
     * when the fragment state is already saved, are printed and ignored.
     */
    private void dismissDialog(){
        try{
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private View inflateHeaderRow(int stringId) {
        return RowViews.inflateHeaderRow(getActivity(), stringId);
    }

    private View inflateSpaceRowSimple() {
        return RowViews.inflateSpaceRowSimple(getActivity());
    }

    /**
     * Builds every option row once, in display order, and reads each value from the given cursor.
     * The volume row is added only on SDK 21 or later. Trigger, trigger-mode and schedule sections
     * are added only for non-default alerts. The move-to-spam row is added only when messageType
     * is 0. Because rows are found by view id, reordering here changes only their order on screen.
     */
    private void bindAlertData(Cursor cursor) {

        boolean bypassNotifications;

        if( bound) return;

        bound = true;

        int column;

        View v = inflateSpaceRowSimple();
        rowAdapter.addRow(v, false);

        column = cursor.getColumnIndex("enabled");
        addEnabledRow(cursor.getInt(column));

        column = cursor.getColumnIndex("name");
        String alert_name = cursor.getString(column);
        addAlertNameRow(alert_name);

        column = cursor.getColumnIndex("displayName");
        String sound_name = cursor.getString(column);
        addSoundRow(sound_name);

        if( Build.VERSION.SDK_INT >= 21 ) {
            column = cursor.getColumnIndex("volume");
            int alert_volume = cursor.getInt(column);
            addVolumeRow(alert_volume);
        }

        column = cursor.getColumnIndex("vibrateId");
        String vibrateId = cursor.getString(column);
        // The vibration name comes from the row that vibrateId refers to. When vibrateOnSound is 0
        // the row shows the "none" string instead.
        ContentValues vibrateInfo = ProviderUris.RowReader.readRowValues(getActivity(), vibrateId);
        String vibrate_name = vibrateInfo.getAsString("name");
        column = cursor.getColumnIndex("vibrateOnSound");
        int vibrate_on_sound = cursor.getInt(column);
        if( vibrate_on_sound == 0 ){
            vibrate_name =  getString(StringResources.none);
        }
        addVibrationRow(vibrate_name);

        v = inflateSpaceRowSimple();
        rowAdapter.addView(v);
        v = inflateHeaderRow(StringResources.speech_options);
        rowAdapter.addView(v);

        column = cursor.getColumnIndex("ttsOn");
        int tts_on = cursor.getInt(column);
        addSpeechRow(tts_on == 1);
        addSpeechOptionsRow();

        v = inflateSpaceRowSimple();
        rowAdapter.addRow(v, false);

        v = inflateHeaderRow(StringResources.override_silent);
        rowAdapter.addRow(v, false);

        column = cursor.getColumnIndex("overrideSilent");
        bypassNotifications = cursor.getInt(column) == 1;
        column = cursor.getColumnIndex("overrideVolume");
        int alert_volume = cursor.getInt(column);
        addOverrideSilentRow(bypassNotifications, alert_volume);

        v = inflateSpaceRowSimple();
        rowAdapter.addRow(v, false);

        v = inflateHeaderRow(StringResources.repeat_alert);
        rowAdapter.addRow(v, false);

        column = cursor.getColumnIndex("repeat");
        boolean repeat = cursor.getInt(column) == 1;
        column = cursor.getColumnIndex("repeatCount");
        int repeat_times = cursor.getInt(column);
        column = cursor.getColumnIndex("repeatInterval");
        int repeat_interval = cursor.getInt(column);
        addRepeatRow(repeat, repeat_times, repeat_interval);

        v = inflateSpaceRowSimple();
        rowAdapter.addRow(v, false);

        v = inflateHeaderRow(StringResources.override_notifications);
        rowAdapter.addRow(v, false);

        column = cursor.getColumnIndex("overrideNotifications");
        bypassNotifications = cursor.getInt(column) == 1;
        column = cursor.getColumnIndex("showSystemTray");
        boolean systemTrayEnabled = cursor.getInt(column) == 1;
        column = cursor.getColumnIndex("showPopup");
        boolean popupEnabled = cursor.getInt(column) == 1;
        column = cursor.getColumnIndex("showAccessory");
        boolean accessoryEnabled = cursor.getInt(column) == 1;

        addOverrideNotificationsRow(bypassNotifications, systemTrayEnabled, popupEnabled, accessoryEnabled);

        if( model.isDefault != 1 ) {

            v = inflateSpaceRowSimple();
            rowAdapter.addView(v);
            v = inflateHeaderRow(StringResources.triggers);
            rowAdapter.addView(v);


            // The trigger adapter is merged in as a section, so its cursor rows and add row appear
            // between this header and the instruction footer.
            rowAdapter.addAdapter(triggerAdapter);
            v = RowViews.inflateFooterRow(getActivity(), StringResources.trigger_instructions);
            rowAdapter.addView(v);

            v = inflateSpaceRowSimple();
            rowAdapter.addView(v);
            v = inflateHeaderRow(StringResources.trigger_mode);
            rowAdapter.addView(v);
            addTriggerModeRow();


            v = inflateSpaceRowSimple();
            rowAdapter.addView(v);

            v = inflateSpaceRowSimple();
            rowAdapter.addView(v);
            v = inflateHeaderRow(StringResources.schedules);
            rowAdapter.addView(v);


            rowAdapter.addAdapter(scheduleAdapter);
            v = RowViews.inflateFooterRow(getActivity(), StringResources.schedule_instructions);
            rowAdapter.addView(v);
        }

        v = inflateSpaceRowSimple();
        rowAdapter.addView(v);

        v = inflateHeaderRow(StringResources.privacy);
        rowAdapter.addView(v);

        column = cursor.getColumnIndex("replace_sender");
        boolean replaceSender = cursor.getInt(column) == 1;
        addReplaceSenderRow(replaceSender);

        column = cursor.getColumnIndex("replace_subject");
        boolean replaceSubject = cursor.getInt(column) == 1;
        addReplaceSubjectRow(replaceSubject);

        v = inflateSpaceRowSimple();
        rowAdapter.addView(v);

        v = inflateHeaderRow(StringResources.miscellaneous);
        rowAdapter.addView(v);

        column = cursor.getColumnIndex("auto_respond");
        boolean autoRespond = cursor.getInt(column) == 1;
        addAutoRespondRow(autoRespond);

        // This reads alertCursor rather than the parameter. The two are the same object when the
        // call comes from onLoadFinished.
        int alert_type = this.alertCursor.getInt(this.alertCursor.getColumnIndex("messageType"));
        if( alert_type == 0 ) {
            column = cursor.getColumnIndex("isSpam");
            boolean moveToSpam = cursor.getInt(column) == 1;
            addMoveToSpamRow(moveToSpam);
        }

    }

    private void addVolumeRow(int alert_volume) {

        // The percentage is formatted for the stream in the "audio_stream" preference, which
        // defaults to 5, the same as VolumeListener uses.
        int t_stream = preferences.getInt("audio_stream", 5);
        String t_percent = MailActions.getVolumeText(getActivity().getApplicationContext(), t_stream, alert_volume);
        View v = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.volume, t_percent, StringResources.hint_alert_volume );
        v.setId(ViewIds.volume);
        rowAdapter.addRow(v, true);
    }

    private void toggleEnabled( ){
        showAlertStateDialog(alertStateListener);
    }

    private void editAlertName(){
        alertCursor.moveToFirst();
        int columnIndex = alertCursor.getColumnIndex("name");
        String alert_name = alertCursor.getString(columnIndex);
        // Opened with the current name as its text, an empty hint and the "alertName" tag, which
        // restoreDialogListeners maps back to alertNameListener.
        showTextInputDialog("alertName", getString(StringResources.new_alert_name), alert_name, "", 0, alertNameListener);
    }

    private void editOverrideVolume(){
        alertCursor.moveToFirst();
        int columnIndex = alertCursor.getColumnIndex("overrideVolume");
        int alert_volume = alertCursor.getInt(columnIndex);
        // Passes stream 3 and no default switch. Because the listener passed is not
        // volumeListener, the dialog is tagged with the override tag.
        showVolumeDialog(alert_volume, false, 3, overrideVolumeListener);
    }

    private void toggleOverrideSilent( View v ) {
        // The new state is the opposite of the checkbox. The volume sub-row is expanded or
        // collapsed with animation before the checkbox and the provider are updated.
        CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
        boolean state = !cb.isChecked();
        overrideSilentAdapter.setItems(state, true);
        cb.setChecked(state);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("overrideSilent", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void toggleOverrideNotifications( View v ) {
        CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
        // The notification sub-rows follow the override toggle and slide in when they are shown.
        boolean state = !cb.isChecked();
        cb.setChecked(state);
        notificationsAdapter.setItems(state, true);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("overrideNotifications", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void toggleSystemTray( View v ) {
        // The checkbox here belongs to the tapped sub-row. Its state is not changed here;
        // notificationsAdapter receives the new value, and the value is stored as 1 or 0.
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        int state = !cb.isChecked() ? 1 : 0;
        notificationsAdapter.setSystemTrayEnabled(state != 0);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("showSystemTray", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void togglePopup( View v ) {
        // When the LIMITED flag is set, the popup setting cannot change and only a toast is shown.
        if( AppConstants.LIMITED ) {
            Toaster.show(getActivity(), getString(StringResources.cannot_change), Toast.LENGTH_SHORT);
            return;
        }
        CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
        int state = !cb.isChecked() ? 1 : 0;
        notificationsAdapter.setPopupEnabled(state != 0);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("showPopup", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void toggleAccessory( View v ) {
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        int state = !cb.isChecked() ? 1 : 0;
        notificationsAdapter.setAccessoryEnabled(state != 0);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("showAccessory", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void toggleSpeech(){
        // The checkbox comes from the saved speechRow, not from the clicked view. The new state is
        // stored as 1 or 0 in ttsOn.
        CompoundButton cb = (CompoundButton) speechRow.findViewById(ViewIds.chk);
        boolean state = !cb.isChecked();
        cb.setChecked(state);

        ContentValues values = new ContentValues();
        values.put("ttsOn", state ? 1 : 0 );

        getActivity().getContentResolver().update(alertUri, values, "_id=?", new String[] {Integer.toString(model.alertId)} );
    }

    private void toggleRepeat( View v ) {
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        boolean state = !cb.isChecked();
        cb.setChecked(state);
        // The count and interval rows slide in or are removed together with the toggle.
        repeatAdapter.setExpanded(state, true);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("repeat", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void toggleSpam( View v ){
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        boolean state = !cb.isChecked();
        cb.setChecked(state);
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("isSpam", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
    }

    private void onAutoRespondClicked(View v ){
        // Email alerts, type 0, toggle at once. Type 1 alerts need SEND_SMS first. A denied check
        // asks for it with code 128, and the granted result toggles the saved autoRespondRow.
        if( model.alertType == 0 ){
            toggleAutoRespond(v);
        } else if ( model.alertType == 1 ){
            if( ContextCompat.checkSelfPermission( getActivity(), "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED ){
                toggleAutoRespond(v);
            } else {
                requestPermissions(new String[]{"android.permission.SEND_SMS"}, 128);
            }
        } else {
            Log.d(TAG,"onAutoRespond: Unknown alert type");
        }
    }

    private void toggleAutoRespond(View v){

        CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
        // The new value is stored before the checkbox flips and the body row is shown or hidden
        // with animation.
        boolean state = !cb.isChecked();

        ContentValues values;
        ContentResolver cr;

        cr = getActivity().getContentResolver();
        values = new ContentValues();
        values.put("auto_respond", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
        cb.setChecked(state);
        autoResponseAdapter.setExpanded(state, true);
    }

    private void toggleReplaceSender( View v ) {
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        // Same order as toggleAutoRespond: store first, then flip the checkbox and show or hide
        // the sender body row.
        boolean state = !cb.isChecked();

        ContentValues values;
        ContentResolver cr;

        cr = Objects.requireNonNull(getActivity()).getContentResolver();
        values = new ContentValues();
        values.put("replace_sender", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
        cb.setChecked(state);
        senderReplacementAdapter.setItems(state, true);
    }

    private void onRepeatCountClicked() {
        showRepeatCountDialog(repeatCountListener);
    }

    private void onRepeatIntervalClicked(){
        showRepeatIntervalDialog(repeatIntervalListener);
    }

    private void onAddTriggerClicked() {
        // Email alerts, type 0, get TriggerDialog. Every other type gets TriggerDialog2, whose
        // listener handles the sender, phone and message-text trigger types.
        if( model.alertType == 0 ) {
            showTriggerDialog(triggerListener);
        } else {
            showSmsTriggerDialog(smsTriggerListener);
        }
    }

    private void toggleReplaceSubject( View v ) {
        CompoundButton cb = (CompoundButton) v.findViewById( ViewIds.chk );
        // Same pattern as toggleReplaceSender, applied to the subject replacement column and its
        // body row.
        boolean state = !cb.isChecked();

        ContentValues values;
        ContentResolver cr;

        cr = Objects.requireNonNull(getActivity()).getContentResolver();
        values = new ContentValues();
        values.put("replace_subject", state);
        cr.update(alertUri, values, "_id=?", new String[] { Integer.toString(model.alertId) });
        cb.setChecked(state);
        subjectReplacementAdapter.setItems(state, true);
    }

}
