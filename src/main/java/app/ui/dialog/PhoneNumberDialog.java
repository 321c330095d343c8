/*
 * Lists the phone numbers of one contact and passes the chosen number to a PhoneNumberListener.
 * onCreate reads the contact id from the arguments and builds the CursorAdapter. onCreateView sets
 * up the list and Cancel. onActivityCreated attaches the adapter and starts a loader whose
 * CursorLoader queries the contacts phone table for that id. When the load finishes, zero numbers
 * give a toast and a null number, one number is sent without user input, and more fill the list
 * for the user to tap. onDestroy drops the loader.
 */
package app.ui.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.navigation.Toaster;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class PhoneNumberDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = PhoneNumberDialog.class.getName();

  public interface PhoneNumberListener {
    void onNumberSelected(androidx.fragment.app.DialogFragment dlg, String number);
    void onCancel(androidx.fragment.app.DialogFragment dlg);
  }
  /**
   * This is held only in this field, so after framework recreation it is null until setListener is
   * called, and selections are not reported.
   */
  private PhoneNumberListener listener;

  /**
   * This is read once in onCreate from "contact_id"; a missing key gives 0. onCreateLoader binds
   * it as the only selection argument.
   */
  private int contactId;
  private ListView listView;
  private ContactsAdapter adapter;

  /**
   * Inflates row_text for each row and writes the NUMBER column of the current cursor row into its
   * txt view; it starts with no cursor until the loader delivers one.
   */
  static class ContactsAdapter extends CursorAdapter {
    ContactsAdapter(Context context) {
      super(context, null, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      TextView txt = (TextView)view.findViewById(ViewIds.txt);
      txt.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(LayoutIds.row_text, parent, false);

      return view;
    }
  }

  /**
   * The hash of the Class object is the same for every instance in one process, so all these
   * dialogs share one loader id in the activity's LoaderManager.
   */
  private static final int LOADER_ID = PhoneNumberDialog.class.hashCode();
  // null projection: the query returns all columns
  private static final String[] PROJECTION = null;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle params) {
    Log.i(TAG, "onCreateLoader: Loading");

    // This selects rows whose CONTACT_ID equals the contact id; for example, contactId 42 gives
    // the selection "CONTACT_ID=?" with argument "42". No sort order is given, so rows come in the
    // provider's order.
    return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
      ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {Integer.toString(contactId)}, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Log.i(TAG, "onLoadFinished(): Finishing");

    // no numbers: report null; a single number is picked directly; otherwise the user chooses
    if ((data == null) || (data.getCount() == 0))  {
      Toaster.showToast(getActivity(), getString(StringResources.no_phone_numbers), Toast.LENGTH_LONG);

      if (listener != null)
        listener.onNumberSelected(PhoneNumberDialog.this, null);
    }
    else if (data.getCount() == 1) {
      data.moveToFirst();

      String number = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

      if (listener != null)
        listener.onNumberSelected(PhoneNumberDialog.this, number);
    }
    else
      adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    Log.i(TAG, "onLoadFinished(): reset");

    // Drops the adapter's reference to the cursor so the list stops reading from it once the
    // loader releases the data.
    adapter.swapCursor(null);
  }

  public static PhoneNumberDialog newInstance(PhoneNumberListener listener) {
    PhoneNumberDialog frag = new PhoneNumberDialog();

    frag.listener = listener;
    return frag;
  }

  public void setListener(PhoneNumberListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // default dialog style and theme
    setStyle(0, 0);

    Bundle args = getArguments();
    // The arguments bundle must be set before the dialog is created, since it is read here without
    // a null check.
    contactId = args.getInt("contact_id");

    // The adapter is built here rather than in onCreateView so it exists before any loader
    // callback, which swaps cursors into it.
    adapter = new ContactsAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflt, ViewGroup grp, Bundle bundle) {
    View rootView = inflt.inflate(LayoutIds.dialog_list, grp, false);

    getDialog().setTitle(StringResources.choose_phone_number);

    listView = (ListView)rootView.findViewById(ViewIds.lst);
    listView.setSelector(android.R.color.transparent);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This reads from the adapter's current cursor rather than the row view; the click
        // position maps directly to the cursor row because the adapter shows every row in order.
        Cursor cursor = adapter.getCursor();

        if ((cursor != null) && (listener != null)) {
          cursor.moveToPosition(position);

          String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
          listener.onNumberSelected(PhoneNumberDialog.this, number);
        }
      }
    });

    Button btn = (Button)rootView.findViewById(ViewIds.btn_cancel);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener == null) {
          Log.w(TAG, "no listener");

          try {
            PhoneNumberDialog.this.dismiss();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(PhoneNumberDialog.this);
      }
    });

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The adapter is attached before the loader starts, since initLoader can deliver existing data
    // at once and onLoadFinished then swaps it into this adapter.
    listView.setAdapter(adapter);

    LoaderManager lm = getActivity().getSupportLoaderManager();

    Loader loader = lm.getLoader(LOADER_ID);

    // restart an existing loader in that state, otherwise start a new one
    if ((loader != null) && loader.isStarted())
      lm.restartLoader(LOADER_ID, null, this);
    else
      lm.initLoader(LOADER_ID, null, this);
  }

  @Override
  public void onDestroy() {
    // Destroying the shared loader id means the next dialog queries again rather than receiving a
    // cursor loaded for a different contact.
    LoaderManager lm = getActivity().getSupportLoaderManager();

    if (lm != null)
      lm.destroyLoader(LOADER_ID);

    super.onDestroy();
  }
}
