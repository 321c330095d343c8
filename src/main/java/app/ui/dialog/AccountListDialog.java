/*
 * Shows a list of profiles loaded from the profile content provider, leaving out the one whose id
 * arrives in the "exclude_id" argument, and reports the tapped row's id to a Listener. onCreate
 * reads the excluded id and builds an empty SimpleCursorAdapter, onCreateView wires the list and
 * the cancel button, and onActivityCreated attaches the adapter and starts the loader. The loader
 * callbacks then swap cursors in and out of that shared adapter. The listener is held only in a
 * field, so it has to be supplied by newInstance or setListener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import android.widget.SimpleCursorAdapter;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.fragment.AccountFragment;

import java.util.Objects;

public class AccountListDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AccountListDialog.class.getName();

	/**
	 * The loader id comes from the hash of another fragment's class, so any loader in the
	 * activity's manager with the same id is reused by initLoader rather than rebuilt.
	 */
	private static final int LOADER_ID = AccountFragment.class.hashCode();

	private Listener listener;

	private ListView listView;

	/**
	 * Filled from the arguments in onCreate and used in onCreateLoader's selection, so it must be
	 * set before the loader is created.
	 */
	private int excludeId = 0;

	private SimpleCursorAdapter adapter;

	/**
	 * The listener goes into a field, not the argument bundle, so a fragment the framework
	 * recreates has no listener until setListener is called again.
	 */
	public static AccountListDialog newInstance(Listener listener) {
		AccountListDialog instance = new AccountListDialog();
		instance.listener = listener;
		return instance;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// Hands the loaded rows to the adapter; the loader keeps ownership of the cursor, so it is
		// swapped rather than changed.
		adapter.swapCursor(data);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// listView was assigned in onCreateView, which runs before this callback, so it is not
		// null here.
		listView.setAdapter(adapter);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		Objects.requireNonNull(getActivity()).getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * Loads every profile except the excluded one.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// The selection "_id!=?" takes excludeId as text, for example an excludeId of 3 becomes
		// "3" and every row whose _id is 3 is dropped.
		return new CursorLoader(Objects.requireNonNull(getActivity()),
				ProviderUris.profileUri,
				new String[] {
					"_id",
					"name"
				},
				"_id!=?",
				new String[] {Integer.toString(excludeId)},
				null);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		Bundle data = getArguments();
		// A missing "exclude_id" key yields 0. Here getArguments() must return a bundle, because the result
		// is used without a null check.
		excludeId = data.getInt("exclude_id");
		// The adapter starts with no cursor and maps only the "name" column to ViewIds.txt; the
		// "_id" column in the projection is still needed because CursorAdapter looks it up.
		adapter = new SimpleCursorAdapter(getActivity(), LayoutIds.row_text, null, new String[] {"name"}, new int[] {ViewIds.txt}, 0);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.dialog_list, container, false);

		// Title
		Dialog dialog = getDialog();
		dialog.setTitle(StringResources.dialog_profile_title);

		// List
		listView = view.findViewById(ViewIds.lst);
		// A transparent selector means a tapped row gets no highlight.
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				int accountId;
				Cursor cursor = adapter.getCursor();
				if(cursor == null) {
					Log.e(TAG, "no data");
					return;
				}
				// The click position is the adapter position, so moving the cursor there lines it
				// up with the row tapped before "_id" is read.
				cursor.moveToPosition(position);
				accountId = cursor.getInt(cursor.getColumnIndex("_id"));
				listener.onOptionSelected(AccountListDialog.this, accountId);
			}
		});

		// Cancel
		Button btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener the dialog closes itself; with one, closing is left to the
				// listener's onCancel.
				if(listener == null) {
					Log.w(TAG, "no listener");
					try {
						AccountListDialog.this.dismiss();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				else {
					listener.onCancel(AccountListDialog.this);
				}
			}
		});

		return view;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// Drops the adapter's cursor so the list stops using data that the loader is about to
		// close.
		adapter.swapCursor(null);
	}

	/**
	 * Mediator that we use to exchange messages with other objects (typically fragments)
	 */
	public interface Listener {
		void onCancel(androidx.fragment.app.DialogFragment dialog);
		void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int accountId);
	}
}
