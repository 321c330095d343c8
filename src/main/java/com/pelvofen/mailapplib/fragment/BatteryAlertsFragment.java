/*
 * Lists battery alert rows from the battery alert content URI, with decorative header and footer
 * rows, and loads them through a CursorLoader whose results are swapped into BatteryAlertAdapter.
 * A tap opens the alert editor for that row's _ID unless the contextual action mode is open; while
 * it is open, taps and long presses toggle the row's id in the adapter's selectedIds. The action
 * mode callback reads that same selection: its delete item removes each selected row through the
 * ContentResolver and then finishes the mode, and the mode's destroy callback clears the selection
 * and redraws the checkmarks. After each load, the row count decides whether the list or the
 * empty-text view is shown.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.LayoutIds;
import app.backup.MailActions.RowViews;
import app.backup.MenuIds;
import app.backup.PluralIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.provider.ProviderUris;

import app.navigation.Toaster;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import java.util.Hashtable;
import java.util.Set;

public class BatteryAlertsFragment
		extends ListFragment
		implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String logTag = BatteryActivity.class.getName();
	/**
	 * Key of this fragment's loader in the activity-scoped LoaderManager; initLoader with the same
	 * key reuses an existing loader instead of starting a new query.
	 */
	private final static int loaderId = BatteryAlertsFragment.class.hashCode();

	// Member Data
	private View rootView;
	/**
	 * Created in onCreate, before any view or loader callback can run, so the action mode and
	 * loader callbacks can use it without a null check.
	 */
	private BatteryAlertAdapter adapter;

	// ActionMode "contextual" menu
	private ActionMode actionMode;
	/**
	 * Started by selectItem on the first selection, and kept in actionMode until it ends.
	 */
	private final ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the field only if the ending mode is the one held here, so a newer mode is
			// not forgotten.
			if (actionMode == mode) {
				actionMode = null;
			}
			// Clearing here means the mode leaves no row checked however it ends, whether by
			// delete, another item or back.
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
			Log.i(logTag, "destroyed");
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			adapter.notifyDataSetChanged();
			// False tells the framework the menu is unchanged; the notify above only redraws rows
			// so their checkmarks match selectedIds.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			int itemId = item.getItemId();

			if (itemId == ViewIds.menu_delete) {
				Log.i(logTag, "delete");
				deleteSelected();
				return true;
			}

			// Any item other than delete closes the mode, and false reports it as not handled.
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(MenuIds.context_history, menu);

			return true;
		}

		// Deletes one row per selected id, each with an "_ID=?" selection, so a missing id only
		// logs an error and the loop goes on.
		private void deleteSelected() {

			final Set<Integer> set = adapter.selectedIds.keySet();

			if (set.isEmpty()) {

				Log.i(logTag, "nothing selected to delete");

			} else {

				// only the result of the last delete decides the toast
				int delCount = 0;
				for (Integer id : set) {

					final ContentResolver resolver = getActivity().getContentResolver();
					final Uri uri = ProviderUris.batteryAlertUri;
					final String where = BaseColumns._ID + "=?";
					final String[] args = new String[]{Integer.toString(id)};
					int result = resolver.delete(uri, where, args);
					if (result <= 0) {
						Log.e(logTag, "delete failed: " + id);
					}
					delCount = result;
				}
				if (delCount > 0) {
					
					Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
				}
				// Finishing must come after the loop, because onDestroyActionMode clears
				// selectedIds, the set being iterated; with nothing selected the mode stays open.
				actionMode.finish();
			}
		}
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// NOP
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		int itemId = item.getItemId();

		// The up arrow in the action bar closes the hosting activity.
		if (itemId == android.R.id.home) {

			closeActivity();

		} else if (itemId == ViewIds.menu_add) {

			openNewAlert();

		} else {

			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(MenuIds.fragment_battery, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new BatteryAlertAdapter(getActivity());
		// Without this, onCreateOptionsMenu is never called and the add item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(LayoutIds.list, null);

		// The layout must contain a TextView with android's empty id; onLoadFinished later
		// switches between it and the list.
		TextView tv = (TextView) rootView.findViewById(android.R.id.empty);
		tv.setText(StringResources.battery_alert_empty);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setTitle(StringResources.battery_alerts);

		// add decorative space at beginning of list
		ListView listView = getListView();
		// The header counts in the positions passed to click listeners, which is why selectItem
		// and openEditorForItem subtract getHeaderViewsCount.
		listView.addHeaderView(RowViews.inflateSpaceRowSimple(getActivity()), null, false);

		// setup list adapter
		listView.setAdapter(adapter);

		// add decorative empty row at end, then add some info text
		listView.addFooterView(RowViews.inflateSpaceRowSimple(getActivity()), null, false);
		listView.addFooterView(RowViews.inflateFooterRow(getActivity(), StringResources.battery_footer), null, false);

		// clear selector when selecting
		listView.setSelector(android.R.color.transparent);

		// enable longpress selection
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

				// Returning true consumes the long press, so no ordinary click follows it.
				selectItem(position);

				return true;
			}
		});

		// Starts or reattaches the query; results arrive in onLoadFinished.
		LoaderManager.getInstance(getActivity()).initLoader(loaderId, null, this);
	}

	@Override
	public void onListItemClick(ListView view, View target, int position,
					  long id) {

		if (actionMode == null) {

			openEditorForItem(view, position);

		} else {

			selectItem(position);
		}
	}

	/**
	 * Turns a list position into a cursor row; with one header, a long press on the first alert
	 * gives position 1, which becomes cursor row 0, whose _ID is toggled.
	 */
	private void selectItem(int position) {

		// deduct for any header views
		position -= getListView().getHeaderViewsCount();

		// assume cursor is already positioned where we knew we wanted
		Cursor cursor = (Cursor) adapter.getItem(position);

		// CursorAdapter.getItem gives null while no valid cursor is held, such as before the first
		// load or after a reset.
		if (cursor == null) {
			return;
		}

		if (cursor.getCount() == 0) {
			return;
		}

		cursor.moveToPosition(position);

		int index = cursor.getColumnIndex(BaseColumns._ID);
		int id = cursor.getInt(index);

		// add id to selection list
		adapter.toggle(id);

		// Only the first selection starts the mode; later ones just update its title.
		if (actionMode == null) {

			// start cab
			actionMode = getActivity().startActionMode(actionCallback);
		}

		// update count
		int size = adapter.selectedIds.keySet().size();
		// The plural resource gets the count both to pick the quantity form and as the format
		// argument, so three selected rows use the form for 3 with 3 filled in.
		String title = getResources().getQuantityString(PluralIds.num_selected, size, size);
		actionMode.setTitle(title);
	}

	/**
	 * Uses the same header deduction as selectItem, then passes the row's _ID to the editor.
	 */
	private void openEditorForItem(ListView listView, int position) {

		// deduct for any header views
		position -= listView.getHeaderViewsCount();

		// assume cursor is already positioned where we knew we wanted
		Cursor cursor = (Cursor) adapter.getItem(position);

		cursor.moveToPosition(position);

		int idIndex = cursor.getColumnIndex(BaseColumns._ID);
		int id = cursor.getInt(idIndex);

		Bundle bundle = new Bundle();
		// The editor receives the row id under the key "id".
		bundle.putInt("id", id);

		{
			Toaster.startActivityWithExtras(getActivity(), BatteryEditActivity.class, bundle);
		}
	}

	// Cursor creation callback

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Log.i(logTag, "onCreateLoader");

		Uri uri = ProviderUris.batteryAlertUri;

		// Null projection, selection and sort order fetch every column of every row in the
		// provider's default order.
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	// Cursor loading callback

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		Log.i(logTag, "onCreateLoader");

		// The new cursor is swapped in first; a null result leaves the visibility of the list and
		// empty view unchanged.
		adapter.swapCursor(data);
		if (data != null) {
			if (data.getCount() != 0) {

				getListView().setVisibility(View.VISIBLE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
			} else {

				getListView().setVisibility(View.GONE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			}
		}
	}

	// Cursor reset callback

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		Log.d(logTag, "onLoaderReset");

		if (adapter != null) {
			// Drops the adapter's reference to the cursor that the loader is about to close.
			adapter.swapCursor(null);
		}
	}

	private void closeActivity() {
		getActivity().finish();
	}

	private void openNewAlert() {

		{
			Toaster.startActivity(getActivity(), BatteryEditActivity.class);
		}
	}

	class BatteryAlertAdapter
			extends CursorAdapter {

		private final LayoutInflater inflater;
		/**
		 * Used as a set of selected row ids; the value stored is always 1.
		 */
		final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

		BatteryAlertAdapter(Context context) {
			super(context, null, 0);

			inflater = LayoutInflater.from(context);
		}

		void toggle(int id) {

			if (!selectedIds.containsKey(id)) {

				selectedIds.put(id, 1);

			} else {

				selectedIds.remove(id);
			}
			notifyDataSetChanged();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// With triggerLevel "20" and displayName "Low", the row reads "20% - Low"; "%%" prints
			// a literal percent sign.
			String fmt = "%s%% - %s";

			int trindex = cursor.getColumnIndex("triggerLevel");
			String tstr = cursor.getString(trindex);

			int ttindex = cursor.getColumnIndex("displayName");
			String ttstr = cursor.getString(ttindex);
			final String txt = String.format(fmt, tstr, ttstr);

			TextView textView = (TextView) view.findViewById(ViewIds.txt);
			textView.setText(txt);

			// configure as checked or not
			int index = cursor.getColumnIndex(BaseColumns._ID);
			int id = cursor.getInt(index);

			// Recomputed on every bind, so recycled row views never keep the checked state of the
			// row they showed before.
			boolean checked = selectedIds.containsKey(id);

			((CheckedTextRow) view).setChecked(checked);

			// redraw
			view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor,
							ViewGroup parent) {

			// The row layout's root must be a CheckedTextRow, because bindView casts the view to
			// it.
			View view = inflater.inflate(LayoutIds.row_text_layout, parent, false);

			return view;
		}
	}
}
