/*
 * Presents a list of data categories the user can include in a backup, and runs export or import
 * of a backup file on background tasks. Checked rows are kept as bit flags in one int (accounts 2,
 * alerts 4, history 8, whitelist 16), which is mirrored to shared preferences and to saved
 * instance state and passed to ExportTask. The export and import buttons first check storage
 * permission; a granted check, or a grant in the permission callback, leads to startExport or to a
 * file picker whose result starts an ImportTask. Each task shows a non-cancelable progress dialog,
 * registers a progress listener on BackupTransfer, and clears the fragment's transferTask when it
 * finishes. An import that returns a version warning can be rerun from a string source after the
 * user confirms.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.backup.AppConstants;
import app.backup.BackupTransfer;
import app.backup.BuildFlags2;
import app.backup.MailActions;
import app.backup.LayoutIds;
import app.backup.MenuIds;
import app.backup.ViewIds;
import app.drawable.StringResources;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

/**
 * A ListFragment whose rows all come from optionsAdapter, which setupOptions fills in onCreate;
 * the spacer header and the adapter are attached later, in onActivityCreated, once the list view
 * exists.
 */
public class TransferFragment extends androidx.fragment.app.ListFragment {

    // -- Constants

    private static final String TAG = TransferFragment.class.getName();

    // -- Members

    private final OptionRowAdapter optionsAdapter = new OptionRowAdapter();
    /**
     * Bit mask of selected categories: 2 accounts, 4 alerts, 8 history, 16 whitelist. For example,
     * accounts and history checked gives 2 | 8 = 10. Zero means nothing is selected, and
     * startExport then refuses to run.
     */
    private int transferWhat;
    /**
     * Assigned in onCreate before setupOptions runs, because setupOptions reads the per-category
     * preferences from it.
     */
    private SharedPreferences preferences;
    /**
     * The export or import currently running. Tasks set it back to null in onPostExecute. onCreate
     * and onActivityResult cancel a live task before replacing it with an import, and onDestroy
     * cancels it.
     */
    private AsyncTask<Void, Void, Void> transferTask;

    /**
     * Non-null only when the fragment is recreated. setupOptions then keeps the restored mask as
     * it is instead of OR-ing preference defaults into it.
     */
    private Bundle savedState;

    // -- Lifecycle

    public TransferFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setupOptions reads it below.
        savedState = savedInstanceState;
        if (savedInstanceState != null) {
            // Restores transferWhat before setupOptions builds the rows, so the checkboxes reflect
            // the saved selection.
            restoreState(savedInstanceState);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);

        setupOptions();

