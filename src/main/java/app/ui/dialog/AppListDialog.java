/*
 * Lists installed apps in a dialog, email clients when the "type" argument is 0 or absent and SMS
 * apps otherwise, and hands the tapped app's package name, or a cancel, to an AppListListener.
 * onCreate reads the type, and onCreateView builds the views in a loading state. onActivityCreated
 * then starts AppLoadTask, which queries in the background and afterwards, on the main thread,
 * builds the adapter and swaps the progress view for the list. onDestroy cancels a task that is
 * still pending, and the listener is held only in a field set by newInstance or setListener.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MipmapIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppListDialog extends BaseDialogFragment {

	private static final String TAG = AppListDialog.class.getName();

	// View
	private ListView listView;
	/**
	 * Shown while the app query runs; onPostExecute hides it and shows listContainer, which starts
	 * hidden.
	 */
	private View progressView;
	private View listContainer;

	// Task
	private AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Built only in onPostExecute; the item click handler reads it without a check, which holds
	 * because the list has no rows before the adapter is set.
	 */
	private AppAdapter adapter;

	// Data
	private List<ResolveInfo> apps;
	/**
	 * 0 selects email clients and any other value selects SMS apps; it stays 0 when no arguments
	 * are supplied.
	 */
	private int type;

	// Listener
	private AppListListener listener;

	// ******************************************************************
	// Static
	// ******************************************************************

	public static AppListDialog newInstance(
			AppListListener listener) {
		// The listener is kept in a field, not in the arguments, so a fragment the system
		// recreates has none until setListener is called again.
		AppListDialog d = new AppListDialog();
		d.listener = listener;
		return d;
	}

	// ******************************************************************
	// Lifecycle
	// ******************************************************************


	public void setListener(AppListListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Create task for query
		loadTask = new AppLoadTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with theme 0 keeps the normal framed dialog with its title bar, which the
		// setTitle call in onCreateView needs.
		setStyle(0, 0);
		Bundle args = getArguments();
		if (args != null) {
			type = args.getInt("type", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout
		View v = inflater.inflate(LayoutIds.dialog_list, container, false);

		// Set title
		getDialog().setTitle(
				StringResources.dialog_client_title);

		// Inflate elements
		listView = v.findViewById(ViewIds.lst);

		// Views
		listContainer = v.findViewById(ViewIds.lst_lyt);
		listContainer.setVisibility(View.GONE);
		progressView = v.findViewById(ViewIds.prb_lyt);
		progressView.setVisibility(View.VISIBLE);

		// Set listeners
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem may give null, in which case the tap is ignored.
				ResolveInfo info = adapter.getItem(position);
				if (info == null) {
					return;
				}
				String packageName = info.activityInfo.packageName;
				listener.onAppSelected(AppListDialog.this,
						packageName);
			}
		});

		// Cancel
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel falls back to dismissing the dialog itself; any
				// exception from dismiss is printed and swallowed.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				listener.onCancel(AppListDialog.this);
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		try {
			// cancel(true) may interrupt the background query, and a cancelled AsyncTask skips
			// onPostExecute, so the destroyed views are never touched. After a normal finish
			// loadTask is already null and this is skipped.
			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
				loadTask = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	// ******************************************************************
	// AsyncTask
	// ******************************************************************

	private class AppLoadTask
			extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if (type == 0) {
					// requireNonNull throws when the fragment is detached, and that exception is
					// caught below like a query failure.
					apps = MailActions.getEmailClients(
							Objects.requireNonNull(getActivity())
									.getApplicationContext());
				} else {
					apps = MailActions.getSmsApps(
							Objects.requireNonNull(getActivity())
									.getApplicationContext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.error(TAG,
						"Android platform defect: Package manager " +
								"cannot retrieve installed apps. Too many apps? " +
								"[Note: Fixed in Android 5.1]");
				// Any failure leaves an empty list, so onPostExecute still builds an adapter and
				// the dialog shows no rows instead of staying on the progress view.
				apps = new ArrayList<>();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter = new AppAdapter(getActivity(), apps);
			listView.setAdapter(adapter);

			listContainer.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
			// Clearing the reference tells onDestroy there is nothing left to cancel.
			loadTask = null;
		}
	}

	// ******************************************************************
	// Inner Classes
	// ******************************************************************


	class AppAdapter extends ArrayAdapter<ResolveInfo> {
		AppAdapter(Context cxt, List<ResolveInfo> apps) {
			// row_icon_text is passed to the base class, but getView inflates its own rows.
			super(cxt, LayoutIds.row_icon_text, apps);
		}

		@Override
		public View getView(int position,
				View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						Objects.requireNonNull(
								getContext().getSystemService
										(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(LayoutIds.row_icon_text, null);
			}
			ResolveInfo info = getItem(position);
			PackageManager pm = convertView.getContext().getPackageManager();
			Context context = convertView.getContext();

			// Icon, falling back to the launcher icon
			Drawable icon = null;
			if (info != null) {
				try {
					// A loadIcon failure is printed and leaves icon null, so the launcher icon
					// below is used.
					icon = info.activityInfo.loadIcon(pm);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (icon == null) {
				try {
					icon = androidx.core.content.ContextCompat.getDrawable(getActivity(), MipmapIds.ic_launcher);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			ImageView img = convertView.findViewById(ViewIds.img_icon);
			img.setImageDrawable(icon);

			TextView tv = convertView.findViewById(ViewIds.txt);
			String packageName = info != null ?
					info.activityInfo.packageName : "";
			// When no label is found, a package named "None" shows the prompt_me string, any other
			// non-empty package name is shown as is, and an empty one leaves the label null.
			String label = MailActions.getAppLabel(getActivity(), packageName);
			if (info != null && label == null) {
				if (!TextUtils.isEmpty(info.activityInfo.packageName)) {
					if (info.activityInfo.packageName.equals("None")) {
						label = context.getString(StringResources.prompt_me);
					} else {
						label = info.activityInfo.packageName;
					}
				}
			}
			tv.setText(label);

			return convertView;
		}


	} // AppAdapter

	public interface AppListListener {
		void onCancel(androidx.fragment.app.DialogFragment dialog);

		void onAppSelected(androidx.fragment.app.DialogFragment dialog, String packageName);
	}

} // AppListDialog
