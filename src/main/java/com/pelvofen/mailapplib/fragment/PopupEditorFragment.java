/*
 * Lets the user edit the stored look of one popup record and write it back through a content
 * provider; the look covers transparency, corners, colors, text sizes and button styles. The
 * record is chosen by a note id from the fragment arguments. On a fresh start a CursorLoader reads
 * that record into an EditorModel; after recreation the model comes back from the saved Bundle
 * instead. populateViews builds one list row per setting from the model, and a row click opens a
 * picker dialog chosen by the row's view id; the dialog's listener writes the choice into the
 * model and refreshes that row's preview. The save menu item turns the model into ContentValues
 * for an update, the preview item hands it to MailActions, and onSaveInstanceState copies it into
 * the Bundle.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.IntentExtras;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MailActions.RowViews;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.ui.dialog.CommandStyleDialog;
import app.ui.dialog.ButtonStyleDialog;
import app.ui.dialog.FontSizeDialog;
import app.ui.dialog.SliderDialog;
import app.provider.ProviderUris;
import app.provider.ProviderUris.BackgroundMapper.PopupCommandStyleMapper;
import app.provider.ProviderUris.BackgroundMapper.TextSizeMapper;
import app.provider.ProviderUris.BackgroundMapper.ViewStyleMapper;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.Objects;

/**
 * List fragment that allows users to edit the settings for a popup.
 */
