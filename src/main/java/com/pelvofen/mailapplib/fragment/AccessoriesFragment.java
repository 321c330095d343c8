/*
 * Builds a settings list for accessory notifications and stores the user's choices in default
 * SharedPreferences under keys such as show_accessory, current_accessory, master_switch and
 * show_system_tray_notifications. onCreate loads the preferences and creates the OptionRowAdapter.
 * onActivityCreated fills that adapter once through showPanelOnce and attaches it. onResume
 * refreshes the master switch items and the configured device name from the stored values. Row
 * clicks are routed by view id in onListItemClick, and the inner AccessoryAdapter supplies the
 * single master switch row that sits between the accessory checkbox and the configure row.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.backup.ViewIds;
import c.e.a.adapters.AnimatedListAdapter;
import app.provider.ProviderUris;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import junit.framework.Assert;

/**
 * This class handles the settings for accessory notifications.
 */
public class AccessoriesFragment extends ListFragment
{
    final static private String TAG = AccessoriesFragment.class.getName();
    /**
     * Static, so every instance of the fragment shares it; it is assigned in onCreate, and every
     * method that reads it assumes onCreate has already run.
     */
    private static SharedPreferences prefs;

    /**
     * Created in onCreate and filled by showPanelOnce; it merges plain rows added with addRow and
     * the whole AccessoryAdapter added with addAdapter, in the order they are added.
     */
    private OptionRowAdapter listAdapter;

    private AccessoryAdapter accessoryAdapter;

    /**
     * Built lazily by AccessoryAdapter.createMasterSwitchRow; onMasterSwitchClicked and the OK
     * handler of the master switch dialog read its checkbox, so they depend on the adapter having
     * produced the row first.
     */
    private View masterSwitchRow;

    /**
     * Checked by dismissInfoDialog and cleared by the OK handler of the master switch dialog.
     */
    private AlertDialog infoDialog;

    private View accessoryRow;

    /**
     * Flag set once the list rows have been added
     */
    private boolean populated = false;

