/*
 * Edits one data alert stored behind a content provider, shown as a list of option rows built from
 * an in-memory AlertData model. onCreate takes the alert id from the arguments. onActivityCreated
 * then chooses one of three paths: load the row through a CursorLoader, fill in defaults for a new
 * alert, or restore the model from saved state. Each path then calls buildUi once. List clicks are
 * routed by row view id to toggles, to one of three dialogs, or to a sound-chooser activity.
 * Dialog callbacks and the activity result write into AlertData and refresh the matching row.
 * Saving writes every field with an update or an insert and then closes the activity.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.backup.MenuIds;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.backup.ViewIds;
import c.e.a.adapters.NotificationsRowAdapter;
import c.e.a.adapters.VolumeRowAdapter;
import app.ui.dialog.DataAlertTypeDialog;
import app.ui.dialog.LevelDialog;
import app.ui.dialog.VolumeDialog;
import app.core.base.provider.AlertTypeLabels;
import app.provider.ProviderUris;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;

import java.util.ArrayList;
import java.util.Objects;

import junit.framework.Assert;

/**
 * DialogFragment.show(FragmentTransaction, String) commits the transaction it is given, so the
 * transactions begun in the show methods are committed even though commit() is never called here.
 */
@SuppressLint(value={"CommitTransaction"})
public class EditDataAlertFragment
extends ListFragment
implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = BatteryActivity.class.getName();
    // The hash of the Class object is the same for every instance within one process, so each
    // instance of this fragment asks the LoaderManager for the same loader id.
    private static final int LOADER_ID = EditDataAlertFragment.class.hashCode();
    // Tracks at most one dialog at a time. Each show method dismisses the previous dialog before
    // replacing it, and each dialog callback sets this back to null once it has dismissed its
    // dialog.
    private DialogFragment activeDialog;
    // Merged list adapter that holds single row views, spacer views and whole sub-adapters in
    // insertion order. findRow looks rows up by the id given to them with setId.
    private final OptionRowAdapter adapter = new OptionRowAdapter();
    // Holds the working copy of every alert field. The provider is written only by saveAlert, so
    // edits made here are lost if the activity is closed any other way.
    private final AlertData alert = new AlertData();
    // The callbacks are created once per fragment so that restoreDialogs and restoreState can
    // attach the same objects to dialogs that were restored.
    private final AlertTypeDialogCallback alertTypeCallback = new AlertTypeDialogCallback();
    private final BatteryLevelDialogCallback batteryLevelCallback = new BatteryLevelDialogCallback();
    // Set on the first onLoadFinished delivery and used as a flag: while it is null, the next
    // delivered cursor fills the model and builds the UI.
    private Cursor cursor;
    // Both sub-adapters are created inside buildUi, so the toggle and dialog-callback methods that
    // use them depend on buildUi having run.
    private NotificationsRowAdapter notificationsAdapter;
    private VolumeRowAdapter overrideSilentAdapter;
    private SharedPreferences preferences;
    private boolean uiBuilt = false;
    private final VolumeDialogCallback volumeCallback = new VolumeDialogCallback();

    // Reads AlertData while creating each row, so it must run after loadFromCursor, setDefaults or
    // restoreState has filled the model. Row order is: enabled, spacer, sound, alert type, trigger
    // level, spacer, override-silent toggle with its volume sub-adapter, then spacer,
    // override-notifications toggle, notification sub-adapter and spacer.
    private void buildUi() {
        // Without this guard a second call would append a second copy of every row to the same
        // adapter.
        if (this.uiBuilt) {
            Log.e(TAG, "build(): Cannot build UI twice");
            return;
        }
        this.addEnabledRow();
        this.adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(this.getActivity()));
        this.addSoundRow();
        this.addAlertTypeRow();
        this.addTriggerLevelRow();
        this.adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(this.getActivity()));
        this.addOverrideSilentRow();
        this.addOverrideNotificationsRows();
        this.adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(this.getActivity()));
        this.uiBuilt = true;
    }

    private void addAlertTypeRow() {
        // The preview text comes from AlertTypeLabels for the current triggerType. onTypeSelected
        // rewrites this same txt_preview view when the type changes.
        View view = MailActions.RowViews.inflateTextPreviewRowWithHint(this.getActivity(), StringResources.alert_type, AlertTypeLabels.labelFor(this.getActivity(), this.alert.triggerType), StringResources.hint_data_alert_type);
        // This id is what onListItemClick switches on and what findRow searches for, so it has to
        // stay unique among the rows.
        view.setId(ViewIds.alert_type);
        this.adapter.addRow(view, true);
    }

    private void addEnabledRow() {
        View view = MailActions.RowViews.inflateToggleRowWithHint(this.getActivity(), StringResources.enabled, StringResources.hint_data_alert_enabled);
        // The checkbox starts at the model value. toggleEnabled flips it when the row itself is
        // clicked.
        view.setId(ViewIds.enabled);
        ((CompoundButton)view.findViewById(ViewIds.chk)).setChecked(this.alert.enabled);
        this.adapter.addRow(view, true);
    }

    private void addOverrideNotificationsRows() {
        this.adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(this.getActivity()));
        View view = MailActions.RowViews.inflateToggleRowWithHint(this.getActivity(), StringResources.override_notifications, StringResources.hint_override);
        view.setId(ViewIds.override_notifications);
        ((CompoundButton)view.findViewById(ViewIds.chk)).setChecked(this.alert.overrideNotifications);
        this.adapter.addRow(view, true);
        // The sub-adapter is seeded with the three per-channel flags. Its rows follow the override
        // flag through setItems, which toggleOverrideNotifications calls again with true on each
        // tap.
        this.notificationsAdapter = new NotificationsRowAdapter(this.getActivity(), new ArrayList<>(3), this.alert.systemTrayNotifications, this.alert.popupNotifications, this.alert.accessoryNotifications);
        this.notificationsAdapter.setItems(this.alert.overrideNotifications, false);
        this.adapter.addAdapter(this.notificationsAdapter);
    }

    private void addOverrideSilentRow() {
        // Inflated directly from row_checkbox rather than through a RowViews helper, with no
        // parent view.
        View view = Objects.requireNonNull(this.getActivity()).getLayoutInflater().inflate(LayoutIds.row_checkbox, null);
        view.setId(ViewIds.override_silent);
        ((TextView)view.findViewById(ViewIds.txt)).setText(StringResources.override_silent);
        TextView textView = (TextView)view.findViewById(ViewIds.txt_hint);
        // The hint view is made visible explicitly before its text is set.
        textView.setVisibility(View.VISIBLE);
        textView.setText(StringResources.hint_override_silent);
        // The checkbox is only set when overrideSilent is true. Otherwise it keeps whatever state
        // the layout gives it.
        if (this.alert.overrideSilent) {
            view.findViewById(ViewIds.override_silent);
            ((CompoundButton)view.findViewById(ViewIds.chk)).setChecked(true);
        }
        this.overrideSilentAdapter = new VolumeRowAdapter(this.getActivity(), new ArrayList<>(1));
        this.overrideSilentAdapter.setItems(this.alert.overrideSilent, false);
        // The stored "audio_stream" preference, defaulting to 5, is combined with overrideVolume
        // to build the volume summary text. VolumeDialogCallback repeats the same lookup when the
        // volume changes.
        int stream = this.preferences.getInt("audio_stream", 5);
        this.overrideSilentAdapter.setSummary(MailActions.getVolumeText(this.getActivity(), stream, this.alert.overrideVolume));
        // The toggle row is added before its sub-adapter, so the volume row appears directly
        // beneath the toggle.
        this.adapter.addRow(view, true);
        this.adapter.addAdapter(this.overrideSilentAdapter);
    }

    private void addSoundRow() {
        // The row shows the current sound display name in its second text view. onActivityResult
        // later replaces that text and the row icon in place.
        View view = MailActions.RowViews.inflateIconTextRow(Objects.requireNonNull(this.getActivity()), DrawableIds.ic_list_alert, StringResources.battery_alert_sound, this.alert.soundDisplayName);
        view.setId(ViewIds.sound);
        ((TextView)view.findViewById(ViewIds.txt1)).setText(StringResources.data_alert_sound);
        this.adapter.addRow(view, true);
    }

    private void addTriggerLevelRow() {
        // Type 1 formats with format_mb_used, and every other type uses format_percent_plan_used
        // with a literal "%" passed as a second argument. For example, type 1 with level 20 fills
        // the MB format with 20, while type 2 with level 20 fills the percent format with 20 and
        // "%".
        String preview = this.alert.triggerType == 1 ? String.format(this.getString(StringResources.format_mb_used), Integer.valueOf(this.alert.triggerLevel)) : String.format(this.getString(StringResources.format_percent_plan_used), Integer.valueOf(this.alert.triggerLevel), "%");
        View view = MailActions.RowViews.inflateTextPreviewRowWithHint(this.getActivity(), StringResources.trigger_level, preview, StringResources.hint_data_alert_trigger_level);
        view.setId(ViewIds.trigger_level);
        this.adapter.addRow(view, true);
    }

    // A null or empty cursor leaves the model unchanged, so it keeps alertId from the arguments
    // and the AlertData field initial values. Only the first row is read.
    private void loadFromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            return;
        }
        cursor.moveToFirst();
        AlertData alertData = this.alert;
        // Integer flag columns count as true only when they hold exactly 1, so any other stored
        // value reads as false.
        alertData.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
        // The id is taken from the _id column, replacing the one that came from the arguments.
        alertData.alertId = cursor.getInt(cursor.getColumnIndex("_id"));
        alertData.triggerLevel = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
        alertData.overrideSilent = cursor.getInt(cursor.getColumnIndex("overrideSilent")) == 1;
        alertData.overrideVolume = cursor.getInt(cursor.getColumnIndex("overrideVolume"));
        alertData.soundType = cursor.getInt(cursor.getColumnIndex("soundType"));
        alertData.soundDisplayName = cursor.getString(cursor.getColumnIndex("displayName"));
        alertData.soundPath = cursor.getString(cursor.getColumnIndex("soundFile"));
        alertData.triggerType = cursor.getInt(cursor.getColumnIndex("triggerType"));
        alertData.vibrateId = cursor.getString(cursor.getColumnIndex("vibrateId"));
        alertData.vibrateOnSound = cursor.getInt(cursor.getColumnIndex("vibrateOnSound"));
        alertData.overrideNotifications = cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1;
        alertData.systemTrayNotifications = cursor.getInt(cursor.getColumnIndex("showSystemTray")) == 1;
        alertData.popupNotifications = cursor.getInt(cursor.getColumnIndex("showPopup")) == 1;
        alertData.accessoryNotifications = cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1;
    }

    // Used only for a new alert. alertId is left at -1, which makes saveAlert insert instead of
    // update.
    private void setDefaults() {
        AlertData alertData = this.alert;
        alertData.enabled = true;
        alertData.triggerLevel = 20;
        alertData.overrideSilent = false;
        alertData.overrideVolume = 4;
        alertData.soundType = 8;
        alertData.soundDisplayName = AppConstants.DEFAULT_SOUND_NAME;
        alertData.soundPath = AppConstants.DEFAULT_SOUND_PATH;
        alertData.triggerType = 1;
        alertData.vibrateId = "1";
        alertData.vibrateOnSound = 1;
        alertData.overrideNotifications = false;
        alertData.systemTrayNotifications = false;
        alertData.popupNotifications = false;
        alertData.accessoryNotifications = false;
    }

    // Dismissal exceptions are caught and printed so that callers such as onSaveInstanceState and
    // onDestroyView carry on. activeDialog is not cleared here; the show methods overwrite it and
    // the callbacks reset it.
    private void dismissDialog() {
        DialogFragment dialog = this.activeDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void finishActivity() {
        Objects.requireNonNull(this.getActivity()).finish();
    }

    // Copies every AlertData field into ContentValues, with booleans put as Boolean objects, and
    // always writes 0 to "triggered". An id of 0 or more updates the row matching "_id=?", for
    // example id 7 with the argument "7", and success means exactly one row changed. Otherwise a
    // new row is inserted, and success means a non-null URI came back.
    private void saveAlert() {
        ContentResolver contentResolver = Objects.requireNonNull(this.getActivity()).getContentResolver();
        ContentValues values = new ContentValues();
        AlertData alertData = this.alert;
        values.put("enabled", Boolean.valueOf(alertData.enabled));
        values.put("overrideSilent", Boolean.valueOf(alertData.overrideSilent));
        values.put("overrideVolume", Integer.valueOf(alertData.overrideVolume));
        values.put("displayName", alertData.soundDisplayName);
        values.put("soundFile", alertData.soundPath);
        values.put("soundType", Integer.valueOf(alertData.soundType));
        values.put("triggerLevel", Integer.valueOf(alertData.triggerLevel));
        values.put("triggerType", Integer.valueOf(alertData.triggerType));
        values.put("triggered", Integer.valueOf(0));
        values.put("vibrateId", alertData.vibrateId);
        values.put("vibrateOnSound", Integer.valueOf(alertData.vibrateOnSound));
        values.put("overrideNotifications", Boolean.valueOf(alertData.overrideNotifications));
        values.put("showSystemTray", Boolean.valueOf(alertData.systemTrayNotifications));
        values.put("showPopup", Boolean.valueOf(alertData.popupNotifications));
        values.put("showAccessory", Boolean.valueOf(alertData.accessoryNotifications));
        if (alertData.alertId >= 0) {
            if (contentResolver.update(ProviderUris.dataUri, values, "_id=?", new String[]{Integer.toString(alertData.alertId)}) == 1) {
                Log.i(TAG, "handleSave(): Data alarm updated");
                Toaster.show(this.getActivity(), this.getString(StringResources.saved), Toast.LENGTH_SHORT);
            } else {
                Log.e(TAG, "handleSave(): Data alarm update failed: " + alertData.alertId);
                Toaster.showGenericError(this.getActivity());
            }
        } else if (contentResolver.insert(ProviderUris.dataUri, values) != null) {
            Log.i(TAG, "handleSave(): Data alarm created");
            Toaster.show(this.getActivity(), this.getString(StringResources.saved), Toast.LENGTH_SHORT);
        } else {
            Log.e(TAG, "handleSave(): Data alarm create failed: ");
            Toaster.showGenericError(this.getActivity());
        }
        // The activity is closed whatever the outcome, so a failure toast appears while the screen
        // is closing.
        this.getActivity().finish();
    }

    // Reads back the keys written by saveState. The default values given here apply only to a
    // bundle that lacks those keys, because saveState writes every one of them.
    private void restoreState(Bundle bundle) {
        AlertData alertData = this.alert;
        // enabled is stored as an int, 1 or 0, rather than a boolean, so it is compared with 1
        // here.
        alertData.enabled = bundle.getInt("mEnabled", 1) == 1;
        alertData.alertId = bundle.getInt("mId", 0);
        alertData.triggerLevel = bundle.getInt("mTriggerLevel", 0);
        alertData.overrideSilent = bundle.getBoolean("mOverrideSilent", false);
        alertData.overrideVolume = bundle.getInt("mOverrideVolume", 0);
        alertData.soundType = bundle.getInt("mSoundType", 0);
        alertData.soundDisplayName = bundle.getString("mSoundDisplayName");
        alertData.soundPath = bundle.getString("mSoundPath");
        alertData.triggerType = bundle.getInt("mType");
        alertData.vibrateId = bundle.getString("mVibrateId");
        alertData.vibrateOnSound = bundle.getInt("mVibrateOnSound");
        alertData.overrideNotifications = bundle.getBoolean("mOverrideNotifications");
        alertData.systemTrayNotifications = bundle.getBoolean("mSystemTrayNotifications");
        alertData.popupNotifications = bundle.getBoolean("mPopupNotifications");
        alertData.accessoryNotifications = bundle.getBoolean("mAccessoryNotifications");
        // If the FragmentManager still holds a dialog under "volume_tag", it becomes activeDialog
        // and is given this fragment's volume callback again. Because this runs after
        // restoreDialogs, it also takes precedence over those dialogs for activeDialog.
        Fragment fragment = Objects.requireNonNull(this.getActivity()).getSupportFragmentManager().findFragmentByTag("volume_tag");
        if (fragment != null) {
            this.activeDialog = (DialogFragment)fragment;
            ((VolumeDialog)this.activeDialog).setListener(this.volumeCallback);
        }
    }

    // The checkbox is not changed here. The inverted state goes to notificationsAdapter and into
    // the model.
    private void toggleAccessory(View view) {
        boolean checked = !((CompoundButton)view.findViewById(ViewIds.chk)).isChecked();
        this.notificationsAdapter.setAccessoryEnabled(checked);
        this.alert.accessoryNotifications = checked;
    }

    private void onAlertTypeClicked() {
        this.showAlertTypeDialog();
    }

    // The click lands on the list row rather than on the checkbox, so the new state is the inverse
    // of the checkbox's current state and is then set on both the checkbox and the model.
    private void toggleEnabled(View view) {
        CompoundButton button = (CompoundButton)view.findViewById(ViewIds.chk);
        boolean checked = !button.isChecked();
        button.setChecked(checked);
        this.alert.enabled = checked;
    }

    // Flips the checkbox, then shows or hides the three channel rows by calling setItems with
    // animate-style true, and records the new flag.
    private void toggleOverrideNotifications(View view) {
        CompoundButton button = (CompoundButton)view.findViewById(ViewIds.chk);
        boolean checked = !button.isChecked();
        button.setChecked(checked);
        this.notificationsAdapter.setItems(checked, true);
        this.alert.overrideNotifications = checked;
    }

    // Finds the checkbox through findRow instead of the clicked view, so this works whichever row
    // triggered it. The model is updated first, and the checkbox is then set from the model.
    private void toggleOverrideSilent() {
        CompoundButton button = (CompoundButton)this.adapter.findRow(ViewIds.override_silent).findViewById(ViewIds.chk);
        boolean checked = !button.isChecked();
        this.alert.overrideSilent = checked;
        this.overrideSilentAdapter.setItems(checked, true);
        button.setChecked(this.alert.overrideSilent);
    }

    // The dialog opens at the current overrideVolume, and the chosen value comes back through
    // VolumeDialogCallback.
    private void onVolumeClicked() {
        this.showVolumeDialog(this.alert.overrideVolume, this.volumeCallback);
    }

    private void togglePopup(View view) {
        // When AppConstants.POPUP_LOCKED is set, the popup flag cannot be changed, and the user
        // gets a toast instead.
        if (AppConstants.POPUP_LOCKED) {
            Toaster.show(this.getActivity(), this.getString(StringResources.cannot_change), Toast.LENGTH_SHORT);
            return;
        }
        boolean checked = !((CompoundButton)view.findViewById(ViewIds.chk)).isChecked();
        this.notificationsAdapter.setPopupEnabled(checked);
        this.alert.popupNotifications = checked;
    }

    // Passes the current sound, vibration and override settings to ChooseSoundActivity as extras.
    // The chooser may hand back changed override values, which onActivityResult reads.
    private void launchSoundChooser() {
        Bundle bundle = new Bundle();
        bundle.putString("id", "");
        bundle.putInt("alert_type", 3);
        bundle.putString("name", this.alert.soundDisplayName);
        bundle.putInt("type", this.alert.soundType);
        bundle.putString("path", this.alert.soundPath);
        bundle.putBoolean("override_silent", this.alert.overrideSilent);
        bundle.putInt("override_volume", this.alert.overrideVolume);
        bundle.putBoolean("offer_override_silent", true);
        bundle.putString("vibrate_id", this.alert.vibrateId);
        bundle.putInt("vibrate_on_sound", this.alert.vibrateOnSound);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Objects.requireNonNull(this.getActivity()), ChooseSoundActivity.class));
        intent.putExtras(bundle);
        // Request code 2 is the value onActivityResult matches. Starting the activity from the
        // fragment sends the result to this fragment.
        this.startActivityForResult(intent, 2);
    }

    private void toggleSystemTray(View view) {
        boolean checked = !((CompoundButton)view.findViewById(ViewIds.chk)).isChecked();
        this.notificationsAdapter.setSystemTrayEnabled(checked);
        this.alert.systemTrayNotifications = checked;
    }

    private void onTriggerLevelClicked() {
        this.showTriggerLevelDialog();
    }

    // Re-attaches the level and type callbacks to dialogs the FragmentManager kept under their
    // tags. If both are present, the type dialog ends up as activeDialog because it is checked
    // second.
    private void restoreDialogs() {
        FragmentManager fragmentManager = Objects.requireNonNull(this.getActivity()).getSupportFragmentManager();
        Fragment levelFragment = fragmentManager.findFragmentByTag("dataDialog");
        if (levelFragment != null) {
            this.activeDialog = (DialogFragment)levelFragment;
            ((LevelDialog)this.activeDialog).setListener(this.batteryLevelCallback);
        }
        Fragment typeFragment = fragmentManager.findFragmentByTag("dataAlertType");
        if (typeFragment != null) {
            this.activeDialog = (DialogFragment)typeFragment;
            ((DataAlertTypeDialog)this.activeDialog).setListener(this.alertTypeCallback);
        }
    }

    // Writes each model field under the key that restoreState reads, with enabled written as 1 or
    // 0.
    private void saveState(Bundle bundle) {
        AlertData alertData = this.alert;
        bundle.putInt("mEnabled", alertData.enabled ? 1 : 0);
        bundle.putInt("mId", alertData.alertId);
        bundle.putInt("mTriggerLevel", alertData.triggerLevel);
        bundle.putBoolean("mOverrideSilent", alertData.overrideSilent);
        bundle.putInt("mOverrideVolume", alertData.overrideVolume);
        bundle.putInt("mSoundType", alertData.soundType);
        bundle.putString("mSoundDisplayName", alertData.soundDisplayName);
        bundle.putString("mSoundPath", alertData.soundPath);
        bundle.putInt("mType", alertData.triggerType);
        bundle.putString("mVibrateId", alertData.vibrateId);
        bundle.putInt("mVibrateOnSound", alertData.vibrateOnSound);
        bundle.putBoolean("mOverrideNotifications", alertData.overrideNotifications);
        bundle.putBoolean("mSystemTrayNotifications", alertData.systemTrayNotifications);
        bundle.putBoolean("mPopupNotifications", alertData.popupNotifications);
        bundle.putBoolean("mAccessoryNotifications", alertData.accessoryNotifications);
    }

    // Dismisses any previous dialog first so that only one is ever tracked. The "dataAlertType"
    // tag must match the lookup in restoreDialogs. Exceptions from show are logged and the dialog
    // is not shown.
    private void showAlertTypeDialog() {
        this.dismissDialog();
        FragmentTransaction transaction = Objects.requireNonNull(this.getActivity()).getSupportFragmentManager().beginTransaction();
        this.activeDialog = DataAlertTypeDialog.newInstance(this.alertTypeCallback);
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("level", this.alert.triggerLevel);
            this.activeDialog.setArguments(bundle);
            this.activeDialog.show(transaction, "dataAlertType");
        }
        catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    private void showTriggerLevelDialog() {
        this.dismissDialog();
        FragmentTransaction transaction = Objects.requireNonNull(this.getActivity()).getSupportFragmentManager().beginTransaction();
        this.activeDialog = LevelDialog.newInstance(this.batteryLevelCallback);
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("level", this.alert.triggerLevel);
            String title;
            // Type 1 gets the trigger_mb_used title with no "percent" argument, and every other
            // type sets "percent" to true and gets trigger_percent_plan_used. This mirrors the
            // preview formatting.
            if (this.alert.triggerType == 1) {
                title = this.getString(StringResources.trigger_mb_used);
            } else {
                bundle.putBoolean("percent", true);
                title = this.getString(StringResources.trigger_percent_plan_used);
            }
            bundle.putString("title", title);
            bundle.putString("hint", this.getString(StringResources.dialog_hint_data_level));
            this.activeDialog.setArguments(bundle);
            // The "dataDialog" tag is the one restoreDialogs searches for after recreation.
            this.activeDialog.show(transaction, "dataDialog");
        }
        catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @SuppressLint(value={"CommitTransaction"})
    private void showVolumeDialog(int volume, VolumeDialog.VolumeListener volumeListener) {
        this.dismissDialog();
        FragmentTransaction transaction = Objects.requireNonNull(this.getActivity()).getSupportFragmentManager().beginTransaction();
        this.activeDialog = VolumeDialog.newInstance(volumeListener);
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("volume", volume);
            this.activeDialog.setArguments(bundle);
            // The "volume_tag" tag is the one restoreState searches for after recreation.
            this.activeDialog.show(transaction, "volume_tag");
        }
        catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Dismisses the tracked dialog before the model is written, and the whole model is written
        // whether or not a dialog was open.
        this.dismissDialog();
        this.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Rows are told apart only by the ids set in the add* methods. The header view is added as
        // non-selectable, so it does not arrive here.
        long viewId = view.getId();
        if (viewId == ViewIds.enabled) {
            this.toggleEnabled(view);
        } else if (viewId == ViewIds.override_silent) {
            this.toggleOverrideSilent();
        } else if (viewId == ViewIds.override_volume) {
            this.onVolumeClicked();
        } else if (viewId == ViewIds.sound) {
            this.launchSoundChooser();
        } else if (viewId == ViewIds.alert_type) {
            this.onAlertTypeClicked();
        } else if (viewId == ViewIds.trigger_level) {
            this.onTriggerLevelClicked();
        } else if (viewId == ViewIds.override_notifications) {
            this.toggleOverrideNotifications(view);
        } else if (viewId == ViewIds.system_tray_notifications) {
            this.toggleSystemTray(view);
        } else if (viewId == ViewIds.popup_notifications) {
            this.togglePopup(view);
        } else if (viewId == ViewIds.accessory) {
            this.toggleAccessory(view);
        } else {
            // A row whose id matches none of the branches reaches Assert.fail, which throws
            // AssertionFailedError.
            Assert.fail();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ((AppCompatActivity)Objects.requireNonNull(this.getActivity())).getSupportActionBar().setTitle(StringResources.edit_data_alert);
        // A transparent selector removes the pressed highlight from rows.
        this.getListView().setSelector(android.R.color.transparent);
        // The header is added before any adapter is attached, which ListView on older platform
        // versions requires.
        this.getListView().addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(this.getActivity()), null, false);
        if (bundle == null) {
            // An id other than -1 means an existing alert. The UI is then built only when the
            // loader delivers, in onLoadFinished.
            if (this.alert.alertId != -1) {
                this.getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                this.setDefaults();
                this.buildUi();
                this.getListView().setAdapter(this.adapter);
            }
        } else {
            // Dialogs are re-bound before the model is restored, and the UI is rebuilt from the
            // restored model with no provider query.
            this.restoreDialogs();
            this.restoreState(bundle);
            this.buildUi();
            this.getListView().setAdapter(this.adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 matches launchSoundChooser. A null intent, such as when the chooser returns no
        // data, leaves the model unchanged.
        if (requestCode == 2) {
            if (data == null) {
                Log.e(TAG, "data null");
                return;
            }
            AlertData alertData = this.alert;
            // The override values fall back to the current model values when the extra is missing.
            // A missing type becomes -1, and a missing vibrate_on_sound becomes 1.
            alertData.overrideSilent = data.getBooleanExtra("override_silent", alertData.overrideSilent);
            alertData.overrideVolume = data.getIntExtra("override_volume", alertData.overrideVolume);
            alertData.soundType = data.getIntExtra("type", -1);
            alertData.soundDisplayName = data.getStringExtra("name");
            alertData.soundPath = data.getStringExtra("path");
            alertData.vibrateId = data.getStringExtra("vibrate_id");
            alertData.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1);
            int icon = ((ProviderUris.ListIconMapper)null).iconFor(alertData.soundType, alertData.overrideSilent);
            // Only the sound row's icon and name are updated in place. The volume summary is not
            // recomputed here.
            View view = this.adapter.findRow(ViewIds.sound);
            ((ImageView)view.findViewById(ViewIds.img_icon)).setImageResource(icon);
            ((TextView)view.findViewById(ViewIds.txt2)).setText(alertData.soundDisplayName);
        } else {
            Log.w(TAG, "Unrecognised request code: " + requestCode);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onCreateLoader");
        // Only the first delivery fills the model and builds the list. Later deliveries, for
        // example after the content changes, just replace the stored cursor, so edits already made
        // are not overwritten.
        if (this.cursor == null) {
            this.loadFromCursor(cursor);
            this.buildUi();
            this.setListAdapter(this.adapter);
        }
        this.cursor = cursor;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.i(TAG, "onCreateLoader");
        // Queries the provider for the single row whose _id equals alertId, and a null projection
        // returns all columns.
        return new CursorLoader(Objects.requireNonNull(this.getActivity()), ProviderUris.dataUri, null, "_id=?",
                new String[]{Integer.toString(this.alert.alertId)}, null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Preferences must be ready before buildUi, which reads "audio_stream" in
        // addOverrideSilentRow.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // When arguments exist, their "id" value replaces the -1 initial value. Without
            // arguments, the alert stays new.
            this.alert.alertId = arguments.getInt("id");
        }
        // Needed so that onCreateOptionsMenu runs and the save item appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(MenuIds.fragment_battery_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(TAG, "onCreateView()");
        // The list layout is inflated without a parent. ListFragment then looks up its list view
        // inside this layout.
        return layoutInflater.inflate(LayoutIds.list, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public void onDestroyView() {
        // Dismisses any tracked dialog together with the view.
        this.dismissDialog();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Home closes the activity without saving, so edits held in AlertData are discarded.
        if (itemId == android.R.id.home) {
            this.finishActivity();
            return true;
        }
        // Save writes to the provider and then closes the activity inside saveAlert, so nothing
        // further happens here.
        if (itemId == ViewIds.menu_save) {
            this.saveAlert();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    // Fields mirror the provider columns read in loadFromCursor. alertId starts at -1 to mark an
    // alert that was never stored, enabled starts true, and the rest stay zero or null until
    // filled.
    private class AlertData {
        private int triggerLevel;
        private boolean overrideSilent;
        private int overrideVolume;
        private int soundType;
        private String soundDisplayName;
        private String soundPath;
        private String vibrateId;
        private int vibrateOnSound;
        private boolean overrideNotifications;
        private boolean systemTrayNotifications;
        private boolean popupNotifications;
        private boolean accessoryNotifications;
        private int triggerType;
        private boolean enabled = true;
        private int alertId = -1;
    }

    // Handles the alert-type dialog. Both callbacks dismiss the dialog and clear activeDialog.
    private class AlertTypeDialogCallback
    implements DataAlertTypeDialog.AlertTypeListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            EditDataAlertFragment.this.activeDialog = null;
        }

        @Override
        public void onTypeSelected(DialogFragment dialog, int type) {
            // The trigger-level preview is refreshed as well, because its format depends on the
            // type. For example, with level 20, switching away from type 1 changes the text from
            // the MB format to the percent format while the number stays 20.
            EditDataAlertFragment.this.alert.triggerType = type;
            ((TextView)EditDataAlertFragment.this.adapter.findRow(ViewIds.alert_type).findViewById(ViewIds.txt_preview)).setText(AlertTypeLabels.labelFor(EditDataAlertFragment.this.getActivity(), type));
            ((TextView)EditDataAlertFragment.this.adapter.findRow(ViewIds.trigger_level).findViewById(ViewIds.txt_preview))
                    .setText(EditDataAlertFragment.this.alert.triggerType == 1 ? String.format(EditDataAlertFragment.this.getString(StringResources.format_mb_used), Integer.valueOf(EditDataAlertFragment.this.alert.triggerLevel))
                    : String.format(EditDataAlertFragment.this.getString(StringResources.format_percent_plan_used), Integer.valueOf(EditDataAlertFragment.this.alert.triggerLevel), "%"));
            dialog.dismiss();
            EditDataAlertFragment.this.activeDialog = null;
        }
    }

    // Handles the trigger-level dialog. Dismissal and the reset of activeDialog are wrapped in try
    // so that an exception is printed rather than thrown.
    private class BatteryLevelDialogCallback
    implements LevelDialog.LevelListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
                EditDataAlertFragment.this.activeDialog = null;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }

        @Override
        public void onLevelSelected(DialogFragment dialog, int level) {
            Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: " + level);
            // The selected level is stored without a range check here, and the preview is
            // reformatted for the current type.
            EditDataAlertFragment.this.alert.triggerLevel = level;
            ((TextView)EditDataAlertFragment.this.adapter.findRow(ViewIds.trigger_level).findViewById(ViewIds.txt_preview))
                    .setText(EditDataAlertFragment.this.alert.triggerType == 1 ? String.format(EditDataAlertFragment.this.getString(StringResources.format_mb_used), Integer.valueOf(EditDataAlertFragment.this.alert.triggerLevel))
                    : String.format(EditDataAlertFragment.this.getString(StringResources.format_percent_plan_used), Integer.valueOf(EditDataAlertFragment.this.alert.triggerLevel), "%"));
            try {
                dialog.dismiss();
                EditDataAlertFragment.this.activeDialog = null;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }
    }

    // Handles the volume dialog opened from the override-volume row.
    private class VolumeDialogCallback
    implements VolumeDialog.VolumeListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            EditDataAlertFragment.this.activeDialog = null;
        }

        @Override
        public void onLevelSelected(DialogFragment dialog, int volume) {
            EditDataAlertFragment.this.alert.overrideVolume = volume;
            // Uses the same "audio_stream" lookup and default of 5 as addOverrideSilentRow, so the
            // summary matches the one built at construction.
            int stream = EditDataAlertFragment.this.preferences.getInt("audio_stream", 5);
            EditDataAlertFragment.this.overrideSilentAdapter.setSummary(MailActions.getVolumeText(EditDataAlertFragment.this.getActivity(), stream, volume));
            dialog.dismiss();
            EditDataAlertFragment.this.activeDialog = null;
        }
    }
}
