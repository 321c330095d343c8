/*
 * Shows the stored history rows from a content provider, newest first, and lets the user open,
 * multi-select and delete them. onActivityCreated sets up the list, its header and footer rows,
 * the empty view and the click handlers, then starts a cursor loader. The loader's results arrive
 * in onLoadFinished, which hands the cursor to HistoryAdapter and keeps it in a field for click
 * lookups. Long clicks toggle row ids in the adapter's selectedIds table and start a contextual
 * action mode whose delete item removes each selected row by id. A plain click finds the row's
 * notification id and runs a background task that queries that notification and opens a viewer
 * based on its type. The options menu clears all history after a confirmation dialog and toggles
 * an incognito preference.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.navigation.Toaster;

import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;

import app.base.BaseActivity;
import app.logging.Logger;
import app.provider.ProviderUris;
import app.provider.ProviderUris.AlertIconMapper;

import com.pelvofen.mailapplib.customviews.HistoryRow;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

public class HistoryFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HistoryFragment.class.getName();
    /**
     * Derived from the class hashCode, so initLoader and destroyLoader both name the same loader
     * within one process.
     */
    private static final int LOADER_ID = HistoryFragment.class.hashCode();

    /**
     * Non-null only when the fragment is recreated from saved state; setMenuVisibility uses it to
     * show the hint dialog only on a fresh creation.
     */
    private Bundle savedState;
    private androidx.appcompat.app.ActionBar actionBar;

    private TextView emptyView;
    private HistoryAdapter adapter;
    private View rootView;
    /**
     * Holds the clear-history dialog while it is shown; each of its buttons dismisses it and
     * resets this field to null.
     */
    private AlertDialog dialog = null;
    /**
     * Non-null while a ShowHistoryItemTask runs; onItemClick ignores taps while it is set.
     * onPostExecute clears it on each path where the fragment and its activity are still present.
     */
    private AsyncTask<Void, Void, Void> pendingTask;
    /**
     * Set when the options menu is built before onActivityCreated has fetched the action bar, so
     * the title is applied there instead.
     */
    private boolean titlePending;
    /**
     * Non-null while the contextual mode is active; toggleSelection starts it on the first
     * selection and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * One callback instance, reused each time toggleSelection starts a new mode.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.context_history, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            // Redraws the rows so each one's checked state matches selectedIds.
            adapter.notifyDataSetChanged();
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            Log.d(TAG, "onCreateActionMode(): " + item.getItemId());
            // Delete keeps the mode open until doDelete finishes it; any other item closes the
            // mode right away.
            if (itemId == ViewIds.menu_delete) {
                Log.i(TAG, "delete");
                doDelete();
                return true;
            } else {
                mode.finish(); // Action picked, so close the CAB
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode()");
            // The field is cleared only if it still points at this mode, so a newer mode is not
            // dropped.
            if (actionMode == mode) {
                actionMode = null;
            }
            // Because the selection is cleared here, leaving the mode in any way (back, delete,
            // the menu being hidden) discards it.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
        }

        // Deletes one row per selected id through an _ID selection and sums the counts. For
        // example, three ids that each delete one row give rowsDeleted 3 and a single toast. An id
        // that deletes nothing is logged and does not stop the loop.
        private void doDelete() {
            Set<Integer> keys = adapter.selectedIds.keySet();
            int rowsDeleted = 0;

            if (keys.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }

            for (Integer key : keys) {
                int rows = Objects.requireNonNull(getActivity()).getContentResolver()
                        .delete(ProviderUris.historyUri, BaseColumns._ID + "=?",
                                new String[]{Integer.toString(key)});
                if (rows > 0) {
                    rowsDeleted += rows;
                } else {
                    Log.e(TAG, "delete failed: " + key);
                }
            }

            if (rowsDeleted > 0) {
                String toastMessage = getString(StringResources.deleted);
                Toaster.show(getActivity(), toastMessage, Toast.LENGTH_SHORT);
            }

            // Finishing the mode triggers onDestroyActionMode, which empties selectedIds and nulls
            // actionMode.
            actionMode.finish();
        }
    };

    private void finishHost() {
        Objects.requireNonNull(getActivity()).finish();
    }

    private void clearHistory() {
        // The count is queried first, so the confirmation dialog appears only when there is
        // something to delete.
        if (getHistoryCount() > 0) {
            showClearDialog();
        }
    }

    private void toggleIncognito(MenuItem item) {
        // Writes only to the default shared preferences; the menu item's check mark changes when
        // onPrepareOptionsMenu reads the key back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The item's checked state is the old value, so the new preference is its inverse; onPrepareOptionsMenu
        // reads the same key back when the menu is prepared.
        boolean incognito = !item.isChecked();
        prefs.edit().putBoolean("icognito", incognito).apply();
    }

    public HistoryFragment() {
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * The view tag holds the row _ID set in bindView. A key's presence in selectedIds marks the
     * row as selected; the stored value 1 is never read.
     */
    private void toggleSelection(View view) {
        Integer id = (Integer) view.getTag();
        if (adapter.selectedIds.containsKey(id)) {
            Integer value = adapter.selectedIds.remove(id);
            Log.i(TAG, "remove value: " + value);
        } else {
            adapter.selectedIds.put(id, 1);
        }
        adapter.notifyDataSetChanged();
        // The first selection starts the action mode and later toggles reuse it. With zero rows
        // selected the mode stays open and the title shows a count of 0.
        if (actionMode == null) {
            actionMode = Objects.requireNonNull(getActivity()).startActionMode(actionModeCallback);
        }
        int selected = adapter.selectedIds.keySet().size();
        // The count is passed both to choose the plural form and as its format argument, so two
        // selected rows give quantity 2 and the number 2 in the text.
        String title = getResources().getQuantityString(PluralIds.num_selected, selected, selected);
        actionMode.setTitle(title);
        view.refreshDrawableState();
    }

    private int getHistoryCount() {
        // A full query runs on the calling thread just to count the rows. A null cursor gives 0,
        // and a non-null cursor is closed in the finally block.
        Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(
                ProviderUris.historyUri, null, null, null, null);
        if (cursor != null) {
            final int count;
            try {
                count = cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    private void showClearDialog() {
        // The dialog is kept in the field so the button handlers can reset it once it has been
        // dismissed.
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(StringResources.delete_all_history);
        dialog.setMessage(getString(StringResources.dialog_data_rest_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null selection deletes every history row; the loader picks up the change and
                // the empty view takes over in onLoadFinished().
                int rowsDeleted = Objects.requireNonNull(getActivity()).getApplicationContext().getContentResolver()
                        .delete(ProviderUris.historyUri, null, null);
                if (rowsDeleted == 0) {
                    Log.w(TAG, "delete failed: list empty?");
                }

                // Exceptions from dismiss are printed and ignored, so the field below is still
                // reset.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HistoryFragment.this.dialog = null;
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HistoryFragment.this.dialog = null;
            }
        });

        dialog.show();
    }

    /**
     * Looks up one notification row by id off the main thread, then in onPostExecute opens a
     * viewer based on its type column. Type 0 goes to openEmailViewer, type 1 to
     * replyWatchInBackground, and any other type shows a toast.
     */
    private static class ShowHistoryItemTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak so a finished lookup does not keep the fragment alive; a fragment collected before
         * onPostExecute makes that method return without doing anything.
         */
        final WeakReference<HistoryFragment> fragmentRef;
        /**
         * Written by doInBackground and read by onPostExecute; it stays null if the query threw.
         */
        private Cursor cursor;
        private final int id;

        ShowHistoryItemTask(HistoryFragment fragment, int id) {
            fragmentRef = new WeakReference<>(fragment);
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from this chain, including a collected fragment or a detached
                // activity, is caught and logged, which leaves cursor null.
                cursor = fragmentRef.get().getActivity().getContentResolver().query(
                        ProviderUris.notificationUri, null, BaseColumns._ID + "=?",
                        new String[]{Integer.toString(id)}, null);
            } catch (Exception e) {
                Logger.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            HistoryFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Clearing pendingTask lets the list accept clicks again.
            if (cursor == null) {
                fragmentRef.get().pendingTask = null;
                return;
            }

            // A lookup with no matching notification closes the cursor and ends quietly.
            if (cursor.getCount() == 0) {
                cursor.close();
                fragmentRef.get().pendingTask = null;
                return;
            }

            try {
                // Only the first row is read; the query selects by a single _ID.
                cursor.moveToFirst();
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                if (type == 0) {
                    MailActions.openEmailViewer(activity, id, true);
                    Logger.info(TAG, "Opening Email Viewer from history");
                } else if (type == 1) {
                    Logger.info(TAG, "Opening SMS viewer from history");
                    MailActions.replyWatchInBackground(activity, id);
                } else {
                    String msg = activity.getString(StringResources.no_history_detail);
                    Toaster.show(activity, msg, Toast.LENGTH_SHORT);
                }
            } finally {
                // The task reference is cleared and the cursor closed even if launching the viewer
                // throws.
                fragmentRef.get().pendingTask = null;
                cursor.close();
            }
        }
    }

    /**
     * The latest loader cursor; the loader owns it. The click listener scans it in itemExists and
     * reads the row it stops on.
     */
    private Cursor cursor;

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        androidx.loader.content.Loader<Cursor> loader;
        // Queries all columns of the history table sorted by date descending, so the newest rows
        // come first. CursorLoader runs the query off the main thread and reloads when the content
        // changes.
        loader = new androidx.loader.content.CursorLoader(Objects.requireNonNull(getActivity()),
                ProviderUris.historyUri,
                null, null, null,
                "date DESC");

        return loader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter");
        // swapCursor does not close the old cursor, which stays the loader's to close.
        adapter.swapCursor(data);
        cursor = data;
        try {
            // A null cursor or zero rows shows the empty text instead of the list.
            if (data == null || data.getCount() <= 0) {
                getListView().setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                getListView().setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            // getListView throws IllegalStateException when the list's content view does not exist
            // yet; in that case the visibility is simply not updated.
            Log.w(TAG, "content not yet created: ");
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // remove the old data
        Log.d(TAG, "onLoaderReset(): emptying adapter");
        if (adapter != null) {
            // Drop the cursor before the loader closes it; the adapter may be null if the loader
            // resets before onCreate ran.
            adapter.swapCursor(null);
        }
    }

    /**
     * Built with a null cursor and flags 0, so it registers no observers of its own and gets data
     * only through swapCursor. Selection state lives in selectedIds, keyed by row _ID.
     */
    class HistoryAdapter extends CursorAdapter {

        /**
         * Keys are row ids; values are always 1 and are never read.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();
        /**
         * Formats each row's date relative to the current time.
         */
        private final PrettyTime prettyTime = new PrettyTime();

        HistoryAdapter(Context context) {
            super(context, null, 0 /* no auto-requery */);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return Objects.requireNonNull(inflater).inflate(LayoutIds.row_history_layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Integer id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

            // The id is stored as the tag so toggleSelection and itemExists can map a view back to
            // its row.
            view.setTag(id);
            AlertIconMapper iconMapper = null;
            int alertIndex = cursor.getInt(cursor.getColumnIndex("type"));
            // Only the value 1 counts as true; any other value is false.
            boolean override = cursor.getInt(cursor.getColumnIndex("overrode_silent")) == 1;
            int iconResId = iconMapper.iconForAlert(alertIndex, override);

            ImageView imageView = view.findViewById(ViewIds.img_icon);
            imageView.setImageResource(iconResId);

            String profile = cursor.getString(cursor.getColumnIndex(
                    "profile"));
            String alert = cursor.getString(cursor.getColumnIndex(
                    "alert_name"));
            String profileName;
            // If either part is empty, only the profile is shown. For example, profile "Work" with
            // alert "Ping" gives "Work: Ping", and "Work" with an empty alert gives "Work".
            if (TextUtils.isEmpty(profile) || TextUtils.isEmpty(alert)) {
                profileName = profile;
            } else {
                profileName = profile + ": " + alert;
            }

            TextView txtProfile = view.findViewById(ViewIds.txt_profile);
            txtProfile.setText(profileName);

            TextView txtDate = view.findViewById(ViewIds.txt_date);
            long alertDate = cursor.getLong(cursor.getColumnIndex(
                    "date"));
            // The date column is read as epoch milliseconds.
            Date date = new Date(alertDate);
            String prettyDate = prettyTime.format(date);
            txtDate.setText(prettyDate);

            TextView txtSender = view.findViewById(ViewIds.txt_sender);
            String sender = cursor.getString(cursor.getColumnIndex(
                    "sender"));
            txtSender.setText(sender);

            TextView txtSubject = view.findViewById(ViewIds.txt_subject);
            String subject = cursor.getString(cursor.getColumnIndex(
                    "subject"));
            txtSubject.setText(subject);

            // The cast requires the row layout's root to be HistoryRow. Setting the checked state
            // from selectedIds on every bind keeps recycled views showing the right selection.
            HistoryRow row = (HistoryRow) view;
            boolean checked = selectedIds.containsKey(id);
            row.setChecked(checked);
            view.refreshDrawableState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        // The adapter exists before any view or loader, so the loader callbacks and the action
        // mode always find it.
        adapter = new HistoryAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_history, menu);
        // The action bar is obtained in onActivityCreated; if the menu is built first, the title is deferred with
        // titlePending.
        if (actionBar != null) {
            actionBar.setTitle(StringResources.history);
        } else {
            titlePending = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finishHost();
            return true;
        } else if (itemId == ViewIds.menu_clear) {
            clearHistory();
            return true;
        } else if (itemId == ViewIds.menu_incognito) {
            toggleIncognito(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The check mark is read from the preference each time the menu is prepared and defaults
        // to false.
        menu.findItem(ViewIds.menu_incognito).setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("icognito", false));
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && activity.areHintsEnabled()) {
                if (savedState == null) {
                    activity.showHintDialog(getString(StringResources.history),
                            getString(StringResources.history_hint));
                }
            }
        }
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        Log.i(TAG, "settings fragment not visible");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Inflated without a parent; ListFragment later looks up the list and the empty view
        // inside this root.
        rootView = inflater.inflate(LayoutIds.list, null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Uses the same LOADER_ID that initLoader registered.
        androidx.loader.app.LoaderManager.getInstance(Objects.requireNonNull(getActivity())).destroyLoader(LOADER_ID);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header is added while no adapter is set, then the adapter is attached, and the
        // footers are added afterwards.
        setListAdapter(null);
        actionBar = ((androidx.appcompat.app.AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        if (titlePending) {
            actionBar.setTitle(StringResources.profile);
            titlePending = false;
        }
        // A transparent selector means a row shows selection only through HistoryRow's checked
        // state.
        getListView().setSelector(android.R.color.transparent);

        View rowSpace = MailActions.RowViews.inflateSpaceRow(getActivity());
        // Header and footer rows are not selectable. They shift list positions, but the click
        // handlers use view tags rather than positions, so they are unaffected.
        getListView().addHeaderView(rowSpace, null, false);

        setListAdapter(adapter);

        rowSpace = MailActions.RowViews.inflateSpaceRow(getActivity());
        getListView().addFooterView(rowSpace, null, false);
        View row = MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.history_delete);
        getListView().addFooterView(row, null, false);

        rowSpace = MailActions.RowViews.inflateSpaceRow(getActivity());
        getListView().addFooterView(rowSpace, null, false);

        // The layout must contain a TextView with the id android.R.id.empty.
        emptyView = rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(StringResources.no_history);
        // Start with the empty text showing; onLoadFinished() switches to the list once rows load.
        getListView().setVisibility(View.GONE);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection(view);
                // Returning true consumes the long press, so the item-click handler does not also
                // fire.
                return true;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore clicks while a history item is being opened
                {
                    if (pendingTask != null) return;
                    // The cursor comes from onLoadFinished; before the first load or when the
                    // history is empty there is nothing to match against.
                    if (cursor == null || cursor.getCount() == 0) {
                        Logger.info(TAG, "Cannot open history item cursor is empty");
                        return;
                    }
                    // Try to find the id in the cursor
                    if (actionMode != null) {
                        // While the action mode is active, taps toggle selection instead of
                        // opening the item.
                        toggleSelection(view);
                    } else if (itemExists((Integer) view.getTag())) {
                        showHistoryItem();
                    } else {
                        Logger.info(TAG, "Cannot open item removed from history");
                    }
                }
            }

            private boolean itemExists(int id) {
                // Resetting to before the first row lets moveToNext scan from the start, whatever
                // position an earlier lookup left.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (id == cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))) {
                        return true;
                    }
                }
                return false;
            }

            private void showHistoryItem() {
                // Read from the row itemExists stopped on; a value below 0 means there is no
                // notification to show, so a toast appears instead.
                int id = cursor.getInt(cursor.getColumnIndex("notification_id"));
                if (id > -1) {
                    showHistoryItem(id);
                } else {
                    String msg = getString(StringResources.no_history_detail);
                    Toaster.show(getActivity(), msg, Toast.LENGTH_SHORT);
                }
            }

            private void showHistoryItem(int id) {
                if (id > -1) {
                    // pendingTask is set before this click handler returns, so further taps are
                    // ignored until onPostExecute clears it.
                    pendingTask = new ShowHistoryItemTask(HistoryFragment.this, id).execute();
                }
            }
        });

        // Start the loader last, once the adapter, empty view and click handlers exist, since onLoadFinished()
        // uses all of them.
        androidx.loader.app.LoaderManager.getInstance(getActivity()).initLoader(LOADER_ID, null, this);
    }
}
