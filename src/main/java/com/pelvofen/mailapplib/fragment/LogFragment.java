/*
 * Shows recent log lines from Logger in a list, with menu actions to email them, clear them, lock
 * the view and change logging options. onCreate restores the lock flag and creates the LogAdapter;
 * onActivityCreated attaches it and starts LoadLogTask, which fetches lines on a background thread
 * into logLines and then copies them into the adapter on the UI thread. While unlocked,
 * LoadLogTask hands logMessageListener to Logger, and its onLog posts each new message to the top
 * of the list from any thread. File logging settings live in default SharedPreferences (log_file,
 * log_file_max_size), and onPrepareOptionsMenu syncs the menu checkmarks with Logger and those
 * preferences.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.logging.Logger;
import app.ui.dialog.TextEditDialog;
import app.navigation.Toaster;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This class defines the logging view used by the application
 */

public class LogFragment extends ListFragment
{
	final static private String TAG = LogFragment.class.getName();

	/*
		request code for the write external storage permission
	 */
	private static final int PRC_WRITE_EXTERNAL_STORAGE = 129;

	/**
	 * Each handled message logs a debug line and queues another empty message 4000 ms later, so
	 * once a first message arrives it repeats every 4 seconds until the queue is cleared.
	 */
	private static class LogHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Logger.debug("LogActivity", "this is some pretty long text that I'm logging.\r\nLet's see what happens");
			sendEmptyMessageDelayed(0, 4 * 1000);
		}
	}

	private class LoadLogTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			// Runs off the UI thread and only writes logLines; onPostExecute reads it on the UI
			// thread, so the adapter is only touched there. When locked, null is passed in place
			// of the listener.
			if (! locked) {
				logLines = Logger.getRecentLogs(logMessageListener);
			}
			// if lock in place just ignore dynamic log updates and simply show what
			// is known.
			else {
				logLines = Logger.getRecentLogs(null);
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Clearing first makes a reload, such as after unlocking, replace the list instead of
			// appending duplicates.
			adapter.clear();
			for (String msg : logLines) {
				adapter.add(msg);
			}

			super.onPostExecute(aVoid);
		}
	}

	class LogAdapter extends ArrayAdapter<String>
	{
		LogAdapter(Context context, List<String> items)
		{
			super(context, 0, items);
		}

		@NonNull
		@Override
		public View getView(int pos, View convertView, @NonNull ViewGroup parent)
		{
			// Recycled views are reused; only missing rows are inflated from row_log_text.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(LayoutIds.row_log_text, parent, false);
			}

			TextView txt =  view.findViewById(ViewIds.txt);

			String logMessage = getItem(pos);

			// Long messages are shown on at most 5 lines; the full text stays in the adapter.
			txt.setMaxLines(5);
			txt.setText(logMessage);

			return view;
		}
	}

	private class LogMessageListener implements Logger.Listener
	{
		@Override
		public void onLog(final String msg)
		{
			// onLog can arrive after the fragment has detached; with no activity the message is
			// dropped.
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Inserting at position 0 puts the newest message at the top, and the change
					// happens only on the UI thread.
					adapter.insert(msg, 0);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private class MaxFileSizeListener implements TextEditDialog.InputListener
	{
		@Override
		public void onCancel(DialogFragment dialog)
		{
			// Dismiss errors are printed and ignored, so sizeDialog is still cleared.
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			sizeDialog = null;
		}

		@Override
		public void onInputEntered(DialogFragment dialog, String text)
		{
			// Empty or non-digit input such as "10MB" or "-5" is ignored and the stored size is
			// unchanged, while "25" is stored as 25; in every case the dialog is dismissed and
			// sizeDialog cleared.
			if (! TextUtils.isEmpty(text)) {
				if (TextUtils.isDigitsOnly(text)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					prefs.edit().putInt("log_file_max_size", Integer.parseInt(text)).apply();
				}
			}
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			sizeDialog = null;
		}
	}


	/*
		Log Handler - for testing log updates when messages are logged on a separate thread.
	 */
	private final LogHandler logHandler = new LogHandler();

	/*
		flag to lock down log contents. When locked there will be no dynamic
		updates to the displayed log entries.
	 */
	private boolean locked = false;

	/*
		Adapter used for displaying log rows
	 */
	private LogAdapter adapter;

	/*
		Used by asynchronous task to load recent logs into viewer
	 */
	private List<String> logLines;

	/*
		dialog used to prompt user for maximum log file size
	 */
	private DialogFragment sizeDialog;

	/*
		load log task
	 */
	private AsyncTask<Void, Void, Void> loadTask;

	/*
		listener that handles interactions associated with max file size dialog
	 */
	private final MaxFileSizeListener sizeDialogListener = new MaxFileSizeListener();

	/*
		Log message listener - gets called across threads
	 */
	private final LogMessageListener logMessageListener = new LogMessageListener();


	/*
		This method builds the text message that is added to the e-mail text.
	 */
	@SuppressLint("StringFormatMatches")
	private String buildLogText()
	{
		// Add log information such as the app version, device UUID and device information

		StringBuilder buffer = new StringBuilder();
		String msg;

		// The device fingerprint fills the device_uuid format string first; the version line and
		// device line follow.
		msg = MailActions.getDeviceFingerprint(getActivity().getApplicationContext());
		buffer.append(String.format(getString(StringResources.device_uuid), msg));

		String appVersion = "";
		String appName;

		// If the package lookup or formatting fails, the version section is left out and the rest
		// of the text is still built.
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVersion = info.versionName;
			appName = getString(StringResources.app_name);
			msg = String.format(getString(StringResources.version), appName, appVersion);
			appVersion = "\n\n" + msg;
		}
		catch (Exception e) {
			Log.v(TAG, e.getMessage());
			appVersion = "";
		}

		// do simplistic device identifier
		String device = "\n\n" + "Device: " + Build.DEVICE + ", ";
		device += "Model: " + Build.MODEL + ", ";
		device += "SDK: " + Build.VERSION.SDK_INT + "\n\n";
		buffer.append(appVersion);
		buffer.append(device);

		buffer.append(getString(StringResources.log));
		buffer.append(":\n\n");

		// At most the first 75 entries of logLines are appended, one per line: with 30 lines all
		// 30 go in, with 200 only indices 0 to 74. Before any load finishes, logLines is null and
		// the log section is just its heading.
		if (logLines != null) {
			// This local count shadows the field, so the field is read through this.logLines
			// below.
			int logLines;
			if (this.logLines.size() < 75) {
				logLines = this.logLines.size();
			}
			else {
				logLines = 75;
			}

			for (int i = 0; i < logLines; i += 1) {
				buffer.append(this.logLines.get(i)).append("\n");
			}

		}

		return buffer.toString();
	}

	private void dismissSizeDialog()
	{
		// sizeDialog is cleared only when dismiss succeeds; errors are printed and swallowed.
		if (sizeDialog != null) {
			try {
				sizeDialog.dismiss();
				sizeDialog = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
		turn on log to file feature
	 */
	private void enableFileLogging()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Reached only once WRITE_EXTERNAL_STORAGE is granted, either straight from
		// toggleLogToFile or from the permission result.
		prefs.edit().putBoolean("log_file", true).apply();
		Logger.info(TAG, "Log to File: ON");
	}

	/*
		close activity
	 */
	private void closeActivity()
	{
		getActivity().finish();
	}


	/*
		clear contents of log
	 */
	private void clearLog()
	{
		// Clears both Logger's recent buffer and the displayed rows; logLines keeps its earlier
		// contents until the next load.
		Logger.clearRecent();
		adapter.clear();
	}

	private void deleteLogFile()
	{
		Logger.info(TAG, "Deleting Log File");
		// Only success is logged; a false result produces no message.
		boolean ok = Logger.deleteLogFile();
		if (ok) {
			Log.i(TAG, "Delete Successful");
		}
	}

	private void sendLogEmail()
	{
		Intent e_mail = new Intent(Intent.ACTION_SEND);
		e_mail.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConstants.SUPPORT_EMAIL });
		e_mail.putExtra(Intent.EXTRA_SUBJECT, getString(StringResources.log_email_subject));
		e_mail.putExtra(Intent.EXTRA_TEXT, buildLogText());
		e_mail.setType("text/plain");

		// The body from buildLogText is always sent; the log file is attached only when a path is
		// known and the file exists, shared through FileProvider under AppConstants.FILE_AUTHORITY
		// with a read grant so the receiving app can open it.
		String logFileName = Logger.getLogFilePath();

		if (TextUtils.isEmpty(logFileName)) {
			Log.i(TAG, "log file name not available");
		}
		else if (! new File(logFileName).exists()) {
			Logger.info(TAG, "Warning log file does not exist");
		}

		// Append log file if it exists
		else {
			e_mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), AppConstants.FILE_AUTHORITY, new File(logFileName)));
			e_mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		startActivity(Intent.createChooser(e_mail, "Send Email"));
	}

	private void toggleLock(MenuItem item)
	{
		// The lock state is read from the item's current title: a menu_lock title means the view
		// is unlocked, so this branch locks it, sets the lock icon and switches the title to
		// menu_unlock.
		if (item.getTitle().equals(getString(StringResources.menu_lock))) {
			locked = true;
			item.setIcon(DrawableIds.ic_menu_lock);
			item.setTitle(StringResources.menu_unlock);

			// leave log and remove listener
			Logger.removeListener(logMessageListener);
		}
		else {
			// Unlocking removes the listener and reruns LoadLogTask, which reloads the lines and,
			// with locked now false, passes logMessageListener to Logger again.
			locked = false;
			item.setIcon(DrawableIds.ic_menu_unlock);
			item.setTitle(StringResources.menu_lock);

			Logger.removeListener(logMessageListener);

			loadTask =new LoadLogTask().execute();
		}

	}

	private void toggleLogDetails(MenuItem item)
	{
		// The checkmark is flipped first, and its new value decides whether message details are
		// turned on or off.
		boolean flag = ! item.isChecked();
		item.setChecked(flag);

		if (flag) {
			Logger.setLogDetails(getActivity(), true);
			Logger.debug(TAG, "Log msg details ON");
		}
		else {
			Logger.setLogDetails(getActivity(), false);
			Logger.info(TAG, "Log msg details OFF");
		}
	}

	private void toggleLogToFile(MenuItem item)
	{
		Logger.info(TAG, "Log To File");

		item.setChecked(! item.isChecked());

		if (item.isChecked()) {

			// write external storage permission check
			int permission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// When the permission is missing, enabling waits for onRequestPermissionsResult; the
			// checkmark is already set here and is resynced from log_file in onPrepareOptionsMenu.
			if  (permission == PackageManager.PERMISSION_GRANTED) {
				enableFileLogging();
			}
			else {
				requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, PRC_WRITE_EXTERNAL_STORAGE);
			}
		}
		else {
			// Turning file logging off needs no permission and writes log_file false directly.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putBoolean("log_file", false).apply();

			Logger.info(TAG, "Log to File: OFF");
		}
	}

	private void showMaxFileSizeDialog()
	{
		Logger.info(TAG, "Log To File");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// 10 is used when log_file_max_size has never been stored; the dialog is prefilled with
		// the current value as text, for example "10".
		int logFileMaxSize = 10;
		int size;
		size = prefs.getInt("log_file_max_size", logFileMaxSize);
		String sizeText = "" + size;
		String title = getString(StringResources.max_file_size_mb);

		showSizeInputDialog(title, sizeText, sizeDialogListener);
	}

	/*
		handle WRITE_EXTERNAL_STORAGE permission result, updating configuration as necessary
	 */
	private void handlePermissionResult( int[] grantResults)
	{
		// An empty grantResults array counts as denied and shows the disabled toast.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			enableFileLogging();
		}
		else {
			Toaster.show(getActivity(), getString(StringResources.disabled), Toast.LENGTH_SHORT);
		}
	}

	private void toggleVerbose(MenuItem item)
	{
		item.setChecked(! item.isChecked());

		if (item.isChecked()) {
			// Checked sets level 0 and unchecked sets 100; updateVerboseMenu treats only a saved
			// level of 0 as verbose.
			Logger.setLogLevel(getActivity(), 0);
			Logger.debug(TAG, "Verbose on");
		}
		else {
			Logger.setLogLevel(getActivity(), 100);
			Logger.info(TAG, "Verbose off");
		}
	}


	private void restoreState(Bundle savedInstanceState)
	{
		// Reads the same mLocked key that saveState writes, defaulting to unlocked.
		locked = savedInstanceState.getBoolean("mLocked", false);
	}

	private void updateVerboseMenu(Menu menu)
	{
		int logLevel = Logger.getSavedLogLevel(getActivity());
		MenuItem item = menu.findItem(ViewIds.menu_verbose);
		if (logLevel == 0) {
			item.setChecked(true);
		}
		else {
			item.setChecked(false);
		}
	}

	private void updateLogDetailsMenu(Menu menu)
	{
		boolean logDetails = Logger.isLogDetails();

		MenuItem item = menu.findItem(ViewIds.menu_log_msg_details);

		if (logDetails) {
			item.setChecked(true);
		}
		else {
			item.setChecked(false);
		}
	}


	private void updateLogToFileMenu(Menu menu)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean value = prefs.getBoolean("log_file", false);
		MenuItem item = menu.findItem(ViewIds.menu_log_to_file);
		item.setChecked(value);
	}

	private void saveState(Bundle outState)
	{
		outState.putBoolean("mLocked", locked);
	}

	@SuppressLint("CommitTransaction")
	private void showSizeInputDialog(String title, String text, TextEditDialog.InputListener listener)
	{
		dismissSizeDialog();

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// TextEditDialog reads the title, text, hint and type arguments; TYPE_CLASS_NUMBER asks
		// for numeric input.
		sizeDialog = TextEditDialog.newInstance(listener);

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		args.putString("hint", "");
		args.putInt("type", EditorInfo.TYPE_CLASS_NUMBER);
		sizeDialog.setArguments(args);

		try {
			// Showing can throw, for example when the fragment state cannot be committed; the
			// error is only logged.
			sizeDialog.show(ft, "max_file_size_dialog");
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Other request codes are ignored.
		switch (requestCode) {
			case PRC_WRITE_EXTERNAL_STORAGE:
				handlePermissionResult(grantResults);
				break;
		}
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringResources.view_log);

		// The space header is added with isSelectable false, so it takes no clicks, and it is
		// added before setListAdapter is called.
		getListView().addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);
		setListAdapter(adapter);
		getListView().setSelector(android.R.color.transparent);

		// Kept in loadTask so onDestroy can cancel it.
		loadTask =new LoadLogTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restored in onCreate, before the menu is created, so onCreateOptionsMenu can show the
		// lock state.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		adapter = new LogAdapter(getActivity(), new Vector<String>());

		setHasOptionsMenu(true);

		Logger.debug(TAG, "create logger view: Verbose on");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(MenuIds.fragment_log, menu);
		
		// Keeps the lock item matching the restored state, since toggleLock decides by the item's
		// title.
		if (locked) {
			MenuItem item = menu.findItem(ViewIds.menu_lock);
			item.setIcon(DrawableIds.ic_menu_lock);
			item.setTitle(StringResources.menu_unlock);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView()");
		
		// Inflate the layout for this fragment
		return inflater.inflate(LayoutIds.list, null);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancelling the load and removing the listener stop further updates to the adapter once
		// the fragment is destroyed.
		if (loadTask != null && ! loadTask.isCancelled()) {
			loadTask.cancel(true);
		}

		Logger.removeListener(logMessageListener);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int itemId = item.getItemId();

		// Home, email, lock, clear, verbose and details return true; delete, log-to-file and
		// max-size run their action and then return the superclass result.
		if (itemId == android.R.id.home) {
			closeActivity();
			return true;
		}

		if (itemId == ViewIds.menu_email) {
			sendLogEmail();
			return true;
		}

		if (itemId == ViewIds.menu_lock) {
			toggleLock(item);
			return true;
		}

		if (itemId == ViewIds.menu_clear) {
			clearLog();
			return true;
		}

		if (itemId == ViewIds.menu_verbose) {
			toggleVerbose(item);
			return true;
		}

		if (itemId == ViewIds.menu_log_msg_details) {
			toggleLogDetails(item);
			return true;
		}

		if (itemId == ViewIds.menu_delete_log_file) {
			deleteLogFile();
		}
		else if (itemId == ViewIds.menu_log_to_file) {
			toggleLogToFile(item);
		}
		else if (itemId == ViewIds.menu_max_file_size) {
			showMaxFileSizeDialog();
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is prepared, so the checkmarks follow Logger's saved level, the
		// details flag and the log_file preference.
		updateVerboseMenu(menu);
		updateLogDetailsMenu(menu);
		updateLogToFileMenu(menu);
	}
}
