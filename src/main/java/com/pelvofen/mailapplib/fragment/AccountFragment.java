package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.backup.LayoutIds;
import app.backup.LicenseChecker;
import app.backup.MenuIds;
import app.backup.ViewIds;
import app.drawable.StringResources;
import app.navigation.Toaster;
import app.provider.ProviderUris;
import app.ui.dialog.HostTypeDialog;
import app.ui.dialog.HostTypeDialog2;

import com.pelvofen.mailapplib.activity.AccountActivity;

/**
 * The accounts list: every visible account by its description. A tap opens the account in the
 * editor, a long press offers to delete it, and the add entry asks for the account type, then for
 * the host type where the type has two, and opens the editor for the new account.
 */
public class AccountFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, HostTypeDialog.HostTypeListener, HostTypeDialog2.HostTypeListener {

	private static final String logTag = AccountFragment.class.getName();

	private static final int loaderId = AccountFragment.class.hashCode();

	private SimpleCursorAdapter adapter;

	/** The account type picked while its host type is still asked for. */
	private int accountType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new SimpleCursorAdapter(getActivity(), LayoutIds.row_text, null,
				new String[]{"description"}, new int[]{ViewIds.txt}, 0);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			accountType = savedInstanceState.getInt("type");
			FragmentManager fm = getActivity().getSupportFragmentManager();
			HostTypeDialog hostTypeDialog = (HostTypeDialog) fm.findFragmentByTag("host_type");
			if (hostTypeDialog != null) {
				hostTypeDialog.setListener(this);
			}
			HostTypeDialog2 hostTypeDialog2 = (HostTypeDialog2) fm.findFragmentByTag("host_type2");
			if (hostTypeDialog2 != null) {
				hostTypeDialog2.setListener(this);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", accountType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.list, container, false);
		((TextView) rootView.findViewById(android.R.id.empty)).setText(StringResources.no_accounts);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringResources.email_accounts);

		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(position);
				return true;
			}
		});

		LoaderManager.getInstance(getActivity()).initLoader(loaderId, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuIds.fragment_account, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			getActivity().finish();
			return true;
		}
		if (itemId == ViewIds.menu_add) {
			addAccount();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Opens the tapped account in the editor. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);

		Bundle args = new Bundle();
		args.putInt("account_id", cursor.getInt(cursor.getColumnIndex("_id")));
		args.putInt("type", cursor.getInt(cursor.getColumnIndex("type")));
		args.putInt("server_type", cursor.getInt(cursor.getColumnIndex("serverType")));
		Toaster.startActivityWithExtras(getActivity(), AccountActivity.class, args);
	}

	/**
	 * The scan takes only the first account unless the multiple accounts feature is paid, so a
	 * further account is offered for sale instead.
	 */
	private void addAccount() {
		LicenseChecker licenseChecker = new LicenseChecker(getActivity().getApplicationContext());
		if (ProviderUris.AccountQueries.accountCount(getActivity()) > 0 && !licenseChecker.hasFeature(1)) {
			licenseChecker.showPurchaseDialog(getActivity(), LicenseChecker.multipleAccountsSku);
			return;
		}

		final ArrayAdapter<ProviderUris.AccountQueries.AccountTypeInfo> types =
				new ArrayAdapter<ProviderUris.AccountQueries.AccountTypeInfo>(getActivity(), LayoutIds.row_icon_text,
						ProviderUris.AccountQueries.AccountTypes.getAccountTypes()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(LayoutIds.row_icon_text, parent, false);
				ProviderUris.AccountQueries.AccountTypeInfo info = getItem(position);
				((ImageView) row.findViewById(ViewIds.img_icon)).setImageResource(info.iconRes);
				((TextView) row.findViewById(ViewIds.txt)).setText(info.label);
				return row;
			}
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(StringResources.add_account)
				.setAdapter(types, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						chooseHostType(types.getItem(which).type);
					}
				})
				.show();
	}

	/** Exchange may be reached by EWS or IMAP, Hotmail and other hosts by IMAP or POP3. */
	private void chooseHostType(int type) {
		accountType = type;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (type == 0) {
			HostTypeDialog.newInstance(this).show(fm, "host_type");
		} else if (type == 5 || type == 7) {
			HostTypeDialog2.newInstance(this).show(fm, "host_type2");
		} else {
			openNewAccount(type, ProviderUris.AccountQueries.ServerPresets.getProtocol(type));
		}
	}

	@Override
	public void onHostTypeSelected(DialogFragment dialog, int type) {
		dialog.dismiss();
		openNewAccount(accountType, type);
	}

	@Override
	public void onTypeSelected(DialogFragment dialog, int type) {
		dialog.dismiss();
		openNewAccount(accountType, type);
	}

	@Override
	public void onCancel(DialogFragment dialog) {
		dialog.dismiss();
	}

	private void openNewAccount(int type, int serverType) {
		Bundle args = new Bundle();
		args.putInt("account_id", -1);
		args.putInt("type", type);
		args.putInt("server_type", serverType);
		Toaster.startActivityWithExtras(getActivity(), AccountActivity.class, args);
	}

	private void confirmDelete(int position) {
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		final String accountId = cursor.getString(cursor.getColumnIndex("_id"));

		new AlertDialog.Builder(getActivity())
				.setTitle(cursor.getString(cursor.getColumnIndex("description")))
				.setPositiveButton(StringResources.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAccount(accountId);
					}
				})
				.setNegativeButton(StringResources.cancel, null)
				.show();
	}

	/** Removes the account with its folders, its message state and its EWS state. */
	private void deleteAccount(String accountId) {
		Context context = getActivity();
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(ProviderUris.folderUri, "account_id=?", new String[]{accountId});
		ProviderUris.MessageStateCleaner.clearMessageState(context, accountId);
		ProviderUris.EwsStateCleaner.clearEwsState(context, accountId);
		if (resolver.delete(ProviderUris.accountUri, "_id=?", new String[]{accountId}) != 1) {
			Log.e(logTag, "delete failed: " + accountId);
			return;
		}
		Toaster.showToast(context, getString(StringResources.deleted), Toast.LENGTH_SHORT);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(logTag, "onCreateLoader: Loading");
		return new CursorLoader(getActivity(), ProviderUris.accountUri,
				new String[]{"_id", "description", "type", "serverType"}, "hidden=0", null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
