/*
 * Lists the visible accounts from the app's content provider and reports the description of the
 * tapped one to a listener. onCreate builds an empty cursor adapter and onCreateView wires the
 * list and buttons. onActivityCreated then attaches the adapter and starts a loader. The loader
 * queries accountUri for hidden=0 rows, and onLoadFinished and onLoaderReset swap its cursor into
 * the adapter or out of it. Cancel goes to onCancel, or the dialog dismisses itself when no
 * listener is set.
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
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;

import java.util.Objects;

@SuppressWarnings("unused")
public class AccountDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  private static final String LOG_TAG = AccountDialog.class.getName();
  /**
   * Fixed for the life of the process, so when initLoader is called again it reconnects to the
   * existing loader instead of starting a new one.
   */
  private static final int LOADER_ID = AccountDialog.class.hashCode();
  /**
   * The "_id" column is required by CursorAdapter, and "description" is both shown in each row and
   * passed to the listener.
   */
  private static final String[] PROJECTION = {"_id", "description"};
  private AccountCursorAdapter adapter;
  private AccountListener listener;
  private ListView listView;

  /**
   * Obligatory fragment factory method. Instantiate the dialog and set the listener.
   */
  public static AccountDialog newInstance(AccountListener listener)
  {
    AccountDialog dialog = new AccountDialog();
    dialog.listener = listener;
    return dialog;
  }

  /**
   * Interface implemented by callers that want to get feedback from this dialog.
   */
  public interface AccountListener
  {
    void onCancel(androidx.fragment.app.DialogFragment dialog);

    void onAccountSelected(androidx.fragment.app.DialogFragment dialog, String acctDesc);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    Log.i(LOG_TAG, "onLoadFinished(): Finishing");

    // swapCursor does not close the old cursor, which stays owned by the loader.
    adapter.swapCursor(cursor);
  }

  /**
   * Set the listener responsible for the activity/fragment hosting the dialog.
   *
   * @param listener The listener.
   */
  public void setListener(AccountListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onActivityCreated(Bundle b)
  {
    super.onActivityCreated(b);

    // This runs after onCreateView, so listView is set, and after onCreate, so the adapter exists.
    listView.setAdapter(adapter);

    // Starts the loader, or reconnects to it; the callbacks go to this dialog.
    Objects.requireNonNull(getActivity()).getSupportLoaderManager().initLoader(LOADER_ID, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    Log.i(LOG_TAG, "onCreateLoader: Loading");
    // Only rows with hidden=0 are returned, with no selection arguments and the provider's default
    // order.
    return new CursorLoader(Objects.requireNonNull(getActivity()), ProviderUris.accountUri, PROJECTION, "hidden=0", null, null);
  }

  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
    setStyle(0, 0);
    // The adapter starts with no cursor, so the list stays empty until onLoadFinished delivers
    // one.
    adapter = new AccountCursorAdapter(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater i, ViewGroup v, Bundle b)
  {
    // Outermost structure
    View rootView = i.inflate(LayoutIds.dialog_list, v, false);
    getDialog().setTitle(StringResources.dialog_account_title);

    // Accounts ListView
    listView = rootView.findViewById(ViewIds.lst);
    // A transparent selector means a tapped row is not highlighted.
    listView.setSelector(android.R.color.transparent);
    listView.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
      {
        Cursor cursor = adapter.getCursor();

        // Taps are ignored before the first load finishes or while no listener is set.
        if ((cursor != null) && (listener != null))
        {
          // The list shows the cursor rows in order, so list position i is cursor row i.
          cursor.moveToPosition(i);
          // Passes the description text, not the _id.
          String description = cursor.getString(cursor.getColumnIndex("description"));
          listener.onAccountSelected(AccountDialog.this, description);
        }
      }
    });

    Button button = rootView.findViewById(ViewIds.btn_cancel);
    button.setOnClickListener(new View.OnClickListener()
    {
      /**
       * Tell listener to dismiss the dialog.
       */
      @Override
      public void onClick(View v)
      {
        if (listener == null)
        {
          Log.w(LOG_TAG, "no listener");
          try
          {
            dismiss();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else
          listener.onCancel(AccountDialog.this);
      }
    });

    return rootView;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    Log.i(LOG_TAG, "onLoadFinished(): reset");

    // Detaches the cursor so the adapter no longer holds the one the loader is releasing.
    adapter.swapCursor(null);
  }

  /**
   * Adapter used to populate the Accounts ListView using a cursor from the content provider.
   */
  class AccountCursorAdapter extends CursorAdapter
  {
    AccountCursorAdapter(Context context)
    {
      // Flags 0 register no content observer, so updates arrive only as new cursors from the
      // loader.
      super(context, null, 0);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
      TextView tv = v.findViewById(ViewIds.txt);
      tv.setText(cursor.getString(cursor.getColumnIndex("description")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      // Inflated against the parent for layout parameters but not attached to it, because the list
      // view adds the row itself.
      return Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.row_text, parent, false);
    }
  }
}
