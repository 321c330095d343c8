/*
 * Lists the folders of one account, read from a content provider through a CursorLoader, marks the
 * primary folder with a checked box, and reports either the tapped folder's id and name or a
 * cancel to a FolderListener. On first creation the account id and primary folder id come from the
 * fragment arguments; after recreation they come from the saved state, which onSaveInstanceState
 * writes under the same keys. onCreate builds an empty adapter and onCreateView finds the list.
 * onActivityCreated then attaches the adapter and starts the loader, whose callbacks swap cursors
 * in and out of the adapter.
 */
package app.ui.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;
import app.navigation.Toaster;

public class FolderPickerDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String logTag = FolderPickerDialog.class.getName();
    /**
     * A single loader id shared by every instance of this dialog in the activity's LoaderManager,
     * taken from the class object's hash code.
     */
    private static final int loaderId = FolderPickerDialog.class.hashCode();

    /**
     * The only selection argument in onCreateLoader, and the value saved under "account_id".
     */
    private int accountId;
    /**
     * The row whose _id equals this value is shown checked; with the default 0, no row is checked
     * unless a folder has _id 0.
     */
    private int primaryFolderId;
    private ListView listView;
    private FolderListener listener;
    /**
     * A null projection asks the provider for all of its columns; the adapter and the click
     * handler need "_id" and "name" among them.
     */
    private final String[] projection = null;

    private FolderPickerDialog.FolderAdapter adapter;

    /**
     * Stores only the listener; the caller must also set arguments holding "account_id" and
     * "primary_folder_id", because onCreate reads getArguments() on first creation.
     */
    public static FolderPickerDialog newInstance( FolderListener listener) {
        FolderPickerDialog dialog = new FolderPickerDialog();
        dialog.listener = listener;
        return dialog;
    }


    @Override
    public void onSaveInstanceState( Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys match the ones read in onCreate, so a recreated dialog queries the same
        // account and marks the same folder.
        bundle.putInt("account_id", accountId);
        bundle.putInt("primary_folder_id", primaryFolderId);
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in. (The framework will take care of closing the old cursor once we return.)
        Log.i(logTag, "onLoadFinished(): Finishing");
        adapter.swapCursor(cursor);
    }

    public void setListener( FolderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated( Bundle bundle) {
        super.onActivityCreated(bundle);
        listView.setAdapter(adapter);
        LoaderManager mgr = getActivity().getSupportLoaderManager();
        Loader<Cursor> loader = mgr.getLoader(loaderId);

        // Because the loader id is fixed, a loader from an earlier instance may still exist;
        // restarting it reruns the query with this instance's accountId and sends the results to
        // this instance's callbacks.
        if (loader == null) {
            mgr.initLoader(loaderId, null, this);
        } else {
            mgr.restartLoader(loaderId, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(logTag, "onCreateLoader: Loading");
        CursorLoader cursorLoader;


        // Example: an accountId of 12 gives the selection "account_id=?" with the argument "12",
        // and rows come back in the provider's default order.
        cursorLoader = new CursorLoader(
                getActivity(),  // Parent activity context
                ProviderUris.folderUri,        // Table to query
                projection,     // Projection to return
                "account_id=?",            // Selection clause
                new String[]{Integer.toString(accountId)},            // Selection arguments
                null            // Sort order
        );
        return cursorLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            // Missing keys fall back to 0.
            accountId = bundle.getInt("account_id", 0);
            primaryFolderId = bundle.getInt("primary_folder_id", 0);
        } else {
            accountId = savedInstanceState.getInt("account_id", 0);
            primaryFolderId = savedInstanceState.getInt("primary_folder_id", 0);
        }

        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        adapter = new FolderPickerDialog.FolderAdapter(getActivity());
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_list, container, false);
        getDialog().setTitle(StringResources.dialog_folder_title);

        listView = (ListView) view.findViewById(ViewIds.lst);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    Log.w(logTag, "no listener");
                    return;
                }



                // The adapter's cursor is null before the first load finishes and after a reset,
                // so a tap at that point shows a toast instead of reading data.
                Cursor c = adapter.getCursor();
                if (c == null || c.getCount() == 0) {
                    Log.e(logTag, "no data");
                    Toaster.show(getActivity());
                    return;
                }

                // The list position matches the cursor row because the adapter binds rows in
                // cursor order.
                c.moveToPosition(position);

                int folderId = c.getInt(c.getColumnIndex("_id"));
                String folderName = c.getString(c.getColumnIndex("name"));
                listener.onFolderSelected(FolderPickerDialog.this, folderId, folderName);
            }

        });

        Button button = (Button) view.findViewById(ViewIds.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener == null) {
                    Log.w(logTag, "no listener");

                    try {
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    listener.onCancel(FolderPickerDialog.this);
                }


            }

        });

        return view;
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.  We need to make sure we are no longer using it.
        Log.i(logTag, "onLoadFinished(): reset");
        adapter.swapCursor(null);
    }



    class FolderAdapter extends CursorAdapter {
        FolderAdapter(Context context) {
            // Flags of 0 turn off automatic requery and content observation, so new data arrives
            // through the loader's swapCursor calls.
            super(context, null, 0);
        }

        @Override
        public void bindView(@NonNull View view, @NonNull Context context, @NonNull Cursor cursor) {
            int folderId = cursor.getInt(cursor.getColumnIndex("_id"));
            CompoundButton button = (CompoundButton) view.findViewById(ViewIds.chk);
            // setChecked runs for every row, so a recycled view that showed the primary folder is
            // unchecked again when it is bound to another folder.
            button.setChecked(folderId == primaryFolderId);

            TextView textView = (TextView) view.findViewById(ViewIds.txt);
            textView.setText(cursor.getString(cursor.getColumnIndex("name")));

        }

        @NonNull
        @Override
        public View newView(@NonNull Context context, @NonNull Cursor cursor, @NonNull ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated against the parent for its layout params but not attached;
            // CursorAdapter attaches it and then calls bindView.
            View view = inflater.inflate(LayoutIds.row_checkbox, viewGroup, false);
            return view;
        }
    }


    /**
     * Both callbacks receive this fragment; closing the dialog after a choice is up to the
     * implementer.
     */
    public interface FolderListener {

        void onCancel(DialogFragment dialog);

        void onFolderSelected(DialogFragment dialog, int folderId, String folderName);
    }

}
