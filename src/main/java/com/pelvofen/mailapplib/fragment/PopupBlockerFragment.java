/*
 * Shows either installed email clients or SMS apps, picked by the "type" argument, with a toggle
 * on each row. The packages the user toggles on are stored as a string set in the default shared
 * preferences under "popup_blocker_list". onCreate reads the argument and the stored set, and asks
 * for usage access on Lollipop and newer when it is missing. onCreateView shows a loading view.
 * onActivityCreated then starts PackageLoadTask, whose onPostExecute builds the list and swaps the
 * loading view for it. A row click saves the change only when the license check passes; otherwise
 * it opens a purchase dialog.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.backup.ViewIds;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.MailActions;
import app.backup.LicenseChecker;
import app.base.BaseDialogFragment;
import app.logging.Logger;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PopupBlockerFragment extends BaseDialogFragment {
    private static final String LOG_TAG = PopupBlockerFragment.class.getName();

    private SharedPreferences prefs;
    /**
     * A mutable copy of the stored set. It drives each toggle's state and is what gets written
     * back on every change.
     */
    private Set<String> blockedPackages;
    private ListView listView;
    private View contentView;
    private View loadingView;
    /**
     * Non-null while the package load runs. onPostExecute clears it, and onDestroy cancels it if
     * it is still pending.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Joins the app rows with spacer and footer rows. It is created once per fragment instance, so
     * onPostExecute adds to it only once per load.
     */
    private final OptionRowAdapter mergeAdapter = new OptionRowAdapter();
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute.
     */
    private List<ResolveInfo> apps;
    private AppListAdapter adapter;
    /**
     * 0 selects email clients and any other value selects SMS apps. It stays 0 when no arguments
     * are given.
     */
    private int listType;


    /**
     * getView inflates its own row layout, so the layout id passed to super is not the one shown.
     */
    class AppListAdapter extends ArrayAdapter<ResolveInfo> {
        AppListAdapter(Context context, List<ResolveInfo> objects) {
            super(context, LayoutIds.row_icon_text, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and a row is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutIds.row_icon_checkbox, null);
            }
            ResolveInfo app = getItem(position);
            PackageManager pm = convertView.getContext().getPackageManager();
            Context context = convertView.getContext();

            // Falls back to the launcher icon when the item is null, loadIcon throws, or loadIcon
            // returns null.
            Drawable icon = null;
            if (app != null) {
                try {
                    icon = app.activityInfo.loadIcon(pm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (icon == null) {
                try {
                    icon = ContextCompat.getDrawable(PopupBlockerFragment.this.getActivity(), DrawableIds.ic_launcher);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            }
            ((ImageView) convertView.findViewById(ViewIds.img)).setImageDrawable(icon);
            TextView txt = (TextView) convertView.findViewById(ViewIds.txt);
            // Uses the app label if there is one, else the package name. A package literally named
            // "None" shows the prompt string instead. The label stays "" for a null item, and
            // stays null when getAppLabel returns null and the package name is empty.
            String label = "";
            if (app != null) {
                label = MailActions.getAppLabel(getActivity(), app.activityInfo.packageName);
                if (label == null && !TextUtils.isEmpty(app.activityInfo.packageName)) {
                    if (app.activityInfo.packageName.equals("None")) {
                        label = context.getString(StringResources.prompt_me);
                    } else {
                        label = app.activityInfo.packageName;
                    }
                }
            }
            txt.setText(label);

            ToggleButton chk = (ToggleButton) convertView.findViewById(ViewIds.chk);
            if (app != null) {
                // Set on every bind because recycled rows still carry the previous row's toggle
                // state.
                chk.setChecked(blockedPackages != null && blockedPackages.contains(app.activityInfo.packageName));
            } else {
                chk.setChecked(false);
            }

            return convertView;
        }

    }

    private class PackageLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // On failure the list becomes empty, so onPostExecute still builds an adapter and
            // hides the loading view.
            try {
                // listType is set in onCreate before the load task starts in onActivityCreated, so this branch sees the
                // value from the arguments.
                if (listType == 0) {
                    apps =
                            MailActions.getEmailClientList(getActivity().getApplicationContext(),
                                false);
                } else {
                    apps = MailActions.getSmsApps(
                            getActivity().getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG,
                        "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]");
                apps = new ArrayList<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips building the list when the host activity is finishing.
            if (getActivity().isFinishing()) {
                return;
            }

            // The app adapter is added first, so the app rows take merged positions 0 to n-1. The
            // click handler relies on this when it passes the list position straight to
            // adapter.getItem.
            adapter = new AppListAdapter(getActivity(), apps);
            mergeAdapter.addAdapter(adapter);
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);
            mergeAdapter.addView(MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.popup_blocker_footer), false);
            mergeAdapter.addView(MailActions.RowViews.inflateSpaceRowSimple(getActivity()), false);
            PopupBlockerFragment.this.listView.setAdapter(mergeAdapter);
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Cleared so that onDestroy does not try to cancel a task that has finished.
            loadTask = null;
        }
    }


    ///////////////////////////////////////////////
    // BEGIN Class Override
    ///////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts here, after onCreate has read the arguments and after onCreateView has created the views
        // that onPostExecute touches.
        loadTask = new PackageLoadTask();
        loadTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, 0);

        Bundle args = getArguments();
        if (args != null) {
            listType = args.getInt("type", 0);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A null result means nothing has been stored yet, and an empty set is used in its place.
        blockedPackages = prefs.getStringSet("popup_blocker_list", null);
        if (blockedPackages == null) {
            blockedPackages = new HashSet<>();
        } else {
            // The set returned by SharedPreferences must not be modified
            blockedPackages = new HashSet<>(blockedPackages);
        }
        setHasOptionsMenu(true);

        // On API 21 and newer without usage access, this opens the system usage-access settings
        // and shows a toast. The fragment keeps loading either way.
        if (needsUsageAccess()) {
            requestUsageAccess();
            Toaster.showToast(getActivity(), "Need permission to determine foreground app", Toast.LENGTH_LONG);
        }

        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(StringResources.popup_blocker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragment_popup_blocker, container, false);

        listView = (ListView) v.findViewById(android.R.id.list);
        contentView = v.findViewById(ViewIds.lst_lyt);
        // The content stays hidden and the loading view shown until onPostExecute swaps them.
        contentView.setVisibility(View.GONE);
        loadingView = v.findViewById(ViewIds.prb_lyt);
        loadingView.setVisibility(View.VISIBLE);

        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int newPosition, long id) {
                        ToggleButton chk = (ToggleButton) view.findViewById(ViewIds.chk);
                        // The row click, not the toggle itself, changes the state, so the new
                        // value is computed here from the current one.
                        boolean newChecked = !chk.isChecked();
                        LicenseChecker licenser = new LicenseChecker(getActivity().getApplicationContext());
                        // The blocked set and the toggle change only when isFeatureLocked(5)
                        // returns true. Otherwise the toggle keeps its old state and the purchase
                        // dialog opens.
                        if (licenser.isFeatureLocked(5)) {
                            ResolveInfo app = adapter.getItem(newPosition);
                            if (app != null) {
                                String appPackage = app.activityInfo.packageName;
                                if (newChecked) {
                                    addBlockedPackage(appPackage);
                                } else {
                                    removeBlockedPackage(appPackage);
                                }
                            }
                            chk.setChecked(newChecked);
                        } else {
                            licenser.showPurchaseDialog(getActivity(), LicenseChecker.blockerSku);
                        }
                    }
                }
        );

        return v;
    }

    @Override
    public void onDestroy() {
        try {
            // After cancel, AsyncTask does not call onPostExecute, so a destroyed fragment's views
            // are not filled. Passing true may interrupt the background thread.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closePopupBlocker();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void closePopupBlocker() {
        // The home button finishes the whole hosting activity rather than just removing this
        // fragment.
        getActivity().finish();
    }

    ///////////////////////////////////////////////
    // END Class Override
    ///////////////////////////////////////////////

    private void addBlockedPackage(String packageName) {
        blockedPackages.add(packageName);
        // A fresh copy is stored, so the saved set is never the same object that add and remove
        // later change. apply writes asynchronously.
        prefs.edit().putStringSet("popup_blocker_list", new HashSet<>(blockedPackages)).apply();
    }

    @TargetApi(19)
    private boolean hasUsageAccess(Context context) {
        // Only MODE_ALLOWED counts as access. MODE_DEFAULT and any other mode return false.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());

        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    @TargetApi(21)
    private void requestUsageAccess() {
        // Checks again so that settings open only when access is still missing.
        if (!hasUsageAccess(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivity(intent);
        }
    }

    private boolean needsUsageAccess() {
        // Short-circuits below Lollipop, so hasUsageAccess, which uses an API 21 op string, is
        // only reached on API 21 and newer.
        return isLollipopOrNewer() && !hasUsageAccess(getActivity());
    }

    private boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void removeBlockedPackage(String packageName) {
        blockedPackages.remove(packageName);
        // Removing a package that is not in the set still rewrites the whole preference.
        prefs.edit().putStringSet("popup_blocker_list", new HashSet<>(blockedPackages)).apply();
    }

}
