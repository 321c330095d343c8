/*
 * Builds and runs a settings screen for the selected wearable accessory as one list, whose rows
 * and sub-adapters rebuildRows assembles from the device's capability flags and from values in the
 * default SharedPreferences. Rows that react to clicks are given a view id, and onListItemClick
 * dispatches on that id to toggles, text and slider dialogs, command pickers or external
 * activities. Each handler writes its preference and rewrites the row's preview text in place.
 * Dialog listeners are held in fields so restoreDialogListeners can reattach them to dialog
 * fragments found after recreation, and the dialog field tracks the one most recently shown.
 * Vibration tone names arrive through cursor loaders, and results from EditorActivity,
 * ChooseVibrationActivity and the image picker return through onActivityResult, keyed by request
 * code.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.commonsware.cwac.richedit.RichEditText;
import com.pelvofen.mailapplib.DeviceFeatures;
import app.backup.FeatureFlags;
import app.backup.LicenseChecker;
import app.backup.MailActions;
import app.backup.LayoutIds;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.backup.ViewIds;
import app.drawable.DrawableIds;
import app.drawable.StringResources;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;
import app.backup.NotificationUtils;
import app.notification.ActionMapper;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import c.e.a.adapters.AnimatedListAdapter;
import app.ui.dialog.AccessoryDialog;
import app.ui.dialog.BackgroundDialog;
import app.ui.dialog.CommandDialog;
import app.ui.dialog.CommandDialog2;
import app.ui.dialog.VibrationDialog;
import app.ui.dialog.RepeatCountDialog;
import app.ui.dialog.SliderDialog;
import app.ui.dialog.TextEditDialog;
import app.logging.Logger;
import app.provider.ProviderUris;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.pelvofen.mailapplib.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import junit.framework.Assert;

/**
 * Implements LoaderCallbacks so the fragment itself receives the cursors for the success, failure,
 * accessory and accessory-vibrate lookups; onCreateLoader and onLoadFinished tell them apart only
 * by loader id.
 */
