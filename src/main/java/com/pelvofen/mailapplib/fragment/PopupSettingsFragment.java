/*
 * Builds a scrollable settings screen for mail notifications as a list fragment, adding rows to
 * one OptionRowAdapter according to FeatureFlags, with each row showing its current value from the
 * default SharedPreferences. A click is routed by the row's view id and either flips a boolean
 * preference, opens another activity, or shows a DialogFragment whose listener stores the choice
 * and refreshes that row. Three cursor loaders fill previews: the active popup's style, alert row
 * 1's sound, and the vibration that row points to. onCreate must set prefs and the adapter before
 * onActivityCreated builds rows and starts loaders, and dialogFragment tracks the one open dialog.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import app.navigation.Toaster;
import app.backup.AppConstants;
import app.backup.FeatureFlags;
import app.backup.LayoutIds;
import app.backup.LicenseChecker;
import app.backup.MailActions;
import app.backup.MailActions.RowViews;
import app.backup.NotificationUtils;
import app.backup.NotificationUtils.PriorityMapper;
import app.backup.NotificationUtils.VisibilityMapper;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.notification.ActionMapper;
import c.e.a.adapters.AnimatedListAdapter;
import app.ui.dialog.AnimationDialog;
import app.ui.dialog.StatusCommandDialog;
import app.ui.dialog.SliderDialog;
import app.ui.dialog.IconPickerDialog;
import app.ui.dialog.OverflowCommandDialog;
import app.ui.dialog.DimenDialog;
import app.ui.dialog.PositionDialog;
import app.ui.dialog.PriorityDialog;
import app.ui.dialog.TextEditDialog;
import app.ui.dialog.VisibilityDialog;
import app.provider.ProviderUris;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.PopupBlockerActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;
import com.pelvofen.mailapplib.activity.PreviewActivity;
import com.pelvofen.mailapplib.service.MailNotifications;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Acts as the loader callback for all three cursors, so one pair of onCreateLoader and
 * onLoadFinished handles every query, told apart by loader id.
 */
