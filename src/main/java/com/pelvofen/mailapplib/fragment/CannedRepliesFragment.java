/*
 * Shows the stored canned replies from the canned content URI, loaded by a CursorLoader into
 * CannedReplyAdapter, which tags each row view with its _ID and cursor position. A tap outside the
 * contextual action mode opens EditorActivity for a result, passing the reply's text and id.
 * onActivityResult writes the returned text back through the ContentResolver: it inserts a new row
 * when no usable id comes back and updates the row with that id otherwise. Long presses, and taps
 * while the mode is open, toggle ids in the adapter's selectedIds, which the mode's delete item
 * removes row by row. The list stays hidden behind the empty-text view until a load returns at
 * least one row, and setMenuVisibility shows a hint and ends any open mode.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import app.base.BaseActivity;
import app.provider.ProviderUris;

import app.navigation.Toaster;

import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;

import java.util.Hashtable;
import java.util.Set;

import org.jsoup.Jsoup;

public class CannedRepliesFragment
		extends ListFragment
		implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final static String logTag = CannedRepliesFragment.class.getName();
	private final static int loaderId = CannedRepliesFragment.class.hashCode();
	/**
	 * Request code that onActivityResult matches to recognise results from EditorActivity, both
	 * for new and edited replies.
	 */
	private final static int REQUEST_CANNED_REPLY = 49172;

	// Member Data
	private View rootView;
	private CannedReplyAdapter adapter;
	/**
	 * Kept so setMenuVisibility can show the hint only when the fragment is first created, not
	 * when it is recreated from saved state.
	 */
	private Bundle savedState;

	// ActionMode "contextual" menu
	private ActionMode actionMode;
	private final ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the field only when the ending mode is the one held here.
			if (actionMode == mode) {
				actionMode = null;
			}
			// Every way of ending the mode leaves no reply checked.
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
			Log.i(logTag, "destroyed");
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			adapter.notifyDataSetChanged();
			// False reports the menu as unchanged; the notify only redraws checkmarks.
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

			// Items other than delete just close the mode and are reported as not handled.
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(MenuIds.context_history, menu);

			return true;
		}

		// Removes the selected replies one at a time with an "_ID=?" selection; an id that matches
		// no row is logged and skipped.
		private void deleteSelected() {

			final Set<Integer> set = adapter.selectedIds.keySet();

			if (set.isEmpty()) {

				Log.i(logTag, "nothing selected to delete");

			} else {

				int delCount = 0;
				for (Integer id : set) {

					final ContentResolver resolver = getActivity().getContentResolver();
					final Uri uri = ProviderUris.cannedUri;
					final String where = BaseColumns._ID + "=?";
					final String[] args = new String[]{Integer.toString(id)};
					int result = resolver.delete(uri, where, args);
					if (result <= 0) {
						Log.e(logTag, "delete failed: " + id);
					}
					// Sums the rows deleted for all ids, so the toast appears if any delete
					// worked; deleting ids 4 and 7 with results 1 and 0 gives 1 and shows it.
					delCount += result;
				}
				if (delCount > 0) {

					Toaster.showToast(getActivity(), getString(StringResources.deleted), Toast.LENGTH_SHORT);
				}
				// Must follow the loop, because ending the mode clears the set being iterated;
				// with an empty selection the mode stays open.
				actionMode.finish();
			}
		}
	};

	/**
	 * Stores the text in the "message" column; a null Uri from insert means no row was created,
	 * which is only logged.
	 */
	private void insertReply(final String msg) {

		ContentValues values = new ContentValues();

		values.put("message", msg);

		Uri uri = getActivity().getContentResolver().insert(ProviderUris.cannedUri, values);

		if (uri == null) {
			Log.e(logTag, "insert failed: " + values.toString());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// NOP
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		int id = item.getItemId();

		if (id == android.R.id.home) {

			closeActivity();

		} else if (id == ViewIds.menu_add) {

			openNewReply();

		} else {

			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(MenuIds.fragment_canned, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null on first creation and non-null after a recreation, which is what the hint check in
		// setMenuVisibility relies on.
		savedState = savedInstanceState;

		adapter = new CannedReplyAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(logTag, "onCreateView()");

		rootView = inflater.inflate(LayoutIds.list, null);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Detaches any adapter so the header below is added before the adapter is attached again.
		setListAdapter(null);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setTitle(StringResources.preset_replies);

		// clear selector when selecting
		ListView listView = getListView();
		listView.setSelector(android.R.color.transparent);

		// add decorative space at beginning of list
		listView.addHeaderView(RowViews.inflateSpaceRowSimple(getActivity()), null, false);

		setListAdapter(adapter);

		// add decorative empty row at end, then add some info text
		listView.addFooterView(RowViews.inflateSpaceRowSimple(getActivity()), null, false);
		listView.addFooterView(RowViews.inflateFooterRow(getActivity(), StringResources.canned_delete), null, false);

		// Shown from the start, because the list is hidden until a load returns rows.
		final TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(StringResources.preset_replies_empty);

		final ListView record = getListView();
		// The list starts hidden behind the empty view; onLoadFinished shows it once replies exist.
		record.setVisibility(View.GONE);
		record.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

				// Works from the view's ReplyTag rather than the position, so header rows need no
				// adjustment.
				toggleSelection(v);

				return true;
			}
		});

		// Registered with the activity's loader manager, not the fragment's, which is why
		// onDestroy destroys it explicitly.
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
	}

	@Override
	public void onListItemClick(ListView view, View target, int position,
					  long id) {

		// While the mode is open, a tap changes the selection instead of opening the editor.
		if (actionMode != null) {

			toggleSelection(target);

		} else {

			editReply(target);
		}
		super.onListItemClick(view, target, position, id);
	}

	/**
	 * Toggles the tagged reply id in selectedIds, starts the mode on the first selection and sets
	 * its title to the selected count.
	 */
	private void toggleSelection(View target) {

		// get tag
		ReplyTag tag = (ReplyTag) target.getTag();
		Integer id = tag.id;

		// add id to selection list
		if (adapter.selectedIds.containsKey(id)) {
			// remove returns the stored value, which is always 1 here.
			Integer oldId = adapter.selectedIds.remove(id);

			Log.i(logTag, "remove value: " + oldId);
		} else {
			adapter.selectedIds.put(id, 1);
		}
		adapter.notifyDataSetChanged();

		if (actionMode == null) {

			// start cab
			actionMode = getActivity().startActionMode(actionCallback);
		}

		// update count
		int size = adapter.selectedIds.keySet().size();
		String title = getResources().getQuantityString(PluralIds.num_selected, size, size);
		actionMode.setTitle(title);

		// Redraws the tapped row right away so its checked state shows without waiting for a
		// rebind.
		target.refreshDrawableState();
	}

	private void editReply(View target) {

		// assume cursor is already positioned where we knew we wanted
		ReplyTag tag = (ReplyTag) target.getTag();
		// tag.position is the cursor row recorded by bindView, so it is used without subtracting
		// the header.
		Cursor cursor = (Cursor) adapter.getItem(tag.position);

		cursor.moveToPosition(tag.position);

		int msgIndex = cursor.getColumnIndex("message");
		String msg = cursor.getString(msgIndex);
		int idIndex = cursor.getColumnIndex(BaseColumns._ID);
		// Read as a string because the editor's result and updateReply carry the id as a string.
		String id = cursor.getString(idIndex);

		Intent i = new Intent();
		i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
		Bundle bundle = new Bundle();
		bundle.putString("text", msg);
		bundle.putString("id", id);
		i.putExtras(bundle);
		startActivityForResult(i, REQUEST_CANNED_REPLY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stops early once the fragment is detached, because insert and update need the activity's
		// ContentResolver.
		if (getActivity() == null)
			return;

		super.onActivityResult(requestCode, resultCode, data);

		if (data == null)
			return;

		Bundle bundle = data.getExtras();
		if (bundle == null)
			return;

		if (requestCode == REQUEST_CANNED_REPLY) {

			try {
				String id = null;
				if (bundle.containsKey("id")) {

					id = bundle.getString("id");
				}
				// Decides between insert and update: no "id" key, an empty id or "0" inserts a new
				// reply, while an id such as "12" updates row 12.
				if (TextUtils.isEmpty(id) || id.equals("0")) {

					String composition = bundle.getString("text");

					insertReply(composition);

				} else {

					String composition = bundle.getString("text");

					updateReply(id, composition);
				}

			} catch (Exception ex) {
				// Any failure while writing the result is only printed; the reply list is left as
				// it was.
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {

		// Removes the activity-scoped loader so it does not outlive this fragment and keep
		// delivering cursors to it.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Log.i(logTag, "onCreateLoader: Loading");

		Uri uri = ProviderUris.cannedUri;

		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		Log.i(logTag, "onLoadFinished(): Finishing");

		adapter.swapCursor(data);
		// A null cursor is treated like an empty one, so the empty-text view is shown.
		boolean empty = data == null || data.getCount() == 0;
		getListView().setVisibility(empty ? View.GONE : View.VISIBLE);
		rootView.findViewById(android.R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		Log.i(logTag, "onLoadFinished(): reset");

		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void setMenuVisibility(boolean isVisibleToUser) {
		super.setMenuVisibility(isVisibleToUser);

		if (isVisibleToUser) {

			Log.i(logTag, "settings fragment visible");

			BaseActivity activity = (BaseActivity) getActivity();
			// The hint appears only when hints are enabled and the fragment was not recreated from
			// saved state.
			if (activity.areHintsEnabled() && savedState == null) {
				
				activity.showHintDialog(getString(StringResources.history), getString(StringResources.history_hint));
			}
		}

		// cancel action mode
		if (actionMode != null) {
			// Runs whether the fragment is becoming visible or hidden, so a stale selection mode
			// never carries over.
			actionMode.finish();
			actionMode = null;
		}
		Log.i(logTag, "settings fragment not visible");
	}

	private void closeActivity() {
		getActivity().finish();
	}

	private void openNewReply() {

		Intent i = new Intent();
		i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
		Bundle bundle = new Bundle();
		// Starts the editor with empty extras, so it gets no text and no id.
		i.putExtras(bundle);
		startActivityForResult(i, REQUEST_CANNED_REPLY);
	}

	private void updateReply(String idStr, String msg) {

		ContentValues values = new ContentValues();

		values.put("message", msg);

		String where = BaseColumns._ID + "=?";
		String[] args = {idStr};
		Uri uri = ProviderUris.cannedUri;

		int cnt = getActivity().getContentResolver().update(uri, values, where, args);

		// Exactly one row should match the id; any other count is logged as a failure.
		if (cnt != 1) {
			Log.e(logTag, "Update failed: " + values.toString());
		}
	}

	/**
	 * Attached to each row view by bindView so click handlers can find its row id and cursor
	 * position.
	 */
	class ReplyTag {
		int id;
		int position;
	}

	class CannedReplyAdapter
			extends CursorAdapter {

		/**
		 * Used as a set of selected reply ids; the value is always 1.
		 */
		final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

		CannedReplyAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// keep row id and position as tag
			ReplyTag tag = new ReplyTag();
			tag.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			// Cursor row index of this reply, which editReply later uses to move the cursor back
			// to it.
			tag.position = cursor.getPosition();
			view.setTag(tag);

			// configure display text
			TextView textView = (TextView) view.findViewById(ViewIds.txt);

			// The stored message may contain HTML; Jsoup turns it into plain text, so "<p>Thanks
			// <b>a lot</b></p>" displays as "Thanks a lot".
			String txt = cursor.getString(cursor.getColumnIndex("message"));

			// strip HTML
			txt = Jsoup.parse(txt).text();

			textView.setText(txt);
			textView.setMaxLines(3);

			// configure as checked or not
			boolean checked = selectedIds.containsKey(tag.id);

			((CheckedTextRow) view).setChecked(checked);

			// redraw
			view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// The inflated row's root must be a CheckedTextRow, because bindView casts the view to
			// it.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return inflater.inflate(LayoutIds.row_text_layout, parent, false);
		}
	}
}