    /**
     * Rows are appended to listAdapter, so without the populated guard a second onActivityCreated
     * on the same instance would add every row again; the trailing space row pads the bottom of
     * the list.
     */
    private void showPanelOnce()
    {
        if (!populated) {
            populated = true;

            populateList();

            listAdapter.add(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));
        }
    }

    /**
     * Appends rows in display order: a top space row, the section header, the accessory checkbox
     * row, the master switch from AccessoryAdapter, then the configure row; reordering these calls
     * reorders the screen.
     */
    private void populateList()
    {
        // add top padding rows
        listAdapter.add(MailActions.RowViews.inflateSpaceRowSimple(getActivity()));

        View section;
        section = MailActions.RowViews.inflateHeaderRow(getActivity(), StringResources.accessory_notifications);
        listAdapter.add(section);

        addAccessoryRow();

        boolean showAccessory = prefs.getBoolean("show_accessory", false);
        // determine whether the accessory notification services is active
        boolean active = showAccessory;
        // The service counts as active only when show_accessory is true and current_accessory
        // equals 7; for example, show_accessory true with current_accessory at its default of -1
        // gives false.
        active = active && prefs.getInt("current_accessory", -1) == 7;

        List<Integer> list = new ArrayList<>(1);

        accessoryAdapter = new AccessoryAdapter(getActivity(), list);
        // The first argument is true when the service is not active; onResume repeats this call
        // with the same rule so the state is refreshed after returning from other screens.
        accessoryAdapter.setItems(! active, false);

        listAdapter.addAdapter(accessoryAdapter);

        addConfigureRow();
    }

    private void addAccessoryRow()
    {
        int id = StringResources.smartwatch_or_accessory;
        int hintId = StringResources.hint_accessories;

        // createCheckboxRow inflates against getListView(), so this must run after the fragment
        // view exists; that holds because it is reached from onActivityCreated. The checkbox then
        // starts from show_accessory, default false.
        accessoryRow = createCheckboxRow(getActivity(), id, hintId);
        accessoryRow.setId(ViewIds.accessory);
        listAdapter.addRow(accessoryRow, true);

        CompoundButton btn = accessoryRow.findViewById(ViewIds.chk);
        btn.setChecked(prefs.getBoolean("show_accessory", false));
    }

    private void addConfigureRow()
    {
        int titleId = StringResources.configure;
        String subtitle = "";

        int hintId = StringResources.hint_configure_accessories;
        // -1 is the default when no accessory is stored; the subtitle then stays empty until
        // onResume finds a stored id.
        int accessoryId = prefs.getInt("current_accessory", -1);
        if (accessoryId != -1) {
            int deviceName = ProviderUris.WearableDevices.DeviceResources.getDeviceName(accessoryId);
            subtitle = getString(deviceName);
        }

        View row = MailActions.RowViews.inflateTextPreviewRowWithHint(getActivity(), titleId, subtitle, hintId);
        row.setId(ViewIds.configure_accessories);
        listAdapter.addRow(row, true);
    }

    /**
     * Dismissal errors are printed and swallowed; infoDialog is cleared only when dismiss
     * succeeds, so a throwing dismiss leaves the reference in place.
     */
    private void dismissInfoDialog()
    {
        if (infoDialog != null) {
            try {
                infoDialog.dismiss();
                infoDialog = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private View createCheckboxRow(Context context, int titleId, int hintId)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing the list view as parent with attachToRoot false gives the row matching layout
        // params without adding it to the list; listAdapter adds it later.
        View row = inflater.inflate(LayoutIds.row_accessory_checkbox, getListView(), false);

        TextView title = row.findViewById(ViewIds.txt);
        title.setText(titleId);

        // A hintId of -1 means no hint, and the hint view keeps the visibility given by the
        // layout.
        if (hintId != -1) {
            TextView hint = row.findViewById(ViewIds.txt_hint);
            hint.setText(hintId);
            hint.setVisibility(View.VISIBLE);
        }

        return row;
    }

    private void closeActivity()
    {
        Activity activity = getActivity();
        activity.finish();
    }

    private void toggleAccessory()
    {
        CompoundButton btn = accessoryRow.findViewById(ViewIds.chk);
        // The new state is the inverse of the checkbox, because the checkbox itself is only
        // updated at the end of this method, after the preferences are written.
        boolean showAccessory = ! btn.isChecked();

        // if an in-tray notification service for a Wearable device is active, then
        // automatically show the tray icon.

        if (showAccessory) {
            // check whether the smart-watch is currently active
            int currentAccessory = prefs.getInt("current_accessory", -1);
            // Enabling while current_accessory equals 7 forces show_system_tray_notifications to
            // true; the value is rewritten only when it is currently false, and a missing value
            // counts as true.
            boolean smartWatchActive = currentAccessory == 7;

            if (smartWatchActive) {
                boolean trayState = prefs.getBoolean("show_system_tray_notifications", true);

                if (! trayState) {
                    prefs.edit().putBoolean("show_system_tray_notifications", true).apply();
                }
            }
        }

        prefs.edit().putBoolean("show_accessory", showAccessory).apply();

        // When enabling, the information dialog and the installToqIfNeeded call follow the
        // preference write; disabling writes false and does neither.
        if (showAccessory) {
            MailActions.showInfoDialog(getActivity(), getString(StringResources.information), getString(StringResources.accessory_information));

            MailActions.installToqIfNeeded(Objects.requireNonNull(getActivity()).getApplicationContext());
        }

        btn.setChecked(showAccessory);
    }

    private void openConfigureAccessories()
    {
        Bundle extras = new Bundle();
        // Tells ConfigureAccessoriesActivity, through the extras bundle, to show the current
        // accessory.
        extras.putBoolean("show_current_accessory", true);
        Toaster.openActivity(getActivity(), ConfigureAccessoriesActivity.class, extras);
    }

    /**
     * Handle interactions with Master Switch
     */
    private void onMasterSwitchClicked()
    {
        // The clicked view is this row, so masterSwitchRow has already been created by
        // AccessoryAdapter when this runs.
        CompoundButton btn = masterSwitchRow.findViewById(ViewIds.chk);

        // enabling the master switch goes through an info dialog, disabling is immediate
        if (! btn.isChecked()) {
            showMasterSwitchInfo(getActivity(), getString(StringResources.information), getString(StringResources.master_switch_information));
        }
        else {
            prefs.edit().putBoolean("master_switch", false).apply();
            btn.setChecked(false);
        }
    }

    private void showMasterSwitchInfo(Activity activity, String title, String message)
    {
        // Any dialog still held in infoDialog is dismissed before the new one is built and shown.
        dismissInfoDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // In lite builds a toast is shown and neither the preference nor the checkbox
                // changes, so the switch stays off; the dialog is dismissed in both cases.
                if (AppConstants.IS_LITE) {
                    Toaster.show(getActivity(), getString(StringResources.disabled_lite), Toast.LENGTH_LONG);
                }
                else {
                    prefs.edit().putBoolean("master_switch", true).apply();

                    CompoundButton btn = masterSwitchRow.findViewById(ViewIds.chk);
                    btn.setChecked(true);
                }

                dialog.dismiss();
                infoDialog = null;
            }
        });

        alertDialog.show();
    }

    @Override
    public void onResume()
    {
        boolean showAccessory = prefs.getBoolean("show_accessory", false);
        boolean active = showAccessory;
        // Same activity rule as in populateList: show_accessory must be true and current_accessory
        // must equal 7.
        active = active && prefs.getInt("current_accessory", -1) == 7;

        // accessoryAdapter stays null until populateList has run.
        if (accessoryAdapter != null) {
            accessoryAdapter.setItems(! active, false);
        }

        int currentAccessory = prefs.getInt("current_accessory", -1);

        // Refreshes the configure row's preview text, so a device chosen in
        // ConfigureAccessoriesActivity appears on return; with -1 the text is left unchanged.
        if (currentAccessory != -1) {
            // get device name for current accessory
            int deviceName = ProviderUris.WearableDevices.DeviceResources.getDeviceName(currentAccessory);
            String name = getString(deviceName);

            // update display
            View row = listAdapter.findRow(ViewIds.configure_accessories);
            // The row is found by the id set in addConfigureRow, and its txt_preview view receives
            // the device name.
            TextView hint = row.findViewById(ViewIds.txt_preview);

            hint.setText(name);
        }

        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        long viewId = v.getId();

        if(viewId == ViewIds.accessory) {
            toggleAccessory();
        }
        else if (viewId == ViewIds.master_switch) {
            onMasterSwitchClicked();
        }
        else if (viewId == ViewIds.configure_accessories) {
            openConfigureAccessories();
        }
        else {
            // A row whose id is none of the three handled ids reaches Assert.fail, which throws an
            // AssertionFailedError.
            Assert.fail();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()
                .setTitle(StringResources.old_smartwatches);

        getListView().setSelector(android.R.color.transparent);

        showPanelOnce();
        // showPanelOnce must fill listAdapter before it is attached; forceLayout then marks the
        // list for a new layout pass.
        setListAdapter(listAdapter);
        getListView().forceLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken from the application context and stored in the static prefs field used by every
        // method here.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        listAdapter = new OptionRowAdapter();

        // Required for onOptionsItemSelected to receive the home item, which finishes the
        // activity.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");

        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.list, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch(item.getItemId()) {

            case android.R.id.home:
                closeActivity();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            Log.i(TAG, "settings fragment visible");
        }
    }


    class AccessoryAdapter extends AnimatedListAdapter<Integer>
    {
        AccessoryAdapter(Context context, List<Integer> items)
        {
            super(context, items, 1);
        }

        /**
         * The first call inflates the row and stores it in masterSwitchRow. Later calls reuse that
         * row.
         */
        private View createMasterSwitchRow()
        {
            if (masterSwitchRow != null) {
                return masterSwitchRow;
            }

            int id = StringResources.master_switch;
            int hintId = StringResources.hint_master_switch;
            masterSwitchRow = MailActions.RowViews.inflateToggleRowWithHint(getActivity(), id, hintId);
            masterSwitchRow.setId(ViewIds.master_switch);

            CompoundButton btn = masterSwitchRow.findViewById(ViewIds.chk);
            btn.setChecked(prefs.getBoolean("master_switch", false));

            return masterSwitchRow;
        }

        @NonNull
        @Override
        public View getView(int i, View convertView, @NonNull ViewGroup parent)
        {
            // The convertView passed in is ignored, and the base adapter binds onto the master
            // switch row.
            View row = createMasterSwitchRow();

            super.getView(i, row, parent);

            // Every position returns the same view instance.
            return row;
        }
    }
}
