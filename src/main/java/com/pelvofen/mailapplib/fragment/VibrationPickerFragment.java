/*
 * Shows a list for choosing the vibration pattern of one alert and writes each choice back through
 * a content provider. A composite adapter stacks a "none" row, then, when custom vibrations are
 * enabled, a header, a record row and the user-created patterns, then the preset patterns. Two
 * cursor loaders fill the two cursor adapters from the same table, split by user_created. Tapping
 * a pattern plays it, makes it current and saves it; tapping the none row turns vibration off.
 * Long-pressing a user-created row toggles it in a selection map and opens an action mode to
 * delete or edit it.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.AppConstants;
import app.backup.FeatureFlags;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.provider.ProviderUris;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.customviews.SoundRow;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

public class VibrationPickerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = VibrationPickerFragment.class.getName();
    /**
     * The loader ids come from the class hash code, and the custom one is one higher, so the two
     * always differ and the loader callbacks can route each cursor by id.
     */
    private static final int PRESET_LOADER_ID = VibrationPickerFragment.class.hashCode();
    private static final int CUSTOM_LOADER_ID = VibrationPickerFragment.class.hashCode() + 1;
    /**
     * presetAdapter lists rows with user_created=0. customAdapter lists rows with user_created=1
     * and is the only adapter put in selection mode.
     */
    private VibrationCursorAdapter presetAdapter;
    private VibrationCursorAdapter customAdapter;
    private OptionRowAdapter concatAdapter;
    /**
     * soundId is the _id of the alert row that saves update; the value "-1" makes saveVibration
     * write nothing.
     */
    private String soundId;
    private String vibrateId;
    private int alertType;
    /**
     * vibrateOnSound is true while a pattern is active and false while the none row is checked;
     * pattern rows show their check only when it is true.
     */
    private boolean vibrateOnSound;
    /**
     * A vibration type of 0 writes the vibrateId and vibrateOnSound columns, and any other value
     * writes the accessory columns.
     */
    private int vibrationType = 0;
    private ActionMode actionMode;
    private View silentRow;
    /**
     * Both adapters read and write this one field through setCurrentVibrate, so at most one id is
     * current across the two lists.
     */
    private String currentVibrateId;

    private final SelectionLongClickListener longClickListener = new SelectionLongClickListener();
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu item
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.context_choose_vibration, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Refreshes rows so that selection changes show, and caches the edit item so
            // setEditVisible can hide it when several rows are selected. Returning false reports
            // that the menu was not changed.
            concatAdapter.notifyDataSetChanged();
            editMenuItem = mode.getMenu().findItem(ViewIds.menu_edit);
            return false;

        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == ViewIds.menu_delete) {
                Log.i(LOG_TAG, "delete");
                deleteSelected();
                return true;
            }
            else if(item.getItemId() == ViewIds.menu_edit) {

                Log.i(LOG_TAG, "delete");
                editSelected();
                return true;
            }
            // Only items other than delete and edit get here; those two end the mode themselves
            // once they have acted.
            mode.finish(); // Action picked, so close the CAB

            return false;
        }

        private void editSelected() {
            Set<String> keys = customAdapter.selectedIds.keySet();
            String strings [] = new String[keys.size()];
            strings = keys.toArray(strings);
            if(strings == null || strings.length == 0) {
                Log.i(LOG_TAG, "nothing selected to edit");
                return;
            }
            // Hashtable order is not insertion order, so this takes whichever key comes first; the
            // edit item is hidden while more than one row is selected.
            String id = strings[0];
            // Reads the row again to pass its current name and pattern to the record activity as
            // extras.
            Cursor c = Objects.requireNonNull(getActivity()).getContentResolver().query(
                    ProviderUris.vibrateUri,
                    null,
                    "_id=?",
                    new String[] {
                            id
                    },
                    null);
            if(c == null || c.getCount() == 0) {
                Log.i(LOG_TAG, "cursor empty nothing to edit");
                return;
            }
            c.moveToFirst();

            Intent data = new Intent(Intent.makeMainActivity(new ComponentName(getActivity(), RecordVibrationActivity.class)));

            data.putExtra("extra_id1", id);
            data.putExtra("extra_name", c.getString(c.getColumnIndex("name")));
            data.putExtra("extra_pattern", c.getString(c.getColumnIndex("pattern")));
            startActivity(data);
            Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
            // Finishing the mode runs onDestroyActionMode, which clears the selection.
            actionMode.finish();

        }

        private void deleteSelected() {
            Set<String> keys = customAdapter.selectedIds.keySet();
            if(keys.isEmpty()) {
                Log.i(LOG_TAG, "nothing selected to delete");
                return;
            }
            // Deletes the selected rows one _id at a time.
            for(String id : keys) {
                Objects.requireNonNull(getActivity()).getContentResolver().delete(ProviderUris.vibrateUri,
                        "_id=?",
                        new String[] {
                                id
                        });
                customAdapter.notifyDataSetChanged();
            }
            Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();


        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when it holds the mode that is ending, so a newer mode is
            // not forgotten. Clearing the map and refreshing then unchecks every row.
            if(actionMode == mode) {
                actionMode = null;
            }
            customAdapter.selectedIds.clear();
            concatAdapter.notifyDataSetChanged();
            Log.i(LOG_TAG, "destroyed");
        }
    };

    MenuItem editMenuItem;

    /**
     * Needs concatAdapter from onCreate and must run before setListAdapter. Row order: spacer,
     * none row, optional custom block (header, record row, custom patterns, spacer), preset
     * header, preset patterns, two spacers.
     */
    private void buildAdapter() {

        Context context = getActivity();

        View spacerRow = MailActions.RowViews.inflateSpaceRowSimple(context);
        concatAdapter.addSpacer(spacerRow);


        addSilentRow();

        if (FeatureFlags.customVibrations) {
            concatAdapter.addView(MailActions.RowViews.inflateHeaderRowWithText(getActivity(), getString(StringResources.user_custom_vibrations)), false);
            addRecordOwnRow();
            concatAdapter.addAdapter(customAdapter);
            spacerRow = MailActions.RowViews.inflateSpaceRowSimple(context);
            concatAdapter.addSpacer(spacerRow);
        }

        concatAdapter.addView(MailActions.RowViews.inflateHeaderRowWithText(getActivity(), getString(StringResources.vibration_patterns)), false);
        concatAdapter.addAdapter(presetAdapter);
        spacerRow = MailActions.RowViews.inflateSpaceRowSimple(context);
        concatAdapter.addSpacer(spacerRow);
        spacerRow = MailActions.RowViews.inflateSpaceRowSimple(context);
        concatAdapter.addSpacer(spacerRow);

    }

    private void addSilentRow() {

        // Throws if the fragment is not attached, since the inflater comes from the activity.
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(((LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
        View layout = inflater.inflate(LayoutIds.row_sound_layout, null);
        ImageView imgView = (ImageView) layout.findViewById(ViewIds.img_icon);
        imgView.setVisibility(View.INVISIBLE);
        TextView tv = (TextView) layout.findViewById(ViewIds.txt);
        tv.setText(StringResources.none);
        ImageView check = (ImageView) layout.findViewById(ViewIds.img_check);
        // On the none row the check means vibration is off, the opposite of the flag.
        if(!vibrateOnSound) {
            check.setVisibility(View.VISIBLE);
        }
        else {
            check.setVisibility(View.INVISIBLE);
        }

        // This id is how onListItemClick recognizes the none row; silentRow is kept so that later
        // taps can switch its check.
        layout.setId(ViewIds.silent);
        silentRow = layout;
        concatAdapter.addView(layout, true);
    }

    private void addRecordOwnRow() {
        View row = MailActions.RowViews.inflateTextRow(getActivity(), StringResources.record_my_own);
        // This id routes taps on the row to startRecordActivity.
        row.setId(ViewIds.record_my_own);
        MailActions.RowViews.inflateTextRow(getActivity(), StringResources.record_my_own);
        concatAdapter.addView(row, true);
    }

    private void startRecordActivity() {
        Toaster.startActivity(getActivity(), RecordVibrationActivity.class);
    }

    private void handleSilentRowClick() {
        // Goes on only when something is on: the flag, or a value of 1 in either selection map.
        // Otherwise the none row is already checked, and a second tap must not switch vibration
        // back on.
        boolean checked = vibrateOnSound || presetAdapter.selectedIds.containsValue(1) || customAdapter.selectedIds.containsValue(1);
        if(!checked) {
            Log.i(LOG_TAG, "double tap on silent row");
            return;
        }
        toggleSilentChecked();
        presetAdapter.selectedIds.clear();
    }

    private void selectVibrationRow(View view) {

        // Clears the current id through both adapters, then sets it on the adapter that owns the
        // row, so the tapped row ends up as the only checked one.
        customAdapter.setCurrentVibrate("-1");
        presetAdapter.setCurrentVibrate("-1");

        String id;
        Cursor adapter;
        // The tag set in bindView tells which cursor the row came from (selected is true for the
        // custom adapter) and its position inside that cursor, which differs from its list
        // position.
        VibrationCursorAdapter.ViewTag tag = (VibrationCursorAdapter.ViewTag) view.getTag();
        if(tag.selected) {
            adapter = customAdapter.getCursor();
        }
        else {
            adapter = presetAdapter.getCursor();
        }
        adapter.moveToPosition(tag.position);
        String pattern = adapter.getString(adapter.getColumnIndex("pattern"));
        // Plays the tapped pattern as a preview before the choice is saved.
        playPattern(pattern);
        id = adapter.getString(adapter.getColumnIndex("_id"));
        if(tag.selected) {
            customAdapter.setCurrentVibrate(id);
        }
        else {
            presetAdapter.setCurrentVibrate(id);
        }
        vibrateId = id;
        saveVibration();

    }

    private void playPattern(String patternStr) {
        Context context = Objects.requireNonNull(getActivity()).getApplicationContext();
        MailActions.vibrateLong(context, ProviderUris.RowReader.parseIds(patternStr), -1);

    }

    /**
     * After a pattern tap this runs with true, after selectVibrationRow has already saved. This
     * second save writes vibrateOnSound as true when the previous state was none.
     */
    private void setSilentChecked(boolean alertOn) {
        // if they tapped an alert and the silent row was checked, have to deselect it
        ImageView check = (ImageView) silentRow.findViewById(ViewIds.img_check);
        if(!alertOn) {
            check.setVisibility(View.VISIBLE);
            presetAdapter.setCurrentVibrate("-1");
            vibrateOnSound = false;
        }
        else {
            check.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }
        saveVibration();

    }

    private void toggleSilentChecked() {
        ImageView check = (ImageView) silentRow.findViewById(ViewIds.img_check);
        // Takes the current state from the check icon's visibility rather than from the flag.
        // Example: icon hidden, so vibration is on, so it shows the icon, clears the current
        // pattern (which unchecks every pattern row) and sets the flag false.
        boolean isOff = check.getVisibility() != View.VISIBLE;
        if(isOff) {
            check.setVisibility(View.VISIBLE);
            presetAdapter.setCurrentVibrate("-1");
            vibrateOnSound = false;
        }
        else {
            check.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }

        saveVibration();

    }

    private void saveVibration() {

        // With soundId "-1" there is no alert row to update, so nothing is written.
        if(soundId.equals("-1")) {
            return;
        }

        // The target table depends on the alert type; a null URI skips the write.
        Uri uri = ProviderUris.SourceTypeMapper.uriForType(alertType);
        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();

        ContentValues cv = new ContentValues();
        // vibration type 0 stores the main vibration, any other type the accessory one
        if(vibrationType == 0) {
            cv.put("vibrateId", vibrateId);
            // The flag is stored as 1 or 0.
            cv.put("vibrateOnSound", vibrateOnSound ? 1 : 0);
        }
        else {
            cv.put("accessoryVibrateId", vibrateId);
            cv.put("accessoryIsVibrate", vibrateOnSound ? 1 : 0);
        }
        if(uri != null) {

            int updated = resolver.update(uri, cv, "_id=?", new String[] {soundId});
            // Exactly one row should match the _id; only then, and only when sync is enabled, does
            // the second write run.
            if (updated != 1) {
                Log.e(LOG_TAG, "problem");
            }
            else {
                if (AppConstants.syncEnabled) {
                    saveVibrationOnSound();
                }
            }
        }



    }

    /**
     * Writes the same column pair to the same alert row, this time putting the flag as a Boolean;
     * a count of zero or less is logged.
     */
    private void saveVibrationOnSound() {
        ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
        ContentValues cv = new ContentValues();
        if(vibrationType == 0) {
            cv.put("vibrateId", vibrateId);
            cv.put("vibrateOnSound", vibrateOnSound);
        }
        else {
            cv.put("accessoryVibrateId", vibrateId);
            cv.put("accessoryIsVibrate", vibrateOnSound);
        }
        Uri uri = ProviderUris.SourceTypeMapper.uriForType(alertType);
        if(uri != null) {

            int updated = resolver.update(uri, cv, "_id=?", new String[] {soundId});
            if(updated <= 0) {
                Log.i(LOG_TAG, "update error: " + cv);
            }
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        // Dispatch is by view id: the none row, the record row, and otherwise a pattern row that
        // carries a ViewTag from bindView.
        int viewId = view.getId();

        if(viewId == ViewIds.silent) {
            handleSilentRowClick();
        }
        else if(viewId == ViewIds.record_my_own) {
            startRecordActivity();
        }
        else {
            selectVibrationRow(view);
            setSilentChecked(true);
        }

    }

    /**
     * Only sets the activity result; the caller finishes the activity, as the home item does.
     */
    public void setResultAndReturn() {
        Intent data = new Intent();
        data.putExtra("vibrate_id", vibrateId);
        data.putExtra("vibrate_on_sound", vibrateOnSound);

        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK, data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(LOG_TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        // Each cursor goes to the adapter that matches its loader id.
        if(id == PRESET_LOADER_ID) {
            presetAdapter.swapCursor(data);
        }
        else if(id == CUSTOM_LOADER_ID) {
            customAdapter.swapCursor(data);
        }
    }

    public void setEditVisible(Boolean visible) {

        // Does nothing until onPrepareActionMode has cached the item.
        if (editMenuItem == null) return;
        if (visible) {
            editMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        // A transparent selector and no choice mode leave the check icons as the only sign of
        // which row is chosen.
        listView.setSelector(android.R.color.transparent);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemLongClickListener(longClickListener);

        // The adapter is built and attached before the loaders start, so loaded cursors land in
        // adapters that are already in the list.
        buildAdapter();
        setListAdapter(concatAdapter);
        LoaderManager loader = Objects.requireNonNull(getActivity()).getSupportLoaderManager();
        loader.initLoader(PRESET_LOADER_ID, null, this);
        loader.initLoader(CUSTOM_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(LOG_TAG, "onCreateLoader: Loading");
        // Both loaders query the same URI and differ only in the user_created filter; an unknown
        // id gets null.
        if(id == PRESET_LOADER_ID) {
            return new CursorLoader(Objects.requireNonNull(getActivity()),
                    ProviderUris.vibrateUri,
                    null,
                    "user_created=0",
                    null,
                    null);
        }
        else if(id == CUSTOM_LOADER_ID) {
            return new CursorLoader(Objects.requireNonNull(getActivity()),
                    ProviderUris.vibrateUri,
                    null,
                    "user_created=1",
                    null,
                    null);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are created here, before onActivityCreated builds the composite list from
        // them.
        concatAdapter = new OptionRowAdapter();
        presetAdapter = new VibrationCursorAdapter(getActivity());
        customAdapter = new VibrationCursorAdapter(getActivity());
        customAdapter.enableSelectionMode();
        Bundle b = getArguments();
        if(b != null) {
            soundId = b.getString("id");
            vibrateId = b.getString("vibrate_id");
            // The flag arrives as an int, where 1 means true; vibration_type defaults to 0.
            vibrateOnSound = b.getInt("vibrate_on_sound") == 1;
            vibrationType = b.getInt("vibration_type", 0);
            // Must run after both constructors, because each constructor resets the shared current
            // id to "".
            presetAdapter.setCurrentVibrate(vibrateId);
            customAdapter.setCurrentVibrate(vibrateId);
            alertType = b.getInt("alert_type");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        return inflater.inflate(LayoutIds.list, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops each reset cursor from its adapter so no row keeps reading it.
        Log.i(LOG_TAG, "onLoadFinished(): reset");
        int id = loader.getId();
        if(id == PRESET_LOADER_ID) {
            presetAdapter.swapCursor(null);
        }
        else if(id == CUSTOM_LOADER_ID) {
            customAdapter.swapCursor(null);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home sets the result from the current id and flag, then closes the activity.
                setResultAndReturn();
                Objects.requireNonNull(getActivity()).finish();
                return true;
            default:
                Log.w(LOG_TAG, "Unknown command: " + id);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class, so it reads and writes the fragment's current id, flag and
     * customAdapter. Its rows come from row_sound_layout and are cast to SoundRow.
     */
    class VibrationCursorAdapter extends CursorAdapter {
        private final LayoutInflater inflater;
        private boolean selectionMode;
        /**
         * Maps an _id string to 1. toggleSelection always writes customAdapter's map, whichever
         * instance it is called on.
         */
        final Hashtable<String, Integer> selectedIds = new Hashtable<>();

        VibrationCursorAdapter(Context context) {
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
            currentVibrateId = "";
        }

        private void enableSelectionMode() {
            selectionMode = true;
        }

        void setCurrentVibrate(String id) {
            VibrationPickerFragment.this.currentVibrateId = id;
            notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // A fresh tag on each bind keeps the position and owner right when a row view is
            // recycled.
            ViewTag viewTag = new ViewTag();
            viewTag.position = cursor.getPosition();
            viewTag.selected = this.selectionMode;
            view.setTag(viewTag);
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));

            TextView nameTxtView = (TextView) view.findViewById(ViewIds.txt);
            nameTxtView.setText(name);
            ImageView check = (ImageView) view.findViewById(ViewIds.img_check);
            // Example: if the current id is "3" but the flag is false, no pattern row is checked
            // and the none row shows its check instead.
            if(currentVibrateId.equals(id) && vibrateOnSound) {
                check.setVisibility(View.VISIBLE);
            }
            else {
                check.setVisibility(View.INVISIBLE);
            }

            int position = cursor.getPosition();
            boolean isSelectionMode = selectionMode;
            // Preset and custom rows come from the same table, so an _id in this map matches only
            // the custom row that was long-pressed.
            boolean containsIt = customAdapter.selectedIds.containsKey(id);
            ((SoundRow) view).setChecked(containsIt);
            view.refreshDrawableState();

        }

        void toggleSelection(String id) {
            // if it already exists take it out else put it in
            if (!customAdapter.selectedIds.containsKey(id)) {
                customAdapter.selectedIds.put(id, 1);
            }
            else {
                customAdapter.selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(LayoutIds.row_sound_layout, parent, false);
            return v;
        }

        class ViewTag {
            int position;
            // true for rows of the adapter in selection mode (the user-created vibrations)
            boolean selected;
        }
    }

    // long-click listener that toggles the multiple selection of user-created vibrations
    private class SelectionLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long row) {
            // Rows without a tag (spacers, headers, the none and record rows) and preset rows are
            // ignored; returning true consumes the press either way.
            VibrationCursorAdapter.ViewTag vtag = (VibrationCursorAdapter.ViewTag) view.getTag();
            if(vtag == null) {
                return true;
            }
            if(!vtag.selected) {
                return true;
            }
            Cursor cursor;
            cursor = (Cursor) customAdapter.getItem(vtag.position);


            // The _id is read as an int and turned back into a string, which matches the map's
            // string keys.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            VibrationPickerFragment.this.customAdapter.toggleSelection(Integer.toString(id));

            // The mode starts only on the first long press and is reused by later ones.
            if (actionMode == null) {
                actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
            }

            // The count drives the edit item and the title. If deselecting brings it to 0, the
            // mode stays open with a count of 0.
            int selectedCount = customAdapter.selectedIds.keySet().size();

            if(selectedCount > 1) {
                setEditVisible(false);
            }
            else {
                setEditVisible(true);
            }
            // The count is passed both as the plural quantity and as the format argument.
            String message = getResources().getQuantityString(PluralIds.secs, selectedCount, selectedCount);
            actionMode.setTitle(message);
            return true;
        }
    }
}
