/*
 * Shows the stored Wi-Fi and cellular usage counters, the share of the cellular plan used and two
 * editable plan settings, together with a list of alert triggers loaded from the app's content
 * provider. The static rows are inflated once by buildRows into a merge adapter, next to a
 * CursorAdapter that a CursorLoader fills. Preference changes come back through
 * onSharedPreferenceChanged and are written into the row views cached in fields. Tapping a setting
 * row opens a numeric input dialog whose listener writes the preference and clears triggered
 * flags; other taps open the trigger editor, and long presses start an action mode for deleting
 * several triggers. onCreate must run before onActivityCreated, because the row builders read the
 * preferences field.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.LayoutIds;
import app.backup.MenuIds;
import app.backup.MailActions;
import app.backup.PluralIds;
import core.mail.app.StartupParts;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.ui.dialog.TextEditDialog;
import app.provider.ProviderUris;
import android.text.format.Formatter;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.DataEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.service.DataUsageMonitor;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public class DataUsageFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = DataUsageFragment.class.getName();
    // Taken from the hash of the class object and passed to initLoader on the activity's loader
    // manager, so onCreateLoader and onLoadFinished are tied to this one loader.
    private final static int LOADER_ID = DataUsageFragment.class.hashCode();

    // Holds every list row: the static rows from buildRows and the trigger rows through
    // triggerAdapter. onActivityCreated sets it as the list adapter.
    private final OptionRowAdapter mergeAdapter = new OptionRowAdapter();
    // The numeric input dialog that is open, or null. showInputDialog and restoreDialogListeners
    // set it, the listeners clear it after a dismiss, and dismissDialogs closes it.
    private DialogFragment activeDialogFragment;
    private SharedPreferences preferences;

    // Non-null while multi-select is active. onListItemClick checks it to decide between opening a
    // row and toggling its selection.
    private ActionMode actionMode;
    private TriggerListAdapter triggerAdapter;
    // Kept so updateRowPreview can rewrite each row's preview text when its preference changes.
    // These stay null until buildRows runs.
    private View wifiUsageRow;
    private View cellularUsageRow;
    private View planUseRow;
    private View cellularDataLimitRow;
    private View planResetDayRow;
    private final DataLimitListener dataLimitListener =
            new DataLimitListener();
    private final PlanResetDayListener planResetDayListener =
            new PlanResetDayListener();
    // The reset confirmation dialog, kept so dismissDialogs can close it when the fragment is
    // destroyed.
    private AlertDialog alertDialog = null;
    private final ActionMode.Callback actionModeCallback =
            new ActionMode.Callback() {

        // Makes one provider delete call per selected _id, then ends the action mode, and
        // onDestroyActionMode clears the selection.
        private void deleteSelectedTriggers() {
            Set<Integer> ids = triggerAdapter.selectedIds.keySet();
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            int deleteCount = 0;
            for (int id : ids) {
                deleteCount = Objects
                        .requireNonNull(getActivity())
                        .getContentResolver()
                        .delete(ProviderUris.dataUri, "_id=?",
                                new String[] { Integer.toString(id) });
                if (deleteCount <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
            }
            // deleteCount is overwritten on every pass, so the toast depends on the result of the
            // last delete in the loop.
            if (deleteCount > 0) {
                Toaster.show(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
            }
            actionMode.finish();
        }

        @Override
        public boolean onActionItemClicked(
                ActionMode actionMode, MenuItem menuItem) {
            // Only the delete item is handled. Any other item ends the mode and is reported as not
            // handled.
            if (menuItem.getItemId() == ViewIds.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelectedTriggers();
                return true;
            }
            actionMode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(
                ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(MenuIds.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The field is cleared only while it still refers to this mode, so a newer mode stored
            // there stays in place.
            if (DataUsageFragment.this.actionMode == actionMode) {
                DataUsageFragment.this.actionMode = null;
            }
            // Emptying the selection and rebinding unchecks every trigger row.
            triggerAdapter.selectedIds.clear();
            triggerAdapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onPrepareActionMode(
                ActionMode actionMode, Menu menu) {
            mergeAdapter.notifyDataSetChanged();
            // Returning false tells the framework the menu was not changed.
            return false;
        }

    };

    public DataUsageFragment() {
        // required public constructor
    }

    // The limit is stored in MB and shown through the mb format string. A key that was never
    // written shows 0.
    private void addCellularDataLimitRow() {
        int limit = preferences.getInt("cellular_data_limit", 0);
        cellularDataLimitRow = MailActions.RowViews
                .inflateTextPreviewRowWithHint(
                        getActivity(),
                        StringResources.cellular_data_limit,
                        String.format(getString(StringResources.mb), limit),
                        StringResources.hint_data_alert_cellular_data_limit);
        cellularDataLimitRow.setId(ViewIds.cellular_data_limit);
        mergeAdapter.addClickableView(cellularDataLimitRow, true);
    }

    // Usage is stored in bytes under "cellular_usage" and formatted into a readable size for the
    // preview.
    private void addCellularUsageRow() {
        long cellularUsage = preferences
                .getLong("cellular_usage", 0);
        String usage = Formatter.formatFileSize(getActivity(), cellularUsage);
        cellularUsageRow = MailActions.RowViews
                .inflateTextPreviewRow(getActivity(), StringResources.cellular_usage, usage);
        cellularUsageRow.setId(ViewIds.cellular_usage);
        mergeAdapter.addView(cellularUsageRow);
    }

    // The first build shows the day as plain text. Later changes go through updateRowPreview,
    // which formats it with the x string instead.
    private void addPlanResetDayRow() {
        int day = preferences
                .getInt("plan_rests_on_day", 0);
        planResetDayRow = MailActions.RowViews
                .inflateTextPreviewRowWithHint(
                        getActivity(),
                        StringResources.plan_rests_on_day,
                        day + "",
                        StringResources.hint_data_alert_plan_reset_day);
        planResetDayRow.setId(ViewIds.plan_resets_on_day);
        mergeAdapter.addClickableView(planResetDayRow, true);
    }

    // The row is inflated with empty preview text and then filled by updateUsagePercent, which
    // needs the row's txt_preview view to exist already.
    private void addPlanUseRow() {
        planUseRow = MailActions.RowViews
                .inflateTextPreviewRow(
                        getActivity(),
                        StringResources.plan_use,
                        "");
        planUseRow.setId(ViewIds.plan_use);
        mergeAdapter.addView(planUseRow);
        updateUsagePercent(planUseRow);
    }

    // No field keeps this row because its text never changes. onRowClicked recognises it by the id
    // set below.
    private void addResetDataUsageRow() {
        View rstDataUsgRow = MailActions.RowViews
                .inflateTextRowWithHint(
                        getActivity(),
                        StringResources.reset_data_usage,
                        StringResources.hint_data_alert_reset_data_usage);
        rstDataUsgRow.setId(ViewIds.reset_data_usage);
        mergeAdapter.addClickableView(rstDataUsgRow, true);
    }

    private void addWifiUsageRow() {
        long wifiUsage = preferences.getLong("wifi_usage", 0);
        String usage = Formatter.formatFileSize(getActivity(), wifiUsage);
        wifiUsageRow = MailActions.RowViews
                .inflateTextPreviewRow(getActivity(), StringResources.wifi_usage, usage);
        wifiUsageRow.setId(ViewIds.wifi_usage);
        mergeAdapter.addView(wifiUsageRow);
    }

    // Adds the static rows in this order: spacer, instructions, spacer, the three read-only usage
    // rows, spacer, reset, spacer, the two editable plan settings, spacer, footer, spacer. The ids
    // set by the helpers are what onRowClicked dispatches on.
    private void buildRows() {
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        mergeAdapter.addView(MailActions.RowViews
                .inflateFooterRow(getActivity(), StringResources.data_instructions));
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addWifiUsageRow();
        addCellularUsageRow();
        addPlanUseRow();
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addResetDataUsageRow();
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        addCellularDataLimitRow();
        addPlanResetDayRow();
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        mergeAdapter.addView(MailActions.RowViews
                .inflateFooterRow(getActivity(), StringResources.data_footer));
        mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
    }

    // With all true, the triggered column is set to "0" on every provider row. Otherwise only rows
    // with triggerType 2 are cleared; bindView shows those as a percentage of the plan, so their
    // thresholds depend on the limit.
    private void resetTriggers(boolean all) {
        ContentResolver resolver = Objects
                .requireNonNull(getActivity()).getContentResolver();
        ContentValues cv = new ContentValues();
        int update;
        if (all) {
            cv.put("triggered", "0");
            update = resolver.update(ProviderUris.dataUri, cv, null, null);
            Log.i(TAG, "reset triggers: " + update);
        } else {
            cv.put("triggered", "0");
            update = resolver.update(ProviderUris.dataUri, cv,
                    "triggerType=2", null);
            Log.i(TAG, "reset triggers: " + update);
        }
    }

    // Closes whichever dialogs are still referenced. Exceptions from dismiss are printed and
    // swallowed, so onDestroy and showInputDialog carry on.
    private void dismissDialogs() {
        if (activeDialogFragment != null) {
            try {
                activeDialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openAddDataEdit() {
        Toaster.startActivity(getActivity(), DataEditActivity.class);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onResume() {
        // Asks DataUsageMonitor to update the usage counters every time the screen resumes.
        DataUsageMonitor.startUpdate(getActivity().getApplicationContext());
        super.onResume();
    }

    // Maps the changed preference key to one cached row and rewrites that row's preview. Any other
    // key leaves refreshIndex at -1, and nothing changes.
    private void updateRowPreview(
            SharedPreferences prefs, String key) {
        int refreshIndex = -1;
        switch (key) {
            case "wifi_usage":
                refreshIndex = 0;
                break;
            case "cellular_usage":
                refreshIndex = 1;
                break;
            case "cellular_data_limit":
                refreshIndex = 2;
                break;
            case "plan_rests_on_day":
                refreshIndex = 3;
                break;
        }
        TextView txtPreview;
        switch (refreshIndex) {
            case 0:
                if (wifiUsageRow != null) {
                    txtPreview = wifiUsageRow
                            .findViewById(ViewIds.txt_preview);
                    String wifii = Formatter.formatFileSize(getActivity(), prefs.getLong(key, 0));
                    txtPreview.setText(wifii);
                }
                break;
            case 1:
                if (cellularUsageRow != null) {
                    txtPreview = cellularUsageRow
                            .findViewById(ViewIds.txt_preview);
                    String celll = Formatter.formatFileSize(getActivity(), prefs.getLong(key, 0));
                    txtPreview.setText(celll);
                    // Plan use is cellular usage divided by the limit, so the percent row is
                    // recomputed as well.
                    updateUsagePercent(planUseRow);
                }
                break;
            case 2:
                txtPreview = cellularDataLimitRow
                        .findViewById(ViewIds.txt_preview);
                if (txtPreview != null) {
                    txtPreview.setText(
                            String.format(getString(StringResources.mb),
                                    prefs.getInt(key, 0)));
                    // A new limit changes the divisor of the plan percentage, so that row is
                    // recomputed too.
                    updateUsagePercent(planUseRow);
                }
                break;
            case 3:
                txtPreview = planResetDayRow
                        .findViewById(ViewIds.txt_preview);
                if (txtPreview != null) {
                    int datePref = prefs.getInt(key, 0);
                    txtPreview.setText(String.format(getString(StringResources.x),
                            datePref));
                }
                break;
        }
    }

    // Asks StartupParts to contact the server using the application context, then shows a
    // refreshing toast right away without waiting for a result.
    private void pingServer() {
        Log.i(TAG, "pinging server");
        StartupParts.pingServer(getActivity().getApplicationContext());
        Toaster.show(getActivity(), getString(StringResources.refreshing_dots), Toast.LENGTH_SHORT);
    }

    // pos is an index into the trigger cursor, already reduced by the header count. The row's _id
    // goes to the editor as the "id" extra.
    private void openDataEdit(int pos) {
        Cursor c = (Cursor) triggerAdapter.getItem(pos);
        c.moveToPosition(pos);
        int intId = c
                .getInt(c.getColumnIndex("_id"));
        Bundle extras = new Bundle();
        extras.putInt("id", intId);
        Toaster.startActivityWithExtras(
                getActivity(),
                DataEditActivity.class, extras);
    }

    private void showCellularDataLimitDialog() {
        showInputDialog(
                "cellularDataLimit",
                getString(StringResources.cellular_data_limit),
                getString(StringResources.dialog_cellular_data_limit_message),
                dataLimitListener);
    }

    private void showPlanResetDayDialog() {
        showInputDialog(
                "playResetsOnDay",
                getString(StringResources.plan_rests_on_day),
                getString(StringResources.dialog_plan_resets_on_day_message),
                planResetDayListener);
    }

    private void showResetDataDialog() {
        showResetConfirmDialog();
    }

    private void onRowClicked(View view, int pos) {
        // onActivityCreated adds one header spacer, so list position 1 becomes 0 here.
        int offsetPos = pos - getListView().getHeaderViewsCount();
        long id = view.getId();
        // The three setting rows are matched by the ids set in buildRows. Any other row is treated
        // as a trigger row and opens the editor.
        if (id == ViewIds.reset_data_usage) {
            showResetDataDialog();
        } else if (id == ViewIds.cellular_data_limit) {
            showCellularDataLimitDialog();
        } else if (id == ViewIds.plan_resets_on_day) {
            showPlanResetDayDialog();
        } else {
            openDataEdit(offsetPos);
        }
    }

    // After the activity is recreated, the FragmentManager brings back the input dialogs, but
    // their listeners are not restored with them. Each dialog is found by the tag it was shown
    // with and reattached to the matching listener. If both dialogs are found,
    // activeDialogFragment ends up pointing at the second one.
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Fragment dialog =
                fm.findFragmentByTag("cellularDataLimit");
        if (dialog != null) {
            activeDialogFragment = (DialogFragment) dialog;
            ((TextEditDialog) dialog)
                    .setListener(dataLimitListener);
        }

        Fragment dialog2 =
                fm.findFragmentByTag("playResetsOnDay");
        if (dialog2 != null) {
            activeDialogFragment = (DialogFragment) dialog2;
            ((TextEditDialog) dialog2)
                    .setListener(planResetDayListener);
        }
    }

    // Reads the cursor position that bindView stored in the row tag. A row whose tag is null is
    // ignored.
    private void toggleRowSelection(View v, int pos) {
        Integer idx = (Integer) v.getTag();
        if (idx == null) {
            return;
        }
        Cursor c = (Cursor) mergeAdapter.getItem(idx);
        // The position must lie inside the cursor, and an empty cursor leaves the selection
        // unchanged.
        if (idx < c.getCount()) {
            if (c.getCount() == 0) {
                return;
            }
            c.moveToPosition(idx);
            int id = c.getInt(
                    c.getColumnIndex(BaseColumns._ID));

            triggerAdapter.toggleSelection(id);
            // The first selection starts the action mode. Later selections only update its title.
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(
                        actionModeCallback);
            }

            int cnt = triggerAdapter.selectedIds.keySet().size();
            // The plural resource takes cnt both to choose the form and as the value, so 3
            // selected rows give the plural form with 3 filled in.
            String sel = getResources().getQuantityString(
                    PluralIds.num_selected, cnt, cnt);
            actionMode.setTitle(sel);
        }
    }

    // Asks the user to confirm before the usage counters and all trigger flags are reset. The
    // dialog is stored in alertDialog so dismissDialogs can close it.
    private void showResetConfirmDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

        dialog.setTitle(StringResources.are_you_sure);
        dialog.setMessage(getString(StringResources.dialog_data_rest_message));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg,
                                        int which) {
                        // On yes: the monitor schedules a reset, the percent row is redrawn, every
                        // trigger's flag is cleared, the stored "plan_rests_on_day_time" is set to
                        // 0, and then a monitor update is started.
                        DataUsageMonitor.scheduleReset(getActivity()
                                .getApplicationContext());
                        Toaster.show(getActivity(), getString(StringResources.reset), Toast.LENGTH_SHORT);
                        updateUsagePercent(planUseRow);
                        resetTriggers(true);
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getActivity())
                                .edit()
                                .putLong("plan_rests_on_day_time", 0)
                                .apply();
                        DataUsageMonitor.startUpdate(getActivity()
                                .getApplicationContext());
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg,
                                        int which) {
                        // do nothing
                    }
                });
        dialog.show();
        alertDialog = dialog;
    }

    // Dismisses any open dialog first, so at most one input dialog is referenced. dlgId becomes
    // the fragment tag, and it must match the tags that restoreDialogListeners looks up.
    private void showInputDialog(String dlgId, String title,
                                 String instructions, TextEditDialog.InputListener cb) {
        dismissDialogs();
        FragmentTransaction txn = Objects.requireNonNull(getActivity())
                .getSupportFragmentManager().beginTransaction();
        activeDialogFragment =
                TextEditDialog.newInstance(cb);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("instructions", instructions);
        args.putString("text", "");
        args.putString("hint", "");
        // The number input type only chooses the keyboard, so both listeners still check the text
        // they receive.
        args.putInt("type", InputType.TYPE_CLASS_NUMBER);
        activeDialogFragment.setArguments(args);
        activeDialogFragment
                .show(txn, dlgId);
    }

    // Shows cellular usage as a share of the limit. For example, 52428800 bytes used against a 100
    // MB limit gives 0.5 × 100 = 50%. A limit of 0 skips the division and shows 0%.
    private void updateUsagePercent(View row) {
        long usage = preferences.getLong("cellular_usage", 0);
        long planAmt = preferences.getInt("cellular_data_limit", 0);
        // MB to bytes in long arithmetic, so limits of 2048 MB or more do not overflow. A 100 MB
        // limit gives 104857600 bytes.
        planAmt = planAmt * 1024 * 1024;
        int percent = 0;
        if (planAmt != 0) {
            // The int cast truncates, so 99.9 shows as 99. Usage above the limit gives values over
            // 100.
            percent = (int) ((((double) usage) / ((double) planAmt)) * 100);
        }
        TextView txtPreview = row.findViewById(ViewIds.txt_preview);

        txtPreview.setText(
                String.format(getString(StringResources.x_percent), percent));
    }

    @Override
    public void onListItemClick(ListView listView, View v, int pos, long id) {
        super.onListItemClick(listView, v, pos, id);
        // While an action mode is open, taps change the selection instead of opening rows.
        if (actionMode == null) {
            onRowClicked(v, pos);
        } else {
            toggleRowSelection(v, pos);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The trigger adapter is created and added to the merge adapter before buildRows adds the
        // static rows. It must exist before initLoader, because onLoadFinished passes the cursor
        // to it.
        triggerAdapter = new TriggerListAdapter(getActivity());
        mergeAdapter.addAdapter(triggerAdapter);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(StringResources.cellular_data_alerts);

        // The header is added before setListAdapter, which older ListView versions require.
        // Passing false as the last argument makes the header unselectable.
        getListView().addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);
        // A long press toggles a row's selection and starts the action mode if none is open.
        // Returning true consumes the press, so no click follows.
        getListView().setOnItemLongClickListener(
                (parent, view, position, id) -> {
                    toggleRowSelection(view, position);
                    return true;
                });
        buildRows();
        setListAdapter(mergeAdapter);
        new UsageUpdateHandler(
                getActivity().getApplicationContext());
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        // Dialogs can only have survived a recreation, which is when savedInstanceState is
        // non-null.
        if (savedInstanceState != null) {
            restoreDialogListeners();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        // Queries every row and column of the data URI, with no selection and no sort order.
        return new CursorLoader(
                Objects.requireNonNull(getActivity()),
                ProviderUris.dataUri,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so the row builders in onActivityCreated can read it. The listener
        // registered here is removed in onDestroy.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        preferences
                .registerOnSharedPreferenceChangeListener(
                        this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onCreateLoader");
        // swapCursor leaves the old cursor open, so the loader keeps ownership and closes it.
        triggerAdapter.swapCursor(data);
    }

    @Override
    public void onCreateOptionsMenu(
            @NonNull Menu menu,
            @NonNull MenuInflater inflater) {
        inflater.inflate(
                MenuIds.fragment_data, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(
                LayoutIds.list, null);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        if (triggerAdapter != null) {
            // Drops the adapter's cursor before the loader releases it.
            triggerAdapter.swapCursor(null);
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are closed and the listener removed before destruction, so no later preference
        // change calls back into this fragment.
        dismissDialogs();
        preferences
                .unregisterOnSharedPreferenceChangeListener(
                        this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences prefs,
            final String key) {
        // The callback can arrive after the fragment is detached, and then getActivity is null and
        // there are no rows to update. Otherwise the row update is run on the UI thread, because
        // it touches views.
        if (getActivity() == null) {
            Log.e(TAG, "activity null");
            return;
        }
        getActivity().runOnUiThread(
                () -> updateRowPreview(prefs, key));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // nothing to prepare
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home item closes the whole activity. Add opens an empty trigger editor, and refresh
        // pings the server.
        if (itemId == android.R.id.home) {
            finishActivity();
            return true;
        }
        if (itemId == ViewIds.menu_add) {
            openAddDataEdit();
            return true;
        }
        if (itemId == ViewIds.menu_refresh) {
            Log.i(TAG, "refresh");
            pingServer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class UsageUpdateHandler
            extends Handler {
        /**
         * Opened from the context passed to the constructor, so the handler keeps no reference to
         * the fragment.
         */
        final SharedPreferences preferences;

        UsageUpdateHandler(Context context) {
            preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }

        // adds fixed amounts to the stored usage counters
        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what field is 32 change anything. Each one adds 5242880 bytes to
            // the Wi-Fi counter and 2097152 to the cellular counter.
            if (msg.what == 32) {
                long cellular = preferences.getLong(
                        "cellular_usage", 0);
                long wifi = preferences.getLong("wifi_usage",
                        0);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putLong("wifi_usage",
                        wifi + 5 * 1024 * 1024);
                edit.putLong("cellular_usage",
                        cellular + 2 * 1024 * 1024);
                edit.apply();
            }
        }

    }

    // Handles the cellular limit dialog. Input that is not valid shows a toast and leaves the
    // dialog open so the user can try again.
    private class DataLimitListener
            implements TextEditDialog.InputListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialogFragment = null;
        }

        @Override
        public void onInputEntered(DialogFragment dlg, String text) {
            // This test rejects text that is empty or contains non-digits. A number too large for
            // an int is caught around parseInt below.
            if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
                Toaster.show(
                        getActivity(),
                        getString(StringResources.bad_input), Toast.LENGTH_SHORT);
                return;
            }
            int limit;
            try {
                limit = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Toaster.show(
                        getActivity(),
                        getString(StringResources.bad_input), Toast.LENGTH_SHORT);
                return;
            }
            // The limit is stored in MB, so entering 250 saves 250, which updateUsagePercent turns
            // into 262144000 bytes.
            preferences.edit()
                    .putInt("cellular_data_limit", limit)
                    .apply();
            // Only percent-of-plan triggers are cleared, because their thresholds depend on the
            // new limit.
            resetTriggers(false);
            dlg.dismiss();
            activeDialogFragment = null;
        }

    }

    // Handles the plan reset day dialog. The dialog closes only when a day from 1 to 31 is saved.
    private class PlanResetDayListener
            implements TextEditDialog.InputListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialogFragment = null;
        }

        @Override
        public void onInputEntered(DialogFragment dlg, String text) {
            // TextUtils.isDigitsOnly returns true for an empty string. Empty text therefore passes
            // this check, makes parseInt throw, and ends in the catch with the invalid_number
            // toast.
            if (!TextUtils.isDigitsOnly(text)) {
                Toaster.show(
                        getActivity(),
                        getString(StringResources.digits_only), Toast.LENGTH_SHORT);
                return;
            }
            try {
                if (!TextUtils.isDigitsOnly(text)) {
                    String m = getString(StringResources.data_reset_day_invalid_input);
                    Toaster.show(getActivity(), m, Toast.LENGTH_SHORT);
                } else {
                    int date = Integer.parseInt(text);
                    // Accepts days 1 through 31. Entering 0 or 32 shows the invalid-day message
                    // and leaves the dialog open.
                    if (date < 1 || date > 31) {
                        String m = getString(StringResources.data_reset_day_invalid_input);
                        Toaster.show(getActivity(), m, Toast.LENGTH_SHORT);
                    } else {
                        preferences.edit()
                                .putInt("plan_rests_on_day", date)
                                .apply();
                        dlg.dismiss();
                        activeDialogFragment = null;
                    }
                }
            } catch (Exception e) {
                String m = getString(StringResources.invalid_number);
                Toaster.show(getActivity(), m, Toast.LENGTH_SHORT);
            }
        }

    }

    // Binds provider rows as checkable text rows. It tracks the multi-select state by _id, so
    // selections stay with the same trigger when the cursor is replaced.
    class TriggerListAdapter
            extends CursorAdapter {

        /**
         * Keys are the selected _id values. The value 1 is only a placeholder, since just key
         * membership is checked.
         */
        final Hashtable<Integer, Integer> selectedIds =
                new Hashtable<>();
        private final LayoutInflater inflater;

        TriggerListAdapter(Context context) {
            // Starts without a cursor. onLoadFinished supplies one, and onLoaderReset removes it.
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Adds the id if it is absent and removes it if present, then rebinds so the checkmarks
         * follow.
         */
        void toggleSelection(int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            } else {
                selectedIds.remove(id);
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindView(
                View view,
                Context context,
                Cursor cursor) {
            int level = cursor.getInt(
                    cursor.getColumnIndex("triggerLevel"));
            String template;
            int type = cursor.getInt(
                    cursor.getColumnIndex("triggerType"));
            String description = cursor.getString(
                    cursor.getColumnIndex("displayName"));
            // Type 1 triggers fill the MB template with level and name. Every other type uses the
            // percent template, with the percent sign passed as a separate argument between level
            // and name.
            if (type == 1) {
                template = getString(
                        StringResources.format_mb_used_list);
                description = String.format(
                        template,
                        level,
                        description);
            } else {
                template = getString(
                        StringResources.format_percent_plan_used_list);
                description = String.format(
                        template,
                        level,
                        "%",
                        description);
            }
            ((TextView) view.findViewById(ViewIds.txt))
                    .setText(description);
            int id = cursor.getInt(
                    cursor.getColumnIndex("_id"));
            // The row is checked only when its _id is in selectedIds. Rebinding after
            // toggleSelection therefore updates the checkmark.
            boolean checked = false;
            if (selectedIds.containsKey(id)) {
                checked = true;
            }
            ((CheckedTextRow) view).setChecked(checked);
            view.refreshDrawableState();
            // Stores the cursor position, which toggleRowSelection reads back to find this row's
            // _id.
            view.setTag(cursor.getPosition());
        }

        @Override
        public View newView(
                Context context,
                Cursor cursor,
                ViewGroup parent) {
            // Every trigger uses the same row layout. bindView expects it to be a CheckedTextRow
            // with a txt view.
            return inflater.inflate(
                    LayoutIds.row_text_layout, parent, false);
        }

    }

}
