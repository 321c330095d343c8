/*
 * Lists the popups from a content provider through a CursorLoader, with a radio button on each
 * row. A row's radio is checked when its "_id" equals the "active_popup_id" preference, which
 * defaults to AppConstants.DEFAULT_POPUP_ID. Tapping a radio makes that popup active. Tapping the
 * row also makes it active and then opens PopupEditorActivity with its id. onActivityCreated sets
 * up the list and an empty view, then starts the loader, and onLoadFinished switches between the
 * list and the empty text.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import app.backup.ViewIds;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.MailActions;
import app.backup.AppConstants;
import app.backup.IntentExtras;
import app.provider.ProviderUris;
import app.navigation.Toaster;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.PopupEditorActivity;

import java.util.Hashtable;

/**
 * Provider-based full list screen.
 * <p/>
 * Based on ListFragment and Loader.
 */
public class PopupListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = PopupListFragment.class.getName();
    /**
     * Taken from the class hash code and registered with the activity's loader manager, so this id
     * must not clash with other loaders in that activity.
     */
    private static final int LOADER_ID = PopupListFragment.class.hashCode();

    private SharedPreferences prefs;
    private PopupCursorAdapter cursorAdapter;
    private TextView emptyView;

    private View rootView;


    class PopupCursorAdapter extends CursorAdapter {
        final Hashtable<Integer, Integer> positionIds = new Hashtable<>();
        /**
         * A single listener serves every row and reads the popup id from the radio's tag, which
         * bindView sets.
         */
        final RadioClickListener clickListener = new RadioClickListener();

        private class RadioClickListener implements View.OnClickListener {
            RadioClickListener() {
            }

            @Override
            public void onClick(View v) {
                Integer newId = (Integer) ((RadioButton) v).getTag();
                prefs.edit().putInt("active_popup_id", newId).apply();
                // Rebinding the visible rows unchecks the previously active radio, because each
                // bind compares against the preference.
                cursorAdapter.notifyDataSetChanged();
            }
        }


        PopupCursorAdapter(Context context) {
            // Starts with no cursor and flags 0. Data arrives only through swapCursor in
            // onLoadFinished.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = LayoutIds.row_radio_text_preview_layout;
            View result = inflater.inflate(resId, parent, false);
            return result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name on every bind, so the provider must return "_id" and
            // "desc".
            int popupId = cursor.getInt(cursor.getColumnIndex("_id"));

            boolean popupChecked = prefs.getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID) == popupId;

            RadioButton radio = (RadioButton) view.findViewById(ViewIds.rbn);
            radio.setChecked(popupChecked);
            radio.setTag(popupId);
            radio.setOnClickListener(clickListener);


            TextView txt = (TextView) view.findViewById(ViewIds.txt);
            txt.setText(cursor.getString(cursor.getColumnIndex("desc")));
        }
    }

    private void closePopupList() {
        getActivity().finish();
    }

    ///////////////////////////////////////////////
    // BEGIN Class Override
    ///////////////////////////////////////////////

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor dialedCursor = cursorAdapter.getCursor();
        // List positions include the spacer header. With one header, position 1 maps to cursor row
        // 0.
        dialedCursor.moveToPosition(position - l.getHeaderViewsCount());
        String selectedId = dialedCursor.getString(dialedCursor.getColumnIndex("_id"));

        Bundle gestureData = new Bundle();
        gestureData.putString(IntentExtras.EXTRA_ID, selectedId);

        // The id is read as a string and parsed, so a non-numeric "_id" would throw
        // NumberFormatException here.
        prefs.edit().putInt("active_popup_id", Integer.parseInt(selectedId)).apply();
        cursorAdapter.notifyDataSetChanged();

        // The preference is saved before the editor opens, so the edited popup is already the
        // active one.
        Toaster.launchActivity(getActivity(), PopupEditorActivity.class, gestureData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(StringResources.choose_popup);

        getListView().setSelector(android.R.color.transparent);
        // Header and footer must be added before setListAdapter sets the adapter.
        getListView().addHeaderView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);
        getListView().addFooterView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), null, false);
        // Each row's radio also listens for clicks, which only change the active id. Row clicks
        // that reach onListItemClick also open the editor.
        setListAdapter(cursorAdapter);

        // Until the first load finishes, the "no accounts" text is shown and the list hidden.
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(StringResources.no_accounts);
        getListView().setVisibility(View.GONE);

        // initLoader reuses an existing loader with the same id, so after recreation the cached
        // cursor is delivered again without a new query.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Log.i(LOG_TAG, "onCreateLoader: Loading");
        // Queries every row and column of the popup URI in the provider's default order.
        return new CursorLoader(getActivity(), ProviderUris.popupUri, null, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        cursorAdapter = new PopupCursorAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        rootView = inflater.inflate(LayoutIds.list, null);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do not inflate menu
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Do not inflate menu
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            closePopupList();
            return true;
        }
        if (itemId == ViewIds.menu_add) {
            // Consumed without further action
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    ///////////////////////////////////////////////
    // END Class Override
    ///////////////////////////////////////////////

    ///////////////////////////////////////////////
    // BEGIN LoaderCallbacks
    ///////////////////////////////////////////////

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i(LOG_TAG, "onLoadFinished(): Finishing");
        cursorAdapter.swapCursor(cursor);
        // A null cursor or one with zero rows hides the list and shows the empty text.
        if (cursor != null && cursor.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(LOG_TAG, "onLoadFinished(): reset");
        // Drops the adapter's reference to the cursor, which the loader is about to release.
        cursorAdapter.swapCursor(null);
    }

    ///////////////////////////////////////////////
    // END LoaderCallbacks
    ///////////////////////////////////////////////
}