public class PopupSettingsFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	private static final String logTag = PopupSettingsFragment.class.getName();
	/**
	 * Loader ids come from the class hash plus 0, 1 and 2, so the three ids differ from each
	 * other; they are registered with the activity's loader manager rather than a per-fragment
	 * one.
	 */
	private static final int popupLoaderId = PopupSettingsFragment.class.hashCode();
	private static final int soundLoaderId = PopupSettingsFragment.class.hashCode() + 1;
	private static final int vibrateLoaderId = PopupSettingsFragment.class.hashCode() + 2;
	/**
	 * Static, so it is shared by every instance; onCreate assigns it, and every add*Row method and
	 * listener reads or writes through it, so nothing here may run before onCreate.
	 */
	private static SharedPreferences prefs;
	/**
	 * Held in a field so that onDestroy can unregister the same instance that onCreate registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	/**
	 * Row views are kept so listeners and toggle handlers can later update a row's preview text,
	 * icon or checkbox without rebuilding the list; rows built inside the nested adapters are
	 * reassigned each time those adapters build them.
	 */
	private View notificationSummaryRow;
	private View visibilityRow;
	private View iconRow;
	private View priorityRow;
	private View numberRow;
	private View messageBodyRow;
	private View soundRow;
	private View vibrationRow;
	private View ledRow;
	private View ledColorRow;
	private View ledFlashRow;
	private View ledOffRow;
	private View ledOnRow;
	private View statusCommand1Row;
	private View statusCommand2Row;
	private View statusCommand3Row;
	private View closeAfterOpenRow;
	private View showEmailBodyRow;
	private View popupStyleRow;
	private View popupLeftCommandRow;
	private View popupMiddleCommandRow;
	private View popupRightCommandRow;
	/**
	 * Created once in onCreate and filled once by ensurePreferencesBuilt; the order of addView and
	 * addAdapter calls is the order the rows appear on screen.
	 */
	private OptionRowAdapter prefAdapter;
	/**
	 * Set by onLoadFinished; each is moved to its first row there, and later reads such as
	 * openSoundChooser and updateStylePreview use that row.
	 */
	private Cursor styleCursor;
	private Cursor soundCursor;
	private Cursor vibrateCursor;
	/**
	 * Read from the alert row's vibrateId column in onLoadFinished, then used as the selection
	 * argument when the vibrate loader is created.
	 */
	private int vibrateId;
	/**
	 * Selection argument for the popup style query; onCreate and loadActivePopup both read it from
	 * the active_popup_id preference before the loader is started or restarted.
	 */
	private int activePopupId;
	/**
	 * Only dismissed and cleared in dismissDialogs; no code here assigns it.
	 */
	private AlertDialog dialog;
	/**
	 * Guards ensurePreferencesBuilt so rows are appended to prefAdapter at most once per fragment
	 * instance.
	 */
	private boolean prefsBuilt;
	private SummaryAdapter summaryAdapter;
	private LedTimingAdapter ledTimingAdapter;
	private LedColorAdapter ledColorAdapter;
	/**
	 * The dialog fragment currently shown; each show method replaces it, restoreDialogListeners
	 * points it at a restored dialog, and listeners set it to null when their dialog closes.
	 */
	private androidx.fragment.app.DialogFragment dialogFragment;
	private View popupPositionRow;
	private View popupAnimationRow;
	private View popupHeightRow;
	private View removeAfterReplyRow;
	private View summaryCommandsRow;
	/**
	 * Listener objects are created with the fragment, before onCreate runs, so
	 * restoreDialogListeners can attach them to restored dialogs even when it runs from onCreate.
	 */
	private final NotificationCountListener numberListener = new NotificationCountListener();
	private final IconListener iconListener = new IconListener();
	private final PriorityListener priorityListener = new PriorityListener();
	private final VisibilityListener visibilityListener = new VisibilityListener();
	private final LedOnDelayListener ledOnListener = new LedOnDelayListener();
	private final LedOffDelayListener ledOffListener = new LedOffDelayListener();
	private final StatusCommand1Listener statusCommand1Listener = new StatusCommand1Listener();
	private final StatusCommand2Listener statusCommand2Listener = new StatusCommand2Listener();
	private final StatusCommand3Listener statusCommand3Listener = new StatusCommand3Listener();
	private final PopupPositionListener positionListener = new PopupPositionListener();
	private final AnimationOpenListener animationListener = new AnimationOpenListener();
	private final PopupHeightListener heightListener = new PopupHeightListener();
	private final LeftCommandListener leftCommandListener = new LeftCommandListener();
	private final MiddleCommandListener middleCommandListener = new MiddleCommandListener();
	private final RightCommandListener rightCommandListener = new RightCommandListener();
	private final OverflowCommandsListener overflowListener = new OverflowCommandsListener();

	/**
	 * Maps a stored position to its label as a 3 by 3 grid numbered row by row, value = row * 3 +
	 * column; for example 5 is row 1, column 2, giving center_right. Values outside 0 to 8 yield
	 * -1, which is not a resource id, so callers that pass it to getString or setText need a
	 * stored value in range.
	 */
	private static int popupPositionLabel(int posValue) {
		switch (posValue) {
			case 0:
				return StringResources.top_left;
			case 1:
				return StringResources.top_center;
			case 2:
				return StringResources.top_right;
			case 3:
				return StringResources.center_left;
			case 4:
				return StringResources.center;
			case 5:
				return StringResources.center_right;
			case 6:
				return StringResources.bottom_left;
			case 7:
				return StringResources.bottom_center;
			case 8:
				return StringResources.bottom_right;
			default:
				return -1;
        }
	}

	/**
	 * Appends the popup section: the header appears only when popupNotificationsEnabled is set,
	 * but the style, position, animation, height, toggle, blocker and command rows are always
	 * added once this method runs.
	 */
	private void addPopupRows() {
		if (FeatureFlags.popupNotificationsEnabled) {
			View spaceRow = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow);
			prefAdapter.addView(RowViews.inflateHeaderRow(getActivity(),
					StringResources.popup_notifications));
		}
		addStyleRow();
		addPositionRow();
		addAnimationRow();
		addHeightRow();
		addCloseAfterOpenRow();
		addRemoveAfterReplyRow();
		addShowEmailBodyRow();
		addPopupBlockerRow();
		prefAdapter.addView(RowViews.inflateSpaceRowSimple(getActivity()));
		prefAdapter.addView(RowViews.inflateHeaderRow(getActivity(),
				StringResources.popup_commands));
		addLeftCommandRow();
		addPopupMiddleCommandRow();
		addRightCommandRow();
		addOverflowRow();
	}

	/**
	 * The preview starts empty; onLoadFinished fills it from the alert row's displayName once the
	 * sound loader delivers.
	 */
	private void addSoundRow() {
		soundRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.sound, "", StringResources.hint_sound);
		soundRow.setId(ViewIds.sound);
		prefAdapter.addView(soundRow, true);
	}

	/**
	 * Toggle rows share one pattern: inflate with a hint, give the row the id that onListItemClick
	 * matches, set the checkbox from the stored boolean, and add it with the second addView
	 * argument set to true.
	 */
	private void addSummaryCommandsRow() {
		summaryCommandsRow = RowViews.inflateToggleRowWithHint(getActivity(),
				StringResources.summary_commands, StringResources.hint_summary_commands);
		summaryCommandsRow.setId(ViewIds.summary_commands);
		CompoundButton checkBox = summaryCommandsRow.findViewById(ViewIds.chk);
		boolean value = prefs.getBoolean("summary_commands", false);
		checkBox.setChecked(value);
		prefAdapter.addView(summaryCommandsRow, true);
	}

	private void addShowEmailBodyRow() {
		showEmailBodyRow = RowViews.inflateToggleRowWithHint(getActivity(),
				StringResources.show_email_body, StringResources.hint_popup_show_email_body);
		showEmailBodyRow.setId(ViewIds.show_email_body);
		CompoundButton checkBox = showEmailBodyRow.findViewById(ViewIds.chk);
		boolean value = prefs.getBoolean("popup_show_email_body", false);
		checkBox.setChecked(value);
		prefAdapter.addView(showEmailBodyRow, true);
	}

	/**
	 * The stored visibility value is converted to both a label and a hint through
	 * VisibilityMapper, with 1 as the default when nothing is stored.
	 */
	private void addVisibilityRow() {
		int visibility = prefs.getInt("notification_visibility", 1);
		String visibilityStr = getString(VisibilityMapper.getVisibilityResId(visibility));
		visibilityRow = RowViews.inflateTextPreviewRow(getActivity(),
				StringResources.notification_visibility, visibilityStr);
		TextView txtHint = visibilityRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(VisibilityMapper.getHintVisibilityResId(visibility));
		txtHint.setVisibility(View.VISIBLE);
		visibilityRow.setId(ViewIds.visibility);
		prefAdapter.addView(visibilityRow, true);
	}

	/**
	 * Defaults to true when the key is absent, matching what toggleRemoveAfterReply flips from on
	 * first click.
	 */
	private void addRemoveAfterReplyRow() {
		removeAfterReplyRow = RowViews.inflateToggleRowWithHint(getActivity(),
				StringResources.remove_after_reply, StringResources.hint_remove_after_reply);
		removeAfterReplyRow.setId(ViewIds.remove_after_reply);

		CompoundButton checkBox = removeAfterReplyRow.findViewById(ViewIds.chk);
		boolean value = prefs.getBoolean("popup_close_after_reply", true);
		checkBox.setChecked(value);
		prefAdapter.addView(removeAfterReplyRow, true);
	}

	private void addPreviewRow() {
		View previewRow = RowViews.inflateTextRow(getActivity(), StringResources.preview);
		TextView txtHint = previewRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_preview);
		txtHint.setVisibility(View.VISIBLE);
		previewRow.setId(ViewIds.preview);
		prefAdapter.addView(previewRow, true);
	}

	/**
	 * Inflated against the list view with attachToRoot false so the row gets the list's layout
	 * parameters without being added to it directly; the adapter owns it. Icon id 12 is used when
	 * none is stored, and NotificationUtils converts the stored id to a drawable.
	 */
	private void addIconRow() {
		iconRow = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_icon, getListView(), false);
		TextView txtIcon = iconRow.findViewById(ViewIds.txt);
		txtIcon.setText(StringResources.icon);
		int iconId = prefs.getInt("not_icon_id",
				12);
		int resId = NotificationUtils.getNotificationIcon(iconId);
		ImageView imgIcon = iconRow.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(resId);
		imgIcon.setVisibility(View.VISIBLE);
		iconRow.setId(ViewIds.icon);
		prefAdapter.addView(iconRow, true);
		// The hint is filled after addView; this is safe because the adapter holds the same view
		// object, so the change shows whenever the row is drawn.
		TextView txtHint = iconRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_global_icon);
		txtHint.setVisibility(View.VISIBLE);
	}

	/**
	 * Priority defaults to 0 and is shown through PriorityMapper, the same mapping
	 * PriorityListener uses after a change.
	 */
	private void addPriorityRow() {
		int priority = prefs.getInt("notification_priority", 0);
		String priorityStr = getString(PriorityMapper.getPriorityResId(priority));
		priorityRow = RowViews.inflateTextPreviewRow(getActivity(),
				StringResources.notification_priority, priorityStr);
		TextView txtHint = priorityRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_notification_priority);
		txtHint.setVisibility(View.VISIBLE);
		priorityRow.setId(ViewIds.priority);
		prefAdapter.addView(priorityRow, true);
	}

	/**
	 * Defaults to 1 notification when the key is absent; showNumberDialog and buildPreferences use
	 * the same default.
	 */
	private void addNumberRow() {
		int numberNotifications = prefs
				.getInt("number_of_notifications", 1);

		String numberStr = getString(StringResources.unlimited);
		// Integer.MAX_VALUE marks "unlimited": a stored 2147483647 shows the unlimited label, and
		// any other value, such as 3, shows as its digits.
		if (numberNotifications != Integer.MAX_VALUE) {
			numberStr = "" + numberNotifications;
		}
		numberRow = RowViews.inflateTextPreviewRow(getActivity(),
				StringResources.number_of_notifications, numberStr);
		TextView txtHint = numberRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_number_of_notifications);
		txtHint.setVisibility(View.VISIBLE);
		numberRow.setId(ViewIds.number_of_notifications);
		prefAdapter.addView(numberRow, true);
	}

	private void addMessageBodyRow() {
		boolean notificationMessageBody = prefs
				.getBoolean("notification_message_body", false);
		messageBodyRow = RowViews.inflateToggleRow(getActivity(),
				StringResources.show_message_body);
		CompoundButton checkBox = messageBodyRow.findViewById(ViewIds.chk);
		checkBox.setChecked(notificationMessageBody);
		TextView txtHint = messageBodyRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_message_body);
		txtHint.setVisibility(View.VISIBLE);
		messageBodyRow.setId(ViewIds.notification_message_body);
		prefAdapter.addView(messageBodyRow, true);

	}

	/**
	 * Depends on ledTimingAdapter already existing, which buildPreferences ensures by creating
	 * both LED adapters first.
	 */
	private void addLedRow() {
		ledRow = RowViews.inflateToggleRow(getActivity(), StringResources.led);
		ledRow.setId(ViewIds.led);
		prefAdapter.addView(ledRow, true);
		TextView txtHint = ledRow.findViewById(ViewIds.txt_hint);
		txtHint.setText(StringResources.hint_led);
		txtHint.setVisibility(View.VISIBLE);
		boolean checked = prefs.getBoolean("led", false);
		CompoundButton checkBox = ledRow.findViewById(ViewIds.chk);
		checkBox.setChecked(checked);
		// Tells the timing adapter the stored led state with false as the second argument, the
		// same form used during the rest of the build; click handlers pass true instead.
		ledTimingAdapter.setItems(checked, false);
	}

	private void addVibrationRow() {
		vibrationRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.vibration, "", StringResources.hint_vibration);
		vibrationRow.setId(ViewIds.vibrate);
		prefAdapter.addView(vibrationRow, true);
	}

	/**
	 * Animation defaults to 0 and is labelled by popupAnimationLabel; an unknown stored value
	 * gives -1, which getString cannot resolve.
	 */
	private void addAnimationRow() {
		int option = prefs.getInt("popup_animation_open", 0);
		int labelResId = popupAnimationLabel(option);
		popupAnimationRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.popup_animation_open, getString(labelResId), StringResources.hint_popup_animation_open);
		popupAnimationRow.setId(ViewIds.popup_animation_open);
		prefAdapter.addView(popupAnimationRow, true);
	}

	private void addHeightRow() {
		// -1000 is the default and is one of the two values popupHeightLabel recognises;
		// DimenDialog results are stored raw and labelled the same way.
		int option = prefs.getInt("popup_height", -1000);
		int labelResId = popupHeightLabel(option);
		popupHeightRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.popup_height, getString(labelResId), StringResources.hint_popup_height);
		popupHeightRow.setId(ViewIds.popup_height);
		prefAdapter.addView(popupHeightRow, true);
	}

	/**
	 * Maps the nine animation choices 0 to 8 to their labels; for example 3 gives slide_down. Any
	 * other value returns -1.
	 */
	private static int popupAnimationLabel(int option) {
		int labelResId;
		switch (option) {
			case 0:
				labelResId = StringResources.fade_in;
				break;
			case 1:
				labelResId = StringResources.slide_left;
				break;
			case 2:
				labelResId = StringResources.slide_right;
				break;
			case 3:
				labelResId = StringResources.slide_down;
				break;
			case 4:
				labelResId = StringResources.slide_up;
				break;
			case 5:
				labelResId = StringResources.bounce;
				break;
			case 6:
				labelResId = StringResources.zoom;
				break;
			case 7:
				labelResId = StringResources.rotate;
				break;
			case 8:
				labelResId = StringResources.el_loco;
				break;
			default:
				labelResId = -1;
		}
		return labelResId;
	}

	/**
	 * Only -1000 and -1 have labels; any other height, such as 250, returns -1.
	 */
	private static int popupHeightLabel(int option) {
		int labelResId;
		switch (option) {
			case -1000:
				labelResId = StringResources.normal;
				break;
			case -1:
				labelResId = StringResources.fill_screen;
				break;
			default:
				labelResId = -1;
		}
		return labelResId;
	}

	/**
	 * Defaults to true, so the first click through toggleCloseAfterOpen stores false.
	 */
	private void addCloseAfterOpenRow() {
		closeAfterOpenRow = RowViews.inflateToggleRowWithHint(getActivity(),
				StringResources.close_after_open, StringResources.hint_close_after_notification_action);
		closeAfterOpenRow.setId(ViewIds.close_after_open);
		CompoundButton checkBox = closeAfterOpenRow.findViewById(ViewIds.chk);
		boolean value = prefs.getBoolean("popup_close_after_open", true);
		checkBox.setChecked(value);
		prefAdapter.addView(closeAfterOpenRow, true);
	}

	/**
	 * Each status command row reads its own key with its own default (0, 9 and 8 for rows 1 to 3),
	 * then uses ActionMapper for the icon, label and hint; the matching StatusCommand listener
	 * later refreshes the icon and label.
	 */
	private void addStatusCommand1Row() {
		int command = prefs.getInt("status_command1", 0);
		int iconId = ActionMapper.getMenuIcon(command);
		statusCommand1Row = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		TextView txt = statusCommand1Row.findViewById(ViewIds.txt);
		txt.setText(StringResources.command_1);
		TextView txtPreview = statusCommand1Row.findViewById(ViewIds.txt_preview);
		txtPreview.setText(ActionMapper.getCommandLabel(command));
		TextView txtHint = statusCommand1Row.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		ImageView imgIcon = statusCommand1Row.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		statusCommand1Row.setId(ViewIds.command_1);
		prefAdapter.addView(statusCommand1Row, true);
	}

	private void addStatusCommand2Row() {
		int command = prefs.getInt("status_command2", 9);
		int iconId = ActionMapper.getMenuIcon(command);
		statusCommand2Row = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		TextView txt = statusCommand2Row.findViewById(ViewIds.txt);
		txt.setText(StringResources.command_2);
		TextView txtPreview = statusCommand2Row.findViewById(ViewIds.txt_preview);
		txtPreview.setText(ActionMapper.getCommandLabel(command));
		TextView txtHint = statusCommand2Row.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		ImageView imgIcon = statusCommand2Row.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		statusCommand2Row.setId(ViewIds.command_2);
		prefAdapter.addView(statusCommand2Row, true);
	}

	private void addStatusCommand3Row() {
		int command = prefs.getInt("status_command3", 8);
		int iconId = ActionMapper.getMenuIcon(command);
		statusCommand3Row = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		TextView txt = statusCommand3Row.findViewById(ViewIds.txt);
		txt.setText(StringResources.command_3);
		TextView txtPreview = statusCommand3Row.findViewById(ViewIds.txt_preview);
		txtPreview.setText(ActionMapper.getCommandLabel(command));
		TextView txtHint = statusCommand3Row.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		ImageView imgIcon = statusCommand3Row.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		statusCommand3Row.setId(ViewIds.command_3);
		prefAdapter.addView(statusCommand3Row, true);
	}

	/**
	 * The popup command rows differ from the status rows: their preview uses ActionMapper's short
	 * command string, with defaults 8, 10 and 0 for left, middle and right.
	 */
	private void addLeftCommandRow() {
		int command = prefs.getInt("popup_command1", 8);
		String cmdStr = getString(ActionMapper.getShortCommand(command));
		popupLeftCommandRow = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		popupLeftCommandRow.setId(ViewIds.popup_left_command);
		TextView txt = popupLeftCommandRow.findViewById(ViewIds.txt);
		txt.setText(StringResources.popup_left_command);
		TextView txtPreview = popupLeftCommandRow.findViewById(ViewIds.txt_preview);
		txtPreview.setText(cmdStr);
		TextView txtHint = popupLeftCommandRow.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		int iconId = ActionMapper.getMenuIcon(command);
		ImageView imgIcon = popupLeftCommandRow.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		prefAdapter.addView(popupLeftCommandRow, true);
	}

	private void addPopupMiddleCommandRow() {
		int command = prefs.getInt("popup_command2", 10);
		String cmdStr = getString(ActionMapper.getShortCommand(command));
		popupMiddleCommandRow = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		popupMiddleCommandRow.setId(ViewIds.popup_middle_command);
		TextView txt = popupMiddleCommandRow.findViewById(ViewIds.txt);
		txt.setText(StringResources.popup_middle_command);
		TextView txtPreview = popupMiddleCommandRow.findViewById(ViewIds.txt_preview);
		txtPreview.setText(cmdStr);
		TextView txtHint = popupMiddleCommandRow.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		int iconId = ActionMapper.getMenuIcon(command);
		ImageView imgIcon = popupMiddleCommandRow.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		prefAdapter.addView(popupMiddleCommandRow, true);
	}

	private void addRightCommandRow() {
		int command = prefs.getInt("popup_command3", 0);
		String cmdStr = getString(ActionMapper.getShortCommand(command));
		popupRightCommandRow = getActivity().getLayoutInflater().inflate(
				LayoutIds.row_text_preview_icon, getListView(), false);
		popupRightCommandRow.setId(ViewIds.popup_right_command);
		TextView txt = popupRightCommandRow.findViewById(ViewIds.txt);
		txt.setText(StringResources.popup_right_command);
		TextView txtPreview = popupRightCommandRow.findViewById(ViewIds.txt_preview);
		txtPreview.setText(cmdStr);
		TextView txtHint = popupRightCommandRow.findViewById(ViewIds.txt_hint);
		txtHint.setVisibility(View.VISIBLE);
		txtHint.setText(ActionMapper.getHintCommand(command));
		int iconId = ActionMapper.getMenuIcon(command);
		ImageView imgIcon = popupRightCommandRow.findViewById(ViewIds.img_icon);
		imgIcon.setBackgroundResource(DrawableIds.bg_image);
		imgIcon.setImageResource(iconId);
		imgIcon.setVisibility(View.VISIBLE);
		prefAdapter.addView(popupRightCommandRow, true);
	}

	/**
	 * A plain navigation row; the click opens the blocker screen through openPopupBlocker.
	 */
	private void addPopupBlockerRow() {
		View blockerRow = RowViews.inflateTextRowWithHint(getActivity(),
				StringResources.popup_blocker, StringResources.hint_popup_blocker);
		blockerRow.setId(ViewIds.popup_blocker);
		prefAdapter.addView(blockerRow, true);
	}

	private void addCannedRow() {
		View cannedRow = RowViews.inflateTextRowWithHint(getActivity(),
				StringResources.add_preset_messages, StringResources.hint_add_preset_messages);
		cannedRow.setId(ViewIds.canned);
		prefAdapter.addView(cannedRow, true);
	}

	/**
	 * Position defaults to 4, which popupPositionLabel shows as center.
	 */
	private void addPositionRow() {
		int option = prefs
				.getInt("popup_position", 4);
		int labelResId = popupPositionLabel(option);
		popupPositionRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.popup_position, getString(labelResId), StringResources.hint_popup_position);
		popupPositionRow.setId(ViewIds.popup_position);
		prefAdapter.addView(popupPositionRow, true);
	}

	private void addOverflowRow() {
		View overflowRow = RowViews.inflateTextRowWithHint(getActivity(),
				StringResources.popup_overflow_commands, StringResources.hint_popup_overflow_commands);
		overflowRow.setId(ViewIds.popup_overflow_commands);
		prefAdapter.addView(overflowRow, true);
	}

	/**
	 * Opens through Toaster.openActivity with the activity as context, as the other plain
	 * navigation rows do.
	 */
	private void openCannedActivity() {
		Toaster.openActivity(getActivity(), CannedActivity.class);
	}

	private void openPopupBlocker() {
		// The blocker activity opens unless the lite package constant equals this fixed package
		// name; in that case only a long toast is shown.
		if (!AppConstants.LITE_PACKAGE.equals("com.hermes.enotifylite")) {
			Toaster.openActivity(getActivity(), PopupBlockerActivity.class);
		} else {
			Toaster.showToast(getActivity(), "Only available in the full version",
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Needs both the row and a non-empty cursor, because the style loader can finish before or
	 * after the popup rows exist; onLoadFinished has already moved the cursor to its first row.
	 */
	private void updateStylePreview() {
		if (popupStyleRow != null) {
			if (styleCursor != null && styleCursor.getCount() > 0) {
				TextView txt = popupStyleRow.findViewById(ViewIds.txt_preview);
				txt.setText(styleCursor.getString(styleCursor.getColumnIndex("desc")));
			}
		}
	}

	/**
	 * Builds the status bar, LED and status command sections in screen order. Both LED adapters
	 * are created first and unconditionally, because addLedRow and the LED state block below call
	 * them even when the LED flag is off.
	 */
	private void buildPreferences() {
		ledColorAdapter = new LedColorAdapter(getActivity(), new ArrayList<>(2));
		ledTimingAdapter = new LedTimingAdapter(getActivity(), new ArrayList<>(2));

		if (FeatureFlags.statusBarEnabled) {
			View spaceRow = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow);
			prefAdapter.addView(RowViews.inflateHeaderRow(getActivity(), StringResources.status_bar));
		}

		//Status Bar Notifications
		if (FeatureFlags.iconEnabled) {
			addIconRow();
		}
		if (FeatureFlags.soundEnabled) {
			addSoundRow();
		}
		if (FeatureFlags.vibrationEnabled) {
			addVibrationRow();
		}
		if (FeatureFlags.numberEnabled) {
			addNumberRow();
		}
		// The summary adapter is passed true only when exactly one notification is allowed;
		// NotificationCountListener re-evaluates this with the same rule after the count changes.
		if (FeatureFlags.summaryEnabled) {
			List<Integer> summaryItems = new ArrayList<>(1);
			summaryAdapter = new SummaryAdapter(getActivity(), summaryItems);
			int numberNotifications = prefs
					.getInt("number_of_notifications", 1);
			summaryAdapter.setItems(numberNotifications == 1, false);
			prefAdapter.addAdapter(summaryAdapter);
		}
		if (FeatureFlags.messageBodyEnabled) {
			addMessageBodyRow();
		}
		if (FeatureFlags.priorityEnabled) {
			addPriorityRow();
		}
		if (FeatureFlags.visibilityEnabled) {
			addVisibilityRow();
		}
		if (FeatureFlags.previewEnabled) {
			addPreviewRow();
		}
		// This spacer is added whatever flags are set, separating the status bar rows from the LED
		// section.
		prefAdapter.addView(RowViews.inflateSpaceRowSimple(getActivity()));
		if (FeatureFlags.ledEnabled) {
			addLedRow();
			prefAdapter.addAdapter(ledColorAdapter);
			prefAdapter.addAdapter(ledTimingAdapter);

			prefAdapter.addView(RowViews.inflateSpaceRowSimple(getActivity()));
			prefAdapter.addView(RowViews.inflateFooterRow(getActivity(), StringResources.led_instructions));
		}
		// LED child rows follow two preferences: colour rows follow led, and timing rows need both
		// led and led_flash, which defaults to true. For example, led=true with led_flash=false
		// passes true to the colour adapter and false to the timing adapter.
		boolean ledEnabled = prefs.getBoolean("led", false);
		if (!ledEnabled) {
			ledColorAdapter.setItems(false, false);
			ledTimingAdapter.setItems(false, false);
		} else {
			ledColorAdapter.setItems(true, false);
			boolean ledFlash = prefs.getBoolean("led_flash", true);
			ledTimingAdapter.setItems(ledFlash, false);
		}
		// Adds the header, three command rows, then a spacer, footer and spacer, in that order.
		if (FeatureFlags.statusCommandsEnabled) {
			View spaceRow = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow);
			prefAdapter.addView(RowViews.inflateHeaderRow(getActivity(),
					StringResources.status_bar_commands));
			addStatusCommand1Row();
			addStatusCommand2Row();
			addStatusCommand3Row();
			View spaceRow2 = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow2);
			View sbcommandsFooterRow = RowViews.inflateFooterRow(getActivity(),
					StringResources.status_commands_footer);
			prefAdapter.addView(sbcommandsFooterRow);
			View spaceRow3 = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow3);
		}
		if (FeatureFlags.summaryCommandsEnabled) {
			addSummaryCommandsRow();
		}
	}

	/**
	 * prefAdapter lives as long as the fragment and keeps its rows, so a second onActivityCreated
	 * on the same instance would append every row again; the flag is set before building so that
	 * cannot happen.
	 */
	private void ensurePreferencesBuilt() {
		if (prefsBuilt) {
			return;
		}
		prefsBuilt = true;
		buildPreferences();
		// Popup rows follow the status bar sections, and the canned message row and a final spacer
		// are always added last.
		if (FeatureFlags.popupEnabled) {
			addPopupRows();
		}
		//Both
		if (FeatureFlags.bothEnabled) {
			View spaceRow4 = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow4);
			prefAdapter.addView(RowViews.inflateHeaderRow(getActivity(), StringResources.both));
		} else {
			View spaceRow5 = RowViews.inflateSpaceRowSimple(getActivity());
			prefAdapter.addView(spaceRow5);
		}

		addCannedRow();

		View spaceRow6 = RowViews.inflateSpaceRowSimple(getActivity());
		prefAdapter.addView(spaceRow6);
	}

	/**
	 * Copies the alert row's columns into the extras ChooseSoundActivity reads; the cursor comes
	 * from the sound loader, which queries only alert _id 1, so this needs onLoadFinished to have
	 * delivered a cursor first.
	 */
	private void openSoundChooser() {
		// Moved to the first row again because the alert query returns at most the single row for
		// id 1.
		soundCursor.moveToFirst();
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity().getApplicationContext(),
				ChooseSoundActivity.class));

		String id = soundCursor.getString(soundCursor.getColumnIndex("_id"));
		int messageType = soundCursor.getInt(soundCursor.getColumnIndex("messageType"));
		String displayName = soundCursor.getString(soundCursor.getColumnIndex("displayName"));
		int soundType = soundCursor.getInt(soundCursor.getColumnIndex("soundType"));
		String ttsAfter = soundCursor.getString(soundCursor.getColumnIndex("ttsAfter"));
		String ttsPreSender = soundCursor.getString(soundCursor.getColumnIndex("ttsPreSender"));
		String ttsPreSubject = soundCursor.getString(soundCursor.getColumnIndex("ttsPreSubjecct"));
		int ttsReadSubject = soundCursor.getInt(soundCursor.getColumnIndex("ttsReadSubject"));
		String vibrateId = soundCursor.getString(soundCursor.getColumnIndex("vibrateId"));
		int vibrateOnSound = soundCursor
				.getInt(soundCursor.getColumnIndex("vibrateOnSound"));

		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putInt("alert_type", messageType);
		bundle.putString("name", displayName);
		bundle.putInt("type", soundType);
		bundle.putString("tts_after", ttsAfter);
		bundle.putString("tts_pre_sender", ttsPreSender);
		bundle.putString("tts_pre_subject", ttsPreSubject);
		bundle.putInt("tts_read_subject", ttsReadSubject);
		bundle.putString("vibrate_id", vibrateId);
		bundle.putInt("vibrate_on_sound", vibrateOnSound);
		intent.putExtras(bundle);
		try {
			// A negative request code starts the activity without expecting a result, so nothing
			// is returned to this fragment; returning here triggers onResume, which restarts only
			// the popup style loader.
			startActivityForResult(intent, -1);
		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(StringResources.generic_problem), Toast.LENGTH_SHORT)
					.show();
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * When isFeatureLocked(3) returns true the vibration chooser opens with a subset of the alert
	 * row's columns; otherwise the purchase dialog for vibrateSku is shown.
	 */
	private void openVibrationChooser() {
		LicenseChecker checker = new LicenseChecker(getActivity()
				.getApplicationContext());
		if (checker.isFeatureLocked(3)) {
			soundCursor.moveToFirst();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getActivity()
					.getApplicationContext(), ChooseVibrationActivity.class));
			Bundle bundle = new Bundle();
			String alertId = soundCursor.getString(soundCursor.getColumnIndex("_id"));
			bundle.putString("id", alertId);
			String vibrateName = soundCursor.getString(soundCursor.getColumnIndex("vibrateId"));
			bundle.putString("vibrate_id", vibrateName);
			int vibrateOnSound = soundCursor
					.getInt(soundCursor.getColumnIndex("vibrateOnSound"));
			bundle.putInt("vibrate_on_sound", vibrateOnSound);
			int messageType = soundCursor.getInt(soundCursor.getColumnIndex("messageType"));
			bundle.putInt("alert_type", messageType);
			intent.putExtras(bundle);
			startActivityForResult(intent, -1);
		} else {
			checker.showPurchaseDialog(getActivity(), LicenseChecker.vibrateSku);
		}
	}

	private void openPopupList() {
		Toaster.openActivity(getActivity(), PopupListActivity.class);
	}

	private void openPreview() {
		Toaster.openActivity(getActivity(), PreviewActivity.class);
	}

	private void finishActivity() {
		getActivity().finish();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Shared by all six command rows; the tag passed in is what restoreDialogListeners looks up to
	 * reattach the same listener after the activity is recreated, so tags here and there must stay
	 * identical.
	 */
	@SuppressLint("CommitTransaction")
	private void showCommandDialog(String tag, StatusCommandDialog.Listener listener) {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = StatusCommandDialog.newInstance(listener);
		try {
			dialogFragment.show(transaction, tag);
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * Passes the title, the current slider position and the maximum through arguments; the LED
	 * callers use a maximum of 100 with positions in tenths of a second.
	 */
	private void showSliderDialog(String tag, String title, int max, int currentValue,
								  SliderDialog.Listener listener) {
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = SliderDialog.newInstance(listener);
		try {
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("Slider", currentValue);
			args.putInt("totalProgress", max);
			dialogFragment.setArguments(args);
			dialogFragment.show(transaction, tag);
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showIconDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = IconPickerDialog.newInstance(iconListener);
		try {
			dialogFragment.show(transaction, "tag_icon");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showPriorityDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = PriorityDialog.newInstance(priorityListener);
		try {
			dialogFragment.show(transaction, "tag_priority");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showVisibilityDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = VisibilityDialog.newInstance(visibilityListener);
		try {
			dialogFragment.show(transaction, "tag_visibility");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showPositionDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = PositionDialog.newInstance(positionListener);
		try {
			dialogFragment.show(transaction, "tag_popup_position");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showAnimationDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = AnimationDialog.newInstance(animationListener);
		try {
			dialogFragment.show(transaction, "tag_popup_animation_open");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showHeightDialog() {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// DimenDialog takes its title from arguments set before show; the height listener then
		// stores whatever value it returns.
		dialogFragment = DimenDialog.newInstance(heightListener);
		Bundle args = new Bundle();
		args.putString("title", getString(StringResources.popup_height));
		dialogFragment.setArguments(args);
		try {
			dialogFragment.show(transaction, "tag_popup_height");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	@SuppressLint("CommitTransaction")
	private void showOverflowDialog(OverflowCommandDialog.Listener listener) {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = OverflowCommandDialog.newInstance(listener);
		try {
			dialogFragment.show(transaction, "dialog_overflow_commands");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * Opens a numeric text editor whose checkbox uses the unlimited label; isChecked preselects it
	 * when the stored count is the unlimited sentinel. The text and hint are passed empty by
	 * showNumberDialog.
	 */
	private void showNotificationCountDialog(String title, String text, String hint,
											 boolean isChecked, TextEditDialog.InputListener listener) {
		dismissDialogs();
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		dialogFragment = TextEditDialog.newInstance(listener);
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		args.putString("hint", hint);
		args.putInt("type", InputType.TYPE_CLASS_NUMBER);
		args.putBoolean("checked", isChecked);
		args.putInt("check_string_id", StringResources.unlimited);
		dialogFragment.setArguments(args);
		try {
			dialogFragment.show(transaction,
					"dialog_tag_number_of_notifications");
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

	/**
	 * Closes both the tracked dialog fragment and the plain dialog; each field is cleared only if
	 * its dismiss call returned, and a failure is printed without stopping the other dismissal.
	 */
	private void dismissDialogs() {
		if (dialogFragment != null) {
			try {
				dialogFragment.dismiss();
				dialogFragment = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (dialog != null) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * The home button finishes the hosting activity; every other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishActivity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The preview text stays empty until the popup style loader delivers and updateStylePreview
	 * writes the style's desc column.
	 */
	private void addStyleRow() {
		popupStyleRow = RowViews.inflateTextPreviewRowWithHint(getActivity(),
				StringResources.popup_style, "", StringResources.hint_popup_style);
		popupStyleRow.setId(ViewIds.popup_style);
		prefAdapter.addView(popupStyleRow, true);
	}

	/**
	 * Order matters here: listeners are reattached, rows are built, the adapter is set, and only
	 * then are loaders started, so onLoadFinished can find soundRow and vibrationRow when their
	 * sections are enabled.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			restoreDialogListeners();
		}
		// A transparent selector keeps rows from drawing the list's default highlight when
		// pressed.
		getListView().setSelector(android.R.color.transparent);
		ensurePreferencesBuilt();

		setListAdapter(prefAdapter);

		getListView().forceLayout();

		// Prepare the loader.  Either re-connect with an existing one, or start a new one.
		androidx.loader.app.LoaderManager loaderManager = getActivity().getSupportLoaderManager();
		loaderManager.initLoader(popupLoaderId, null, this); //load the style cursor
		loaderManager.initLoader(soundLoaderId, null, this); //load the sound cursor
	}

	/**
	 * Dialog fragments restored by the fragment manager come back without their listeners, so each
	 * known tag is looked up and the matching listener field attached; if several are found,
	 * dialogFragment ends up pointing at the last one checked.
	 */
	private void restoreDialogListeners() {
		androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("tag_icon");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((IconPickerDialog) dialogFragment).setListener(iconListener);
		}
		fragment = fm.findFragmentByTag("tag_priority");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((PriorityDialog) dialogFragment).setListener(priorityListener);
		}
		fragment = fm.findFragmentByTag("tag_visibility");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((VisibilityDialog) dialogFragment).setListener(visibilityListener);
		}
		fragment = fm.findFragmentByTag("dialog_tag_led_on");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((SliderDialog) dialogFragment).setListener(ledOnListener);
		}
		fragment = fm.findFragmentByTag("dialog_tag_led_off");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((SliderDialog) dialogFragment).setListener(ledOffListener);
		}
		fragment = fm.findFragmentByTag("dialog_status_cmd1");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(statusCommand1Listener);
		}
		fragment = fm.findFragmentByTag("dialog_status_cmd2");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(statusCommand2Listener);
		}
		fragment = fm.findFragmentByTag("dialog_status_cmd3");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(statusCommand3Listener);
		}
		fragment = fm.findFragmentByTag("dialog_left_cmd");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(leftCommandListener);
		}
		fragment = fm.findFragmentByTag("dialog_middle_cmd");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(middleCommandListener);
		}
		fragment = fm.findFragmentByTag("dialog_right_cmd");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((StatusCommandDialog) dialogFragment).setListener(rightCommandListener);
		}
		fragment = fm.findFragmentByTag("dialog_overflow_commands");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((OverflowCommandDialog) dialogFragment).setListener(overflowListener);
		}
		fragment = fm.findFragmentByTag("tag_popup_position");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((PositionDialog) dialogFragment).setListener(positionListener);
		}
		fragment = fm.findFragmentByTag("tag_popup_animation_open");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((AnimationDialog) dialogFragment).setListener(animationListener);
		}
		fragment = fm.findFragmentByTag("tag_popup_height");
		if (fragment != null) {
			dialogFragment = (androidx.fragment.app.DialogFragment) fragment;
			((DimenDialog) dialogFragment).setListener(heightListener);
		}
	}

	/**
	 * Dispatches on the id each add*Row or adapter method gave its row, so any new clickable row
	 * needs both an id and a branch here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (v.getId() == ViewIds.icon) {
			onIconClicked();
		} else if (v.getId() == ViewIds.sound) {
			openSoundChooser();
		} else if (v.getId() == ViewIds.vibrate) {
			openVibrationChooser();
		} else if (v.getId() == ViewIds.preview) {
			openPreview();
		} else if (v.getId() == ViewIds.canned) {
			openCannedActivity();
		} else if (v.getId() == ViewIds.priority) {
			onPriorityClicked();
		} else if (v.getId() == ViewIds.visibility) {
			onVisibilityClicked();
		} else if (v.getId() == ViewIds.number_of_notifications) {
			showNumberDialog();
		} else if (v.getId() == ViewIds.summary) {
			toggleNotificationSummary();
		} else if (v.getId() == ViewIds.notification_message_body) {
			toggleMessageBody();
		} else if (v.getId() == ViewIds.led) {
			toggleLed();
		} else if (v.getId() == ViewIds.led_color) {
			showLedColorPicker();
		} else if (v.getId() == ViewIds.led_flash) {
			toggleLedFlash();
		} else if (v.getId() == ViewIds.led_off) {
			showLedOffDialog();
		} else if (v.getId() == ViewIds.led_on) {
			showLedOnDialog();
		} else if (v.getId() == ViewIds.command_1) {
			showStatusCommand1Dialog();
		} else if (v.getId() == ViewIds.command_2) {
			showStatusCommand2Dialog();
		} else if (v.getId() == ViewIds.command_3) {
			showStatusCommand3Dialog();
		} else if (v.getId() == ViewIds.popup_position) {
			onPositionClicked();
		} else if (v.getId() == ViewIds.popup_animation_open) {
			onAnimationClicked();
		} else if (v.getId() == ViewIds.popup_height) {
			onHeightClicked();
		} else if (v.getId() == ViewIds.close_after_open) {
			toggleCloseAfterOpen();
		} else if (v.getId() == ViewIds.remove_after_reply) {
			toggleRemoveAfterReply();
		} else if (v.getId() == ViewIds.show_email_body) {
			toggleShowEmailBody();
		} else if (v.getId() == ViewIds.popup_style) {
			openPopupList();
		} else if (v.getId() == ViewIds.popup_blocker) {
			openPopupBlocker();
		} else if (v.getId() == ViewIds.popup_left_command) {
			onLeftCommandClicked();
		} else if (v.getId() == ViewIds.popup_middle_command) {
			onMiddleCommandClicked();
		} else if (v.getId() == ViewIds.popup_right_command) {
			onRightCommandClicked();
		} else if (v.getId() == ViewIds.popup_overflow_commands) {
			showOverflowCommands();
		} else if (v.getId() == ViewIds.summary_commands) {
			toggleSummaryCommands();
		} else {
			// An id with no branch ends in a junit AssertionFailedError thrown from the click
			// handler.
			Assert.fail();
		}
	}

	private void onIconClicked() {
		showIconDialog();
	}

	private void onPriorityClicked() {
		showPriorityDialog();
	}

	private void onVisibilityClicked() {
		showVisibilityDialog();
	}

	/**
	 * The position dialog opens when isFeatureLocked(10) returns true; otherwise the purchase
	 * dialog for repositionSku appears.
	 */
	private void onPositionClicked() {
		LicenseChecker checker = new LicenseChecker(getActivity()
				.getApplicationContext());
		if (checker.isFeatureLocked(10)) {
			showPositionDialog();
		} else {
			checker.showPurchaseDialog(getActivity(), LicenseChecker.repositionSku);
		}
	}

	private void onAnimationClicked() {
		showAnimationDialog();
	}

	private void onHeightClicked() {
		showHeightDialog();
	}

	/**
	 * Only the unlimited state is carried into the dialog; the current number itself is not passed
	 * as text.
	 */
	private void showNumberDialog() {
		int numberNotifications = prefs
				.getInt("number_of_notifications", 1);
		boolean isUnlimited = numberNotifications == Integer.MAX_VALUE;
		showNotificationCountDialog(getString(StringResources.number_of_notifications), "", "", isUnlimited,
				numberListener);
	}

	/**
	 * Toggle handlers read the new state from the checkbox rather than from prefs, store the
	 * flipped value, then update the checkbox to match, so the view and the preference stay in
	 * step.
	 */
	private void toggleMessageBody() {
		CompoundButton checkBox = messageBodyRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("notification_message_body",
				isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	/**
	 * After storing the new led state, colour rows follow it directly while timing rows also need
	 * led_flash; turning LEDs on also shows the LED notes dialog.
	 */
	private void toggleLed() {
		CompoundButton checkBox = ledRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("led", isChecked).apply();
		prefs.edit().putBoolean("led", isChecked).apply();
		checkBox.setChecked(isChecked);
		ledColorAdapter.setItems(isChecked, true);
		boolean ledFlash = prefs.getBoolean("led_flash", true);
		if (isChecked) {
			ledTimingAdapter.setItems(ledFlash, true);
			MailActions.showInfoDialog(getActivity(), getString(StringResources.information),
					getString(StringResources.led_notes));
		} else {
			ledTimingAdapter.setItems(false, true);
		}
		// Notification channels exist from API level 26, and on those versions the channel is
		// reset after the LED setting changes.
		if (Build.VERSION.SDK_INT >= 26) {
			Context context = getActivity().getApplicationContext();
			MailNotifications.resetChannel(context);
		}
	}

	private void toggleShowEmailBody() {
		CompoundButton checkBox = showEmailBodyRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("popup_show_email_body", isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	/**
	 * Opens the picker on the stored colour or the built-in default; the callback stores the
	 * colour, repaints the colour row's preview and resets the channel on API 26 and later.
	 */
	private void showLedColorPicker() {
		dismissDialogs();
		int defColor = prefs.getInt("led_color",
				-16777012);
		final ColorPickerDialog colorPickerDialog =
				new ColorPickerDialog(getActivity(), defColor);
		colorPickerDialog.setOnColorChangedListener(
				new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int modalColor) {
						// Setting the top byte forces full alpha: a picked 0x00123456 is stored as
						// 0xFF123456, so the preview and stored colour are always opaque.
						int opaqueColor = modalColor | 0xFF000000;
						prefs.edit().putInt("led_color",
								opaqueColor).apply();
						ledColorRow.findViewById(ViewIds.lyt_preview)
								.setBackgroundColor(opaqueColor);
						if (Build.VERSION.SDK_INT >= 26) {
							Context context = getActivity().getApplicationContext();
							MailNotifications.resetChannel(context);
						}
					}
				});
		colorPickerDialog.show();
	}

	/**
	 * Flashing decides whether the timing rows apply, so the timing adapter is told the new value
	 * with true as the second argument, as other click handlers do.
	 */
	private void toggleLedFlash() {
		CompoundButton checkBox = ledFlashRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("led_flash", isChecked).apply();
		ledTimingAdapter.setItems(isChecked, true);
		checkBox.setChecked(isChecked);
	}

	/**
	 * LED times are stored in milliseconds while the slider counts tenths of a second: a stored
	 * 300 gives progress 3, and the default on time of 1000 gives 10, on a slider whose maximum of
	 * 100 means 10 seconds.
	 */
	private void showLedOffDialog() {
		double time = prefs.getInt("led_off",
				300);
		int progress = (int) (10 * (time / 1000));
		showSliderDialog("dialog_tag_led_off", getString(StringResources.led_off_length), 100,
				progress, ledOffListener);
	}

	private void showLedOnDialog() {
		double time = prefs.getInt("led_on",
				1000);
		int progress = (int) (10 * (time / 1000));
		showSliderDialog("dialog_tag_led_on", getString(StringResources.led_on_length), 100,
				progress, ledOnListener);
	}

	/**
	 * Each command row opens the same command dialog under its own tag and with its own listener,
	 * which decides the preference key that is written.
	 */
	private void showStatusCommand1Dialog() {
		showCommandDialog("dialog_status_cmd1", statusCommand1Listener);
	}

	private void showStatusCommand2Dialog() {
		showCommandDialog("dialog_status_cmd2", statusCommand2Listener);
	}

	private void showStatusCommand3Dialog() {
		showCommandDialog("dialog_status_cmd3", statusCommand3Listener);
	}

	private void onLeftCommandClicked() {
		showCommandDialog("dialog_left_cmd", leftCommandListener);
	}

	private void onMiddleCommandClicked() {
		showCommandDialog("dialog_middle_cmd", middleCommandListener);
	}

	private void onRightCommandClicked() {
		showCommandDialog("dialog_right_cmd", rightCommandListener);
	}

	private void showOverflowCommands() {
		showOverflowDialog(overflowListener);
	}

	/**
	 * Flips the stored popup_close_after_open value by way of the checkbox state.
	 */
	private void toggleCloseAfterOpen() {
		CompoundButton checkBox = closeAfterOpenRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("popup_close_after_open", isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	private void toggleRemoveAfterReply() {
		CompoundButton checkBox = removeAfterReplyRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("popup_close_after_reply", isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	private void toggleSummaryCommands() {
		CompoundButton checkBox = summaryCommandsRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("summary_commands", isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	/**
	 * Works on the row last built by SummaryAdapter, which assigns notificationSummaryRow whenever
	 * it builds that row.
	 */
	private void toggleNotificationSummary() {
		CompoundButton checkBox = notificationSummaryRow.findViewById(ViewIds.chk);
		boolean isChecked = !checkBox.isChecked();
		prefs.edit().putBoolean("notification_summary",
				isChecked).apply();
		checkBox.setChecked(isChecked);
	}

	/**
	 * Each loader gets a one-row query by _id: the popup table by activePopupId, the alert table
	 * by the fixed id 1, and the vibrate table by vibrateId. The current field value is read only
	 * when a loader is created, which is why loadActivePopup and the sound branch of
	 * onLoadFinished restart loaders after changing those fields. An unknown id yields null.
	 */
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int loader, Bundle data) {
		androidx.loader.content.Loader<Cursor> cursorLoader = null;
		if (loader == popupLoaderId) {
			cursorLoader = new androidx.loader.content.CursorLoader(getActivity(), ProviderUris.popupUri, null,
					"_id=?", new String[]{"" + activePopupId},
					null);
		} else if (loader == soundLoaderId) {
			cursorLoader = new androidx.loader.content.CursorLoader(getActivity(), ProviderUris.alertUri, null,
					"_id=?", new String[]{"1"},
					null);
		} else if (loader == vibrateLoaderId) {
			cursorLoader = new androidx.loader.content.CursorLoader(getActivity(), ProviderUris.vibrateUri, null,
					"_id=?", new String[]{Integer.toString(vibrateId)},
					null);
		}
		return cursorLoader;
	}

	/**
	 * Each branch keeps the cursor, moves it to its first row when non-empty, and updates that
	 * row's preview; an empty or null cursor leaves the previews as they were.
	 */
	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		int loaderId = loader.getId();
		if (loaderId == popupLoaderId) {
			styleCursor = cursor;
			if (styleCursor != null && styleCursor.getCount() > 0) {
				styleCursor.moveToFirst();
				updateStylePreview();
			}
		} else if (loaderId == soundLoaderId) {
			soundCursor = cursor;
			if (soundCursor != null && soundCursor.getCount() > 0) {
				soundCursor.moveToFirst();
				if (soundRow != null) {
					TextView txtSound = soundRow.findViewById(ViewIds.txt_preview);
					txtSound.setText(soundCursor.getString(soundCursor
							.getColumnIndex("displayName")));
				}

				// The vibration lookup needs the alert row's vibrateId, so the vibrate loader is
				// started only from here, and only when the vibration row exists to show the
				// result.
				if (vibrationRow != null) {
					vibrateId = soundCursor.getInt(soundCursor.getColumnIndex("vibrateId"));
					androidx.loader.app.LoaderManager loaderManager = getActivity().getSupportLoaderManager();
					// initLoader would reuse an existing loader without reading the new vibrateId,
					// so once a vibrate cursor has been delivered the loader is restarted to query
					// the current id.
					if (vibrateCursor == null) {
						loaderManager.initLoader(vibrateLoaderId, null, this);
					} else {
						loaderManager.restartLoader(vibrateLoaderId, null, this);
					}
				}
			}
		} else if (loaderId == vibrateLoaderId) {
			// This branch relies on soundCursor already being on its first row and on vibrationRow
			// existing, both of which hold because the vibrate loader is started only from the
			// sound branch above.
			vibrateCursor = cursor;
			if (vibrateCursor != null && vibrateCursor.getCount() > 0) {
				vibrateCursor.moveToFirst();

				TextView txtSound = vibrationRow.findViewById(ViewIds.txt_preview);
				int vibrateOnSound = soundCursor.getInt(soundCursor
						.getColumnIndex("vibrateOnSound"));
				// The vibration name is shown only when the alert row's vibrateOnSound column is
				// exactly 1; any other value shows the none label.
				boolean isVibrateOnSound = vibrateOnSound == 1;
				if (isVibrateOnSound) {
					txtSound.setText(vibrateCursor.getString(vibrateCursor
							.getColumnIndex("name")));
				} else {
					txtSound.setText(StringResources.none);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
	}

	/**
	 * Restarting on each resume means that coming back from the popup list re-queries the style
	 * for whichever popup is active now.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadActivePopup();
	}

	/**
	 * The default here is AppConstants.DEFAULT_POPUP_ID, whereas onCreate falls back to 1 for the
	 * same key.
	 */
	private void loadActivePopup() {
		activePopupId = prefs.getInt("active_popup_id",
				AppConstants.DEFAULT_POPUP_ID);
		androidx.loader.app.LoaderManager loaderManager = getActivity().getSupportLoaderManager();
		loaderManager.restartLoader(popupLoaderId, null, this);
	}

	/**
	 * Inflates the list layout that ListFragment's getListView uses; attachToRoot is false because
	 * the fragment manager adds the view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.i(logTag, "onCreateView()");
		return inflater.inflate(LayoutIds.list, container, false);
	}

	/**
	 * Dialog listeners are reattached here as well as in onActivityCreated when state is restored;
	 * prefs and prefAdapter must be set here because onActivityCreated builds rows from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			restoreDialogListeners();
		}
		Context context = getActivity().getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		activePopupId = prefs.getInt("active_popup_id", 1);
		prefChangeListener = new PreferenceChangeListener();
		// The change listener is kept in a field because preference listeners are held weakly; it
		// is unregistered in onDestroy using the same instance.
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
		prefAdapter = new OptionRowAdapter();
		setHasOptionsMenu(true);
	}

	/**
	 * Open dialogs are dismissed before the preference listener is removed and the fragment is
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		dismissDialogs();
		prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onDestroy();
	}

	/**
	 * Logs only when the menu becomes visible; the base behaviour still runs first.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible) {
			Log.i(logTag, "settings fragment visible");
		}
	}

	/**
	 * Handles the notification count editor: a checked unlimited box replaces the text with the
	 * MAX_VALUE sentinel before parsing.
	 */
	class NotificationCountListener implements TextEditDialog.InputConfirmListener {
		@Override
		public void onInputConfirmed(androidx.fragment.app.DialogFragment dialog, String text,
								  boolean isChecked) {
			if (isChecked) {
				text = Integer.toString(Integer.MAX_VALUE);
			}
			try {
				// parseInt throws on empty or non-numeric text such as "abc", which the catch
				// turns into the invalid number toast.
				int n = Integer.parseInt(text);
				// Text that parses but holds other characters, such as "-5", fails the digits
				// check and also shows the toast; "3" is stored as 3, shown as "3", and hides the
				// single-notification summary condition.
				if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
					prefs.edit().putInt("number_of_notifications",
							n).apply();

					TextView txtNumber = numberRow.findViewById(ViewIds.txt_preview);
					String numberStr = getString(StringResources.unlimited);
					if (n != Integer.MAX_VALUE) {
						numberStr = "" + n;
					}
					txtNumber.setText(numberStr);
					// Only a count of exactly 1 passes true to the summary adapter, the same rule
					// buildPreferences uses.
					summaryAdapter.setItems(n == 1, true);
				} else {
					Toaster.showToast(getActivity(), getString(StringResources.invalid_number),
							Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				Toaster.showToast(getActivity(), getString(StringResources.invalid_number),
						Toast.LENGTH_SHORT);
			}
			// The dialog is dismissed after either outcome, valid or not, and the tracked
			// reference is cleared.
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onInputEntered(androidx.fragment.app.DialogFragment dialog, String text) {

		}
	}

	/**
	 * Stores the picked icon id and redraws the row through the same NotificationUtils mapping
	 * used in addIconRow.
	 */
	class IconListener implements IconPickerDialog.Listener {
		@Override
		public void onIconSelected(androidx.fragment.app.DialogFragment dialog, int iconId) {
			prefs.edit().putInt("not_icon_id", iconId).apply();
			int iconRes = NotificationUtils.getNotificationIcon(iconId);
			ImageView imgIcon = iconRow.findViewById(ViewIds.img_icon);
			imgIcon.setImageResource(iconRes);
			// Closes through the dialogFragment field rather than the dialog argument, so the
			// field must point at the icon dialog, as showIconDialog or restoreDialogListeners set
			// it.
			dialogFragment.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Stores the priority and shows its label through PriorityMapper, matching addPriorityRow.
	 */
	class PriorityListener implements PriorityDialog.Listener {
		@Override
		public void onPrioritySelected(androidx.fragment.app.DialogFragment dialog, int priority) {
			prefs.edit().putInt("notification_priority", priority).apply();
			int priorityStr = PriorityMapper.getPriorityResId(priority);
			TextView txtPriority = priorityRow.findViewById(ViewIds.txt_preview);
			txtPriority.setText(priorityStr);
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
	 * Stores the visibility and refreshes only the preview label; the hint set in addVisibilityRow
	 * is not changed here.
	 */
	class VisibilityListener implements VisibilityDialog.Listener {

		@Override
		public void onVisibilitySelected(androidx.fragment.app.DialogFragment dialog, int visibility) {
			prefs.edit().putInt("notification_visibility", visibility).apply();
			String visibilityStr = getString(VisibilityMapper.getVisibilityResId(visibility));
			TextView txt = visibilityRow.findViewById(ViewIds.txt_preview);
			txt.setText(visibilityStr);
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
	 * Converts a slider position in tenths of a second back to milliseconds: 25 becomes 2.5
	 * seconds, stored as 2500, and the label is formatted with 2.5.
	 */
	private class LedOnDelayListener implements SliderDialog.Listener {
		@Override
		public void onValueSelected(androidx.fragment.app.DialogFragment dialog, int value) {
			double sliderValue = value;
			sliderValue = sliderValue / 10.0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("led_on", (int) (1000 * sliderValue));
			editor.apply();
			String label = String.format(getString(StringResources.delay_format), sliderValue);
			TextView txt = ledOnRow.findViewById(ViewIds.txt_preview);
			txt.setText(label);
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
	 * Same tenths-to-milliseconds conversion as the on delay, written to led_off and shown in the
	 * off row's preview.
	 */
	private class LedOffDelayListener implements SliderDialog.Listener {
		@Override
		public void onValueSelected(androidx.fragment.app.DialogFragment dialog, int value) {
			double sliderValue = value;
			sliderValue = sliderValue / 10.0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("led_off", (int) (1000 * sliderValue));
			editor.apply();
			String label = String.format(getString(StringResources.delay_format), sliderValue);
			TextView txt = ledOffRow.findViewById(ViewIds.txt_preview);
			txt.setText(label);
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
	 * The three status command listeners differ only in the key written and the row refreshed;
	 * each updates the icon and label but not the hint.
	 */
	class StatusCommand1Listener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("status_command1", command).apply();
			ImageView imgIcon = statusCommand1Row.findViewById(ViewIds.img_icon);
			imgIcon.setImageResource(ActionMapper.getMenuIcon(command));
			TextView txt = statusCommand1Row.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	class StatusCommand2Listener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("status_command2", command).apply();
			ImageView imgIcon = statusCommand2Row.findViewById(ViewIds.img_icon);
			imgIcon.setImageResource(ActionMapper.getMenuIcon(command));
			TextView txt = statusCommand2Row.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	class StatusCommand3Listener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("status_command3", command).apply();
			ImageView imgIcon = statusCommand3Row.findViewById(ViewIds.img_icon);
			imgIcon.setImageResource(ActionMapper.getMenuIcon(command));
			TextView txt = statusCommand3Row.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Stores the raw position value and relabels the row through popupPositionLabel, as
	 * addPositionRow does.
	 */
	class PopupPositionListener implements PositionDialog.Listener {
		@Override
		public void onPositionSelected(androidx.fragment.app.DialogFragment dialog, int value) {
			prefs.edit().putInt("popup_position", value).apply();
			int labelResId = popupPositionLabel(value);
			TextView txt = popupPositionRow.findViewById(ViewIds.txt_preview);
			txt.setText(labelResId);
			// Closes through the dialogFragment field, which showPositionDialog or
			// restoreDialogListeners set to this dialog.
			dialogFragment.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Stores the animation choice and relabels the row through popupAnimationLabel; like the
	 * position listener it closes through the dialogFragment field.
	 */
	class AnimationOpenListener implements AnimationDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onAnimationSelected(androidx.fragment.app.DialogFragment dialog, int value) {
			prefs.edit().putInt("popup_animation_open", value).apply();
			int labelResId = popupAnimationLabel(value);
			TextView txt = popupAnimationRow.findViewById(ViewIds.txt_preview);
			txt.setText(labelResId);
			dialogFragment.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Stores the height value unchanged, so only -1000 and -1 get a label through
	 * popupHeightLabel.
	 */
	class PopupHeightListener implements DimenDialog.Listener {
		@Override
		public void onHeightSelected(androidx.fragment.app.DialogFragment dialog, int value) {
			prefs.edit().putInt("popup_height", value).apply();
			int labelResId = popupHeightLabel(value);
			TextView txt = popupHeightRow.findViewById(ViewIds.txt_preview);
			txt.setText(labelResId);
			dialogFragment.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Popup command listeners also refresh the hint, unlike the status command listeners; the
	 * preview is set with the full command label here.
	 */
	class LeftCommandListener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("popup_command1", command).apply();
			ImageView imgIcon = popupLeftCommandRow.findViewById(ViewIds.img_icon);
			int iconId = ActionMapper.getMenuIcon(command);
			imgIcon.setImageResource(iconId);
			TextView txt = popupLeftCommandRow.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			// The same TextView variable is reused for the hint; both lookups are scoped to the
			// left command row.
			txt = popupLeftCommandRow.findViewById(ViewIds.txt_hint);
			txt.setText(ActionMapper.getHintCommand(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	class MiddleCommandListener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("popup_command2", command).apply();
			ImageView imgIcon = popupMiddleCommandRow.findViewById(ViewIds.img_icon);
			int iconId = ActionMapper.getMenuIcon(command);
			imgIcon.setImageResource(iconId);
			TextView txt = popupMiddleCommandRow.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			txt = popupMiddleCommandRow.findViewById(ViewIds.txt_hint);
			txt.setText(ActionMapper.getHintCommand(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	class RightCommandListener implements StatusCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandSelected(androidx.fragment.app.DialogFragment dialog, int command) {
			prefs.edit().putInt("popup_command3", command).apply();
			ImageView imgIcon = popupRightCommandRow.findViewById(ViewIds.img_icon);
			int iconId = ActionMapper.getMenuIcon(command);
			imgIcon.setImageResource(iconId);
			TextView txt = popupRightCommandRow.findViewById(ViewIds.txt_preview);
			txt.setText(ActionMapper.getCommandLabel(command));
			txt = popupRightCommandRow.findViewById(ViewIds.txt_hint);
			txt.setText(ActionMapper.getHintCommand(command));
			dialog.dismiss();
			dialogFragment = null;
		}
	}

	/**
	 * Stores the dialog's command string as given; no row preview shows it.
	 */
	class OverflowCommandsListener implements OverflowCommandDialog.Listener {
		@Override
		public void onCancel(androidx.fragment.app.DialogFragment dialog) {
			dialog.dismiss();
			dialogFragment = null;
		}

		@Override
		public void onCommandsSelected(androidx.fragment.app.DialogFragment dialog, String commands) {
			prefs.edit().putString("popup_overflow_commands", commands).apply();
			dialog.dismiss();
			dialogFragment = null;
		}
	}


	/**
	 * Registered in onCreate and unregistered in onDestroy, but its callback ignores every change.
	 */
	private class PreferenceChangeListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
											  String key) {
			//Do nothing
		}
	}


	/**
	 * Supplies the two LED child rows, colour at position 0 and flash at position 1, matching the
	 * count of 2 passed to the base adapter.
	 */
	private class LedColorAdapter extends AnimatedListAdapter<Integer> {

		LedColorAdapter(Context context, List<Integer> items) {
			super(context, items, 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			// Each call builds a new row and reassigns the matching field, so the colour picker
			// callback and toggleLedFlash act on the view built most recently.
			if (position == 0) {
				rowView = createLedColorRow();
			} else if (position == 1) {
				rowView = createLedFlashRow();
			}
			super.getView(position, rowView, parent);

			return rowView;
		}

		/**
		 * Reads led_flash with the same default of true used in buildPreferences and toggleLed.
		 */
		private View createLedFlashRow() {
			ledFlashRow = RowViews.inflateToggleRow(getActivity(), StringResources.led_flash);
			ledFlashRow.setId(ViewIds.led_flash);
			TextView txtHint = ledFlashRow.findViewById(ViewIds.txt_hint);
			txtHint.setText(StringResources.hint_led_flash);
			boolean checked = prefs.getBoolean("led_flash", true);
			CompoundButton checkBox = ledFlashRow.findViewById(ViewIds.chk);
			checkBox.setChecked(checked);
			return ledFlashRow;
		}

		/**
		 * Paints the preview with the stored colour or the same default colour used by
		 * showLedColorPicker.
		 */
		private View createLedColorRow() {
			int defColor = prefs.getInt("led_color",
					-16777012);
			ledColorRow = RowViews.inflateColorPreviewRow(getActivity(), StringResources.led_color);
			ledColorRow.setId(ViewIds.led_color);
			TextView txtPreview = ledColorRow.findViewById(ViewIds.lyt_preview);
			TextView txtHint = ledColorRow.findViewById(ViewIds.txt_hint);
			txtHint.setText(StringResources.hint_led_color);
			txtHint.setVisibility(View.VISIBLE);
			txtPreview.setBackgroundColor(defColor);
			return ledColorRow;
		}
	}

	/**
	 * Holds the single notification summary row; buildPreferences and NotificationCountListener
	 * pass true only when the notification count is 1.
	 */
	private class SummaryAdapter extends AnimatedListAdapter<Integer> {

		SummaryAdapter(Context context, List<Integer> items) {
			super(context, items, 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is built on every call, and createSummaryRow reassigns
			// notificationSummaryRow, which toggleNotificationSummary uses.
			View rowView = createSummaryRow();
			super.getView(position, rowView, parent);
			return rowView;
		}

		private View createSummaryRow() {
			boolean checked = prefs
					.getBoolean("notification_summary", false);
			notificationSummaryRow = RowViews.inflateToggleRow(getActivity(),
					StringResources.notification_summary);
			CompoundButton checkBox = notificationSummaryRow.findViewById(ViewIds.chk);
			checkBox.setChecked(checked);
			notificationSummaryRow.setId(ViewIds.summary);
			TextView txtHint = notificationSummaryRow.findViewById(ViewIds.txt_hint);
			txtHint.setText(StringResources.hint_notification_summary);
			txtHint.setVisibility(View.VISIBLE);
			return notificationSummaryRow;
		}
	}

	/**
	 * Supplies the LED on row at position 0 and the off row at position 1, matching the count of 2
	 * passed to the base adapter.
	 */
	private class LedTimingAdapter extends AnimatedListAdapter<Integer> {

		LedTimingAdapter(Context context, List<Integer> items) {
			super(context, items, 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			if (position == 0) {
				rowView = createLedOnRow();
			} else if (position == 1) {
				rowView = createLedOffRow();
			}
			super.getView(position, rowView, parent);
			return rowView;
		}

		/**
		 * Shows the stored milliseconds as seconds: the default 300 is formatted as 0.3 through
		 * the format_secs string.
		 */
		private View createLedOffRow() {
			double time = prefs.getInt("led_off",
					300);
			ledOffRow = RowViews.inflateTextPreviewRow(getActivity(), StringResources.led_off,
					String.format(getString(StringResources.format_secs),
							(time / 1000.0)));
			ledOffRow.setId(ViewIds.led_off);
			TextView txtHint = ledOffRow.findViewById(ViewIds.txt_hint);
			txtHint.setText(StringResources.hint_led_off);
			txtHint.setVisibility(View.VISIBLE);
			return ledOffRow;
		}

		/**
		 * Same seconds display for the on time, with 1000 formatted as 1.0; the row field is
		 * reassigned so LedOnDelayListener updates the row built most recently.
		 */
		private View createLedOnRow() {
			double time = prefs.getInt("led_on",
					1000);
			ledOnRow = RowViews.inflateTextPreviewRow(getActivity(), StringResources.led_on,
					String.format(getString(StringResources.format_secs), (time / 1000.0)));
			ledOnRow.setId(ViewIds.led_on);
			TextView txtHint = ledOnRow.findViewById(ViewIds.txt_hint);
			txtHint.setText(StringResources.hint_led_on);
			txtHint.setVisibility(View.VISIBLE);
			return ledOnRow;
		}
	}
}