public class PopupEditorFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Loader id derived from the class hash. It keys the loader in the activity's loader manager,
	 * because onActivityCreated calls initLoader on the activity rather than on the fragment.
	 */
	private static final int LOADER_ID = PopupEditorFragment.class.hashCode();
    private static final String TAG = PopupEditorFragment.class.getName();
    /**
     * Tag under which the transparency slider dialog is shown; reattachDialogs looks it up by this
     * same value, so both uses must stay in step.
     */
    private static final String FRAGMENT_TAG = ListFragment.class.getName();
    
	/**
	 * Holds the rows built by populateViews. It is set as the list adapter once, and
	 * onLoadFinished treats an already set adapter as the sign that the rows exist.
	 */
	private final OptionRowAdapter adapter = new OptionRowAdapter();
	/**
	 * Working copy of every editable setting: filled from the cursor or the saved Bundle, changed
	 * by the dialog listeners, and read by save, preview and onSaveInstanceState.
	 */
	private final EditorModel model = new EditorModel();
	/**
	 * Listener objects are kept as fields so the same instances can be handed both to new dialogs
	 * and, through reattachDialogs, to dialogs the fragment manager recreates.
	 */
	private final TransparencyListener transparencyListener = new TransparencyListener();
	private final TitleSizeListener titleSizeListener = new TitleSizeListener();
	private final SubjectSizeListener subjectSizeListener = new SubjectSizeListener();
	private final MessageSizeListener messageSizeListener = new MessageSizeListener();
	private final ButtonRowStyleListener buttonRowStyleListener = new ButtonRowStyleListener();
	private final ButtonStyleListener buttonStyleListener = new ButtonStyleListener();
	/**
	 * Row id of the popup record, read from the arguments in onCreate and used as the _id
	 * selection argument for both the query and the update.
	 */
	private String noteId;
	private ColorPickerDialog colorPickerDialog;
	/**
	 * Dialog fragment shown by the latest picker, or null. Listeners clear it on cancel and on
	 * selection, and dismissDialogs closes it before another picker opens.
	 */
	private DialogFragment currentDialog;
	/**
	 * Last cursor delivered by the loader; read only by loadModelFromCursor and set to null when
	 * the loader resets.
	 */
	private Cursor cursor;
	
	// view refs
	private View transparencyView;
	/**
	 * These row views are kept so listeners can update a preview label or color swatch after a
	 * choice without rebuilding the list.
	 */
	private View roundedCornersView;
	private View dividerColorView;
	private View titleTextColorView;
	private View titleTextSizeView;
	private View subjectTextColorView;
	private View subjectTextSizeView;
	private View messageTextColorView;
	private View messageTextSizeView;
	private View buttonRowStyleView;
	private View buttonStyleView;
	private View buttonColorView;
	private View buttonTextColorView;
	
	/**
	 * Fill the list with the rows describing the settings that can be changed.
	 */
	private void populateViews() {
		// Leading spacer row, added without a view id.
		adapter.addView(RowViews.inflateSpaceRowSimple(getActivity()));

		// Converts the stored value into the percentage shown: (255 - value) * 100 / 255 with
		// integer division. A stored 255 shows 0% and 0 shows 100%; a stored 128 gives 127 * 100 =
		// 12700, then 12700 / 255 = 49%. Multiplying before dividing matters, since 127 / 255
		// alone would truncate to 0.
		int transp = 255 - model.backgroundTransparency;
		transp *= 100;
		transp /= 255;
		transparencyView = RowViews.inflateTextPreviewRow(getActivity(), StringResources.transparency, transp + "%");
		// onListItemClick dispatches on the id set here, so a row without one cannot open its
		// picker.
		transparencyView.setId(ViewIds.transparency);
		adapter.addRow(transparencyView, true);
		
		roundedCornersView = RowViews.inflateToggleRow(getActivity(), StringResources.rounded_corners);
		roundedCornersView.setId(ViewIds.rounded_corners);
		// The checkbox starts from the model here; later toggleRoundedCorners reads the box, not
		// the model, to decide the new value.
		CompoundButton chk = (CompoundButton) roundedCornersView.findViewById(ViewIds.chk);
		chk.setChecked(model.roundedCorners);
		adapter.addRow(roundedCornersView, true);

		dividerColorView = RowViews.inflateColorPreviewRow(Objects.requireNonNull(getActivity()), StringResources.divider_color);
		dividerColorView.setId(ViewIds.divider_color);
		((TextView)dividerColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.dividerColor);
		adapter.addRow(dividerColorView, true);

		titleTextColorView = RowViews.inflateColorPreviewRow(getActivity(), StringResources.title_text_color);
		titleTextColorView.setId(ViewIds.title_text_color);
		((TextView)titleTextColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.titleTextColor);
		adapter.addRow(titleTextColorView, true);

		// Sizes are stored as ints. TextSizeMapper turns each into a string resource id, and
		// getString resolves it to the label shown in the row.
		titleTextSizeView = RowViews.inflateTextPreviewRow(getActivity(), StringResources.title_text_size, getString(TextSizeMapper.textSizeResource(model.titleTextSize)));
		titleTextSizeView.setId(ViewIds.title_text_size);
		adapter.addRow(titleTextSizeView, true);

		subjectTextColorView = RowViews.inflateColorPreviewRow(getActivity(), StringResources.subject_text_color);
		subjectTextColorView.setId(ViewIds.subject_text_color);
		adapter.addRow(subjectTextColorView, true);
		((TextView)subjectTextColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.subjectTextColor);
		
		subjectTextSizeView = RowViews.inflateTextPreviewRow(getActivity(), StringResources.subject_text_size, getString(TextSizeMapper.textSizeResource(model.subjectTextSize)));
		subjectTextSizeView.setId(ViewIds.subject_text_size);
		adapter.addRow(subjectTextSizeView, true);

		messageTextColorView = RowViews.inflateColorPreviewRow(getActivity(), StringResources.message_text_color);
		messageTextColorView.setId(ViewIds.message_text_color);
		adapter.addRow(messageTextColorView, true);
		((TextView)messageTextColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.messageTextColor);
		
		messageTextSizeView = RowViews.inflateTextPreviewRow(getActivity(), StringResources.message_text_size, getString(TextSizeMapper.textSizeResource(model.messageTextSize)));
		messageTextSizeView.setId(ViewIds.message_text_size);
		adapter.addRow(messageTextSizeView, true);

		// Button row style and button style use their own mappers, which likewise return string
		// resource ids; the button style row also carries a hint string.
		buttonRowStyleView = RowViews.inflateTextPreviewRow(getActivity(), StringResources.button_row_style, getString(ViewStyleMapper.viewStyleFor(model.buttonRowStyle)));
		buttonRowStyleView.setId(ViewIds.button_row_style);
		adapter.addRow(buttonRowStyleView, true);
		
		buttonStyleView = RowViews.inflateTextPreviewRowWithHint(getActivity(), StringResources.button_style, getString(PopupCommandStyleMapper.commandStyleLabel(model.buttonStyle)), StringResources.hint_popup_command_style);
		buttonStyleView.setId(ViewIds.button_style);
		adapter.addRow(buttonStyleView, true);

		buttonColorView = RowViews.inflateColorPreviewRow(getActivity(), StringResources.button_color);
		buttonColorView.setId(ViewIds.button_color);
		adapter.addRow(buttonColorView, true);
		((TextView)buttonColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.buttonColor);
		
		buttonTextColorView = RowViews.inflateColorPreviewRow(getActivity(), StringResources.button_text_color);
		buttonTextColorView.setId(ViewIds.button_text_color);
		adapter.addRow(buttonTextColorView, true);
		((TextView)buttonTextColorView.findViewById(ViewIds.lyt_preview)).setBackgroundColor(model.buttonTextColor);
		
		// Trailing spacer, footer text and final spacer close the list; like the leading spacer
		// they get no view id.
		adapter.addView(RowViews.inflateSpaceRowSimple(getActivity()));
		adapter.addView(RowViews.inflateFooterRow(getActivity(), StringResources.popup_editor_footer));
		adapter.addView(RowViews.inflateSpaceRow(getActivity()));
	}
	
	/**
	 * Load the stored settings from the cursor.
	 */
	private void loadModelFromCursor() {
		// Reads one row, so the cursor must already sit on it; onLoadFinished ensures this with
		// moveToFirst. Column names differ from the model: the title fields come from the sender_*
		// columns, the divider from separator_color and the corner flag from corners.
		model.description = cursor.getString(cursor.getColumnIndex("desc"));
		model.backgroundTransparency = cursor.getInt(cursor.getColumnIndex("bg_transparency"));
		model.backgroundFile = cursor.getString(cursor.getColumnIndex("bg_file"));
		model.backgroundFileType = cursor.getInt(cursor.getColumnIndex("bg_file_type"));
		// Corners are stored as an int flag; only 1 means rounded, and any other value reads as
		// false.
		model.roundedCorners = cursor.getInt(cursor.getColumnIndex("corners")) == 1;
		model.dividerColor = cursor.getInt(cursor.getColumnIndex("separator_color"));
		model.titleTextColor = cursor.getInt(cursor.getColumnIndex("sender_text_color"));
		model.titleTextSize = cursor.getInt(cursor.getColumnIndex("sender_text_size"));
		model.subjectTextColor = cursor.getInt(cursor.getColumnIndex("subject_text_color"));
		model.subjectTextSize = cursor.getInt(cursor.getColumnIndex("subject_text_size"));
		model.messageTextColor = cursor.getInt(cursor.getColumnIndex("message_text_color"));
		model.messageTextSize = cursor.getInt(cursor.getColumnIndex("message_text_size"));
		model.buttonTextColor = cursor.getInt(cursor.getColumnIndex("button_text_color"));
		model.buttonColor = cursor.getInt(cursor.getColumnIndex("button_color"));
		model.buttonRowStyle = cursor.getInt(cursor.getColumnIndex("button_row_style"));
		model.buttonStyle = cursor.getInt(cursor.getColumnIndex("button_style"));
	}
	
	/**
	 * Closes both kinds of open picker before a new one is shown. Each dismiss has its own try
	 * block, so an exception from the first does not stop the second; the exception is only
	 * printed.
	 */
	private void dismissDialogs() {
		try {
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (colorPickerDialog != null) {
				colorPickerDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// home is the action bar up button, while save and preview come from the menu inflated in
		// onCreateOptionsMenu. Handled items return true so the event stops here; other items go
		// to the superclass.
		if (itemId == android.R.id.home) {
			closeEditor();
			return true;
		} else if (itemId == ViewIds.menu_save) {
			saveSettings();
			return true;
		} else if (itemId == ViewIds.menu_preview) {
			showPreview();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void closeEditor() {
		// Finishes the host activity without writing anything, so edits held only in the model are
		// dropped.
		Objects.requireNonNull(getActivity()).finish();
	}
	
	private void showPreview() {
		Log.i(TAG, "");
		
		String from = getString(StringResources.popup_editor_sample_sender);
		String subject = getString(StringResources.popup_editor_sample_subject);
		String messageText = getString(StringResources.popup_editor_sample_message);
		
		// Passes the current model, unsaved edits included, to MailActions.sendStoredReply,
		// together with sample sender, subject and message strings taken from resources.
		MailActions.sendStoredReply(getActivity(), model, from, subject, messageText);
	}

	/**
	 * Save the settings and close the editor.
	 */
	private void saveSettings() {
		Log.i(TAG, "");
		
		// Writes every model field back to the record matched by _id. An update count other than
		// exactly one, such as zero for an id with no row, is only logged together with the
		// values.
		ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
		ContentValues values = buildContentValues();
		if (cr.update(ProviderUris.popupUri, values, "_id=?", new String[]{noteId}) != 1) {
			Log.i(TAG, "error: " + values);
		}
		// The activity finishes whether or not the update matched a row.
		getActivity().finish();
	}
	
	private void restoreModel(Bundle data) {
		// Inverse of saveModel. The keys and the int encoding of the corner flag must match those
		// written there; a missing key reads as 0 or null.
		model.description = data.getString("mDesc");
		model.backgroundTransparency = data.getInt("mBgTransparency");
		model.backgroundFile = data.getString("mBgFile");
		model.backgroundFileType = data.getInt("mBgFileType");
		model.roundedCorners = data.getInt("mRoundedCorners") == 1;
		model.dividerColor = data.getInt("mDividerColor");
		model.titleTextColor = data.getInt("mTitleTextColor");
		model.titleTextSize = data.getInt("mTitleTextSize");
		model.subjectTextColor = data.getInt("mSubjectTextColor");
		model.subjectTextSize = data.getInt("mSubjectTextSize");
		model.messageTextColor = data.getInt("mMessageTextColor");
		model.messageTextSize = data.getInt("mMessageTextSize");
		model.buttonTextColor = data.getInt("mButtonTextColor");
		model.buttonColor = data.getInt("mButtonColor");
		model.buttonRowStyle = data.getInt("mButtonRowStyle");
		model.buttonStyle = data.getInt("mButtonStyle");
	}
	
	private ContentValues buildContentValues() {
		// Column names here must mirror loadModelFromCursor so that a save followed by a reload
		// gives back every field; the corner flag is written as 1 or 0.
		ContentValues values = new ContentValues();
		values.put("desc", model.description);
		values.put("bg_transparency", model.backgroundTransparency);
		values.put("bg_file", model.backgroundFile);
		values.put("bg_file_type", model.backgroundFileType);
		values.put("corners", model.roundedCorners ? 1 : 0);
		values.put("separator_color", model.dividerColor);
		values.put("sender_text_color", model.titleTextColor);
		values.put("sender_text_size", model.titleTextSize);
		values.put("subject_text_color", model.subjectTextColor);
		values.put("subject_text_size", model.subjectTextSize);
		values.put("message_text_color", model.messageTextColor);
		values.put("message_text_size", model.messageTextSize);
		values.put("button_text_color", model.buttonTextColor);
		values.put("button_color", model.buttonColor);
		values.put("button_row_style", model.buttonRowStyle);
		values.put("button_style", model.buttonStyle);
		
		return values;
	}
	
	private void showButtonColorPicker() {
		dismissDialogs();
        // The picker opens on the current model color.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), model.buttonColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// ORing with 0xFF000000 forces full alpha, so a picked 0x00336699 is stored as
				// 0xFF336699. The model and the row swatch change together on every callback.
				model.buttonColor = 0xFF000000 | color;
				buttonColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.buttonColor);
			}
        });
        dialog.show();
	}
	
	private void showButtonRowStylePicker() {
		dismissDialogs();
		// The transaction is handed to DialogFragment.show, which commits it. The tag must match
		// the one reattachDialogs searches for.
		FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
		CommandStyleDialog.Callback callback = buttonRowStyleListener;
		currentDialog = CommandStyleDialog.newInstance(callback);
		try {
			currentDialog.show(transaction, "TAG_DIALOG_button_row_style");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void showButtonStylePicker() {
		// Goes through the shared helper, which shows the dialog under the button style tag.
		showButtonStyleDialog(buttonStyleListener);
	}

	private void showButtonTextColorPicker() {
		dismissDialogs();
        // Same flow as the button color picker, but for the button text color and its row swatch.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), model.buttonTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				model.buttonTextColor = 0xFF000000 | color;
				buttonTextColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.buttonTextColor);
			}
        });
        dialog.show();
	}

	private void showDividerColorPicker() {
		dismissDialogs();
		// Kept in colorPickerDialog so that dismissDialogs can close it when another picker is
		// opened.
		colorPickerDialog = new ColorPickerDialog(getActivity(), model.dividerColor);
		colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				model.dividerColor = 0xFF000000 | color;
				dividerColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.dividerColor);
			}
		});
		colorPickerDialog.show();
	}

	private void showMessageTextColorPicker() {
		dismissDialogs();
        // Same flow as the other color pickers, for the message text color.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), model.messageTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				model.messageTextColor = 0xFF000000 | color;
				messageTextColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.messageTextColor);
			}
        });
        dialog.show();
	}

	private void showMessageSizePicker() {
		// Each size picker passes a tag that reattachDialogs also looks up, together with the
		// listener that tag is reconnected to.
		showSizeDialog("TAG_DIALOG_message_SIZE", messageSizeListener);
	}
	
	private void toggleRoundedCorners() {
		// The checkbox state decides the new value: the model takes the inverse of the box, and
		// the box is then set to match. A click anywhere on the row therefore flips both together.
		CompoundButton chk = (CompoundButton) roundedCornersView.findViewById(ViewIds.chk);
		model.roundedCorners = !chk.isChecked();
		chk.setChecked(model.roundedCorners);
	}
	
	private void showSubjectTextColorPicker() {
		dismissDialogs();
        // Same flow as the other color pickers, for the subject text color.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), model.subjectTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				model.subjectTextColor = 0xFF000000 | color;
				subjectTextColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.subjectTextColor);
			}
        });
        dialog.show();
	}

	private void showSubjectSizePicker() {
		showSizeDialog("TAG_DIALOG_subject_SIZE", subjectSizeListener);
	}

	private void showTitleTextColorPicker() {
		dismissDialogs();
        // Same flow as the other color pickers, for the title text color.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), model.titleTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				model.titleTextColor = 0xFF000000 | color;
				titleTextColorView.findViewById(ViewIds.lyt_preview).setBackgroundColor(model.titleTextColor);
			}
        });
        dialog.show();
	}
	
	private void showTitleSizePicker() {
		showSizeDialog("TAG_DIALOG_title_SIZE", titleSizeListener);
	}
	
	private void showTransparencyPicker() {
		// The slider works in the displayed sense, so it starts at 255 minus the stored value; a
		// stored 55 opens it at 200.
		showSliderDialog(255 - model.backgroundTransparency, transparencyListener);
	}
	
	/**
	 * Reconnect the listeners of dialogs that survived a configuration change.
	 */
	private void reattachDialogs() {
		// The fragment manager restores shown dialog fragments by tag, and this lookup points each
		// one at this instance's listener objects. Each tag is cast to the dialog type shown under
		// it, so a tag must never be reused for another type. If several dialogs are found,
		// currentDialog ends up holding the last one checked.
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		Fragment levelDialog = fm.findFragmentByTag(FRAGMENT_TAG);
		if (levelDialog != null) {
			currentDialog = (DialogFragment) levelDialog;
			((SliderDialog)currentDialog).setListener(transparencyListener);
		}
		Fragment sizeDialog = fm.findFragmentByTag("TAG_DIALOG_title_SIZE");
		if (sizeDialog != null) {
			currentDialog = ((DialogFragment)sizeDialog);
			((FontSizeDialog)currentDialog).setListener(titleSizeListener);
		}
		sizeDialog = fm.findFragmentByTag("TAG_DIALOG_subject_SIZE");
		if (sizeDialog != null) {
			currentDialog = ((DialogFragment)sizeDialog);
			((FontSizeDialog)currentDialog).setListener(subjectSizeListener);
		}
		sizeDialog = fm.findFragmentByTag("TAG_DIALOG_message_SIZE");
		if (sizeDialog != null) {
			currentDialog = ((DialogFragment)sizeDialog);
			((FontSizeDialog)currentDialog).setListener(messageSizeListener);
		}
		Fragment buttonRowDialog = fm.findFragmentByTag("TAG_DIALOG_button_row_style");
		if (buttonRowDialog != null) {
			currentDialog = ((DialogFragment)buttonRowDialog);
			((CommandStyleDialog)currentDialog).setListener(buttonRowStyleListener);
		}
		Fragment buttonDialog = fm.findFragmentByTag("TAG_DIALOG_button_style");
		if (buttonDialog != null) {
			currentDialog = ((DialogFragment)buttonDialog);
			((ButtonStyleDialog)currentDialog).setListener(buttonStyleListener);
		}
	}
	
	private void saveModel(Bundle outState) {
		// Stores the model under m-prefixed keys, with the corner flag as 1 or 0 because it goes
		// through putInt; restoreModel reads the same keys.
		outState.putString("mDesc", model.description);
		outState.putInt("mBgTransparency", model.backgroundTransparency);
		outState.putString("mBgFile", model.backgroundFile);
		outState.putInt("mBgFileType", model.backgroundFileType);
		outState.putInt("mRoundedCorners", (model.roundedCorners ? 1 : 0));
		outState.putInt("mDividerColor", model.dividerColor);
		outState.putInt("mTitleTextColor", model.titleTextColor);
		outState.putInt("mTitleTextSize", model.titleTextSize);
		outState.putInt("mSubjectTextColor", model.subjectTextColor);
		outState.putInt("mSubjectTextSize", model.subjectTextSize);
		outState.putInt("mMessageTextColor", model.messageTextColor);
		outState.putInt("mMessageTextSize", model.messageTextSize);
		outState.putInt("mButtonTextColor", model.buttonTextColor);
		outState.putInt("mButtonColor", model.buttonColor);
		outState.putInt("mButtonRowStyle", model.buttonRowStyle);
		outState.putInt("mButtonStyle", model.buttonStyle);
	}
	
	/**
	 * The lint warning about an uncommitted transaction is suppressed because DialogFragment.show
	 * commits the transaction it is given.
	 */
	@SuppressLint("CommitTransaction")
	private void showButtonStyleDialog(final ButtonStyleDialog.Callback callback) {
		dismissDialogs();
		FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
		currentDialog = ButtonStyleDialog.newInstance(callback);
		try {
			currentDialog.show(transaction, "TAG_DIALOG_button_style");
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private void showSizeDialog(String tag, FontSizeDialog.FontSizeListener callback) {
		// Shared by the three size pickers. The tag decides which lookup in reattachDialogs finds
		// the dialog again.
		dismissDialogs();
		FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		currentDialog = FontSizeDialog.newInstance(callback);
		try {
			currentDialog.show(transaction, tag);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void showSliderDialog(int initialValue, SliderDialog.Listener callback) {
		dismissDialogs();
		FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
		currentDialog = SliderDialog.newInstance(callback);
		try {
			// Arguments are set before show: the starting position under Slider, a range of 255
			// under totalProgress, and the title. The dialog goes under FRAGMENT_TAG, which
			// reattachDialogs uses to find it.
			Bundle data = new Bundle();
			data.putInt("Slider", initialValue);
			data.putInt("totalProgress", 255);
			data.putString("title", getString(StringResources.background_transparency));
			currentDialog.setArguments(data);
			currentDialog.show(transaction, FRAGMENT_TAG);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass saves its state first, then the model is added so that onCreate can
		// rebuild it without another query.
		super.onSaveInstanceState(outState);
		saveModel(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are identified by the view id set in populateViews, not by list position. Any id
		// not listed, including rows added without one, only logs an error and opens nothing.
		int viewId = v.getId();
		if (viewId == ViewIds.transparency) {
			showTransparencyPicker();
		} else if (viewId == ViewIds.divider_color) {
			showDividerColorPicker();
		} else if (viewId == ViewIds.rounded_corners) {
			toggleRoundedCorners();
		} else if (viewId == ViewIds.title_text_color) {
			showTitleTextColorPicker();
		} else if (viewId == ViewIds.title_text_size) {
			showTitleSizePicker();
		} else if (viewId == ViewIds.subject_text_color) {
			showSubjectTextColorPicker();
		} else if (viewId == ViewIds.subject_text_size) {
			showSubjectSizePicker();
		} else if (viewId == ViewIds.message_text_color) {
			showMessageTextColorPicker();
		} else if (viewId == ViewIds.message_text_size) {
			showMessageSizePicker();
		} else if (viewId == ViewIds.button_color) {
			showButtonColorPicker();
		} else if (viewId == ViewIds.button_text_color) {
			showButtonTextColorPicker();
		} else if (viewId == ViewIds.button_row_style) {
			showButtonRowStylePicker();
		} else if (viewId == ViewIds.button_style) {
			showButtonStylePicker();
		} else {
			Log.e(TAG,"error");
		}
		super.onListItemClick(l, v, position, viewId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(StringResources.popup_editor);
		// A fresh start loads the record through the loader, which builds the rows when data
		// arrives. After recreation the model was already restored in onCreate, so the rows are
		// built straight from it.
		if (savedInstanceState == null) {
			getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} else {
			populateViews();
			setListAdapter(adapter);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// Selects the record whose _id is noteId, with all columns. noteId must already be set;
		// onCreate does that before onActivityCreated starts the loader.
		return new CursorLoader(Objects.requireNonNull(getActivity()), ProviderUris.popupUri,
				null, // all columns
				"_id=?", 
				new String[]{noteId}, null // default sort order
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved model is restored before any views exist, and populateViews in
		// onActivityCreated reads it later.
		if (savedInstanceState != null) {
			restoreModel(savedInstanceState);
			reattachDialogs();
		}
		// Arguments are required; a missing bundle throws NullPointerException here. The note id
		// is read on every creation, recreation included.
		Bundle args = Objects.requireNonNull(getArguments());
		noteId = args.getString(IntentExtras.NOTE_ID);
		setHasOptionsMenu(true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		cursor = data;
		// A later delivery must not overwrite the user's edits or add the rows a second time.
		if (getListAdapter() != null) {
			return;
		}
		// The query selects by _id, so the first row is the record being edited.
		cursor.moveToFirst();
		loadModelFromCursor();
		populateViews();
		setListAdapter(adapter);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.fragment_popup_editor, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(LayoutIds.list, container, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// Drops the cursor reference once the loader releases its data; the model and the rows
		// built from it are kept.
		cursor = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
    
    /**
     * Holder of the editable settings. The fragment and its listeners read and write its fields
     * directly. As a Parcelable, its parcel constructor and writeToParcel share one field order.
     */
    public static class EditorModel implements Parcelable {
    	String description;
    	public int backgroundTransparency;
    	public String backgroundFile;
    	public int backgroundFileType;
    	public boolean roundedCorners;
    	public int dividerColor;
    	public int titleTextColor;
    	public int titleTextSize;
    	public int subjectTextColor;
    	public int subjectTextSize;
    	public int messageTextColor;
    	public int messageTextSize;
    	public int buttonColor;
    	public int buttonTextColor;
    	public int buttonRowStyle;
    	public int buttonStyle;

	    public EditorModel(){
	    	
	    }
    	
		EditorModel(Parcel in) {
			// Reads fields in exactly the order writeToParcel writes them, with the corner flag as
			// an int where only 1 means true. Changing either order alone would shift every later
			// field.
			description = in.readString();
			backgroundTransparency = in.readInt();
			backgroundFile = in.readString();
			backgroundFileType = in.readInt();
			roundedCorners = in.readInt() == 1;
			dividerColor = in.readInt();
			titleTextColor = in.readInt();
			titleTextSize = in.readInt();
			subjectTextColor = in.readInt();
			subjectTextSize = in.readInt();
			messageTextColor = in.readInt();
			messageTextSize = in.readInt();
			buttonColor = in.readInt();
			buttonTextColor = in.readInt();
			buttonRowStyle = in.readInt();
			buttonStyle = in.readInt();
		}

        /**
         * Lets Android rebuild an EditorModel, or an array of them, from a Parcel.
         */
        public static final Parcelable.Creator<EditorModel> CREATOR
                = new Parcelable.Creator<EditorModel>() {

	        @Override
	        public EditorModel createFromParcel(Parcel in) {
	            return new EditorModel(in);
	        }

	        @Override
	        public EditorModel[] newArray(int size) {
	            return new EditorModel[size];
        	}
        };
    	
		@Override
        public int describeContents() {
	        // Nothing special such as file descriptors is written, so no content flags are
	        // reported.
	        return 0;
        }

		@Override
        public void writeToParcel(Parcel out, int flags) {
			out.writeString(description);
			out.writeInt(backgroundTransparency);
			out.writeString(backgroundFile);
			out.writeInt(backgroundFileType);
			out.writeInt((roundedCorners ? 1 : 0));
			out.writeInt(dividerColor);
			out.writeInt(titleTextColor);
			out.writeInt(titleTextSize);
			out.writeInt(subjectTextColor);
			out.writeInt(subjectTextSize);
			out.writeInt(messageTextColor);
			out.writeInt(messageTextSize);
			out.writeInt(buttonColor);
			out.writeInt(buttonTextColor);
			out.writeInt(buttonRowStyle);
			out.writeInt(buttonStyle);
        }
    }
    
    /**
     * Dialog listeners update the model and the matching row, then dismiss the dialog and clear
     * currentDialog so dismissDialogs does not try to close it again. Cancel only dismisses and
     * clears, leaving the model unchanged.
     */
    class ButtonRowStyleListener implements CommandStyleDialog.Callback {
		
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onStyleSelected(DialogFragment dialog, int style) {
			model.buttonRowStyle = style;
			TextView textView = (TextView)buttonRowStyleView.findViewById(ViewIds.txt_preview);
			// ViewStyleMapper returns a string resource id, so setText shows the same label
			// populateViews showed through getString.
			textView.setText(ViewStyleMapper.viewStyleFor(style));
			dialog.dismiss();
			currentDialog = null;
		}
    };
    
    
    class MessageSizeListener implements FontSizeDialog.FontSizeListener {
		
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onFontSizeSelected(DialogFragment dialog, int fontSize) {
			model.messageTextSize = fontSize;
			TextView textView = (TextView)messageTextSizeView.findViewById(ViewIds.txt_preview);
			// The label comes from TextSizeMapper as a string resource id, matching the label
			// populateViews showed.
			textView.setText(TextSizeMapper.textSizeResource(fontSize));
			dialog.dismiss();
			currentDialog = null;
		}
    };
    
    class SubjectSizeListener implements FontSizeDialog.FontSizeListener {
		
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onFontSizeSelected(DialogFragment dialog, int fontSize) {
			model.subjectTextSize = fontSize;
			TextView textView = (TextView)subjectTextSizeView.findViewById(ViewIds.txt_preview);
			// Same steps as the message size listener, applied to the subject size and its row.
			textView.setText(TextSizeMapper.textSizeResource(fontSize));
			dialog.dismiss();
			currentDialog = null;
		}
    };
    
    class TitleSizeListener implements FontSizeDialog.FontSizeListener {

		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onFontSizeSelected(DialogFragment dialog, int fontSize) {
			model.titleTextSize = fontSize;
			TextView textView = (TextView)titleTextSizeView.findViewById(ViewIds.txt_preview);
			// Same steps as the message size listener, applied to the title size and its row.
			textView.setText(TextSizeMapper.textSizeResource(fontSize));
			dialog.dismiss();
			currentDialog = null;
		}
    };
    
    private class TransparencyListener implements SliderDialog.Listener {
    	
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onValueSelected(DialogFragment dialog, int level) {
			// The slider reports the displayed sense, so the stored value is its complement; a
			// level of 200 stores 55.
			model.backgroundTransparency = 255 - level;
			TextView value = transparencyView.findViewById(ViewIds.txt_preview);
			// The label uses the same integer percentage as populateViews: 200 * 100 = 20000, then
			// 20000 / 255 = 78%. level is reused for this only after the model has been set from
			// it, so these steps must stay in this order.
			level *= 100;
			level /= 255;
			value.setText(String.format(getString(StringResources.x_percent), level));
			dialog.dismiss();
			currentDialog = null;
		}
	
    }
    
    class ButtonStyleListener implements ButtonStyleDialog.Callback {
		
		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			currentDialog = null;
		}

		@Override
		public void onStyleSelected(DialogFragment dialog, int buttonStyle) {
			model.buttonStyle = buttonStyle;
			// For style value 2 a long toast is shown before the label is updated; the choice is
			// stored in the model in every case.
			if (buttonStyle == 2) {
				Toaster.show(getActivity(), "Removing left command", Toast.LENGTH_LONG);
			}
			TextView textView = (TextView)buttonStyleView.findViewById(ViewIds.txt_preview);
			// commandStyleLabel returns a string resource id, the same one populateViews resolved
			// with getString for this row.
			textView.setText(PopupCommandStyleMapper.commandStyleLabel(buttonStyle));
			dialog.dismiss();
			currentDialog = null;
		}
    };
}