public class ConfigureAccessoriesFragment extends ListFragment
      implements LoaderManager.LoaderCallbacks<Cursor>
{
   private final static String TAG = ConfigureAccessoriesFragment.class.getName();

   /**
    * Index into ProviderUris.WearableDevices.DEVICES and the switch value for device-specific
    * rows. It is set in onCreate and replaced when AccessoryListener receives a new choice. It
    * must stay a valid index, because rebuildRows, addCommand, removeCommand and
    * showCommandNotesDialog all index the array with it.
    */
   private int accessoryType;
   /**
    * Static, so it is shared by all instances of this fragment and reassigned in each onCreate;
    * the handlers and the inner adapters all read and write settings through it.
    */
   private static SharedPreferences prefs;
   /**
    * Merge adapter holding the rows in display order. rebuildRows only appends to it, so callers
    * that need a fresh list assign a new OptionRowAdapter before rebuilding.
    */
   private OptionRowAdapter listAdapter = new OptionRowAdapter();
   /**
    * Guard that turns rebuildRows into a no-op once rows exist; addCommand, removeCommand and
    * onAccessorySelected clear it together with replacing listAdapter.
    */
   private boolean rowsBuilt;
   private boolean showCurrentAccessory = false;
   /**
    * Kept from onCreate so onActivityCreated can tell a recreation (non-null bundle) from a first
    * start and reattach dialog listeners only in the first case.
    */
   private Bundle savedState;
   /**
    * The dialog fragment most recently shown or restored. dismissDialogs closes it, and each
    * listener sets it back to null after dismissing.
    */
   private DialogFragment dialog;
   /**
    * Loader ids are offsets from class hash codes, giving four distinct ids within the activity's
    * LoaderManager; onCreateLoader and onLoadFinished branch on these values.
    */
   private final static int successLoaderId = ConfigureAccessoriesFragment.class.hashCode();
   private final static int failureLoaderId = ConfigureAccessoriesFragment.class.hashCode() + 1;
   private final static int accessoryLoaderId = PopupSettingsFragment.class.hashCode() + 2;
   private final static int accessoryVibrateLoaderId = PopupSettingsFragment.class.hashCode() + 3;
   /**
    * Latest cursors delivered by the loaders, positioned on their first row.
    * CommandNotificationAdapter reads the success and failure tone names from them, and
    * openVibrationChooser reads accessoryCursor.
    */
   private Cursor successCursor;
   private Cursor failureCursor;
   private Cursor accessoryCursor;
   private Cursor accessoryVibrateCursor;
   /**
    * Vibrate row ids used as the _id query argument of the success and failure loaders. onCreate
    * overwrites these defaults from accessory_send_success and accessory_send_failure, and
    * onActivityResult sets them to "-1" when vibration is switched off in the chooser.
    */
   private String successVibrateId = "2";
   private String failureVibrateId = "4";
   /**
    * Read from the accessoryVibrateId column when the accessory loader finishes; onCreateLoader
    * passes it as the _id for the accessory-vibrate query.
    */
   private int accessoryVibrateId;
   /**
    * Row views held so handlers can flip a check box or rewrite a preview without searching the
    * list. Each is assigned when its row is built; rows produced by inner adapters are reassigned
    * on every getView call, so these fields follow the newest view.
    */
   private View commandOnDismissView;
   /**
    * Sub-adapters that expand or collapse a group of rows beneath a parent row.
    * notificationAdapter is created only in addBodyRows for accessory types other than 3 and 7,
    * and stays null otherwise.
    */
   private NotificationOptionsAdapter notificationAdapter;
   private BodyOptionsAdapter bodyAdapter;
   private CommandNotificationAdapter commandNotificationAdapter;
   private View pebbleVibrationView;
   private View backgroundImageView;
   private View stackCommandsView;
   private View notificationSizeView;
   private View bodyNView;
   private View vibrateCyclesView;
   private View vibrateLengthView;
   private View vibratePauseView;
   private View vibrateOnCommandView;
   private View showContactPhotoView;
   private View splitLongEmailsView;
   /**
    * Two-row name and text adapters for the five canned replies. They are created only in the
    * image-support branch of rebuildRows, so for other devices they are null and onActivityResult
    * edits the inline reply rows instead.
    */
   private CannedReply1Adapter cannedReplyAdapter1;
   private CannedReply2Adapter cannedReplyAdapter2;
   private CannedReply3Adapter cannedReplyAdapter3;
   private CannedReply4Adapter cannedReplyAdapter4;
   private CannedReply5Adapter cannedReplyAdapter5;
   private View vibrationView;
   private View delayView;
   private View toView;
   private View ccView;
   private View bodyView;
   /**
    * Captured in onPrepareOptionsMenu so AccessoryListener can show or hide the add and remove
    * command items after a new accessory is picked.
    */
   private Menu optionsMenu;
   /**
    * Info dialog opened by showCommandNotesDialog; dismissDialogs closes it together with the
    * tracked dialog fragment.
    */
   private AlertDialog alertDialog;

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // 128 is the code BackgroundDialogListener passes to requestPermissions. The first canned
      // reply editor also uses 128, but as an activity request code, which is delivered to
      // onActivityResult instead of here.
      if (requestCode == 128)
         onPermissionResult(grantResults);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      // Rows are matched by the id set on their view when they were built, so a clickable row
      // without a known id reaches Assert.fail, which throws AssertionFailedError. Canned reply
      // text rows forward the click to their edit box, whose listener opens EditorActivity.
      long viewId = v.getId();
      if (viewId == ViewIds.accessory)
         onAccessoryClicked();
      else if (viewId == ViewIds.clear_alerts)
         onClearAlertsClicked();
      else if (viewId == ViewIds.command_notes)
         showCommandNotesDialog();
      else if (viewId == ViewIds.command_on_dismiss)
         onCommandOnDismissClicked();
      else if (viewId == ViewIds.command_1)
         showCommand1Dialog();
      else if (viewId == ViewIds.command_2)
         showCommand2Dialog();
      else if (viewId == ViewIds.command_3)
         showCommand3Dialog();
      else if (viewId == ViewIds.command_4)
         showCommand4Dialog();
      else if (viewId == ViewIds.command_5)
         showCommand5Dialog();
      else if (viewId == ViewIds.delay)
         onDelayClicked();
      else if (viewId == ViewIds.vibrate)
         openVibrationChooser();
      else if (viewId == ViewIds.to)
         toggleTo();
      else if (viewId == ViewIds.cc)
         toggleCc();
      else if (viewId == ViewIds.body)
         toggleBody();
      else if (viewId == ViewIds.body_n)
         showBodyNDialog();
      else if (viewId == ViewIds.show_contact_photo)
         toggleShowContactPhoto();
      else if (viewId == ViewIds.background_image)
         onBackgroundClicked();
      else if (viewId == ViewIds.split_long_emails)
         toggleSplitLongEmails();
      else if (viewId == ViewIds.max_notifications)
         showMaxNotificationsDialog();
      else if (viewId == ViewIds.notification_size)
         showNotificationSizeDialog();
      else if (viewId == ViewIds.notification_reverse)
         toggleNotificationReverse(v);
      else if (viewId == ViewIds.notification_annotate)
         toggleNotificationAnnotate(v);
      else if (viewId == ViewIds.vibrate_on)
         showVibrateLengthDialog();
      else if (viewId == ViewIds.vibrate_pause)
         showPauseDialog();
      else if (viewId == ViewIds.pebble_vibration_pattern)
         onPebbleVibrationClicked();
      else if (viewId == ViewIds.confirmation_notification)
         toggleConfirmationNotification(v);
      else if (viewId == ViewIds.vibrate_repeat_count)
         showRepeatCountDialog();
      else if (viewId == ViewIds.canned_reply_name1)
         showCannedReply1Dialog();
      else if (viewId == ViewIds.canned_reply_name2)
         showCannedReply2Dialog();
      else if (viewId == ViewIds.canned_reply_name3)
         showCannedReply3Dialog();
      else if (viewId == ViewIds.canned_reply_name4)
         showCannedReply4Dialog();
      else if (viewId == ViewIds.canned_reply_name5)
         showCannedReply5Dialog();
      else if (viewId == ViewIds.vibrate_on_command)
         toggleVibrateOnCommand();
      else if (viewId == ViewIds.command_success)
         showSendSuccessVibrate();
      else if (viewId == ViewIds.command_failure)
         showSendFailureVibrate();
      else if (viewId == ViewIds.stack_commands)
         toggleStackCommands();
      else if (viewId == ViewIds.canned_reply1 || viewId == ViewIds.canned_reply2
            || viewId == ViewIds.canned_reply3 || viewId == ViewIds.canned_reply4
            || viewId == ViewIds.canned_reply5)
         v.findViewById(ViewIds.edt).performClick();
      else
         Assert.fail();
   }

   /**
    * Appends all rows for the current accessory to listAdapter, with spacer rows between sections,
    * and installs it as the list adapter. Which sections appear depends on
    * DEVICES[accessoryType].capabilities, FeatureFlags and DeviceFeatures. It must run before
    * restoreDialogListeners, because it creates the five CommandListener instances that method
    * reattaches to restored command dialogs.
    */
   private void rebuildRows()
   {
      if (rowsBuilt)
         return;
      rowsBuilt = true;
      // An accessoryType outside the bounds of DEVICES throws ArrayIndexOutOfBoundsException here.
      ProviderUris.WearableDevices.WearableDevice device = ProviderUris.WearableDevices.DEVICES[accessoryType];
      listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
      // The accessory picker row appears only when the show_current_accessory argument was true
      // and the feature flag is on.
      if (showCurrentAccessory && FeatureFlags.showAccessory)
      {
         addAccessoryRow();
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
      }

      if (device.capabilities.supportsText)
      {
         addClearAlertsRow();
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
      }

      if (FeatureFlags.showDelay)
      {
         addDelayRow();
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
      }

      // With simpleVibration a single row opens the vibration chooser; otherwise devices that
      // vibrate get either the pattern row (type 3) or the length, pause and cycle rows.
      if (DeviceFeatures.simpleVibration)
         addVibrationRow();
      else if (device.capabilities.supportsVibrate)
      {
         addVibrationRows();
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
      }
      listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));

      addRecipientRows();

      if (device.capabilities.stripHtml)
      {
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
         listAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.background_options), false);
         addBackgroundRows();
      }

      // Devices that support images get the watch command section. Each command row gets a private
      // two-row canned reply adapter and a ten-row adapter that lists all five replies, and
      // addCommandRow decides which of them is expanded.
      if (device.capabilities.supportsImages)
      {
         // Example: with no stored value and a device maxLines of 3, numCommands is 3, so the
         // checks below add rows for commands 1 to 3 and skip 4 and 5.
         int numCommands = prefs.getInt("accessory_num_commands", device.capabilities.maxLines);

         cannedReplyAdapter1 = new CannedReply1Adapter(getActivity(), new ArrayList<Integer>(2));
         cannedReplyAdapter2 = new CannedReply2Adapter(getActivity(), new ArrayList<Integer>(2));
         cannedReplyAdapter3 = new CannedReply3Adapter(getActivity(), new ArrayList<Integer>(2));
         cannedReplyAdapter4 = new CannedReply4Adapter(getActivity(), new ArrayList<Integer>(2));
         cannedReplyAdapter5 = new CannedReply5Adapter(getActivity(), new ArrayList<Integer>(2));
         AnimatedListAdapter<Integer> command1ListAdapter = new CannedReplyAdapter(getActivity(), new ArrayList<Integer>(10));
         AnimatedListAdapter<Integer> command2ListAdapter = new CannedReplyAdapter(getActivity(), new ArrayList<Integer>(10));
         AnimatedListAdapter<Integer> command3ListAdapter = new CannedReplyAdapter(getActivity(), new ArrayList<Integer>(10));
         AnimatedListAdapter<Integer> command4ListAdapter = new CannedReplyAdapter(getActivity(), new ArrayList<Integer>(10));
         AnimatedListAdapter<Integer> command5ListAdapter = new CannedReplyAdapter(getActivity(), new ArrayList<Integer>(10));
         // The listeners are recreated with the adapters on each rebuild, so a command dialog
         // updates the adapters that belong to the current listAdapter rather than ones from an
         // earlier build.
         command1Listener = new CommandListener(ViewIds.command_1, "command1", cannedReplyAdapter1, command1ListAdapter);
         command2Listener = new CommandListener(ViewIds.command_2, "command2", cannedReplyAdapter2, command2ListAdapter);
         command3Listener = new CommandListener(ViewIds.command_3, "command3", cannedReplyAdapter3, command3ListAdapter);
         command4Listener = new CommandListener(ViewIds.command_4, "command4", cannedReplyAdapter4, command4ListAdapter);
         command5Listener = new CommandListener(ViewIds.command_5, "command5", cannedReplyAdapter5, command5ListAdapter);

         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
         listAdapter.addView(MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.watch_commands), false);

         if (FeatureFlags.showCommandNotes)
            addCommandNotesRow();
         addCommandOnDismissRow();

         // Each slot has its own default command (0, 9, 2, 3 and 6 for slots 1 to 5), used while
         // that slot's preference key is absent.
         if (numCommands >= 1)
         {
            listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            addCommandRow(cannedReplyAdapter1, command1ListAdapter, "command1", 0,
                  StringResources.command_1, ViewIds.command_1);
         }

         if (numCommands >= 2)
         {
            listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            addCommandRow(cannedReplyAdapter2, command2ListAdapter, "command2", 9,
                  StringResources.command_2, ViewIds.command_2);
         }

         if (numCommands >= 3)
         {
            listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            addCommandRow(cannedReplyAdapter3, command3ListAdapter, "command3", 2,
                  StringResources.command_3, ViewIds.command_3);
         }

         if (numCommands >= 4)
         {
            listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            addCommandRow(cannedReplyAdapter4, command4ListAdapter, "command4", 3,
                  StringResources.command_4, ViewIds.command_4);
         }

         if (numCommands >= 5)
         {
            listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
            addCommandRow(cannedReplyAdapter5, command5ListAdapter, "command5", 6,
                  StringResources.command_5, ViewIds.command_5);
         }
         // The device's instructions text closes the command section as a non-clickable footer.
         int footer = device.instructionsRes;
         listAdapter.addView(MailActions.RowViews.inflateFooterRow(getActivity(), footer), false);
      }
      else if (accessoryType == 3)
      {
         // Without image support, type 3 shows the first two canned replies inline. Request codes
         // 128 and 129 route the edited text back to accessory_action1_data and
         // accessory_action2_data in onActivityResult.
         View cannedReply1View = createCannedReplyRow(ViewIds.canned_reply1, "accessory_action1_data", 128);
         listAdapter.addView(cannedReply1View);
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
         View cannedReply2View = createCannedReplyRow(ViewIds.canned_reply2, "accessory_action2_data", 129);
         listAdapter.addView(cannedReply2View);

      }
      listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));

      // Tile support adds the vibrate-on-command toggle with its success and failure rows; LED
      // support adds the confirmation notification toggle.
      if (device.capabilities.supportsTiles)
         addVibrateOnCommandRow();
      if (device.capabilities.supportsLed)
      {
         listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
         addConfirmationNotificationRow();
      }

      listAdapter.addView(MailActions.RowViews.inflateSpaceRow(Objects.requireNonNull(getActivity())));

      setListAdapter(listAdapter);
   }

   /**
    * Adds the clear alerts row. Clicking it goes to onClearAlertsClicked, which acts only for
    * accessory types 0 and 1.
    */
   private void addClearAlertsRow()
   {
      MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.email);
      View v = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.clear_alerts, StringResources.hint_clear_alerts);
      v.setId(ViewIds.clear_alerts);
      listAdapter.addView(v, true);
   }

   private void addCommandNotesRow()
   {
      MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.command_notes);
      View v = MailActions.RowViews.inflateTextRowWithHint(getActivity(), StringResources.command_notes,
            StringResources.hint_command_notes);
      v.setId(ViewIds.command_notes);
      listAdapter.addView(v, true);
   }

   /**
    * Row for the command run on dismiss, stored under commandOnDismiss with -1 when unset. After
    * inflation the preview text is replaced with the label of the stored command, and
    * CommandOnDismissListener later rewrites the same view through commandOnDismissView.
    */
   private void addCommandOnDismissRow()
   {
      int command = prefs.getInt("commandOnDismiss", -1);
      String header = getString(StringResources.all);
      String preview = getString(ActionMapper.getCommandLabel(command));
      commandOnDismissView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
            StringResources.command_on_dismiss, header, StringResources.hint_command_on_dismiss);
      commandOnDismissView.setId(ViewIds.command_on_dismiss);
      listAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);
      listAdapter.addView(commandOnDismissView, true);
      TextView txt = (TextView) commandOnDismissView.findViewById(ViewIds.txt_preview);
      txt.setText(preview);
   }

   /**
    * Builds one command row showing the slot label and the stored command's label, hint and menu
    * icon, then appends both reply adapters right after it so their rows expand beneath that
    * command. Both adapters start empty unless the stored command is 2.
    */
   private void addCommandRow(AnimatedListAdapter<Integer> commandImagesAdapter,
                              AnimatedListAdapter<Integer> previewCommandImagesAdapter,
                              String preferenceKey, int defaultValue, int labelKey, int viewId)
   {
      // preferenceKey is command1 to command5; defaultValue is used only while that key has never
      // been written.
      int command = prefs.getInt(preferenceKey, defaultValue);
      String preview = getString(ActionMapper.getCommandLabel(command));
      int hint = ActionMapper.getHintCommand(command);

      int icon = ActionMapper.getMenuIcon(command);
      LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
      // Inflating against the list view with attachToRoot false gives the row the list's layout
      // parameters without adding it to the list; listAdapter owns its placement.
      View rowView = inflater.inflate(LayoutIds.row_text_preview_icon, getListView(), false);

      TextView txt = (TextView) rowView.findViewById(ViewIds.txt);
      txt.setText(labelKey);
      TextView txtPreview = (TextView) rowView.findViewById(ViewIds.txt_preview);
      txtPreview.setText(preview);
      TextView txtHint = (TextView) rowView.findViewById(ViewIds.txt_hint);
      txtHint.setVisibility(View.VISIBLE);
      txtHint.setText(hint);
      ImageView imageView = (ImageView) rowView.findViewById(ViewIds.img_icon);
      imageView.setBackgroundResource(DrawableIds.bg_image);
      imageView.setImageResource(icon);
      imageView.setVisibility(View.VISIBLE);
      rowView.setId(viewId);
      listAdapter.addView(rowView, true);
      listAdapter.addAdapter(commandImagesAdapter);
      listAdapter.addAdapter(previewCommandImagesAdapter);
      // command 2 shows the canned reply rows; Android Wear (7) uses the full preview list
      if (command == 2)
      {
         if (accessoryType != 7)
            commandImagesAdapter.setItems(true, false);
         else
            previewCommandImagesAdapter.setItems(true, false);
      }
      else
         commandImagesAdapter.setItems(false, false);
   }

   /**
    * Creates the name row of a canned reply. The caller decides where the returned view is shown.
    */
   private View createCannedReplyNameRow(String preferenceKey, String defaultReplyNameValue, int viewId)
   {
      // The stored name wins; defaultReplyNameValue, the localized default name for this reply, is
      // shown until the user saves one through the name dialog.
      String replyName = prefs.getString(preferenceKey, defaultReplyNameValue);
      View v = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.reply_name,
            replyName, StringResources.hint_reply_name);
      v.setId(viewId);

      return v;
   }

   /**
    * Row showing the current accessory's icon and name, looked up by accessoryType; its id routes
    * clicks to the AccessoryDialog.
    */
   private void addAccessoryRow()
   {
      int deviceNameId = ProviderUris.WearableDevices.DeviceResources.getDeviceName(accessoryType);

      View v = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(LayoutIds.row_icon_text3, null);
      v.setId(ViewIds.accessory);
      ImageView midImage = (ImageView) v.findViewById(ViewIds.img_icon);
      int image = ProviderUris.WearableDevices.DeviceResources.getDeviceIcon(accessoryType);
      midImage.setImageResource(image);
      TextView txt = (TextView) v.findViewById(ViewIds.txt1);
      txt.setText(StringResources.accessory);
      txt = (TextView) v.findViewById(ViewIds.txt2);
      txt.setText(deviceNameId);

      MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.email);
      listAdapter.addView(v, true);
   }

   private void addDelayRow()
   {
      // delay is stored in milliseconds and integer division drops the fraction: 2500 shows as 2
      // seconds, and anything below 1000, including the default 0, shows "None".
      int delayInSeconds = prefs.getInt("delay", 0) / 1000;
      String delayPreview;
      if (delayInSeconds <= 0)
         delayPreview = "None";
      else
         delayPreview = getResources().getQuantityString(PluralIds.secs, delayInSeconds, delayInSeconds);
      delayView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.delay,
            delayPreview, StringResources.hint_delay);
      delayView.setId(ViewIds.delay);

      listAdapter.addView(delayView, true);
   }

   /**
    * Type 3 gets a single pattern row; other vibrating devices get separate length, pause and
    * cycle rows.
    */
   private void addVibrationRows()
   {
      if (accessoryType == 3)
         addPebbleVibrationRow();
      else
      {
         addVibrateLengthRow();
         addPauseRow();
         addCyclesRow();
      }
   }

   /**
    * The preview starts empty; onLoadFinished fills it with the tone name or "none" once the
    * accessory-vibrate loader delivers its row.
    */
   private void addVibrationRow()
   {
      vibrationView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.vibration,
            "", StringResources.hint_vibration);
      vibrationView.setId(ViewIds.vibrate);
      listAdapter.addView(vibrationView, true);
   }

   private void addVibrateOnCommandRow()
   {
      // Defaults to on. When on, commandNotificationAdapter is filled without animation so the
      // success and failure rows appear at once under the toggle.
      boolean vibrateOnSend = prefs.getBoolean("accessory_vibrate_on_send", true);
      vibrateOnCommandView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.vibrate_on_command,
            StringResources.hint_vibrate_on_command);
      CompoundButton cb = (CompoundButton) vibrateOnCommandView.findViewById(ViewIds.chk);
      cb.setChecked(vibrateOnSend);
      vibrateOnCommandView.setId(ViewIds.vibrate_on_command);
      listAdapter.addView(vibrateOnCommandView, true);
      commandNotificationAdapter = new CommandNotificationAdapter(getActivity(), new ArrayList<Integer>(2));
      if (vibrateOnSend)
         commandNotificationAdapter.setCommandItems(true, false);
      listAdapter.addAdapter(commandNotificationAdapter);
   }

   private void addPauseRow()
   {
      // pause is stored in milliseconds; the default 500 becomes 0.5 and is formatted with
      // format_secs.
      int pausePreviewVal = prefs.getInt("pause", 500);
      String pausePreview = String.format(getString(StringResources.format_secs), pausePreviewVal / 1000.f);
      vibratePauseView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.vibrate_pause,
            pausePreview, StringResources.hint_vibrate_pause);

      vibratePauseView.setId(ViewIds.vibrate_pause);
      listAdapter.addView(vibratePauseView, true);
   }

   private void addVibrateLengthRow()
   {
      int vibrateLength = prefs.getInt("vibrate", 500);
      float lengthPt;
      lengthPt = vibrateLength / 1000.f;
      // Quantity 2 always selects the plural form, since a float such as 0.5 cannot pick a plural
      // category; with the default 500 ms the argument is 0.5.
      String vibrateLengthStr = getResources().getQuantityString(PluralIds.secs_float, 2, lengthPt);

      vibrateLengthView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.vibrate_length,
            vibrateLengthStr, StringResources.hint_vibrate_length);
      vibrateLengthView.setId(ViewIds.vibrate_on);
      listAdapter.addView(vibrateLengthView, true);
   }

   private void addPebbleVibrationRow()
   {
      // Stored pattern index, 0 by default; NotificationUtils.getLengthLabelRes maps it to the
      // label shown as the preview, the same lookup PebbleVibrationListener uses.
      int pattern = prefs.getInt("accessory_pebble_vibration_pattern", 0);
      int patternName = NotificationUtils.getLengthLabelRes(pattern);

      pebbleVibrationView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
            StringResources.vibration_pattern, getString(patternName), StringResources.hint_vibration_pattern);
      pebbleVibrationView.setId(ViewIds.pebble_vibration_pattern);
      listAdapter.addView(pebbleVibrationView, true);
   }

   private void addCyclesRow()
   {
      // cycles defaults to 3; -1 is shown as the infinite string instead of a number, matching
      // RepeatCountListener.
      int repeatCount = prefs.getInt("cycles", 3);
      String repeatCountStr = repeatCount + "";
      if (repeatCount == -1)
         repeatCountStr = getString(StringResources.infinite);

      vibrateCyclesView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.vibrate_cycles,
            repeatCountStr, StringResources.hint_vibrate_cycles);
      vibrateCyclesView.setId(ViewIds.vibrate_repeat_count);
      listAdapter.addView(vibrateCyclesView, true);
   }

   /**
    * Recipient toggles are added in the order to, cc, body; the body toggle also appends the
    * sub-adapters that belong under it.
    */
   private void addRecipientRows()
   {
      MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.email);

      addToRow();
      addCcRow();
      addBodyRows();
   }

   private void addToRow()
   {
      toView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.include_to,
            StringResources.hint_include_to);
      toView.setId(ViewIds.to);
      // Both to and cc default to off when never stored.
      boolean include = prefs.getBoolean("to", false);
      CompoundButton cb = (CompoundButton) toView.findViewById(ViewIds.chk);
      cb.setChecked(include);

      listAdapter.addView(toView, true);
   }

   private void addCcRow()
   {
      ccView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.include_cc,
            StringResources.hint_include_cc);
      ccView.setId(ViewIds.cc);
      boolean include = prefs.getBoolean("cc", false);
      CompoundButton cb = (CompoundButton) ccView.findViewById(ViewIds.chk);
      cb.setChecked(include);

      listAdapter.addView(ccView, true);
   }

   /**
    * body defaults to true. The body toggle controls bodyAdapter (the character limit row, plus
    * the split row except for types 3 and 7) and, for other types, notificationAdapter, whose four
    * rows are shown only while both body and split_long_emails are on.
    */
   private void addBodyRows()
   {
      boolean include = true;
      include = prefs.getBoolean("body", include);
      bodyView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.include_body,
            StringResources.hint_include_body);
      bodyView.setId(ViewIds.body);
      CompoundButton cb = (CompoundButton) bodyView.findViewById(ViewIds.chk);
      cb.setChecked(prefs.getBoolean("body", include));

      listAdapter.addView(bodyView, true);

      // The list size is just an initial capacity; the rows actually shown are set by
      // setBodyItems.
      if (accessoryType != 3)
         bodyAdapter = new BodyOptionsAdapter(getActivity(), new ArrayList<Integer>(2));
      else
         bodyAdapter = new BodyOptionsAdapter(getActivity(), new ArrayList<Integer>(1));
      bodyAdapter.setBodyItems(include, false);
      listAdapter.addAdapter(bodyAdapter);

      if (accessoryType != 3 && accessoryType != 7)
      {
         boolean split = prefs.getBoolean("split_long_emails", false);
         notificationAdapter = new NotificationOptionsAdapter(getActivity(), new ArrayList<Integer>(2));
         bodyAdapter.setNotificationAdapter(notificationAdapter);
         // Example: body on and split off gives include && split = false, so the notification rows
         // start collapsed even though the body rows are shown.
         notificationAdapter.setNotificationItems(include && split, false);
         listAdapter.addAdapter(notificationAdapter);
      }
   }

   private void addBackgroundRows()
   {
      addShowContactPhotoRow();
      addBackgroundImageRow();
   }

   private void addShowContactPhotoRow()
   {
      showContactPhotoView = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.show_contact_photo,
            StringResources.hint_show_contact_photo);
      showContactPhotoView.setId(ViewIds.show_contact_photo);
      // show_contact_photo defaults to true when never stored.
      boolean showContactPhoto = prefs.getBoolean("show_contact_photo", true);
      CompoundButton cb = (CompoundButton) showContactPhotoView.findViewById(ViewIds.chk);
      cb.setChecked(showContactPhoto);

      listAdapter.addView(showContactPhotoView, true);
   }

   private void addBackgroundImageRow()
   {
      LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
      backgroundImageView = inflater.inflate(LayoutIds.row_text_image, null);
      backgroundImageView.setId(ViewIds.background_image);
      TextView txt = (TextView) backgroundImageView.findViewById(ViewIds.txt);
      txt.setText(StringResources.background_image);
      TextView txtHint = (TextView) backgroundImageView.findViewById(ViewIds.txt_hint);
      txtHint.setText(StringResources.hint_background_image);
      txtHint.setVisibility(View.VISIBLE);

      // An empty or missing background_image shows the no_image drawable; otherwise the stored
      // file path is decoded into a thumbnail.
      String backgroundImage = prefs.getString("background_image", "");
      ImageView imageView = (ImageView) backgroundImageView.findViewById(ViewIds.img_icon);
      imageView.setVisibility(View.VISIBLE);
      if (!TextUtils.isEmpty(backgroundImage))
      {
         // The target size is 256 divided by screen density, so density 2.0 gives 128 and density
         // 3.0 gives 85 after the int cast; the same value is used for width and height.
         int mWidth = 256;
         float scale = getActivity().getResources().getDisplayMetrics().density;
         int scaledWidth = (int) (mWidth / scale);
         Bitmap bitmap = ImageUtils.decodeScaled(backgroundImage, scaledWidth, scaledWidth);
         imageView.setImageBitmap(null);
         imageView.setImageBitmap(bitmap);
      }
      else
         imageView.setImageResource(DrawableIds.no_image);

      listAdapter.addView(backgroundImageView, true);
   }

   /**
    * Lowers accessory_num_commands by one and rebuilds the whole list so the last command row
    * disappears; when the count is already 0 nothing changes and no toast appears. rowsBuilt is
    * cleared and listAdapter replaced first, because rebuildRows returns early on a built list and
    * only appends.
    */
   private void removeCommand()
   {
      ProviderUris.WearableDevices.WearableDevice deviceTraits = ProviderUris.WearableDevices.DEVICES[accessoryType];
      int defaultLines = deviceTraits.capabilities.maxLines;
      int numCommands = prefs.getInt("accessory_num_commands", defaultLines);
      if (numCommands >= 1)
      {
         prefs.edit().putInt("accessory_num_commands", numCommands - 1).apply();
         rowsBuilt = false;
         listAdapter = new OptionRowAdapter();
         rebuildRows();
         getListView().setAdapter(listAdapter);
         Toaster.show(getActivity(), "Removed command", Toast.LENGTH_SHORT);
      }
   }

   /**
    * Builds a reply text row whose RichEditText shows the stored HTML reply converted by
    * MailActions.fromHtml. A tap opens EditorActivity with the stored text in the text extra, and
    * the edited text comes back to onActivityResult under requestCode, which selects the
    * preference to write.
    */
   private View createCannedReplyRow(int viewId, final String preferenceKey,
                                     final int requestCode)
   {
      LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
      final View bodyView = inflater.inflate(LayoutIds.row_body, null);
      bodyView.setId(viewId);
      TextView txt = (TextView) bodyView.findViewById(ViewIds.txt);
      txt.setText(StringResources.canned_reply);
      TextView txtHint = (TextView) bodyView.findViewById(ViewIds.txt_hint);
      txtHint.setText(StringResources.hint_canned_reply);

      RichEditText et = (RichEditText) bodyView.findViewById(ViewIds.edt);
      et.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The text is read from prefs at click time, not when the row was built, so the editor
            // opens with the newest saved value.
            String text = prefs.getString(preferenceKey, "");
            Bundle bundle = new Bundle();
            bundle.putString("text", text);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Objects.requireNonNull(getActivity()), EditorActivity.class));
            intent.putExtras(bundle);
            startActivityForResult(intent, requestCode);
         }
      });

      // Not focusable, so a tap goes to the click listener instead of starting inline editing with
      // the keyboard.
      et.setFocusable(false);
      et.setFocusableInTouchMode(false);
      et.setText(MailActions.fromHtml(prefs.getString(preferenceKey, "")));
      return bodyView;
   }

   /**
    * Flips the stored vibrate-on-send value and slides the success and failure rows in, or removes
    * them, to match the new state.
    */
   private void toggleVibrateOnCommand()
   {
      final CompoundButton cb = (CompoundButton) vibrateOnCommandView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("accessory_vibrate_on_send", checked).apply();
      commandNotificationAdapter.setCommandItems(checked, true);
      cb.setChecked(checked);
   }

   private void addConfirmationNotificationRow()
   {
      // confirmation_notification defaults to true when never stored.
      boolean confirmationNotification = prefs.getBoolean("confirmation_notification", true);

      View v = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.confirmation_notification,
            StringResources.hint_confirmation_notification);
      CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
      cb.setChecked(confirmationNotification);
      v.setId(ViewIds.confirmation_notification);

      listAdapter.addView(v, true);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(MenuIds.fragment_configure_accessories, menu);
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu)
   {
      super.onPrepareOptionsMenu(menu);
      optionsMenu = menu;
      // Reads current_accessory from prefs rather than the field, so when nothing is stored (-1)
      // the add and remove items stay hidden even though onCreate derived a type.
      int accessoryType = prefs.getInt("current_accessory", -1);
      if (accessoryType == 7)
         showCommandMenuItems(menu);
      else
         hideCommandMenuItems(menu);
   }

   private void hideCommandMenuItems(Menu menu)
   {
      MenuItem add = menu.findItem(ViewIds.menu_add);
      add.setVisible(false);
      MenuItem sub = menu.findItem(ViewIds.menu_sub);
      sub.setVisible(false);
   }

   private void showCommandMenuItems(Menu menu)
   {
      MenuItem add = menu.findItem(ViewIds.menu_add);
      add.setVisible(true);
      MenuItem sub = menu.findItem(ViewIds.menu_sub);
      sub.setVisible(true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Home closes the host activity; add and remove change the number of command rows; anything
      // else returns false so other handlers can process it.
      boolean handled = true;
      int id = item.getItemId();
      if (android.R.id.home == id)
         finishActivity();
      else if (ViewIds.menu_add == id)
         addCommand();
      else if (ViewIds.menu_sub == id)
         removeCommand();
      else
         handled = false;
      return handled;
   }

   @Override
   public void onDestroyView()
   {
      // Tracked dialogs are dismissed before the view is torn down so none remain on screen after
      // the list is gone.
      dismissDialogs();
      super.onDestroyView();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.d(TAG, "onCreateView()");
      // The list layout is inflated with no parent; ListFragment finds its list view inside it.
      return inflater.inflate(LayoutIds.list, null);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Resolves the accessory type in order: stored current_accessory, then
      // MailActions.getWatchType, then 1. The fallback result is not written to prefs.
      super.onCreate(savedInstanceState);
      savedState = savedInstanceState;

      Bundle args = getArguments();
      if (args != null)
         if (args.containsKey("show_current_accessory"))
            showCurrentAccessory = args.getBoolean("show_current_accessory");
      prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      accessoryType = prefs.getInt("current_accessory", -1);
      if (accessoryType == -1)
      {
         accessoryType = MailActions.getWatchType(getActivity());
         if (accessoryType == -1)
            accessoryType = 1;
      }
      // Loading the stored success and failure ids here, before onActivityCreated starts the
      // loaders, makes the first queries look up the tones the user chose.
      successVibrateId = prefs.getString("accessory_send_success", "2");
      failureVibrateId = prefs.getString("accessory_send_failure", "4");
      setHasOptionsMenu(true);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      // Order matters: rows must exist before setListAdapter and before restoreDialogListeners,
      // which needs the command listeners created by rebuildRows.
      super.onActivityCreated(savedInstanceState);
      AppCompatActivity activity = (AppCompatActivity) getActivity();
      activity.getSupportActionBar().setTitle(StringResources.settings);
      rebuildRows();
      setListAdapter(listAdapter);
      if (savedState != null)
         restoreDialogListeners();
      // A transparent selector keeps list rows from showing the default press highlight; the rows
      // draw their own state.
      getListView().setSelector(android.R.color.transparent);

      // Only three loaders start here. The accessory-vibrate loader needs accessoryVibrateId,
      // which is known only once the accessory loader delivers its row.
      LoaderManager loaderManager = getActivity().getSupportLoaderManager();
      loaderManager.initLoader(successLoaderId, null, this);
      loaderManager.initLoader(failureLoaderId, null, this);
      loaderManager.initLoader(accessoryLoaderId, null, this);
   }

   /**
    * After recreation, each dialog fragment the FragmentManager restored is found by the tag it
    * was shown under and handed the matching listener of this fragment instance. If several are
    * found, dialog ends up referring to the last one checked.
    */
   private void restoreDialogListeners()
   {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      AccessoryDialog accessoryDialog = (AccessoryDialog) fm.findFragmentByTag("DIALOG_TAG_accessory");
      if (accessoryDialog != null)
      {
         dialog = accessoryDialog;
         accessoryDialog.setListener(accessoryListener);
      }
      // The first reply's name dialog uses the tag without a number, as set in
      // showCannedReply1Dialog.
      TextEditDialog editor = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_canned_reply");
      if (editor != null)
      {
         dialog = editor;
         editor.setListener(cannedReplyListener1);
      }
      TextEditDialog editor2 = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_canned_reply2");
      if (editor2 != null)
      {
         dialog = editor2;
         editor2.setListener(cannedReplyListener2);
      }
      TextEditDialog editor3 = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_canned_reply3");
      if (editor3 != null)
      {
         dialog = editor3;
         editor3.setListener(cannedReplyListener3);
      }
      TextEditDialog editor4 = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_canned_reply4");
      if (editor4 != null)
      {
         dialog = editor4;
         editor4.setListener(cannedReplyListener4);
      }
      TextEditDialog editor5 = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_canned_reply5");
      if (editor5 != null)
      {
         dialog = editor5;
         editor5.setListener(cannedReplyListener5);
      }
      RepeatCountDialog repeatCount = (RepeatCountDialog) fm.findFragmentByTag("DIALOG_TAG_repeat_count");
      if (repeatCount != null)
      {
         dialog = repeatCount;
         repeatCount.setListener(repeatCountListener);
      }
      SliderDialog slider = (SliderDialog) fm.findFragmentByTag("DIALOG_TAG_delay");
      if (slider != null)
      {
         dialog = slider;
         slider.setListener(delayListener);
      }
      SliderDialog pauseSlider = (SliderDialog) fm.findFragmentByTag("DIALOG_TAG_pause");
      if (pauseSlider != null)
      {
         dialog = pauseSlider;
         pauseSlider.setListener(pauseListener);
      }
      SliderDialog lengthSlider = (SliderDialog) fm.findFragmentByTag("DIALOG_TAG_vibrate_length");
      if (lengthSlider != null)
      {
         dialog = lengthSlider;
         lengthSlider.setListener(vibrateLengthListener);
      }
      TextEditDialog bodyNDialog = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_body_n");
      if (bodyNDialog != null)
      {
         dialog = bodyNDialog;
         bodyNDialog.setListener(bodyNListener);
      }
      TextEditDialog maxNotificationsDialog = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_max_notifications");
      if (maxNotificationsDialog != null)
      {
         dialog = maxNotificationsDialog;
         maxNotificationsDialog.setListener(maxNotificationsListener);
      }
      TextEditDialog notificationSizeDialog = (TextEditDialog) fm.findFragmentByTag("DIALOG_TAG_notification_size");
      if (notificationSizeDialog != null)
      {
         dialog = notificationSizeDialog;
         notificationSizeDialog.setListener(notificationSizeListener);
      }
      CommandDialog2 commandOnDismissDialog =
            (CommandDialog2) fm.findFragmentByTag("DIALOG_TAG_command_on_dismiss");
      if (commandOnDismissDialog != null)
      {
         dialog = commandOnDismissDialog;
         commandOnDismissDialog.setListener(commandOnDismissListener);
      }

      // command1Listener to command5Listener exist only when rebuildRows built the command
      // section, since that is where they are created.
      CommandDialog command1Dialog = (CommandDialog) fm.findFragmentByTag("DIALOG_TAG_command_1");
      if (command1Dialog != null)
      {
         dialog = command1Dialog;
         command1Dialog.setListener(command1Listener);
      }
      CommandDialog command2Dialog = (CommandDialog) fm.findFragmentByTag("DIALOG_TAG_command_2");
      if (command2Dialog != null)
      {
         dialog = command2Dialog;
         command2Dialog.setListener(command2Listener);
      }
      CommandDialog command3Dialog = (CommandDialog) fm.findFragmentByTag("DIALOG_TAG_command_3");
      if (command3Dialog != null)
      {
         dialog = command3Dialog;
         command3Dialog.setListener(command3Listener);
      }
      CommandDialog command4Dialog = (CommandDialog) fm.findFragmentByTag("DIALOG_TAG_command_4");
      if (command4Dialog != null)
      {
         dialog = command4Dialog;
         command4Dialog.setListener(command4Listener);
      }
      CommandDialog command5Dialog = (CommandDialog) fm.findFragmentByTag("DIALOG_TAG_command_5");
      if (command5Dialog != null)
      {
         dialog = command5Dialog;
         command5Dialog.setListener(command5Listener);
      }
      // These two dialogs are shown under tags without the DIALOG_TAG_ prefix, matching
      // showPebbleVibrationDialog and showBackgroundDialog.
      VibrationDialog pebbleVibrationDialog =
            (VibrationDialog) fm.findFragmentByTag("dialog_pebble_vibration");
      if (pebbleVibrationDialog != null)
      {
         dialog = pebbleVibrationDialog;
         pebbleVibrationDialog.setListener(pebbleVibrationListener);
      }
      BackgroundDialog backgroundDialog = (BackgroundDialog) fm.findFragmentByTag("dialog_background");
      if (backgroundDialog != null)
      {
         dialog = backgroundDialog;
         backgroundDialog.setListener(backgroundDialogListener);
      }
   }

   /**
    * Shows a TextEditDialog under tag after closing any tracked dialog. The arguments carry title,
    * initial text, hint and input type, plus check_string_id when includeHtmlCheckbox is true. An
    * exception thrown by show is logged and the dialog stays unshown.
    */
   @SuppressLint("CommitTransaction")
   private void showTextDialog(String tag, String title, String text, String hint, int type,
                               boolean includeHtmlCheckbox, TextEditDialog.InputListener listener)
   {
      dismissDialogs();
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      dialog = TextEditDialog.newInstance(listener);
      Bundle bundle = new Bundle();
      bundle.putString("title", title);
      bundle.putString("text", text);
      bundle.putString("hint", hint);
      bundle.putInt("type", type);
      if (includeHtmlCheckbox)
         bundle.putInt("check_string_id", StringResources.show_entire_message);
      dialog.setArguments(bundle);
      try
      {
         dialog.show(ft, tag);
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   /**
    * Command picker under the given slot tag; for accessory type 7 the compound_reply argument is
    * set to true, otherwise the bundle is empty.
    */
   @SuppressLint("CommitTransaction")
   private void showCommandDialog(String tag, CommandDialog.CommandListener listener)
   {
      dismissDialogs();
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      dialog = CommandDialog.newInstance(listener);
      try
      {
         Bundle bundle = new Bundle();
         if (accessoryType == 7)
            bundle.putBoolean("compound_reply", true);
         dialog.setArguments(bundle);
         dialog.show(ft, tag);
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   @SuppressLint("CommitTransaction")
   private void showCommandOnDismissDialog(CommandOnDismissListener listener)
   {
      dismissDialogs();
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // The dismiss command has its own dialog class, always shown under
      // DIALOG_TAG_command_on_dismiss, the tag restoreDialogListeners looks up.
      dialog = CommandDialog2.newInstance(listener);
      try
      {
         dialog.show(ft, "DIALOG_TAG_command_on_dismiss");
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   @SuppressLint("CommitTransaction")
   private void showRepeatCountDialogInternal(RepeatCountDialog.RepeatCountListener listener)
   {
      dismissDialogs();
      FragmentManager fm = getActivity().getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      dialog = RepeatCountDialog.newInstance(listener);
      try
      {
         Bundle bundle = new Bundle();
         // The infinite string is passed as a resource id, not as text; RepeatCountListener then
         // receives -1 for the infinite choice and shows that string.
         bundle.putInt("infinite", StringResources.infinite);
         bundle.putString("title", getString(StringResources.cycles));
         dialog.setArguments(bundle);
         dialog.show(ft, "DIALOG_TAG_repeat_count");
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   private void pickBackgroundImage()
   {
      // Picks any image type; the result arrives in onActivityResult under request code 133.
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType("image/*");
      startActivityForResult(intent, 133);
   }

   /**
    * Closes the tracked dialog fragment and the info dialog. Each reference is cleared inside the
    * try after dismiss, so when dismiss throws the trace is printed and the reference is kept.
    */
   private void dismissDialogs()
   {
      if (dialog != null)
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
      if (alertDialog != null)
      {
         try
         {
            alertDialog.dismiss();
            alertDialog = null;
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Each slider dialog is shown under its own tag, so after recreation restoreDialogListeners
    * attaches the matching listener to whichever slider was open.
    */
   @SuppressLint("CommitTransaction")
   private void showSliderDialog(String title, int maxValue, int progress,
                                 SliderDialog.Listener listener)
   {
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      dialog = SliderDialog.newInstance(listener);
      try
      {
         Bundle args = new Bundle();
         args.putString("title", title);
         args.putInt("Slider", progress);
         args.putInt("totalProgress", maxValue);
         dialog.setArguments(args);
         // The tag is chosen by listener identity: pauseListener and vibrateLengthListener get
         // their own tags, and any other listener is shown as the delay slider.
         String tag = "DIALOG_TAG_delay";
         if (listener == pauseListener)
            tag = "DIALOG_TAG_pause";
         else if (listener == vibrateLengthListener)
            tag = "DIALOG_TAG_vibrate_length";
         dialog.show(ft, tag);
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   private void openVibrationChooser()
   {
      // With the watch app off, an info dialog explains that phone vibration settings apply and no
      // chooser opens.
      boolean useWearApp = prefs.getBoolean("enable_watch_app", false);
      if (!useWearApp)
      {
         MailActions.showInfoDialog(getActivity(), "Info", "'Use Wear App' is set to OFF. " +
               "In this scenario, the watch notification uses the same vibration pattern specified under 'Personalize Phone Notifications'");
         return;
      }

      LicenseChecker licenseChecker = new LicenseChecker(getActivity().getApplicationContext());
      // When isFeatureLocked(3) returns true the vibration chooser opens; otherwise the purchase
      // dialog for vibrateSku is shown.
      if (licenseChecker.isFeatureLocked(3))
      {
         // Requires the accessory loader to have delivered accessoryCursor; its row supplies the
         // id, vibrate id, vibrate flag and message type passed to the chooser.
         accessoryCursor.moveToFirst();
         Intent intent = new Intent();
         intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
         Bundle bundle = new Bundle();
         bundle.putString("id", accessoryCursor.getString(accessoryCursor.getColumnIndex(BaseColumns._ID)));
         bundle.putString("vibrate_id",
               accessoryCursor.getString(accessoryCursor.getColumnIndex("accessoryVibrateId")));
         bundle.putInt("vibrate_on_sound",
               accessoryCursor.getInt(accessoryCursor.getColumnIndex("accessoryIsVibrate")));
         bundle.putInt("alert_type", accessoryCursor.getInt(accessoryCursor.getColumnIndex("messageType")));
         bundle.putInt("vibration_type", 1);
         intent.putExtras(bundle);
         // A negative request code means no result is delivered to onActivityResult; the new
         // choice reaches this screen only through the loaders.
         startActivityForResult(intent, -1);
      }
      else
         licenseChecker.showPurchaseDialog(getActivity(), LicenseChecker.vibrateSku);
   }

   private void showPauseDialog()
   {
      // Converts stored milliseconds to tenths of a second for the 0 to 100 slider: 500 becomes
      // 0.5 and then progress 5, so the slider spans 0 to 10 seconds. PauseListener reverses the
      // conversion.
      int pauseVal = prefs.getInt("pause", 500);
      double pauseValPt = pauseVal;
      pauseValPt /= 1000;
      pauseVal = (int) (pauseValPt * 10);
      showSliderDialog(getString(StringResources.vibrate_pause), 100, pauseVal, pauseListener);
   }

   private void showRepeatCountDialog()
   {
      showRepeatCountDialogInternal(repeatCountListener);
   }

   private void showVibrateLengthDialog()
   {
      // Same conversion as the pause slider: 1200 ms becomes 1.2 and then progress 12.
      int vibrateVal = prefs.getInt("vibrate", 500);
      double vibrateValPt = vibrateVal;
      vibrateValPt /= 1000;
      vibrateVal = (int) (vibrateValPt * 10);
      showSliderDialog(getString(StringResources.vibrate_length), 100, vibrateVal, vibrateLengthListener);
   }

   private void onAccessoryClicked()
   {
      showAccessoryDialog();
   }

   private void onBackgroundClicked()
   {
      showBackgroundDialog();
   }

   private void onPermissionResult(int[] grantResults)
   {
      // An empty result array counts as a denial. On grant the background dialog is reopened so
      // the user picks the option again; otherwise a failure toast is shown.
      if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
         showBackgroundDialog();
      else
         Toaster.show(getActivity(), getString(StringResources.failed), Toast.LENGTH_SHORT);
   }

   @SuppressLint("CommitTransaction")
   private void showBackgroundDialog()
   {
      dismissDialogs();
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // Shown under dialog_background, the tag restoreDialogListeners looks up to reattach
      // backgroundDialogListener.
      dialog = BackgroundDialog.newInstance(backgroundDialogListener);
      try
      {
         dialog.show(ft, "dialog_background");
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   @SuppressLint("CommitTransaction")
   private void showAccessoryDialog()
   {
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      dialog = AccessoryDialog.newInstance(accessoryListener);
      try
      {
         // Shown under DIALOG_TAG_accessory, matching the lookup in restoreDialogListeners.
         dialog.show(ft, "DIALOG_TAG_accessory");
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   private void onClearAlertsClicked()
   {
      // Type 1 deletes events on a background thread through ClearEventsTask; type 0 clears the
      // deck directly; other types do nothing.
      if (accessoryType == 1)
         new ClearEventsTask().execute();
      else if (accessoryType == 0)
         clearAlerts();
   }

   private void showCommandNotesDialog()
   {
      // The notes text comes from the current device's notesRes; the dialog is kept in alertDialog
      // so dismissDialogs can close it.
      int notesId = ProviderUris.WearableDevices.DEVICES[accessoryType].notesRes;
      alertDialog = MailActions.showInfoDialog(getActivity(), getString(StringResources.sony_notes_title),
            getString(notesId));
   }

   private void clearAlerts()
   {
      // Runs on the main thread and confirms with a toast without checking an outcome, unlike
      // ClearEventsTask.
      ToqManager toqManager = ToqManager.getInstance(getActivity().getApplicationContext());
      toqManager.clearDeck();
      Toast.makeText(getActivity(), StringResources.cleared, Toast.LENGTH_SHORT).show();
   }

   /**
    * Each loader queries one row by _id; an unknown id returns null. The success, failure and
    * accessory-vibrate queries read the current field values, so a restartLoader after changing a
    * field queries the new id.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      Loader<Cursor> loader = null;
      if (id == successLoaderId)
      {
         loader = new CursorLoader(getActivity(), ProviderUris.vibrateUri, null,
            "_id=?", new String[]{successVibrateId},
            null);
      }
      else if (id == failureLoaderId)
      {
         loader = new CursorLoader(getActivity(), ProviderUris.vibrateUri, null,
            "_id=?", new String[]{failureVibrateId},
            null);
      }
      else if (id == accessoryLoaderId)
      {
         // The accessory settings come from the alert row with the fixed _id "1".
         loader = new CursorLoader(getActivity(), ProviderUris.alertUri, null,
            "_id=?", new String[]{"1"},
            null);
      }
      else if (id == accessoryVibrateLoaderId)
      {
         loader = new CursorLoader(getActivity(), ProviderUris.vibrateUri, null,
            "_id=?", new String[]{Integer.toString(accessoryVibrateId)},
            null);
      }
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data)
   {
      int loaderId = loader.getId();
      // Cursors are moved to their first row so readers can call get methods without positioning
      // them first.
      if (data != null)
         data.moveToFirst();
      if (loaderId == successLoaderId)
      {
         successCursor = data;
         if (data != null)
            data.moveToFirst();
      }
      else if (loaderId == failureLoaderId)
      {
         failureCursor = data;
         if (data != null)
            data.moveToFirst();
      }
      else if (loaderId == accessoryLoaderId)
      {
         // A non-empty accessory cursor yields accessoryVibrateId, which drives the second-stage
         // accessory-vibrate loader.
         accessoryCursor = data;
         if (accessoryCursor != null && accessoryCursor.getCount() > 0)
         {
            accessoryCursor.moveToFirst();
            accessoryVibrateId = accessoryCursor
               .getInt(accessoryCursor.getColumnIndex("accessoryVibrateId"));

            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            // initLoader on first use; afterwards restartLoader, because initLoader would reuse
            // the existing loader and keep the old vibrate id.
            if (accessoryVibrateCursor == null)
            {
               loaderManager.initLoader(accessoryVibrateLoaderId, null, this);
            }
            else
            {
               loaderManager.restartLoader(accessoryVibrateLoaderId, null, this);
            }
         }
      }
      else if (loaderId == accessoryVibrateLoaderId)
      {
         accessoryVibrateCursor = data;
         if (accessoryVibrateCursor != null && accessoryVibrateCursor.getCount() > 0)
         {
            accessoryVibrateCursor.moveToFirst();
            // isVibrate is read from accessoryCursor, which the earlier accessory result has
            // already set; 1 shows the tone name, any other value shows none.
            int isVibrate = accessoryCursor
               .getInt(accessoryCursor.getColumnIndex("accessoryIsVibrate"));
            boolean vibrateOnSound = isVibrate == 1;

            if (vibrationView != null)
            {
               TextView txt = (TextView) vibrationView.findViewById(ViewIds.txt_preview);
               if (vibrateOnSound)
               {
                  txt.setText(accessoryVibrateCursor.getString(accessoryVibrateCursor.getColumnIndex("name")));
               }
               else
                  txt.setText(StringResources.none);
            }
         }
      }
      // getView of the success and failure rows reads the cursors when it runs, so notifying both
      // adapters rebuilds those rows with the newly loaded names.
      if (commandNotificationAdapter != null)
      {
         commandNotificationAdapter.notifyDataSetChanged();
         listAdapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // A result can arrive while the fragment is detached; nothing is done then, since the
      // handlers below need the activity.
      if (getActivity() == null)
      {
         return;
      }
      super.onActivityResult(requestCode, resultCode, data);
      // Request 133 is handled before the null check below, because a null result clears the
      // stored background and resets the thumbnail.
      if (requestCode == 133)
      {
         ImageView mImageView = (ImageView) backgroundImageView.findViewById(ViewIds.img_icon);
         if (data == null)
         {
            prefs.edit().remove("background_image").apply();
            mImageView.setImageResource(DrawableIds.no_image);
            return;
         }
         Uri imageUri = data.getData();
         // The picked URI is turned into a file path and stored; the thumbnail is decoded at the
         // image view's current width and height.
         String imagePath = ChooseSoundFragment.getFilePathFromUri(getActivity(), imageUri);
         prefs.edit().putString("background_image", imagePath).apply();
         Bitmap bitmap = ImageUtils.decodeScaled(imagePath, mImageView.getWidth(),
               mImageView.getHeight());
         mImageView.setImageBitmap(bitmap);
      }
      // The remaining request codes all read their value from the result's extras, so results
      // without data or extras are ignored.
      if (data == null)
      {
         return;
      }
      Bundle extras = data.getExtras();
      if (extras == null)
      {
         return;
      }
      if (requestCode == 128)
      {
         try
         {
            String html = extras.getString("text");
            prefs.edit().putString("accessory_action1_data", html).apply();
            // With the two-row adapter present, notifying it makes getView rebuild the row from
            // the new preference; without it (inline rows for type 3) the row is found by id and
            // its text replaced directly.
            if (cannedReplyAdapter1 != null)
               cannedReplyAdapter1.notifyDataSetChanged();
            else
            {
               // row lookup by view id in the list adapter
               View v = listAdapter.findRow(ViewIds.canned_reply1);
               RichEditText et = (RichEditText) v.findViewById(ViewIds.edt);
               et.setText(MailActions.fromHtml(html));
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (requestCode == 129)
      {
         try
         {
            String text = extras.getString("text");
            prefs.edit().putString("accessory_action2_data", text).apply();
            if (cannedReplyAdapter2 != null)
               cannedReplyAdapter2.notifyDataSetChanged();
            else
            {
               View v = listAdapter.findRow(ViewIds.canned_reply2);
               RichEditText et = (RichEditText) v.findViewById(ViewIds.edt);
               et.setText(MailActions.fromHtml(text));
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (requestCode == 130)
      {
         try
         {
            String text = extras.getString("text");
            prefs.edit().putString("accessory_action3_data", text).apply();
            // Codes 130 to 132 come only from reply rows built inside the command section, where
            // adapters 3 to 5 exist.
            cannedReplyAdapter3.notifyDataSetChanged();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (requestCode == 131)
      {
         try
         {
            String text = extras.getString("text");
            prefs.edit().putString("accessory_action4_data", text).apply();
            cannedReplyAdapter4.notifyDataSetChanged();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (requestCode == 132)
      {
         try
         {
            String text = extras.getString("text");
            prefs.edit().putString("accessory_action5_data", text).apply();
            cannedReplyAdapter5.notifyDataSetChanged();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      else if (requestCode == 256)
      {
         // Example: the chooser returns vibrate_id "7" with vibrate_on_sound false, so "-1" is
         // stored; restarting the loader queries _id -1 and the success row then shows the none
         // label.
         successVibrateId = extras
               .getString("vibrate_id", "2");
         if (!extras.getBoolean("vibrate_on_sound", true))
            successVibrateId = "-1";
         prefs.edit().putString("accessory_send_success", successVibrateId).apply();
         LoaderManager loaderManager = getActivity().getSupportLoaderManager();
         loaderManager.restartLoader(successLoaderId, null, this);
      }
      else if (requestCode == 257)
      {
         // Same flow as 256 for the failure tone, with "4" as the fallback id.
         failureVibrateId = extras
               .getString("vibrate_id", "4");
         if (!extras.getBoolean("vibrate_on_sound", true))
            failureVibrateId = "-1";
         prefs.edit().putString("accessory_send_failure", failureVibrateId).apply();
         LoaderManager loaderManager = getActivity().getSupportLoaderManager();
         loaderManager.restartLoader(failureLoaderId, null, this);
      }
   }

   private void showMaxNotificationsDialog()
   {
      // Starts with empty text and a number-only keyboard; MaxNotificationsListener validates and
      // stores the result.
      showTextDialog("DIALOG_TAG_max_notifications",
            getString(StringResources.number_of_notifications), "", "", InputType.TYPE_CLASS_NUMBER, false,
            maxNotificationsListener);
   }

   private void showNotificationSizeDialog()
   {
      showTextDialog("DIALOG_TAG_notification_size",
            getString(StringResources.number_of_characters), "", "", InputType.TYPE_CLASS_NUMBER, false,
            notificationSizeListener);
   }

   private void showBodyNDialog()
   {
      // The stored limit is shown as the starting text, -1 when unset; the check box lets the user
      // choose the whole message instead.
      String v = Integer.toString(prefs.getInt("body_n", -1));
      showTextDialog("DIALOG_TAG_body_n", getString(StringResources.number_characters_preview),
            v, "", InputType.TYPE_CLASS_NUMBER, true, bodyNListener);
   }

   private void showCannedReply1Dialog()
   {
      // The stored name, or the localized default, becomes the dialog's starting text; the name
      // dialogs for replies 2 to 5 follow the same pattern with their own keys and tags.
      String reply = prefs.getString("accessory_action1_name", getString(StringResources.canned_reply_name1));
      showTextDialog("DIALOG_TAG_canned_reply", getString(StringResources.reply_name),
            reply, "", 0, false, cannedReplyListener1);
   }

   private void showCannedReply2Dialog()
   {
      String reply = prefs.getString("accessory_action2_name", getString(StringResources.canned_reply_name2));
      showTextDialog("DIALOG_TAG_canned_reply2", getString(StringResources.reply_name),
            reply, "", 0, false, cannedReplyListener2);
   }

   private void showCannedReply3Dialog()
   {
      String reply = prefs.getString("accessory_action3_name", getString(StringResources.canned_reply_name3));
      showTextDialog("DIALOG_TAG_canned_reply3", getString(StringResources.reply_name),
            reply, "", 0, false, cannedReplyListener3);
   }

   private void showCannedReply4Dialog()
   {
      String reply = prefs.getString("accessory_action4_name", getString(StringResources.canned_reply_name4));
      showTextDialog("DIALOG_TAG_canned_reply4", getString(StringResources.reply_name),
            reply, "", 0, false, cannedReplyListener4);
   }

   private void showCannedReply5Dialog()
   {
      String reply = prefs.getString("accessory_action5_name", getString(StringResources.canned_reply_name5));
      showTextDialog("DIALOG_TAG_canned_reply5", getString(StringResources.reply_name),
            reply, "", 0, false, cannedReplyListener5);
   }

   private void showCommand1Dialog()
   {
      // Each slot has its own tag so restoreDialogListeners can reattach the right CommandListener
      // after recreation.
      showCommandDialog("DIALOG_TAG_command_1", command1Listener);
   }

   private void showCommand2Dialog()
   {
      showCommandDialog("DIALOG_TAG_command_2", command2Listener);
   }

   private void showCommand3Dialog()
   {
      showCommandDialog("DIALOG_TAG_command_3", command3Listener);
   }

   private void showCommand4Dialog()
   {
      showCommandDialog("DIALOG_TAG_command_4", command4Listener);
   }

   private void showCommand5Dialog()
   {
      showCommandDialog("DIALOG_TAG_command_5", command5Listener);
   }

   private void onCommandOnDismissClicked()
   {
      showCommandOnDismissDialog(commandOnDismissListener);
   }

   private void onPebbleVibrationClicked()
   {
      showPebbleVibrationDialog();
   }

   private void showPebbleVibrationDialog()
   {
      dismissDialogs();
      FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      // Pattern choices return to pebbleVibrationListener, which stores the index and rewrites the
      // pattern row's preview.
      dialog = VibrationDialog.newInstance(pebbleVibrationListener);
      try
      {
         dialog.show(ft, "dialog_pebble_vibration");
      }
      catch (Exception e)
      {
         Log.e(TAG, e.toString());
      }
   }

   private void onDelayClicked()
   {
      // Converts stored milliseconds to whole seconds for a 0 to 10 slider: 3000 becomes progress
      // 3. DelayListener multiplies back by 1000.
      int delayVal = prefs.getInt("delay", 0);
      delayVal /= 1000;
      showSliderDialog(getString(StringResources.delay), 10, delayVal, delayListener);
   }

   /**
    * Raises accessory_num_commands by one and rebuilds the list, up to 5, the number of command
    * rows rebuildRows can build. At 5 nothing changes and no toast appears.
    */
   private void addCommand()
   {
      ProviderUris.WearableDevices.WearableDevice deviceTraits = ProviderUris.WearableDevices.DEVICES[accessoryType];
      int defaultLines = deviceTraits.capabilities.maxLines;
      int numCommands = prefs.getInt("accessory_num_commands", defaultLines);
      if (numCommands < 5)
      {
         prefs.edit().putInt("accessory_num_commands", numCommands + 1).apply();
         rowsBuilt = false;
         listAdapter = new OptionRowAdapter();
         rebuildRows();
         getListView().setAdapter(listAdapter);
         Toaster.show(getActivity(), "Added command", Toast.LENGTH_SHORT);
      }
   }

   /**
    * The toggle handlers below share one order: read the box, store the inverted value, then set
    * the box, so the stored preference and the displayed state agree.
    */
   private void toggleTo()
   {
      CompoundButton cb = (CompoundButton) toView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("to", checked).apply();
      cb.setChecked(checked);
   }

   private void toggleCc()
   {
      CompoundButton cb = (CompoundButton) ccView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("cc", checked).apply();
      cb.setChecked(checked);
   }

   /**
    * Collapses or expands the body sub-rows with animation. The notification rows follow split &
    * checked, so with split_long_emails off they stay hidden even when the body is switched on.
    */
   private void toggleBody()
   {
      CompoundButton cb = (CompoundButton) bodyView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("body", checked).apply();
      bodyAdapter.setBodyItems(checked, true);
      boolean split = prefs.getBoolean("split_long_emails", false);
      if (notificationAdapter != null)
         notificationAdapter.setNotificationItems(split & checked, true);
      cb.setChecked(checked);
   }

   private void toggleShowContactPhoto()
   {
      CompoundButton cb = (CompoundButton) showContactPhotoView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("show_contact_photo", checked).apply();
      cb.setChecked(checked);
   }

   /**
    * Relies on createSplitRow having set splitLongEmailsView. The notification rows follow the new
    * value, and the body rows are refilled without animation.
    */
   private void toggleSplitLongEmails()
   {
      CompoundButton cb = (CompoundButton) splitLongEmailsView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("split_long_emails", checked).apply();
      notificationAdapter.setNotificationItems(checked, true);
      bodyAdapter.setBodyItems(true, false);
      cb.setChecked(checked);
   }

   /**
    * Reverse and annotate rows are not held in fields, so the clicked view is passed in to find
    * the check box.
    */
   private void toggleNotificationReverse(View v)
   {
      CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("notification_reverse", checked).apply();
      cb.setChecked(checked);
   }

   private void toggleNotificationAnnotate(View v)
   {
      CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("notification_annotate", checked).apply();
      cb.setChecked(checked);
   }

   private void toggleStackCommands()
   {
      CompoundButton cb = (CompoundButton) stackCommandsView.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("stack_commands", checked).apply();
      cb.setChecked(checked);
   }

   private void toggleConfirmationNotification(View v)
   {
      CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
      boolean checked = cb.isChecked();
      checked = !checked;
      prefs.edit().putBoolean("confirmation_notification", checked).apply();
      cb.setChecked(checked);
   }

   private void showSendSuccessVibrate()
   {
      // Opens the chooser on the stored success tone, "2" by default; the result returns under
      // request code 256.
      openAccessoryVibrationChooser(256, prefs.getString("accessory_send_success", "2"));
   }

   private void showSendFailureVibrate()
   {
      openAccessoryVibrationChooser(257, prefs.getString("accessory_send_failure", "4"));
   }

   /**
    * Sends the current vibrate id with id "-1", alert_type -1 and vibrate_on_sound 1;
    * onActivityResult writes the chosen id to the preference that matches requestCode.
    */
   private void openAccessoryVibrationChooser(int requestCode, String vibrateIdPref)
   {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
      Bundle bundle = new Bundle();
      bundle.putString("vibrate_id", vibrateIdPref);
      bundle.putString("id", "-1");
      bundle.putInt("alert_type", -1);
      bundle.putInt("vibrate_on_sound", 1);
      intent.putExtras(bundle);
      startActivityForResult(intent, requestCode);
   }

   /**
    * Types 2, 5, 6 and 3 get a device-specific info dialog; type 0 installs its applet when
    * missing; other types only log.
    */
   private void showAccessoryWarning(int deviceType)
   {
      if (deviceType == 2)
         MailActions.showInfoDialog(getActivity(), getString(StringResources.information),
               getString(StringResources.accessory_warning_pebble));
      else if (deviceType == 5)
         MailActions.showInfoDialog(getActivity(), getString(StringResources.information),
               getString(StringResources.accessory_warning_metawatch));
      else if (deviceType == 6)
         MailActions.showInfoDialog(getActivity(), getString(StringResources.information),
               getString(StringResources.accessory_warning_motoactv));
      else if (deviceType == 3)
         MailActions.showInfoDialog(getActivity(), getString(StringResources.information),
               getString(StringResources.accessory_warning_pebble_app));
      else if (deviceType == 0)
      {
         // Any exception from the install attempt is logged at info level and no dialog is shown.
         try
         {
            ToqManager toqManager = ToqManager.getInstance(getActivity().getApplicationContext());
            if (!toqManager.isInstalled())
            {
               toqManager.installApplet(getActivity().getApplicationContext());
            }
         }
         catch (Exception e)
         {
            Log.i(TAG, "Not sending Toq alert: " + e.getMessage());
         }
      }
      else
         Log.d(TAG, "accessory does not require a warning");
   }

   private void finishActivity()
   {
      getActivity().finish();
   }

   /**
    * Listeners are created once per fragment instance so restoreDialogListeners can hand the same
    * objects to restored dialogs; the command listeners are instead created in rebuildRows because
    * they hold that build's adapters.
    */
   private final AccessoryListener accessoryListener = new AccessoryListener();
   private CommandListener command1Listener;
   private CommandListener command2Listener;
   private CommandListener command3Listener;
   private CommandListener command4Listener;
   private CommandListener command5Listener;

   private final CannedReply1NameListener cannedReplyListener1 =
         new CannedReply1NameListener();
   private final CannedReply2NameListener cannedReplyListener2 =
         new CannedReply2NameListener();

   private final CannedReply3NameListener cannedReplyListener3 =
         new CannedReply3NameListener();

   private final CannedReply4NameListener cannedReplyListener4 =
         new CannedReply4NameListener();

   private final CannedReply5NameListener cannedReplyListener5 =
         new CannedReply5NameListener();

   private final BodyNListener bodyNListener =
         new BodyNListener();

   private final MaxNotificationsListener maxNotificationsListener =
         new MaxNotificationsListener();

   private final NotificationSizeListener notificationSizeListener =
         new NotificationSizeListener();
   private final DelayListener delayListener =
         new DelayListener();

   private final VibrateLengthListener vibrateLengthListener =
         new VibrateLengthListener();

   private final PauseListener pauseListener =
         new PauseListener();


   private final RepeatCountListener repeatCountListener =
         new RepeatCountListener();

   private final BackgroundDialogListener backgroundDialogListener =
         new BackgroundDialogListener();

   private final PebbleVibrationListener pebbleVibrationListener =
         new PebbleVibrationListener();

   private final CommandOnDismissListener commandOnDismissListener =
      new CommandOnDismissListener();

   /**
    * Handles the dismiss-command picker: on selection it rewrites the dismiss row's preview and
    * hint and stores the command under commandOnDismiss.
    */
   class CommandOnDismissListener implements CommandDialog2.Listener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onCommandSelected(DialogFragment dialog, int command)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
         View v = commandOnDismissView;
         String preview = getString(ActionMapper.getCommandLabel(command));
         TextView txt = (TextView) v.findViewById(ViewIds.txt_preview);
         txt.setText(preview);
         int hint = ActionMapper.getHintCommand(command);
         txt = (TextView) v.findViewById(ViewIds.txt_hint);
         txt.setText(hint);

         prefs.edit().putInt("commandOnDismiss", command).apply();
      }
   }

   /**
    * Handles one command slot: viewId locates the row to update, prefKey is where the choice is
    * stored, and the two adapters are the reply lists that expand under that row.
    */
   class CommandListener implements CommandDialog.CommandListener
   {
      final int viewId;
      final String prefKey;
      private final AnimatedListAdapter<Integer> commandListAdapter;
      private final AnimatedListAdapter<Integer> previewAdapter;

      CommandListener(int viewId, String prefKey, AnimatedListAdapter<Integer> commandListAdapter,
                      AnimatedListAdapter<Integer> previewAdapter)
      {
         this.viewId = viewId;
         this.prefKey = prefKey;
         this.commandListAdapter = commandListAdapter;
         this.previewAdapter = previewAdapter;
      }

      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onCommandSelected(DialogFragment dialog, int command)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
         // The row is looked up in the current listAdapter by id, so the row must have been built
         // with this slot's view id.
         View v = listAdapter.findRow(viewId);
         String preview = getString(ActionMapper.getCommandLabel(command));
         TextView txt = (TextView) v.findViewById(ViewIds.txt_preview);
         txt.setText(preview);
         int hint = ActionMapper.getHintCommand(command);
         txt = (TextView) v.findViewById(ViewIds.txt_hint);
         txt.setText(hint);

         int icon = ActionMapper.getMenuIcon(command);
         ImageView imageView = (ImageView) v.findViewById(ViewIds.img_icon);
         imageView.setBackgroundResource(DrawableIds.bg_image);
         imageView.setImageResource(icon);
         imageView.setVisibility(View.VISIBLE);

         prefs.edit().putInt(prefKey, command).apply();
         // Command 2 expands the replies and any other command collapses them, with animation;
         // type 7 uses the all-replies preview adapter, other types use the slot's own two-row
         // adapter.
         if (command == 2)
         {
            if (accessoryType != 7)
               commandListAdapter.setItems(true, true);
            else
               previewAdapter.setItems(true, true);
         }
         else
         {
            if (accessoryType != 7)
               commandListAdapter.setItems(false, true);
            else
               previewAdapter.setItems(false, true);
         }
      }
   }

   /**
    * Handles the accessory picker; a selection switches the whole screen to the new device type.
    */
   private class AccessoryListener implements AccessoryDialog.AccessoryListener
   {

      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onAccessorySelected(DialogFragment dialog, int accessory)
      {
         // The choice is stored first because onPrepareOptionsMenu reads current_accessory from
         // prefs on later menu preparations.
         prefs.edit().putInt("current_accessory", accessory).apply();
         if (accessory == 7)
            showCommandMenuItems(optionsMenu);
         else
            hideCommandMenuItems(optionsMenu);
         // The field changes before the rebuild, since rebuildRows and the adapters it creates
         // read accessoryType.
         accessoryType = accessory;
         rowsBuilt = false;
         listAdapter = new OptionRowAdapter();
         rebuildRows();
         getListView().setAdapter(listAdapter);
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;

         // Choosing type 7 also stores master_switch as false.
         if (accessory == 7)
         {
            Logger.info(TAG, "Android Wear Selected: Ensuring master switch disabled");
            prefs.edit().putBoolean("master_switch", false).apply();
         }

         // The device warning comes after the picker is dismissed, so the info dialog is the one
         // left on screen.
         showAccessoryWarning(accessory);
      }

   }

   /**
    * Receives whole seconds from the delay slider and stores milliseconds: 4 becomes 4000 and
    * shows as 4 seconds through the plural; 0 stores 0 and shows "None".
    */
   private class DelayListener implements SliderDialog.Listener
   {

      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onValueSelected(DialogFragment dialog, int value)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         prefsEditor.putInt("delay", value * 1000);
         prefsEditor.apply();
         String preview;
         if (value > 0)
         {
            preview = getResources().getQuantityString(PluralIds.secs, value, value);
         }
         else
         {
            preview = "None";
         }
         TextView txt = (TextView) delayView.findViewById(ViewIds.txt_preview);
         txt.setText(preview);

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   /**
    * Receives tenths of a second: progress 7 becomes 0.7, stored as 700 ms and shown through
    * delay_format.
    */
   private class PauseListener implements SliderDialog.Listener
   {

      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onValueSelected(DialogFragment dialog, int value)
      {
         double doubleVal = value;
         doubleVal /= 10;         // pushing one decimal after comma.

         SharedPreferences.Editor prefsEditor = prefs.edit();
         prefsEditor.putInt("pause", (int) (doubleVal * 1000));
         prefsEditor.apply();

         String delayFormat = getString(StringResources.delay_format);
         String preview = String.format(delayFormat, doubleVal);

         TextView txt = (TextView) vibratePauseView.findViewById(ViewIds.txt_preview);
         txt.setText(preview);

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   /**
    * Same conversion as the pause slider, stored under vibrate: progress 15 becomes 1.5 and is
    * stored as 1500 ms.
    */
   private class VibrateLengthListener implements SliderDialog.Listener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onValueSelected(DialogFragment dialog, int value)
      {
         double doubleVal = value;
         doubleVal /= 10;         // pushing one decimal after comma.

         SharedPreferences.Editor prefsEditor = prefs.edit();
         prefsEditor.putInt("vibrate", (int) (doubleVal * 1000));
         prefsEditor.apply();

         String delayFormat = getString(StringResources.delay_format);
         String preview = String.format(delayFormat, doubleVal);

         TextView txt = (TextView) vibrateLengthView.findViewById(ViewIds.txt_preview);
         txt.setText(preview);

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   /**
    * Stores the chosen cycle count; -1 is stored as is and shown as the infinite string.
    */
   class RepeatCountListener implements RepeatCountDialog.RepeatCountListener
   {

      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onRepeatCountSelected(DialogFragment dialog, int repeatCount)
      {
         prefs.edit().putInt("cycles", repeatCount).apply();

         String preview = repeatCount + "";
         if (repeatCount == -1)
            preview = getString(StringResources.infinite);

         TextView txt = (TextView) vibrateCyclesView.findViewById(ViewIds.txt_preview);
         txt.setText(preview);

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   /**
    * Option 0 removes the background and shows the placeholder image; option 2 opens the image
    * picker, first asking for storage permission with code 128 when it is missing. Other options
    * only close the dialog.
    */
   class BackgroundDialogListener implements BackgroundDialog.Listener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onOptionSelected(DialogFragment dialog, int option)
      {
         if (option == 0)
         {
            prefs.edit().remove("background_image").apply();
            ImageView mImageView = (ImageView) backgroundImageView.findViewById(ViewIds.img_icon);
            mImageView.setImageResource(DrawableIds.no_image);
         }
         else if (option == 2)
         {
            int hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission == PackageManager.PERMISSION_GRANTED)
               pickBackgroundImage();
            else
            {
               String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
               requestPermissions(permissions, 128);
            }
         }

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   /**
    * Stores the chosen pattern index and shows its label through getLengthLabelRes, the same
    * mapping addPebbleVibrationRow uses.
    */
   class PebbleVibrationListener implements VibrationDialog.Listener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onPatternSelected(DialogFragment dialog, int pattern)
      {
         prefs.edit().putInt("accessory_pebble_vibration_pattern", pattern).apply();

         TextView txt = (TextView) pebbleVibrationView.findViewById(ViewIds.txt_preview);
         txt.setText(NotificationUtils.getLengthLabelRes(pattern));

         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   /**
    * Name listener for reply 1: empty input is rejected with a bad_input toast, otherwise the name
    * is stored and the two-row adapter notified so getView rebuilds the name row. The dialog
    * closes in both cases; listeners 2 to 5 differ only in key and adapter.
    */
   class CannedReply1NameListener implements TextEditDialog.InputListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
         if (TextUtils.isEmpty(text))
         {
            Toaster.show(getActivity(), getString(StringResources.bad_input), Toast.LENGTH_SHORT);
         }
         else
         {
            prefs.edit().putString("accessory_action1_name", text).apply();
            cannedReplyAdapter1.notifyDataSetChanged();
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   class CannedReply2NameListener implements TextEditDialog.InputListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
         if (TextUtils.isEmpty(text))
         {
            Toaster.show(getActivity(), getString(StringResources.bad_input), Toast.LENGTH_SHORT);
         }
         else
         {
            prefs.edit().putString("accessory_action2_name", text).apply();
            cannedReplyAdapter2.notifyDataSetChanged();
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   class CannedReply3NameListener implements TextEditDialog.InputListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
         if (TextUtils.isEmpty(text))
         {
            Toaster.show(getActivity(), getString(StringResources.bad_input), Toast.LENGTH_SHORT);
         }
         else
         {
            prefs.edit().putString("accessory_action3_name", text).apply();
            cannedReplyAdapter3.notifyDataSetChanged();
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   class CannedReply4NameListener implements TextEditDialog.InputListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
         if (TextUtils.isEmpty(text))
         {
            Toaster.show(getActivity(), getString(StringResources.bad_input), Toast.LENGTH_SHORT);
         }
         else
         {
            prefs.edit().putString("accessory_action4_name", text).apply();
            cannedReplyAdapter4.notifyDataSetChanged();
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   class CannedReply5NameListener implements TextEditDialog.InputListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
         if (TextUtils.isEmpty(text))
         {
            Toaster.show(getActivity(), getString(StringResources.bad_input), Toast.LENGTH_SHORT);
         }
         else
         {
            prefs.edit().putString("accessory_action5_name", text).apply();
            cannedReplyAdapter5.notifyDataSetChanged();
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }
   }

   /**
    * The value arrives through onInputConfirmed, which also carries the check box state;
    * onInputEntered does nothing.
    */
   class BodyNListener implements TextEditDialog.InputConfirmListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
      }

      @Override
      public void onInputConfirmed(DialogFragment dialog, String text, boolean checked)
      {
         // A checked box stores -1, shown as the all string; text "200" with the box clear stores
         // 200 and shows "200 characters".
         if (checked)
            text = "-1";
         if (!TextUtils.isEmpty(text) &&
               (TextUtils.isDigitsOnly(text) || text.equals("-1")))
         {
            int value = Integer.parseInt(text);
            prefs.edit().putInt("body_n", value).apply();
            TextView txt = (TextView) bodyNView.findViewById(ViewIds.txt_preview);
            String preview = getString(StringResources.all);
            if (value > -1)
               preview = value + " " + getString(StringResources.characters);
            txt.setText(preview);
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   class MaxNotificationsListener implements TextEditDialog.InputConfirmListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
      }

      @Override
      public void onInputConfirmed(DialogFragment dialog, String text, boolean html)
      {
         // Accepts digits or -1. The stored value is shown through the StringResources.x format.
         if (!TextUtils.isEmpty(text) &&
               (TextUtils.isDigitsOnly(text) || text.equals("-1")))
         {
            // TextUtils.isDigitsOnly rejects a minus sign, which is why "-1" is accepted through
            // its own equals test.
            int value = Integer.parseInt(text);
            prefs.edit().putInt("max_notifications", value).apply();
            View row = listAdapter.findRow(ViewIds.max_notifications);
            TextView txt = (TextView) row.findViewById(ViewIds.txt_preview);
            txt.setText(String.format(getString(StringResources.x), Integer.toString(value)));
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   class NotificationSizeListener implements TextEditDialog.InputConfirmListener
   {
      @Override
      public void onCancel(DialogFragment dialog)
      {
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

      @Override
      public void onInputEntered(DialogFragment dialog, String text)
      {
      }

      @Override
      public void onInputConfirmed(DialogFragment dialog, String text, boolean html)
      {
         // Only plain digits are accepted here, so unlike the other number dialogs -1 is refused
         // and the old size stays.
         if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
         {
            int value = Integer.parseInt(text);
            prefs.edit().putInt("notification_size", value).apply();
            TextView mTextView = (TextView) notificationSizeView.findViewById(ViewIds.txt_preview);
            mTextView.setText(String.format(getString(StringResources.x), Integer.toString(value)));
         }
         dialog.dismiss();
         ConfigureAccessoriesFragment.this.dialog = null;
      }

   }

   /**
    * Deletes accessory events off the main thread and reports the outcome in a toast.
    */
   private class ClearEventsTask extends AsyncTask<Void, Void, Integer>
   {
      @Override
      protected void onPreExecute()
      {
      }

      @Override
      protected Integer doInBackground(Void... params)
      {
         // deleteAllEvents runs on the background thread; its count comes back to onPostExecute.
         return NotificationUtil.deleteAllEvents(getActivity());
      }

      @Override
      protected void onPostExecute(Integer rowsDeleted)
      {
         // The task can finish after the screen closes; the toast is then skipped.
         if (getActivity() == null || getActivity().isFinishing())
         {
            return;
         }
         // -1 shows the no_events_cleared message; any other count, including 0, shows cleared.
         if (rowsDeleted.intValue() != -1)
         {
            Toast.makeText(getActivity(), StringResources.cleared, Toast.LENGTH_SHORT).show();
         }
         else
         {
            Toast.makeText(getActivity(), StringResources.no_events_cleared, Toast.LENGTH_SHORT).show();
         }
      }

   }

   /**
    * Fixed two-row adapter for reply 1: position 0 is the name row, position 1 the text row with
    * request code 128. convertView is ignored, so each call builds a fresh row from the current
    * preferences, which is what the notifyDataSetChanged calls in the listeners rely on.
    */
   private class CannedReply1Adapter extends AnimatedListAdapter<Integer>
   {

      CannedReply1Adapter(Context context, List<Integer> items)
      {
         super(context, items, 2);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action1_name", getString(StringResources.canned_reply_name1),
                  ViewIds.canned_reply_name1);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply1, "accessory_action1_data", 128);
         }
         else
            Assert.fail();
         return v;
      }
   }

   /**
    * Same two-row layout for reply 2, with request code 129 for its text editor.
    */
   private class CannedReply2Adapter extends AnimatedListAdapter<Integer>
   {

      CannedReply2Adapter(Context context, List<Integer> items)
      {
         super(context, items, 2);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action2_name", getString(StringResources.canned_reply_name2),
                  ViewIds.canned_reply_name2);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply2, "accessory_action2_data", 129);
         }
         else
            Assert.fail();
         return v;
      }
   }

   /**
    * Same two-row layout for reply 3, with request code 130.
    */
   private class CannedReply3Adapter extends AnimatedListAdapter<Integer>
   {


      CannedReply3Adapter(Context context, List<Integer> items)
      {
         super(context, items, 2);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action3_name", getString(StringResources.canned_reply_name3),
                  ViewIds.canned_reply_name3);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply3, "accessory_action3_data", 130);
         }
         else
            Assert.fail();
         return v;
      }
   }

   /**
    * Same two-row layout for reply 4, with request code 131.
    */
   private class CannedReply4Adapter extends AnimatedListAdapter<Integer>
   {


      CannedReply4Adapter(Context context, List<Integer> items)
      {
         super(context, items, 2);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action4_name", getString(StringResources.canned_reply_name4),
                  ViewIds.canned_reply_name4);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply4, "accessory_action4_data", 131);
         }
         else
            Assert.fail();
         return v;
      }
   }

   /**
    * Same two-row layout for reply 5, with request code 132.
    */
   private class CannedReply5Adapter extends AnimatedListAdapter<Integer>
   {


      CannedReply5Adapter(Context context, List<Integer> items)
      {
         super(context, items, 2);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action5_name", getString(StringResources.canned_reply_name5),
                  ViewIds.canned_reply_name5);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply5, "accessory_action5_data", 132);
         }
         else
            Assert.fail();
         return v;
      }
   }

   /**
    * Lists all five replies in ten positions: even positions are name rows and odd positions text
    * rows, so reply number is position / 2 + 1. Example: position 5 is the text row of reply 3,
    * with request code 130.
    */
   private class CannedReplyAdapter extends AnimatedListAdapter<Integer>
   {
      CannedReplyAdapter(Context context, List<Integer> items)
      {
         super(context, items, 10);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
         {
            v = createCannedReplyNameRow("accessory_action1_name", getString(StringResources.canned_reply_name1),
                  ViewIds.canned_reply_name1);
         }
         else if (position == 1)
         {
            v = createCannedReplyRow(ViewIds.canned_reply1, "accessory_action1_data", 128);
         }
         else if (position == 2)
         {
            v = createCannedReplyNameRow("accessory_action2_name", getString(StringResources.canned_reply_name2),
                  ViewIds.canned_reply_name2);
         }
         else if (position == 3)
         {
            v = createCannedReplyRow(ViewIds.canned_reply2, "accessory_action2_data", 129);
         }
         else if (position == 4)
         {
            v = createCannedReplyNameRow("accessory_action3_name", getString(StringResources.canned_reply_name3),
                  ViewIds.canned_reply_name3);
         }
         else if (position == 5)
         {
            v = createCannedReplyRow(ViewIds.canned_reply3, "accessory_action3_data", 130);
         }
         else if (position == 6)
         {
            v = createCannedReplyNameRow("accessory_action4_name", getString(StringResources.canned_reply_name4),
                  ViewIds.canned_reply_name4);
         }
         else if (position == 7)
         {
            v = createCannedReplyRow(ViewIds.canned_reply4, "accessory_action4_data", 131);
         }
         else if (position == 8)
         {
            v = createCannedReplyNameRow("accessory_action5_name", getString(StringResources.canned_reply_name5),
                  ViewIds.canned_reply_name5);
         }
         else if (position == 9)
         {
            v = createCannedReplyRow(ViewIds.canned_reply5, "accessory_action5_data", 132);
         }
         else
         {
            Assert.fail();
         }
         return v;
      }
   }

   /**
    * Rows under the body toggle. Only the item count matters: setBodyItems adds one or two
    * placeholder items, and getView maps position 0 to the character limit row and position 1 to
    * the split row.
    */
   private class BodyOptionsAdapter extends ArrayAdapter<Integer>
   {
      private boolean animating;
      private boolean includeSplitRow = true;

      BodyOptionsAdapter(Context context, List<Integer> rows)
      {
         super(context, 0, rows);
         // Types 3 and 7 get no split row, so setBodyItems adds a single item for them.
         if (accessoryType == 3 || accessoryType == 7)
            includeSplitRow = false;
      }

      /**
       * Slides a new row in from 600 px to its place over 250 ms; the end callback clears
       * animating so later getView calls, such as scroll rebinds, draw rows without sliding them
       * again.
       */
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      private void animateSlideIn(ViewGroup panel)
      {
         Animator animator = ObjectAnimator.ofFloat(panel, "translationX",
            new float[]{600, 0});
         animator.addListener(new Animator.AnimatorListener()
         {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
               animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
         });
         animator.setDuration(250);
         animator.start();
      }

      /**
       * Reassigns bodyNView on each call so BodyNListener updates the newest row; the preview
       * shows all for -1 and otherwise the number with the characters label.
       */
      private View createBodyNRow()
      {
         int value = prefs.getInt("body_n", -1);
         String preview = getString(StringResources.all);
         if (value > -1)
            preview = value + " " + getString(StringResources.characters);
         bodyNView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
               StringResources.body_n, preview, StringResources.hint_body_n);
         bodyNView.setId(ViewIds.body_n);
         return bodyNView;
      }

      /**
       * Reassigns splitLongEmailsView, which toggleSplitLongEmails reads; the box starts from
       * split_long_emails, false by default.
       */
      private View createSplitRow()
      {
         boolean split = prefs.getBoolean("split_long_emails", false);
         splitLongEmailsView =
               MailActions.RowViews.inflateToggleRowWithHint(getActivity(), StringResources.split_long_emails,
                     StringResources.hint_split_long_emails);
         splitLongEmailsView.setId(ViewIds.split_long_emails);
         CompoundButton cb = (CompoundButton) splitLongEmailsView.findViewById(ViewIds.chk);
         cb.setChecked(split);

         return splitLongEmailsView;
      }

      /**
       * animation decides whether the rows built by the next getView calls slide in. The list is
       * cleared and refilled, so repeated calls with show true keep the same count.
       */
      void setBodyItems(boolean show, boolean animation)
      {
         animating = animation;
         if (show)
         {
            clear();
            add(1);
            if (includeSplitRow)
               add(2);
         }
         else
         {
            clear();
         }
         notifyDataSetChanged();
      }

      /**
       * Writes the fragment's notificationAdapter field and refreshes this adapter's rows.
       */
      void setNotificationAdapter(NotificationOptionsAdapter adapter)
      {
         notificationAdapter = adapter;
         notifyDataSetChanged();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
            v = createBodyNRow();
         else if (position == 1)
            v = createSplitRow();
         if (animating)
            animateSlideIn((ViewGroup) v);
         return v;
      }
   }

   /**
    * Success and failure tone rows shown under the vibrate-on-command toggle; the names come from
    * the loader cursors each time getView runs.
    */
   private class CommandNotificationAdapter extends ArrayAdapter<Integer>
   {
      private boolean animating;

      CommandNotificationAdapter(Context context, List<Integer> rows)
      {
         super(context, 0, rows);
      }

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      private void animateSlideIn(ViewGroup panel)
      {
         Animator animator = ObjectAnimator.ofFloat(panel, "translationX",
            new float[]{600, 0});
         animator.addListener(new Animator.AnimatorListener()
         {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
               animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
         });
         animator.setDuration(250);
         animator.start();
      }

      private View createCommandFailureRow()
      {
         String selectedTone;
         // With no cursor yet, or an empty one, the row shows none; moveToFirst is repeated
         // because the cursor may be shared with other readers.
         if (failureCursor != null && failureCursor.getCount() > 0)
         {
            failureCursor.moveToFirst();
            selectedTone = failureCursor
               .getString(failureCursor.getColumnIndex("name"));
         }
         else
            selectedTone = getString(StringResources.none);
         View v = MailActions.RowViews.inflateTextPreviewRowWithHint(getContext(),
            StringResources.command_failure, selectedTone, StringResources.hint_command_failure);
         v.setId(ViewIds.command_failure);
         return v;
      }

      private View createCommandSuccessRow()
      {
         String selectedTone;
         if (successCursor != null && successCursor.getCount() > 0)
         {
            successCursor.moveToFirst();
            selectedTone = successCursor
               .getString(successCursor.getColumnIndex("name"));
         }
         else
            selectedTone = getString(StringResources.none);
         View v = MailActions.RowViews.inflateTextPreviewRowWithHint(getContext(),
            StringResources.command_success, selectedTone, StringResources.hint_command_success);
         v.setId(ViewIds.command_success);
         return v;
      }

      /**
       * Showing appends two placeholder items without clearing first; hiding empties the list.
       * Only the count matters, since getView maps position 0 to success and 1 to failure.
       */
      void setCommandItems(boolean show, boolean animation)
      {
         animating = animation;
         if (show)
         {
            add(1);
            add(1);
         }
         else
         {
            clear();
         }
         notifyDataSetChanged();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
            v = createCommandSuccessRow();
         else if (position == 1)
            v = createCommandFailureRow();
         else
            Assert.fail();
         if (animating)
            animateSlideIn((ViewGroup) v);
         return v;
      }
   }

   /**
    * Four notification rows shown under the body toggle when long emails are split: maximum count,
    * size, reverse and annotate.
    */
   private class NotificationOptionsAdapter extends ArrayAdapter<Integer>
   {
      private boolean animating;

      NotificationOptionsAdapter(Context context, List<Integer> rows)
      {
         super(context, 0, rows);
      }

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      private void animateSlideIn(ViewGroup panel)
      {
         Animator animator = ObjectAnimator.ofFloat(panel, "translationX",
            new float[]{600, 0});
         animator.addListener(new Animator.AnimatorListener()
         {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
               animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
         });
         animator.setDuration(250);
         animator.start();
      }

      private View createMaxNotificationsRow()
      {
         // Defaults: 3 notifications, a size of 160, and reverse and annotate both on when never
         // stored.
         int max = prefs.getInt("max_notifications", 3);
         View v = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
            StringResources.max_notifications,
            Integer.toString(max), StringResources.max_notifications_hint);

         v.setId(ViewIds.max_notifications);

         return v;
      }

      private View createNotificationSizeRow()
      {

         int size = prefs.getInt("notification_size", 160);
         notificationSizeView = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(),
            StringResources.notification_size,
            Integer.toString(size), StringResources.notification_size_hint);

         notificationSizeView.setId(ViewIds.notification_size);

         return notificationSizeView;
      }

      private View createAnnotateRow()
      {
         View v = MailActions.RowViews.inflateToggleRowWithHint(getActivity(),
            StringResources.notification_annotate,
            StringResources.notification_annotate_hint);
         v.setId(ViewIds.notification_annotate);
         boolean annotate = prefs.getBoolean("notification_annotate", true);
         CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
         cb.setChecked(annotate);
         return v;
      }


      private View createReverseRow()
      {
         View v = MailActions.RowViews.inflateToggleRowWithHint(getActivity(),
            StringResources.notification_reverse,
            StringResources.notification_reverse_hint);
         v.setId(ViewIds.notification_reverse);
         boolean reverse = prefs.getBoolean("notification_reverse", true);
         CompoundButton cb = (CompoundButton) v.findViewById(ViewIds.chk);
         cb.setChecked(reverse);
         return v;
      }

      /**
       * Show replaces the items with four placeholders, one per row; hide empties the list.
       * notifyDataSetChanged makes the merged list pick up the new count.
       */
      void setNotificationItems(boolean show, boolean animation)
      {
         animating = animation;
         if (show)
         {
            clear();
            add(1);
            add(1);
            add(1);
            add(1);
         }
         else
         {
            clear();
         }
         notifyDataSetChanged();
      }

      /**
       * Position selects the row builder, each reading its preference afresh; positions beyond 3
       * reach Assert.fail.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View v = null;
         if (position == 0)
            v = createMaxNotificationsRow();
         else if (position == 1)
            v = createNotificationSizeRow();
         else if (position == 2)
            v = createReverseRow();
         else if (position == 3)
            v = createAnnotateRow();
         else
            Assert.fail();
         if (animating)
            animateSlideIn((ViewGroup) v);
         return v;
      }
   }
}
