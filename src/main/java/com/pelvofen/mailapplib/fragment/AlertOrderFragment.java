/*
 * Lets the user put one profile's alerts of one message type into a new order by dragging rows,
 * then writes that order back through the content provider. onCreate reads the profile id and
 * message type from the arguments, and onCreateView inflates the root view. onActivityCreated then
 * sets up the drag list and starts the loader, whose query returns the alerts sorted by fireOrder.
 * onLoadFinished builds the adapter from the cursor. Drags and removals change only the adapter in
 * memory; the save item writes every row's position, while home closes without writing.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;

import app.provider.ProviderUris;

import app.navigation.Toaster;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.List;
import java.util.Vector;

public class AlertOrderFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = AlertOrderFragment.class.getName();
    /**
     * Derived from the class, so each instance uses the same id; initLoader on the activity's
     * loader manager reuses an existing loader with this id instead of starting a new one.
     */
    private static final int loaderId = AlertOrderFragment.class.hashCode();
    private AlertOrderAdapter adapter;
    private View rootView;
    private String profileId;
    private int messageType;

    /**
     * Moves a row by removing it and inserting it at dst, so dst counts positions after the
     * removal. For example, dragging from 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A].
     */
    private final TouchListView.DropListener dropListener =
        (src, dst) -> {
            AlertItem i = (AlertItem) adapter.getItem(src);
            adapter.remove(i);
            adapter.insert(i, dst);
        };
    /**
     * Removes the row from the adapter only and deletes nothing in the provider. Save then simply
     * skips that alert.
     */
    private final TouchListView.RemoveListener removeListener =
        which -> adapter.remove(adapter.getItem(which));

    /**
     * Rewinds to -1 first so the whole cursor is read even if it was moved before. A null or empty
     * cursor yields an empty list.
     */
    private List<AlertItem> readAlertItems(Cursor cursor) {
        Vector<AlertItem> alertItems = new Vector<>();
        if (cursor!=null&&cursor.getCount()!=0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                AlertItem nextAlert = new AlertItem();
                nextAlert.alertId = cursor
                        .getInt(cursor
                                .getColumnIndex(BaseColumns._ID));
                nextAlert.name = cursor
                        .getString(cursor
                                .getColumnIndex("name"));
                nextAlert.displayName = cursor
                        .getString(cursor
                                .getColumnIndex
                                        ("displayName"));

                int fireOrderIndex = cursor.getColumnIndex("fireOrder");
                cursor.getInt(fireOrderIndex);

                // Items are added in cursor order, which follows the loader's fireOrder ASC sort,
                // so the starting list shows the stored order.
                alertItems.add(nextAlert);
            }
        }
        return alertItems;
    }

    private void closeActivity() {
        getActivity().finish();
    }

    // Stores each alert's list position as its fire order.
    private void saveOrder() {
        ContentValues vals = new ContentValues();
        boolean updated = false;
        int adapterLength = adapter.getCount();
        for (int i = 0; i < adapterLength; i++) {
            ContentResolver resolver = getActivity()
                    .getContentResolver();

            AlertItem alertItem = adapter.getItem(i);
            if (alertItem != null) {
                vals.clear();
                // Positions become 1-based fire orders, so three rows get 1, 2 and 3. Any row
                // removed by swiping keeps its old value.
                vals.put("fireOrder", i + 1);
                vals.put(BaseColumns._ID, alertItem.alertId);
                // The update matches on _ID. Any count other than exactly 1 is logged and shown as
                // an error, and the loop still goes on with the remaining rows.
                int result = resolver.update(ProviderUris.alertUri, vals, BaseColumns._ID + "=?", new String[]{Integer.toString(alertItem.alertId)});
                if (result != 1) {
                    Log.e(TAG, "update error: " + result);
                    Toaster.showError(getActivity());
                } else {
                    updated = true;
                }
            }
        }

        // The saved toast and the sync run only if at least one row updated. The activity finishes
        // in every case, failures included.
        if (updated) {
            Toaster.show(getActivity(), getActivity()
                            .getString(StringResources.saved),
                    Toast.LENGTH_SHORT);
            MailActions.startSync(getActivity().getApplicationContext());
        }
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        setMenuVisibility(true);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // The adapter is built only when none exists or it is empty. A later load therefore does
        // not replace the order the user has dragged but not yet saved.
        if (adapter == null || adapter.getCount() == 0) {
            List<AlertItem> alertItems = readAlertItems(cursor);
            adapter = new AlertOrderAdapter(
                    getActivity(), alertItems
            );
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(StringResources.reorder_alerts);

        // Needs rootView from onCreateView. A drag starts only from the view with the icon id in
        // each row.
        TouchListView tlv = rootView.findViewById(android.R.id.list);
        tlv.setGrabberId(ViewIds.icon);
        tlv.setDropListener(dropListener);
        tlv.setRemoveListener(removeListener);
        tlv.setSelector(android.R.color.transparent);

        getActivity()
                .getSupportLoaderManager()
                .initLoader(loaderId, null, this);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Excludes alerts of type 1 and matches the profile and message type from the arguments. A
        // missing message_type argument gives -1 here.
        return new androidx.loader.content.CursorLoader(
                getActivity(),
                ProviderUris.alertUri,
                null,
                "type!=1 AND profile_id=? AND messageType=?",
                new String[]{profileId, Integer.toString(messageType)},
                "fireOrder ASC"
                );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        messageType = args.getInt("message_type", -1);
        profileId = args.getString("profile_id");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_alert_order, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied.
        rootView = layoutInflater.inflate(LayoutIds.fragment_alert_order, null);
        return rootView;
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idHome = android.R.id.home;
        int idSave = ViewIds.menu_save;
        int itemId = item.getItemId();
        if (itemId == idHome) {
            closeActivity();
            return true;
        }
        if (itemId == idSave) {
            saveOrder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * alertId keys the provider update in saveOrder. The two strings are only shown in the row.
     */
    class AlertItem {
        int alertId;
        String name;
        String displayName;
    }

    class AlertOrderAdapter extends ArrayAdapter<AlertItem> {

        /**
         * Resource id 0 is passed because getView inflates its own row layout and never uses the
         * default one.
         */
        AlertOrderAdapter(Context context, List<AlertItem> alerts) {
            super(context, 0, alerts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call. The name goes in txt_name and the displayName
            // in txt_sound.
            convertView = getActivity()
                    .getLayoutInflater()
                    .inflate(LayoutIds.row_alert_order, parent, false);
            AlertItem item = (AlertItem) getItem(position);
            if (item != null) {
                TextView txtName = convertView.findViewById(ViewIds.txt_name);
                txtName.setText(item.name);
                txtName = convertView.findViewById(ViewIds.txt_sound);
                txtName.setText(item.displayName);
            }
            return convertView;
        }
    }
}
