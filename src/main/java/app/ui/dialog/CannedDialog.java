/*
 * Lists the rows of the content provider at ProviderUris.cannedUri in an untitled dialog with the
 * dark_bg background, and passes the tapped row's "message" column to a CannedListener. onCreate
 * creates the adapter with no cursor, and onCreateView styles the window and wires the clicks.
 * onActivityCreated attaches the adapter and starts a CursorLoader whose results are swapped into
 * the adapter. Rows show the message with HTML stripped, while the listener gets the stored text
 * unchanged, and a query with zero rows calls Toaster.launch with CannedActivity.
 */
package app.ui.dialog;

import app.drawable.DrawableIds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.backup.StyleRes;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;
import app.navigation.Toaster;

import com.pelvofen.mailapplib.activity.CannedActivity;

import java.util.Objects;

import org.jsoup.Jsoup;

public class CannedDialog extends BaseDialogFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = CannedDialog.class.getName();
	/**
	 * Loader ids only need to be unique within this fragment's LoaderManager; the class hash code
	 * stays the same for the life of the process.
	 */
	private static final int LOADER_ID = CannedDialog.class.hashCode();

	private ListView listView;
	private CannedListener listener;
	private CannedAdapter adapter;

	// ******************************************************************
	// Loaders
	// ******************************************************************

	private static final String[] PROJECTION = null;

	// ******************************************************************
	// Static
	// ******************************************************************

	public static CannedDialog newInstance(CannedListener listener) {
		CannedDialog dialog = new CannedDialog();
		dialog.listener = listener;
		return dialog;
	}

	// ******************************************************************
	// Lifecycle
	// ******************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the dialog style
		setStyle(0, StyleRes.MyCustomTheme);

		// Made here with a null cursor so it exists before any loader callback can swap one in.
		adapter = new CannedAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Make the window dark
		Window window = getDialog().getWindow();
		if (window != null) {
			// requestFeature must run before the dialog's content is set, which is why the window
			// is styled here while the view is still being built.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		if (window != null) {
			window.setBackgroundDrawableResource(
					DrawableIds.dark_bg);
		}
		if (window != null) {
			// The style resource id is also assigned as the window animation style.
			window.getAttributes().windowAnimations =
					StyleRes.MyCustomTheme;
		}

		// Inflate the layout
		View v = inflater.inflate(LayoutIds.dialog_canned, container, false);
		listView = v.findViewById(ViewIds.lst);
		listView.setSelector(android.R.color.transparent);

		// Set listeners
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {

				// If there is no cursor or listener, abort.
				Cursor cursor = adapter.getCursor();
				// Taps that arrive before the first load finishes, or with no listener, are
				// ignored.
				if (cursor == null || listener == null) {
					return;
				}

				// List positions match cursor rows because the adapter is backed by this same
				// cursor.
				cursor.moveToPosition(position);
				String message = cursor.getString(
						cursor.getColumnIndex(
								"message"));
				listener.onCannedSelected(
						CannedDialog.this, message);
			}
		});

		// Set cancel button listener
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				listener.onCancel(CannedDialog.this);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set the adapter
		listView.setAdapter(adapter);

		// Initialize the loader with a special ID and the defined callbacks
		//  from the surrounding class
		androidx.loader.app.LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
	}


	// ******************************************************************
	// Loader callbacks
	// ******************************************************************

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		Log.i(TAG, "onCreateLoader: Loading");
		// A null projection returns all columns, and the nulls that follow mean no selection, no
		// selection arguments and the provider's default sort order.
		return new androidx.loader.content.CursorLoader(
				Objects.requireNonNull(getActivity()),
				ProviderUris.cannedUri, PROJECTION,
				null, null,
				null);
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing");

		// Only a non-null cursor with zero rows counts as empty; a null cursor is just handed to
		// the adapter.
		boolean empty = cursor != null && cursor.getCount() == 0;
		if (empty) {
			Toaster.launch(
					getActivity(), CannedActivity.class);
		}
		// swapCursor does not close the previous cursor; the loader owns and closes its cursors.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// Drops the adapter's reference before the loader closes the cursor it handed over.
		adapter.swapCursor(null);
	}

	// ******************************************************************
	// Adapter
	// ******************************************************************

	class CannedAdapter extends CursorAdapter {

		CannedAdapter(Context context) {
			// Flags 0 turn off the adapter's own auto-requery and content observer, so fresh data
			// arrives only through the loader.
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txt = view.findViewById(ViewIds.txt);
			String message = cursor.getString(
					cursor.getColumnIndex("message"));
			// Jsoup keeps only the text content, so HTML markup in a message is not shown in the
			// row.
			txt.setText(Jsoup.parse(message).text());
			txt.setTextColor(Color.WHITE);
			txt.setMaxLines(1);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)
					Objects.requireNonNull(
							context.getSystemService
									(Context.LAYOUT_INFLATER_SERVICE));
			// Inflating against the parent without attaching applies the row's layout parameters;
			// the list attaches the row itself.
			return inflater.inflate(LayoutIds.row_text, parent, false);
		}


	} // CannedAdapter

	public interface CannedListener {
		void onCancel(androidx.fragment.app.DialogFragment dialog);

		void onCannedSelected(androidx.fragment.app.DialogFragment dialog, String text);
	}


} // CannedDialog
