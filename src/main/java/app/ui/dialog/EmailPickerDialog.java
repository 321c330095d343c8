/*
 * Lists the email addresses stored for one contact and hands the chosen one to an
 * EmailSelectListener. onCreate reads the contact id from the arguments, and onActivityCreated
 * starts a CursorLoader through the activity's loader manager. onLoadFinished decides the outcome:
 * no rows reports null, exactly one row is reported at once, and more rows fill the list for the
 * user to tap. The adapter, the list and the loader callbacks share the cursor, and onDestroy
 * drops the loader so that the next instance queries again.
 */
package app.ui.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import app.navigation.Toaster;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

/**
 * User must ensure may Contacts permission before (cursor required Contacts READ permission)
 */
public class EmailPickerDialog extends BaseDialogFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = EmailPickerDialog.class.getName();

    /**
     * Fixed for this class within the process, so every instance shares one loader slot in the
     * activity's loader manager.
     */
    private static final int LOADER_ID = EmailPickerDialog.class.hashCode();

    /**
     * A null projection makes the provider return all columns; only Email.DATA is read from them.
     */
    private static final String[] PROJECTION = null;

    public interface EmailSelectListener {

        void onEmailSelected(androidx.fragment.app.DialogFragment dialog, String email);

        void onCancel(androidx.fragment.app.DialogFragment dialog);
    }

    private EmailSelectListener listener;

    /**
     * Read from the "contact_id" argument; Bundle.getInt gives 0 when the key is absent.
     */
    private int contactId;
    private ListView listView;
    private EmailCursorAdapter adapter;
    private Cursor cursor = null;

    public static EmailPickerDialog newInstance(EmailSelectListener listener) {
        EmailPickerDialog dialog = new EmailPickerDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void setListener(EmailSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created in onCreate and the list in onCreateView, so both exist by the
        // time this callback runs.
        listView.setAdapter(adapter);
        androidx.loader.app.LoaderManager loaderManager = Objects.requireNonNull(getActivity()).getSupportLoaderManager();
        androidx.loader.content.Loader<Cursor> loader = loaderManager.getLoader(LOADER_ID);
        // A running loader with this id would hand back its old cursor, which may belong to
        // another contact, so it is restarted to force a fresh query; initLoader creates the
        // loader when none is running.
        if (loader != null && loader.isStarted()) {
            loaderManager.restartLoader(LOADER_ID, null, this);
        } else {
            loaderManager.initLoader(LOADER_ID, null,this);
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG,"onCreateLoader: Loading");
        // Selects the rows whose contact id equals contactId, passed as a selection argument; a
        // null sort order leaves row order to the provider.
        return new androidx.loader.content.CursorLoader(Objects.requireNonNull(getActivity()),
                Email.CONTENT_URI, PROJECTION, Email.CONTACT_ID + "=?",
                new String[]{Integer.toString(contactId)}, null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG,"onLoadFinished(): Finishing");
        if (getActivity() == null) { // no longer attached to an activity
            return;
        }
        cursor = data;
        // Example: a contact with no email rows gives a count of 0, so the user sees a toast and
        // the listener receives a null address, which it must handle.
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            Toaster.showToast(getActivity(), getString(StringResources.no_email_address), Toast.LENGTH_LONG);
            listener.onEmailSelected(this, null);
        } else if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
            listener.onEmailSelected(this, email);
        } else {
            // Two or more rows populate the list, and picking one is left to the item click
            // handler.
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG,"onLoadFinished(): reset");
        // Detaches the cursor before the loader releases it, so the list never reads a closed
        // cursor, then closes the dialog because there is nothing left to show.
        adapter.swapCursor(null);
        try {
            getDialog().dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);

        Bundle bundle = getArguments();
        // Requires an arguments bundle; the caller must set it with "contact_id" before the dialog
        // is shown.
        contactId = bundle.getInt("contact_id");

        // Starts with no cursor; onLoadFinished supplies one only when there are two or more
        // addresses.
        adapter = new EmailCursorAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds.dialog_list, container, false);

        getDialog().setTitle(StringResources.dialog_account_title);

        listView = v.findViewById(ViewIds.lst);
        // A transparent selector removes the pressed highlight from the rows.
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View View, int i, long id) {

                Cursor cursor = adapter.getCursor();
                if (cursor == null || listener == null) {
                    return;
                }

                // List position i matches cursor row i, because the adapter binds rows in cursor
                // order.
                cursor.moveToPosition(i);

                String email = cursor.getString(cursor.getColumnIndex(
                        Email.DATA));

                if (listener != null) {
                    listener.onEmailSelected(EmailPickerDialog.this, email);
                }
                // Clears only this field; the adapter still holds the cursor, which the loader
                // manages.
                EmailPickerDialog.this.cursor = null;
            }
        });

        Button cancel = v.findViewById(ViewIds.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.w(TAG,"no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onCancel(EmailPickerDialog.this);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // The loader is destroyed so the next dialog loads its own contact; the catch makes
        // sure super.onDestroy still runs.
        try {
            Objects.requireNonNull(getActivity()).getSupportLoaderManager().destroyLoader(LOADER_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Built with no cursor and flags 0, so it registers no content observer of its own, and
     * updates arrive only through the loader.
     */
    class EmailCursorAdapter extends CursorAdapter {

        EmailCursorAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {

            LayoutInflater mInflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is the row_text layout, and bindView fills its txt view.
            return Objects.requireNonNull(mInflater).inflate(
                    LayoutIds.row_text, parent, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {

            TextView t = v.findViewById(ViewIds.txt);

            // Email.DATA holds the address text itself.
            String email = c.getString(c.getColumnIndex(
                    Email.DATA));

            t.setText(email);
        }
    }
}