        // An "import_file" argument starts an import at once from a local file path, wrapped as a
        // file Uri, without showing the picker.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("import_file")) {
                String importFile = bundle.getString("import_file");
                if (!TextUtils.isEmpty(importFile)) {
                    // Cancels any live task before its reference is overwritten, so only the
                    // newest task stays tracked.
                    if (transferTask != null && !transferTask.isCancelled()) {
                        transferTask.cancel(true);
                    }
                    transferTask = new ImportTask(this, Uri.fromFile(new File(importFile))).execute();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // Both buttons below follow the same pattern: check one storage permission, then either
        // proceed or request it. The request code routes the user's answer to the matching branch
        // of onRequestPermissionsResult.
        View view = inflater.inflate(LayoutIds.fragment_transfer, null);

        View button = view.findViewById(ViewIds.btn_export);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheck =
                        androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Request code 128 routes a grant back to startExport in
                    // onRequestPermissionsResult.
                    requestPermissions(
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 128);
                }
                else {
                    startExport();
                }

            }
        });

        button = view.findViewById(ViewIds.btn_import);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheck =
                        androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Request code 129 routes a grant back to launchImportPicker in
                    // onRequestPermissionsResult.
                    requestPermissions(
                            new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }, 129);
                }
                else {
                    launchImportPicker();
                }

            }
        });
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Check states are read from preferences each time the menu is prepared, so they match the
        // values that toggleEncryption and toggleAutoBackup persist.
        MenuItem menuItem = menu.findItem(ViewIds.menu_disable_encryption);
        menuItem.setChecked(preferences.getBoolean("transfer_disable_encryption", false));

        menuItem = menu.findItem(ViewIds.menu_auto_backup);
        menuItem.setChecked(preferences.getBoolean("transfer_auto_backup", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by id. The two toggles persist their own state, and the home item
        // finishes the hosting activity.
        if (item.getItemId() == ViewIds.menu_disable_encryption) {
            toggleEncryption(item);
            return true;
        }
        else if (item.getItemId() == ViewIds.menu_auto_backup) {
            toggleAutoBackup(item);
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            finishActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so the task's
        // result dialogs are not shown for a fragment that is going away.
        if (transferTask != null && !transferTask.isCancelled()) {
            transferTask.cancel(true);
        }

        Environment.getExternalStorageState();
        // This is the same path that ExportTask shares. deleteOnExit only schedules removal for
        // when the VM terminates; the file is not deleted here.
        File exportFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.TRANSFER_FILE_NAME);
        if (exportFile.exists()) {
            exportFile.deleteOnExit();
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuIds.fragment_transfer, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the mask under "mTransferWhat", the key restoreState reads back in onCreate.
        saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                   String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only one permission was requested, so only the first result is checked. An empty
            // array means the request was cancelled, and it is treated as denied.
            case 129: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    launchImportPicker();

                } else {

                    // Permission denied.
                    Toaster.show(getActivity(),
                            getString(StringResources.disabled),
                            Toast.LENGTH_SHORT);
                }
                break;
            }

            case 128: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    startExport();

                } else {

                    // Permission denied.
                    Toaster.show(getActivity(),
                            getString(StringResources.permission_denied),
                            Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 21 is the request code that launchImportPicker passes to startActivityForResult.
            case 21:
                // A null intent, as when the picker is dismissed, does nothing.
                if (data != null) {
                    Uri fileUri = data.getData();
                    if (fileUri != null) {
                        String filePath = fileUri.getPath();
                        // The Uri path must be non-empty and contain "ent" after lowercasing. For
                        // example, a path ending in "backup.ENT" becomes "backup.ent" and is
                        // accepted, while "photo.jpg" gets a generic error.
                        if (!TextUtils.isEmpty(filePath) && (filePath.toLowerCase(Locale.getDefault()).contains("ent"))) {
                            if (transferTask != null && !transferTask.isCancelled()) {
                                transferTask.cancel(true);
                            }
                            // The Uri form of ImportTask calls the two-argument importBackup. The
                            // string form is used only after the user proceeds past a version
                            // warning.
                            transferTask = new ImportTask(this, fileUri).execute();
                        }
                        else {
                            Toaster.showGenericError(getActivity());
                        }
                    }
                    else {
                        Toaster.showGenericError(getActivity());
                    }
                }
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are told apart by the view ids that setupOptions assigns, not by position, so the
        // header row does not shift the mapping.
        int viewId = v.getId();
        if (viewId == ViewIds.account_data) {
            toggleAccounts(v);
        }
        else if (viewId == ViewIds.alert_data) {
            toggleAlerts(v);
        }
        else if (viewId == ViewIds.whitelist_data) {
            toggleWhitelist(v);
        }
        else if (viewId == ViewIds.history_data) {
            toggleHistory(v);
        }
        super.onListItemClick(l, v, position, viewId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        androidx.appcompat.app.AppCompatActivity appCompatActivity =
                ((androidx.appcompat.app.AppCompatActivity) Objects.requireNonNull(getActivity()));
        appCompatActivity.getSupportActionBar().setTitle(StringResources.data_transfer);

        // List view setup
        getListView().addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);
        // The header view is added before the adapter is set, which older ListView versions
        // require. It is marked not selectable, so clicks on it never reach onListItemClick.
        setListAdapter(optionsAdapter);
    }

    // -- Private API

    private void setupOptions() {
        // Rows are added in display order: header, accounts, alerts, the optional whitelist row,
        // then history. Each toggle row gets a fixed id for onListItemClick, and its checkbox is
        // then set from the mask.
        optionsAdapter.addView(MailActions.RowViews.inflateHeaderRowWithText(getActivity(), getString(StringResources.data_transfer_options)));
        View view = MailActions.RowViews.inflateToggleRow(getActivity(), StringResources.account_data);
        view.setId(ViewIds.account_data);
        optionsAdapter.addView(view, true);
        CompoundButton compoundButton = view.findViewById(ViewIds.chk);
        // On a fresh start, a true preference ORs the bit in; after recreation the restored mask
        // is used as is. For example, on a fresh start with the accounts preference true and
        // alerts false, the mask is 2: accounts is checked and alerts is not.
        if (savedState == null && preferences.getBoolean("user_pref_transfer_accounts", false)) {
            transferWhat |= 2;
        }
        compoundButton.setChecked((transferWhat & 2) == 2);

        view = MailActions.RowViews.inflateToggleRow(getActivity(), StringResources.alert_data);
        view.setId(ViewIds.alert_data);
        optionsAdapter.addView(view, true);
        compoundButton = view.findViewById(ViewIds.chk);
        if (savedState == null && preferences.getBoolean("user_pref_transfer_alerts", false)) {
            transferWhat |= 4;
        }
        compoundButton.setChecked((transferWhat & 4) == 4);

        // The whitelist row exists only when this build flag is on; without it, toggleWhitelist is
        // never reached from the list.
        if (BuildFlags2.WHITELIST_ENABLED) {
            view = MailActions.RowViews.inflateToggleRow(getActivity(), StringResources.whitelist_data);
            view.setId(ViewIds.whitelist_data);
            optionsAdapter.addView(view, true);
            compoundButton = view.findViewById(ViewIds.chk);
            if (savedState == null && preferences.getBoolean("user_pref_transfer_whitelist", false)) {
                transferWhat |= 16;
            }
            compoundButton.setChecked((transferWhat & 16) == 16);
        }

        view = MailActions.RowViews.inflateToggleRow(getActivity(), StringResources.history_data);
        view.setId(ViewIds.history_data);
        optionsAdapter.addView(view, true);
        compoundButton = view.findViewById(ViewIds.chk);
        if (savedState == null && preferences.getBoolean("user_pref_transfer_history", false)) {
            transferWhat |= 8;
        }
        compoundButton.setChecked((transferWhat & 8) == 8);

    }

    private void finishActivity() {

        Activity activity = getActivity();
        if (activity != null) {
            // Close the activity.
            activity.finish();
        }
    }

    private void startExport() {
        // With a zero mask the user is asked to choose options instead of an export starting.
        if (transferWhat != 0) {
            // The mask is passed by value, so toggling rows while the export runs does not change
            // what is exported.
            transferTask = new ExportTask(this, transferWhat).execute();
        } else {
            Toaster.show(getActivity(), getString(StringResources.choose_transfer_options),
                    Toast.LENGTH_SHORT);
        }
    }

    private void launchImportPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            // If no app can handle the chooser, the ActivityNotFoundException is swallowed and
            // nothing happens.
            startActivityForResult(
                    Intent.createChooser(intent,
                            "Import: " + AppConstants.TRANSFER_FILE_NAME + ".ent"),
                    21);
        } catch (ActivityNotFoundException ex) {
            // No activity can pick a file; nothing to do.
        }
    }

    private void toggleAccounts(View view) {
        CompoundButton compoundButton = view.findViewById(ViewIds.chk);
        // The click lands on the row rather than the checkbox, so the new state is the inverse of
        // the current check. The bit is then set or cleared and the choice persisted as the
        // default for the next fresh start. For example, unchecking accounts with mask 6 gives 6 &
        // ~2 = 4.
        boolean checked = !compoundButton.isChecked();
        compoundButton.setChecked(checked);
        if (checked) {
            transferWhat |= 2;
        } else {
            transferWhat &= ~(2);
        }

        preferences.edit().putBoolean("user_pref_transfer_accounts", checked).apply();
    }

    private void toggleAlerts(View view) {
        CompoundButton compoundButton = view.findViewById(ViewIds.chk);
        // Same flip, mask update and persist as toggleAccounts, using bit 4 and the alerts
        // preference.
        boolean checked = !compoundButton.isChecked();
        compoundButton.setChecked(checked);
        if (checked) {
            transferWhat |= 4;
        } else {
            transferWhat &= ~(4);
        }

        preferences.edit().putBoolean("user_pref_transfer_alerts", checked).apply();
    }

    private void toggleWhitelist(View view) {
        CompoundButton compoundButton = view.findViewById(ViewIds.chk);
        // Same as toggleAccounts, using bit 16 and the whitelist preference.
        boolean checked = !compoundButton.isChecked();
        compoundButton.setChecked(checked);
        if (checked) {
            transferWhat |= 16;
        } else {
            transferWhat &= ~(16);
        }

        preferences.edit().putBoolean("user_pref_transfer_whitelist", checked).apply();
    }

    private void toggleHistory(View view) {
        CompoundButton compoundButton = view.findViewById(ViewIds.chk);
        // Same as toggleAccounts, using bit 8 and the history preference.
        boolean checked = !compoundButton.isChecked();
        compoundButton.setChecked(checked);
        if (checked) {
            transferWhat |= 8;
        } else {
            transferWhat &= ~(8);
        }

        preferences.edit().putBoolean("user_pref_transfer_history", checked).apply();
    }

    private void toggleEncryption(MenuItem item) {
        // Flips and persists the flag. ExportTask reads "transfer_disable_encryption" in
        // onPreExecute to choose its dialog message.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.edit().putBoolean("transfer_disable_encryption", checked).apply();
    }

    private void toggleAutoBackup(MenuItem item) {
        // Flips and persists the auto-backup flag. In this file it is read only by
        // onPrepareOptionsMenu.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        preferences.edit().putBoolean("transfer_auto_backup", checked).apply();
    }

    private void restoreState(Bundle savedInstanceState) {
        // A bundle without the key yields 0, meaning no category is selected.
        transferWhat = savedInstanceState.getInt("mTransferWhat", 0);
    }

    private void saveState(Bundle outState) {
        outState.putInt("mTransferWhat", transferWhat);
    }


    // -- Internal classes

    private static class ExportTask extends AsyncTask<Void, Void, Void> {

        // -- Members

        private ProgressDialog progressDialog;
        /**
         * A snapshot of the fragment's mask, taken when the task is created.
         */
        private final int transferWhat;
        /**
         * Uses the application context, so these preferences do not depend on the activity staying
         * alive.
         */
        private final SharedPreferences prefs;
        /**
         * A weak reference, so the running task does not keep the fragment from being collected.
         */
        private final WeakReference<TransferFragment> fragmentRef;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
         * runs after it on the UI thread.
         */
        private boolean exported;

        // -- Constructor

        ExportTask(TransferFragment fragment, int transferWhat) {
            this.transferWhat = transferWhat;
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Registers this task's listener before the export starts, so BackupTransfer's
            // progress callbacks update this dialog. onPostExecute clears it again.
            BackupTransfer.setProgressListener(new ExportProgressListener());

            androidx.fragment.app.FragmentActivity context = fragmentRef.get().getActivity();
            // Without an activity the export is skipped; exported stays false.
            if (context == null) {
                return null;
            }

            try {
                // A fixed 2500 ms delay before exporting. If interrupted, the exception is printed
                // and the export still runs.
                Thread.sleep(2500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns true on success; this flag decides between the error toast and the share
            // chooser.
            exported = BackupTransfer.exportBackup(context, transferWhat);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Activity activity = fragmentRef.get().getActivity();
            // Nothing is shown once the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            progressDialog.dismiss();

            if (!exported) {
                Toaster.showError(activity);
            } else {
                // Shares the export file from the same path that onDestroy uses. The FileProvider
                // Uri under FILE_AUTHORITY, plus the read-grant flag, lets the receiving app open
                // it.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                File exportFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.TRANSFER_FILE_NAME);
                // A missing file is only logged; the Uri is still built and shared.
                if (!exportFile.exists()) {
                    Log.w(TAG, "Transfer file does not exist");
                }

                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, AppConstants.FILE_AUTHORITY, exportFile));
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(StringResources.app_transfer_file));
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        activity.getString(StringResources.app_transfer_file));
                activity.startActivity(Intent.createChooser(sendIntent, activity
                        .getString(StringResources.send_transfer_file)));
            }

            // Clears the fragment's task reference and the progress listener, so later progress
            // callbacks reach no dialog.
            fragmentRef.get().transferTask = null;
            BackupTransfer.setProgressListener(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so progressDialog exists
            // before any progress callback can use it.
            Context context = fragmentRef.get().getActivity();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(StringResources.transfer_data_title);
            // The plain-text message is shown when encryption is disabled in preferences, and the
            // default message otherwise.
            if (!prefs.getBoolean(
                    "transfer_disable_encryption", false)) {
                progressDialog.setMessage(context.getString(StringResources.transfer_data_message));
            } else {
                progressDialog.setMessage(context.getString(StringResources.transfer_data_plain_message));
            }
            // Non-cancelable, so the back key cannot dismiss the dialog while the export runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * A non-static inner class, so it can reach progressDialog. Callbacks are posted with
         * runOnUiThread, because the dialog must be changed on the UI thread.
         */
        class ExportProgressListener implements BackupTransfer.ProgressListener {
            @Override
            public void onProgress(final int emailNumber) {
                TransferFragment fragment = fragmentRef.get();
                Activity activity = fragment == null ? null : fragment.getActivity();
                // If the fragment or its activity is gone, the update is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("Exporting email number: "
                                + emailNumber);
                    }
                });
            }
        }
    }

    private static class ImportTask extends AsyncTask<Void, Void, Void> {

        // -- Members

        private ProgressDialog progressDialog;
        /**
         * Exactly one of fileUri and filePath is set, depending on the constructor. A Uri marks a
         * first attempt; a path marks a rerun after the user proceeded past a warning.
         */
        private Uri fileUri;
        /**
         * The code returned by importBackup. It keeps its default of 0 when the import is skipped.
         */
        private int result;
        private String filePath;
        private final WeakReference<TransferFragment> fragmentRef;

        // -- Constructors

        private ImportTask(TransferFragment fragment, String filePath) {
            // Used only from showOverwriteWarning, for the confirmed rerun.
            this.fragmentRef = new WeakReference<>(fragment);
            this.filePath = filePath;
        }

        private ImportTask(TransferFragment fragment, Uri fileUri) {
            // Used for the first attempt, from onCreate or the picker result.
            this.fragmentRef = new WeakReference<>(fragment);
            this.fileUri = fileUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Registers the import listener, so progress callbacks update this task's dialog.
            BackupTransfer.setProgressListener(new ImportProgressListener());

            Context context = fragmentRef.get().getActivity();
            if (context == null) {
                // Without a context the import is skipped and only a warning is logged.
                Log.w(TAG, "context null");
            } else {
                try {
                    // A fixed 1000 ms delay before importing; an interrupt is printed and ignored.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A task made from a path is the user's choice to proceed past the version warning.
                result = fileUri != null ? BackupTransfer.importBackup(context.getApplicationContext(), fileUri)
                        : BackupTransfer.importBackup(context.getApplicationContext(), Uri.parse(filePath), false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // No dialog is shown once the activity is gone or finishing.
            Activity activity = fragmentRef.get().getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            super.onPostExecute(result);
            progressDialog.dismiss();

            // Result codes: 0 is success, 3 is a file that cannot be read, 2 warns of an old file,
            // 4 warns of a new file, and anything else is a failure.
            if (this.result == 0) {
                showMessage(activity,
                        activity.getString(StringResources.import_success_title),
                        activity.getString(StringResources.import_success_message));
            }
            else if (this.result == 3) {
                showMessage(activity,
                        activity.getString(StringResources.import_fail_title),
                        activity.getString(StringResources.import_fail_load));
            }
            else if (this.result == 2) {
                // Passes the source as a string. A Uri goes through toString, and the rerun turns
                // it back with Uri.parse.
                showOverwriteWarning(true, fileUri != null ? fileUri.toString() : filePath);
            }
            else if (this.result == 4) {
                showOverwriteWarning(false, fileUri != null ? fileUri.toString() : filePath);
            }
            else {
                showMessage(activity,
                        activity.getString(StringResources.import_fail_title),
                        activity.getString(StringResources.import_fail_message));
            }

            // Runs after showOverwriteWarning has only shown its dialog, so a later Proceed click
            // sets a new tracked task.
            fragmentRef.get().transferTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Without an activity no progress dialog is created.
            Context context = fragmentRef.get().getActivity();
            if (context == null) {
                return;
            }

            // Dismiss a progress dialog that is still showing.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            super.onPreExecute();

            // Non-cancelable, so the user waits for the import result.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(StringResources.import_data_title);
            progressDialog.setMessage(context.getString(StringResources.import_data_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Show a warning about the import file and let the user proceed.
         *
         * @param isOld
         *            True to show the old-file warning, false for the new-file one.
         */
        private void showOverwriteWarning(boolean isOld, final String filePath) {

            // The warning is skipped once the activity is gone or finishing.
            Activity activity = fragmentRef.get().getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(StringResources.warning);
            if (isOld) {
                alertDialog.setMessage(activity.getString(StringResources.warning_export_file_old));
            }
            else {
                alertDialog.setMessage(activity.getString(StringResources.warning_export_file_new));
            }

            alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                    activity.getString(StringResources.proceed),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs after this task's onPostExecute has cleared transferTask. The
                            // new path-based task calls the three-argument importBackup and
                            // becomes the tracked task.
                            fragmentRef.get().transferTask =
                                    new ImportTask(fragmentRef.get(), filePath).execute();
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
                    activity.getString(StringResources.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing only dismisses the dialog; no import runs.
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        /**
         * Show a dialog with the provided title and message.
         *
         * @param title String.
         * @param message String.
         */
        private void showMessage(Activity activity, String title, String message) {

            // A single button, labelled with the platform "yes" string, just dismisses the dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                    activity.getString(android.R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }

        class ImportProgressListener implements BackupTransfer.ProgressListener {
            @Override
            public void onProgress(final int emailNumber) {
                // Posts to the UI thread, because progress callbacks may arrive from the import's
                // worker thread and the dialog must be changed on the UI thread.
                fragmentRef.get().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("Importing email number: "
                                + emailNumber);
                    }
                });

            }
        }
    }
}
