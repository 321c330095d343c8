/*
 * Edits one battery alert record in a list screen and writes it back to the content provider. The
 * `alarm` holder is filled in one of three ways: from a `CursorLoader` query when the alert
 * already exists, from `setDefaults()` for a new alert, or from the saved-instance bundle after
 * recreation. `buildUi()` then turns it into rows in one merged adapter. Row clicks, the level and
 * volume dialogs, and the sound chooser activity change `alarm` and patch the matching row in
 * place. The save menu item inserts or updates the record and then closes the activity. `alarm`,
 * `activeDialog` and the two sub-adapters are shared by these paths, and the sub-adapters stay
 * null until `buildUi()` has run.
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
import android.media.AudioManager;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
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
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.ui.dialog.LevelDialog;
import app.ui.dialog.VolumeDialog;
import app.provider.ProviderUris;
import c.e.a.adapters.NotificationsRowAdapter;
import c.e.a.adapters.VolumeRowAdapter;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;

import java.util.ArrayList;
import java.util.Objects;

import junit.framework.Assert;

public class BatteryEditFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Log tag is the activity's class name, so this fragment's log lines are grouped under that
	 * name.
	 */
	private static final String TAG = BatteryActivity.class.getName();
	/**
	 * Derived from the class object's hash, which stays the same for the life of the process, so
	 * `initLoader` after recreation reconnects to the same loader.
	 */
	private static final int LOADER_ID = BatteryEditFragment.class.hashCode();


	//--- CLASS: BatteryLevelDialogCallback --------------------------------------------------------

	public class BatteryLevelDialogCallback implements LevelDialog.LevelListener
	{
		/**
		 * Clears `activeDialog` only when `dismiss()` returns normally; if it throws, the stack
		 * trace is printed and the field keeps pointing at the dialog.
		 */
		@Override
		public void onCancel(DialogFragment dialog)
		{
			try
			{
				dialog.dismiss();
				activeDialog = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
		}

		@Override
		public void onLevelSelected(DialogFragment dialog, int which)
		{
			// Accepted range is 1 to 100 inclusive: 0 or 101 shows a toast and returns before the
			// dismiss below, so the dialog stays open for another choice.
			int batteryLevel = which;
			if ((batteryLevel < 1)
				  || (batteryLevel > 100))
			{
				Toaster.show(getActivity(), getString(StringResources.battery_level_invalid), Toast.LENGTH_LONG);
				return;
			}
			Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: " + batteryLevel);

			// Changes only the in-memory alert; nothing reaches the provider until `saveAlarm()`.
			// The preview text is built from the number, e.g. 35 becomes "35%", and is written
			// into the trigger row found by its view id.
			alarm.triggerLevel = batteryLevel;
			String percentStr = batteryLevel + "%";
			((TextView) adapter.findRow(ViewIds.trigger_level).findViewById(ViewIds.txt_preview)).setText(percentStr);

			try
			{
				dialog.dismiss();
				activeDialog = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
		}
	}

	/**
	 * Stores whatever volume the dialog reports without a range check, then refreshes the volume
	 * summary and closes the dialog.
	 */
	private class VolumeDialogCallback implements VolumeDialog.VolumeListener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			dialog.dismiss();
			activeDialog = null;
		}

		@Override
		public void onLevelSelected(DialogFragment dialog, int volume)
		{
			alarm.overrideVolume = volume;

			// Stream comes from the default shared preferences key "audio_stream", falling back to
			// the notification stream when unset; it is used only to format the summary text.
			int stream = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);

			volumeRow.setSummary(MailActions.getVolumeText(getActivity(), stream, volume));

			dialog.dismiss();
			activeDialog = null;
		}
	}





	//----------------------------------------------------------------------------------------------
	// VARIABLES
	//----------------------------------------------------------------------------------------------

	private Cursor cursor;
	/**
	 * One adapter merges every row and sub-adapter; rows are looked up later by view id through
	 * `findRow`, so each id set in the add methods must be unique and match the dispatch in
	 * `onListItemClick`.
	 */
	private final OptionRowAdapter adapter = new OptionRowAdapter();
	/**
	 * Guards `buildUi()` so rows are appended only once; a second call only logs an error.
	 */
	private boolean uiBuilt = false;

	/**
	 * Working copy of the alert being edited; it starts with `enabled` true and `id` -1, the
	 * marker for an alert not yet stored.
	 */
	private final BatteryAlarmState alarm = new BatteryAlarmState();
	/**
	 * The callbacks are kept as fields so the same instances can be re-attached to dialogs found
	 * by tag after the fragment is recreated.
	 */
	private final BatteryLevelDialogCallback levelCallback = new BatteryLevelDialogCallback();
	private final VolumeDialogCallback volumeCallback = new VolumeDialogCallback();

	/**
	 * Dialog currently shown, or null; it is dismissed before another dialog is opened so at most
	 * one is shown by this fragment.
	 */
	private DialogFragment activeDialog;

	/**
	 * Both sub-adapters are created inside `buildUi()`, so the toggle handlers that use them only
	 * work once the UI is built.
	 */
	private NotificationsRowAdapter notificationsRow;
	private VolumeRowAdapter volumeRow;

	/**
	 * Assigned in `onCreate`, before any path that can call `buildUi()`, which reads the audio
	 * stream from it.
	 */
	private SharedPreferences preferences;






	//----------------------------------------------------------------------------------------------
	// METHODS
	//----------------------------------------------------------------------------------------------

	/**************************************************************************
	 * build
	 */
	private void buildUi()
	{
		// Row order is: enabled, spacer, sound, trigger level, spacer, silent-override checkbox
		// with its volume row, then the notifications block (which adds its own leading spacer)
		// and a final spacer. Every row reads `alarm` at this moment, so the alert must already be
		// loaded from cursor, defaults or bundle.
		if(!uiBuilt)
		{
			addEnabledRow();

			adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
			addSoundRow();
			addTriggerRow();

			adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
			addSilentRow();

			addNotificationsRow();
			adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));

			uiBuilt = true;
		}
		else
		{
			Log.e(TAG, "build(): Cannot build UI twice");
		}
	}


	private void addEnabledRow()
	{
		// Toggle row whose checkbox starts from `alarm.enabled`; `toggleEnabled` flips both later.
		View row = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.enabled, StringResources.hint_battery_alert_enabled);
		row.setId(ViewIds.enabled);
		((CompoundButton) row.findViewById(ViewIds.chk)).setChecked(alarm.enabled);
		adapter.addRow(row, true);
	}


	/**
	 * The override toggle goes in first, then its sub-adapter, so the per-channel rows follow it
	 * directly in the list.
	 */
	private void addNotificationsRow()
	{
		adapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));

		View notificationsView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.override_notifications, StringResources.hint_override);
		notificationsView.setId(ViewIds.override_notifications);
		((CompoundButton) notificationsView.findViewById(ViewIds.chk)).setChecked(alarm.overrideNotifications);
		adapter.addRow(notificationsView, true);

		// The sub-adapter gets the three channel flags up front and is shown according to the
		// override flag; `toggleNotifications` later calls `setItems` again with the new flag and
		// true.
		notificationsRow = new NotificationsRowAdapter(getActivity(), new ArrayList<>(3), alarm.systemTray, alarm.popup, alarm.accessory );
		notificationsRow.setItems(alarm.overrideNotifications, false);

		adapter.addAdapter(notificationsRow);
	}


	private void addSilentRow() {
		// Built by hand from the checkbox layout rather than through the row helpers;
		// `getActivity()` must be non-null here or this throws.
		LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
		View row = inflater.inflate(LayoutIds.row_checkbox, null);

		row.setId(ViewIds.override_silent);
		TextView hintView = row.findViewById(ViewIds.txt_hint);

		// The hint view is made visible explicitly before its text is set.
		hintView.setVisibility(View.VISIBLE);
		hintView.setText(StringResources.hint_override_silent);

		TextView textView = row.findViewById(ViewIds.txt);
		textView.setText(StringResources.override_silent);

		// The checkbox is only touched when the override is on; otherwise it keeps the state it
		// was inflated with.
		if (alarm.overrideSilent) {
			row.findViewById(ViewIds.override_silent);
			((CompoundButton) row.findViewById(ViewIds.chk)).setChecked(true);
		}

		// Volume sub-adapter follows the silent-override flag, and its summary is formatted from
		// the stored stream and `alarm.overrideVolume`.
		volumeRow = new VolumeRowAdapter(getActivity(), new ArrayList<>(1));
		volumeRow.setItems(alarm.overrideSilent, false);
		int stream = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
		volumeRow.setSummary(MailActions.getVolumeText(getActivity(), stream, alarm.overrideVolume));

		// Checkbox row is added before the volume adapter so the volume row sits directly under
		// it.
		adapter.addRow(row, true);
		adapter.addAdapter(volumeRow);
	}


	private void addSoundRow()
	{
		// Shows a fixed alert icon and the stored display name; `onActivityResult` replaces both
		// after a sound is chosen.
		View row = MailActions.RowViews.inflateIconTextRow(Objects.requireNonNull(getActivity()), DrawableIds.ic_list_alert, StringResources.battery_alert_sound, alarm.soundDisplayName);
		row.setId(ViewIds.sound);
		adapter.addRow(row, true);
	}


	private void addTriggerRow()
	{
		// Preview shows the level with a percent sign, e.g. a default of 20 reads "20%".
		View row = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.trigger_level, alarm.triggerLevel + "%", StringResources.hint_battery_alert_trigger_level);
		row.setId(ViewIds.trigger_level);
		adapter.addRow(row, true);
	}


	/**************************************************************************
	 * cleanup
	 */
	private void cleanup()
	{
		// Only dismisses the dialog; `activeDialog` is not reset to null here.
		dismissDialog();
	}


	/**************************************************************************
	 * loadFromCursor
	 * @param cursor
	 */
	private void loadFromCursor(Cursor cursor)
	{
		// A null or empty result leaves `alarm` as it was, with `enabled` true and the id from the
		// arguments, and the caller still builds the UI from it.
		if ( (cursor == null) || (cursor.getCount() == 0) ) return;
		// Only the first row is read; the loader filters on `_id`, so one row is expected.
		cursor.moveToFirst();

		// Get column indices...
		final int idIdx = cursor.getColumnIndex("_id");
		// Booleans are stored as integers, and only the value 1 reads as true; any other value
		// gives false.
		final int enabledIdx = cursor.getColumnIndex("enabled");
		final int levelIdx = cursor.getColumnIndex("triggerLevel");
		final int overrideSilentIdx = cursor.getColumnIndex("overrideSilent");
		final int overrideVolumeIdx = cursor.getColumnIndex("overrideVolume");
		final int soundTypeIdx = cursor.getColumnIndex("soundType");
		final int displayNameIdx = cursor.getColumnIndex("displayName");
		final int soundFileIdx = cursor.getColumnIndex("soundFile");
		final int vibrateIdIdx = cursor.getColumnIndex("vibrateId");
		final int vibratePlaySoundIdx = cursor.getColumnIndex("vibrateOnSound");
		final int overrideNotificationsIdx = cursor.getColumnIndex("overrideNotifications");
		final int systemTrayIdx = cursor.getColumnIndex("showSystemTray");
		final int popupIdx = cursor.getColumnIndex("showPopup");
		final int switchAccessoryIdx = cursor.getColumnIndex("showAccessory");

		// ... and populate the alarm object.
		alarm.id = cursor.getInt(idIdx);
		alarm.enabled = (cursor.getInt(enabledIdx) == 1);
		alarm.triggerLevel = cursor.getInt(levelIdx);
		alarm.overrideSilent = (cursor.getInt(overrideSilentIdx) == 1);
		alarm.overrideVolume = cursor.getInt(overrideVolumeIdx);
		alarm.soundType = cursor.getInt(soundTypeIdx);
		alarm.soundDisplayName = cursor.getString(displayNameIdx);
		alarm.soundPath = cursor.getString(soundFileIdx);
		alarm.vibrateId = cursor.getString(vibrateIdIdx);
		alarm.vibrateOnSound = cursor.getInt(vibratePlaySoundIdx);
		alarm.overrideNotifications = (cursor.getInt(overrideNotificationsIdx) == 1);
		alarm.systemTray = (cursor.getInt(systemTrayIdx) == 1);
		alarm.popup = (cursor.getInt(popupIdx) == 1);
		alarm.accessory = (cursor.getInt(switchAccessoryIdx) == 1);
	}


	/**************************************************************************
	 * setDefaults
	 */
	private void setDefaults()
	{
		// Leaves `id` and `enabled` untouched, so a new alert keeps -1 and true from the holder's
		// constructor.
		alarm.triggerLevel = 20; // percent
		alarm.overrideSilent = false;
		alarm.overrideVolume = 4;
		alarm.soundType = 8;
		alarm.soundDisplayName = AppConstants.DEFAULT_SOUND_NAME;
		alarm.soundPath = AppConstants.DEFAULT_SOUND_FILE;
		alarm.vibrateId = "1";
		alarm.vibrateOnSound = 1;
		alarm.overrideNotifications = false; // Override notifications.
		alarm.systemTray = false;
		alarm.popup = false;
		alarm.accessory = false;
	}


	/**************************************************************************
	 * dismissDialog
	 */
	private void dismissDialog()
	{
		// Any exception from `dismiss()` is printed and swallowed; the field is left set either
		// way.
		if (activeDialog != null)
		{
			try
			{
				activeDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**************************************************************************
	 * closeScreen
	 */
	private void closeScreen()
	{
		// Finishes the activity without saving, so unsaved edits are dropped.
		Objects.requireNonNull(getActivity()).finish();
	}


	/**************************************************************************
	 * handleSave
	 */
	private void saveAlarm()
	{
		ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
		// Values use the same column names that `loadFromCursor` reads. An `id` of 0 or more
		// updates the row with that `_id` and counts as success only when exactly one row changed;
		// a negative `id` inserts a new row and counts as success when a non-null Uri comes back.
		ContentValues values = new ContentValues();

		// Populate the content values...
		values.put("enabled", alarm.enabled);
		values.put("overrideSilent", alarm.overrideSilent);
		values.put("overrideVolume", alarm.overrideVolume);
		values.put("displayName", alarm.soundDisplayName);
		values.put("soundFile", alarm.soundPath);
		values.put("soundType", alarm.soundType);
		values.put("triggerLevel", alarm.triggerLevel);
		values.put("vibrateId", alarm.vibrateId);
		values.put("vibrateOnSound", alarm.vibrateOnSound);
		values.put("overrideNotifications", alarm.overrideNotifications);
		values.put("showSystemTray", alarm.systemTray);
		values.put("showPopup", alarm.popup);
		values.put("showAccessory", alarm.accessory);


		// Save the data.
		if (alarm.id >= 0)
		{
			// Alert exists, update it.
			if (resolver.update(ProviderUris.batteryAlertUri, values, "_id=?", new String[]{Integer.toString(alarm.id)}) == 1)
			{
				Log.i(TAG, "handleSave(): Battery alarm updated");
				Toaster.show(getActivity(), getString(StringResources.saved), Toast.LENGTH_SHORT);
			}
			else
			{
				Log.e(TAG, "handleSave(): Battery alarm update failed: " + alarm.id);
				Toaster.showError(getActivity());
			}
		}
		else
		{
			// Alert does not exist, create it.
			if (resolver.insert(ProviderUris.batteryAlertUri, values) != null)
			{
				Log.i(TAG, "handleSave(): Battery alarm created");
				Toaster.show(getActivity(), getString(StringResources.saved), Toast.LENGTH_SHORT);
			} else
			{
				Log.e(TAG, "handleSave(): Battery alarm create failed: ");
				Toaster.showError(getActivity());
			}
		}
		// The activity is finished after either outcome, so a failed save still closes the screen
		// once the error toast is shown.
		getActivity().finish();
	}


	/**************************************************************************
	 * restoreState
	 * @param savedInstanceState
	 */
	private void restoreState(Bundle savedInstanceState)
	{
		// Keys match those written by `saveState`. A missing key falls back to the given default,
		// e.g. `enabled` reads the stored int and defaults to 1, meaning true.
		alarm.id = savedInstanceState.getInt("mId", 0);
		alarm.enabled = (savedInstanceState.getInt("mEnabled", 1) == 1);
		alarm.triggerLevel = savedInstanceState.getInt("mTriggerLevel", 0);
		alarm.overrideSilent = savedInstanceState.getBoolean("mOverrideSilent", false);
		alarm.overrideVolume = savedInstanceState.getInt("mOverrideVolume", 0);
		alarm.soundType = savedInstanceState.getInt("mSoundType", 0);
		alarm.soundDisplayName = savedInstanceState.getString("mSoundDisplayName");
		alarm.soundPath = savedInstanceState.getString("mSoundPath");
		alarm.vibrateId = savedInstanceState.getString("mVibrateId");
		alarm.vibrateOnSound = savedInstanceState.getInt("mVibrateOnSound");
		alarm.overrideNotifications = savedInstanceState.getBoolean("mOverrideNotifications", false);
		alarm.systemTray = savedInstanceState.getBoolean("mSystemTrayNotifications", false);
		alarm.popup = savedInstanceState.getBoolean("mPopupNotifications", false);
		alarm.accessory = savedInstanceState.getBoolean("mAccessory", false);

		// A volume dialog that survived recreation is found by the tag used in `showVolumeDialog`
		// and pointed at this instance's callback.
		Fragment fragment = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("volume_tag");
		if (fragment != null) {
			activeDialog = (DialogFragment) fragment;
			((VolumeDialog) activeDialog).setListener(volumeCallback);
		}
	}


	/**************************************************************************
	 * toggleAccessory
	 */
	private void toggleAccessory(View v)
	{
		// Inverts the checkbox's current state and hands the new value to the sub-adapter;
		// `setChecked` is not called on the checkbox here.
		CompoundButton cb = v.findViewById(ViewIds.chk);
		boolean isChecked = !cb.isChecked();
		notificationsRow.setAccessoryEnabled(isChecked);
		alarm.accessory = isChecked;
	}


	/**************************************************************************
	 * toggleEnabled
	 */
	private void toggleEnabled(View v)
	{
		// Flips the checkbox and the stored flag together so the row and `alarm` stay in step.
		CompoundButton cb = v.findViewById(ViewIds.chk);
		boolean isChecked = !cb.isChecked();
		cb.setChecked(isChecked);
		alarm.enabled = isChecked;
	}


	/**************************************************************************
	 * toggleOverrideNotifications
	 */
	private void toggleNotifications(View v)
	{
		// Besides flipping the box, passes the new flag to the sub-adapter with true as the second
		// argument, so the per-channel rows follow the override.
		CompoundButton cb = v.findViewById(ViewIds.chk);
		boolean isChecked = !cb.isChecked();
		cb.setChecked(isChecked);
		notificationsRow.setItems(isChecked, true);
		alarm.overrideNotifications = isChecked;
	}


	/**************************************************************************
	 * toggleOverrideSilent
	 */
	private void toggleOverrideSilent()
	{
		// Looks the row up through the adapter rather than using the clicked view, so it works
		// from its id alone.
		View v = adapter.findRow(ViewIds.override_silent);
		CompoundButton cb = v.findViewById(ViewIds.chk);
		boolean overrideSilent = !cb.isChecked();

		alarm.overrideSilent = overrideSilent;
		volumeRow.setItems(alarm.overrideSilent, true);

		cb.setChecked(alarm.overrideSilent);
	}

	/**************************************************************************
	 * onOverrideVolumeClick
	 */
	private void onOverrideVolumeClick()
	{
		showVolumeDialog(alarm.overrideVolume, volumeCallback);
	}

	/**************************************************************************
	 * togglePopup
	 */
	private void togglePopup(View v)
	{
		// While the popup setting is locked, a click only shows a toast and leaves both the row
		// and `alarm.popup` unchanged.
		if (AppConstants.POPUP_LOCKED)
		{
			Toaster.show(getActivity(), getString(StringResources.cannot_change), Toast.LENGTH_SHORT);
		}
		else
		{
			CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
			boolean isChecked = !cb.isChecked();
			notificationsRow.setPopupEnabled( isChecked);
			alarm.popup = isChecked;
		}
	}


	/**************************************************************************
	 * toggleSystemTray
	 */
	private void toggleSystemTray(View v)
	{
		CompoundButton cb = v.findViewById(ViewIds.chk);
		boolean isChecked = !cb.isChecked();
		notificationsRow.setSystemTrayEnabled( isChecked);

		alarm.systemTray = isChecked;
	}


	/**************************************************************************
	 * saveState
	 * @param outState
	 */
	private void saveState(Bundle outState)
	{
		// `enabled` is written as 1 or 0, matching how `restoreState` reads it back.
		outState.putInt("mId", alarm.id);
		outState.putInt("mEnabled", (alarm.enabled ? 1 : 0));
		outState.putInt("mTriggerLevel", alarm.triggerLevel);
		outState.putBoolean("mOverrideSilent", alarm.overrideSilent);
		outState.putInt("mOverrideVolume", alarm.overrideVolume);
		outState.putInt("mSoundType", alarm.soundType);
		outState.putString("mSoundDisplayName", alarm.soundDisplayName);
		outState.putString("mSoundPath", alarm.soundPath);
		outState.putString("mVibrateId", alarm.vibrateId);
		outState.putInt("mVibrateOnSound", alarm.vibrateOnSound);
		outState.putBoolean("mOverrideNotifications", alarm.overrideNotifications);
		outState.putBoolean("mSystemTrayNotifications", alarm.systemTray);
		outState.putBoolean("mPopupNotifications", alarm.popup);
		outState.putBoolean("mAccessory", alarm.accessory);
	}


	/**************************************************************************
	 * showLevelDialog
	 */
	@SuppressLint("CommitTransaction")
	private void showLevelDialog()
	{
		// Any open dialog is closed first. The current level goes in the "level" argument, and the
		// tag "batteryDialog" lets `onActivityCreated` find and re-attach the dialog. `show(ft,
		// tag)` commits the transaction itself. If showing throws, the error is logged and
		// `activeDialog` still refers to the unshown dialog.
		dismissDialog();
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		activeDialog = LevelDialog.newInstance(levelCallback);
		try
		{
			Bundle args = new Bundle();
			args.putInt("level", alarm.triggerLevel);
			activeDialog.setArguments(args);
			activeDialog.show(ft, "batteryDialog");
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * Same pattern as the level dialog, with the volume in the "volume" argument and the tag
	 * "volume_tag" that `restoreState` searches for.
	 */
	@SuppressLint("CommitTransaction")
	private void showVolumeDialog(int volume, VolumeDialog.VolumeListener vuAlertVolumeCallback) {
		dismissDialog();
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		activeDialog = VolumeDialog.newInstance(vuAlertVolumeCallback);
		try
		{
			Bundle args = new Bundle();
			args.putInt("volume", volume);
			activeDialog.setArguments(args);
			activeDialog.show(ft, "volume_tag");
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}



	//----------------------------------------------------------------------------------------------
	// METHOD OVERRIDES
	//----------------------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		// Open dialogs are dismissed before the alert is written to the bundle, so the bundle
		// holds whatever edits the dialogs had already applied.
		cleanup();
		saveState(outState);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id)
	{
		// Dispatches on the clicked row's view id set in the add methods; the header spacer is
		// added as non-selectable, so it does not land here. An unknown id reaches
		// `Assert.fail()`, which throws.
		super.onListItemClick(l, v, position, id);
		int viewId = v.getId();
		if (viewId == ViewIds.enabled) {
			toggleEnabled(v);
		} else if (viewId == ViewIds.override_silent) {
			toggleOverrideSilent();
		} else if (viewId == ViewIds.override_volume) {
			onOverrideVolumeClick();
		} else if (viewId == ViewIds.sound) {
			// Request code 2 here must match the case in `onActivityResult`. The chooser receives
			// the current sound, silent and vibrate settings, an empty id, alert type 2 and an
			// offer to override silent.
			Bundle args = new Bundle();
			args.putString("id", "");
			args.putInt("alert_type", 2);
			args.putString("name", alarm.soundDisplayName);
			args.putInt("type", alarm.soundType);
			args.putString("path", alarm.soundPath);
			args.putBoolean("override_silent", alarm.overrideSilent);
			args.putInt("override_volume", alarm.overrideVolume);
			args.putBoolean("offer_override_silent", true);
			args.putString("vibrate_id", alarm.vibrateId);
			args.putInt("vibrate_on_sound", alarm.vibrateOnSound);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(Objects.requireNonNull(getActivity()), ChooseSoundActivity.class));
			intent.putExtras(args);
			startActivityForResult(intent, 2);
		} else if (viewId == ViewIds.trigger_level) {
			showLevelDialog();
		} else if (viewId == ViewIds.override_notifications) {
			toggleNotifications(v);
		} else if (viewId == ViewIds.popup_notifications) {
			togglePopup(v);
		} else if (viewId == ViewIds.system_tray_notifications) {
			toggleSystemTray(v);
		} else if (viewId == ViewIds.accessory) {
			toggleAccessory(v);
		} else {
			Assert.fail();
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Picks one of three paths: recreation restores from the bundle, an existing id starts the
		// loader, and a new alert uses defaults. The first and last build the UI at once; the
		// loader path builds it in `onLoadFinished`.
		super.onActivityCreated(savedInstanceState);

		// Set up UI...
		AppCompatActivity activity = (AppCompatActivity) Objects.requireNonNull(getActivity());
		ActionBar bar = activity.getSupportActionBar();
		bar.setTitle(StringResources.edit_battery_alert);

		ListView lv = getListView();
		lv.setSelector(android.R.color.transparent);
		// Header spacer is passed with `isSelectable` false, so clicks on it are not delivered as
		// item clicks.
		lv.addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);


		// Populate if alert exists...
		if (savedInstanceState == null)
		{
			// Only -1 counts as new; arguments without an "id" key give 0 in `onCreate`, which
			// takes the loader path.
			if (alarm.id != -1)
			{
				// Alert already exists
				LoaderManager.getInstance(getActivity()).initLoader(LOADER_ID, null, this);
			}
			else
			{
				// New alert...
				setDefaults();
				buildUi();
				getListView().setAdapter(adapter);
			}
		}
		else
		{
			// Restore the app state...
			restoreState(savedInstanceState);
			buildUi();
			getListView().setAdapter(adapter);

		}

		// Re-attach this to any active dialogs...
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("batteryDialog");
		// Re-attaches a level dialog left over from before recreation so its selection reaches
		// this instance.
		if (fragment != null)
		{
			activeDialog = ((DialogFragment) fragment);
			((LevelDialog) activeDialog).setListener(levelCallback);
		}
	}



	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
	{
		// Build the UI if this is the first run.
		Log.i(TAG, "onCreateLoader");
		// Only the first delivery fills `alarm` and builds the list; later deliveries only replace
		// the stored cursor, so edits in progress are not overwritten.
		if (cursor == null)
		{
			loadFromCursor(data);
			buildUi();
			setListAdapter(adapter);
		}
		cursor = data;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// Fills `alarm` from the chooser's extras and then updates the sound row's icon and
			// text. With no intent, it logs and leaves `alarm` unchanged.
			case 2 -> {
				if (data == null)
				{
					Log.e(TAG, "data null");
					break;
				}
				// Silent override and volume keep their current values when the extras are absent.
				// A missing type gives -1, a missing vibrate flag gives 1, and missing strings
				// give null.
				alarm.overrideSilent = data.getBooleanExtra("override_silent", alarm.overrideSilent);
				alarm.overrideVolume = data.getIntExtra("override_volume", alarm.overrideVolume);
				alarm.soundType = data.getIntExtra("type", -1);
				alarm.soundDisplayName = data.getStringExtra("name");
				alarm.soundPath = data.getStringExtra("path");
				alarm.vibrateId = data.getStringExtra("vibrate_id");
				alarm.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1);
				// Get the icon for the chosen sound type.
				int icon = ProviderUris.ListIconMapper.iconFor(alarm.soundType, alarm.overrideSilent);
				// Icon depends on both the sound type and the silent override, so it is set only
				// after both have been updated.
				View row = adapter.findRow(ViewIds.sound);
				((ImageView) row.findViewById(ViewIds.img_icon)).setImageResource(icon);
				((TextView) row.findViewById(ViewIds.txt2)).setText(alarm.soundDisplayName);
			}
			// Any request code other than 2 is only logged.
			default -> Log.w(TAG, "Unrecognised request code: " + requestCode);
		}

	}


	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.i(TAG, "onCreateLoader");
		// Queries every column of the battery alert rows whose `_id` equals `alarm.id`.
		return new CursorLoader(
				Objects.requireNonNull(getActivity()),
				ProviderUris.batteryAlertUri,
				null,
				"_id=?",
				new String[]{Integer.toString(alarm.id)},
				null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Preferences are fetched before `super.onCreate`; the UI build paths read the audio
		// stream from them.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the id stays -1 (new alert); with arguments but no "id" key, `getInt`
		// gives 0.
		if (args != null)
			alarm.id = args.getInt("id");

		// Use the custom menu...
		setHasOptionsMenu(true);

	}


	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		// The inflated menu supplies the save item handled in `onOptionsItemSelected`.
		inflater.inflate(MenuIds.fragment_battery_edit, menu);
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView()");
		// Inflates the list layout with no parent, as the content view for this list fragment.
		return inflater.inflate(LayoutIds.list, null);
	}


	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader)
	{
		// Only logs; the stored cursor reference is kept.
		Log.d(TAG, "onLoaderReset");
	}


	@Override
	public void onDestroy()
	{
		// Closes any open dialog before the fragment is destroyed.
		cleanup();
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		int id = item.getItemId();

		// Home closes without saving, while save writes the alert and also finishes the activity.
		if (id == android.R.id.home)
		{
			closeScreen();
			return true;
		}
		else if (id == ViewIds.menu_save)
		{
			saveAlarm();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Leaves the inflated menu as is.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	/**
	 * Plain field holder for one alert; the enclosing fragment reads and writes its private fields
	 * directly.
	 */
	private class BatteryAlarmState {
		private boolean enabled;
		private int id;
		private int triggerLevel;
		private boolean overrideSilent;
		private int overrideVolume;
		private int soundType;
		private String soundDisplayName;
		private String soundPath;
		private String vibrateId;
		private int vibrateOnSound;
		private boolean overrideNotifications;
		private boolean systemTray;
		private boolean popup;
		private boolean accessory;

		/**
		 * Only `enabled` and `id` are set; -1 marks an alert not yet in the provider, and all
		 * other fields keep Java defaults until loaded.
		 */
		public BatteryAlarmState() {
			enabled = true;
			id = -1;
		}
	}
}
