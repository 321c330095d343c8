/*
 * Edits one mail account in a list of option rows and writes it to the account and folder content
 * providers. onCreate fills the AccountSettings model from the arguments, from the database, or
 * from saved state, and for a new account it inserts a hidden placeholder record.
 * onActivityCreated builds the rows from that model, and the folder loader fills the scan-folder
 * section through onLoadFinished. Row clicks open dialogs whose listener classes update the model,
 * set its dirty flag and refresh the row preview. Connection checks run in AsyncTasks; without a
 * password, a token is fetched first and pendingAction decides what runs next. saveAccount
 * validates, writes the record and the folder scan states, then finishes the activity; a record
 * still hidden when the fragment is destroyed is deleted.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import lib.mail.core.AppConfig;
import app.backup.BackupTransfer;
import app.backup.FeatureFlags;
import app.backup.NotificationUtils;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import c.e.a.adapters.AnimatedListAdapter;
import app.ui.dialog.AppListDialog;
import app.ui.dialog.CheckIntervalDialog;
import app.ui.dialog.FolderPickerDialog;
import app.ui.dialog.IconPickerDialog;
import app.ui.dialog.TextEditDialog;
import app.mail.exchange.AlertSettings;
import app.logging.Logger;
import app.provider.ProviderUris;
import lib.crypto.StringCrypto;
import app.navigation.Toaster;
import app.widget.list.merge.OptionRowAdapter;

import com.pelvofen.mailapplib.activity.GMailHelpActivity;
import com.pelvofen.mailapplib.activity.WebActivity;
import com.pelvofen.mailapplib.mail.MailHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own loader callback for the folder cursor. Its list adapter is an OptionRowAdapter
 * that mixes single row views with nested adapters: the password, secondary client and folder
 * adapters.
 */
public class AccountEditFragment
  extends ListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  private static final String logTag = AccountEditFragment.class.getName();
  
  /**
   * The folder loader id is the hash code of AccountFragment's class object. onCreateLoader
   * answers only this id and returns null for any other.
   */
  private static final int accountLoaderId = AccountFragment.class.hashCode();
  
  /**
   * Set by saveAccount. The next folder load that picks the archive or spam folder by name writes
   * the record once more and then clears the flag.
   */
  private boolean needsFolderRefresh = false;
  
  /**
   * Set when the user agrees to save without a check, or when any connection check succeeds. For a
   * new, still hidden account, isReadyToSave passes only while this is true.
   */
  private boolean acceptUnverified = false;
  
  /**
   * The one DialogFragment on screen. Every show method dismisses the previous dialog first, the
   * listeners null the field when they close, and restoreOpenDialogs points it at a recreated
   * dialog.
   */
  private DialogFragment activeDialog;
  
  /**
   * All values being edited. onCreate may replace the whole object with the restored one, so inner
   * classes always reach it through this field rather than keeping their own reference.
   */
  private AccountSettings model = new AccountSettings();
  
  /**
   * Holds every row in display order. findRow looks rows up by the view ids the add methods set,
   * so those ids must stay unique per row.
   */
  private OptionRowAdapter rowAdapter;
  
  /**
   * Cursor adapter for the scan-folder checkboxes. It receives the loader's cursor in
   * onLoadFinished and is nested into rowAdapter by addScanFoldersRow.
   */
  private FolderListAdapter folderAdapter;
  
  /**
   * Plain AlertDialog currently shown. It is tracked apart from activeDialog, and dismissDialogs
   * closes both.
   */
  private AlertDialog alertDialog;
  
  /**
   * Shared by fetchGoogleToken and ImapCheckTask, and dismissed by AuthTokenCallback and
   * ImapCheckTask.onPostExecute. EwsCheckTask and SmtpCheckTask keep their own progress dialogs
   * instead.
   */
  private ProgressDialog progressDialog;
  
  /**
   * The check task that is running, kept so onDestroy can cancel it.
   */
  private AsyncTask<String, Void, Void> connectionTask;
  
  /**
   * Static, but reassigned from the application context in every onCreate. It is read only by
   * addIconRow, for the fallback icon.
   */
  private static SharedPreferences preferences;
  
  /**
   * Tells AuthTokenCallback what to run once a token arrives. Every path that calls
   * fetchGoogleToken sets it just before the call.
   */
  private PendingAction pendingAction;
  
  /**
   * Cached by onPrepareOptionsMenu so that CheckIntervalListener can refresh its check mark. It
   * stays null until the menu has been prepared.
   */
  private MenuItem wakelockItem;
  
  /**
   * Created only when the secondary-client feature flag is on. ClientPackageListener checks it for
   * null before using it.
   */
  private SecondaryClientAdapter secondaryClientAdapter;
  
  /**
   * Created only for account type 1, where the password row sits behind the use-password toggle.
   */
  private PasswordAdapter passwordAdapter;
  
  /**
   * The latest view built by buildSecondaryClientView. SecondaryClientListener writes the new
   * label into it.
   */
  private View secondaryClientView;
  
  /**
   * Set by addIconRow, and read by IconPickListener to swap the image.
   */
  private View iconRow;
  
  /**
   * The latest view built by buildPasswordView. PasswordListener writes the masked password into
   * it.
   */
  private View passwordView;
  
  /**
   * One listener instance per dialog, kept in fields so that restoreOpenDialogs can attach the
   * same objects to dialogs the fragment manager recreates.
   */
  private final DescriptionListener descriptionListener = new DescriptionListener();
  
  private final DomainListener domainListener = new DomainListener();
  
  private final EmailListener emailListener = new EmailListener();
  
  private final HostListener hostListener = new HostListener();
  
  private final SmtpHostListener smtpHostListener = new SmtpHostListener();
  
  private final SmtpPortListener smtpPortListener = new SmtpPortListener();
  
  private final UserNameListener userNameListener = new UserNameListener();
  
  private final PasswordListener passwordListener = new PasswordListener();
  
  private final CheckIntervalListener checkIntervalListener = new CheckIntervalListener();
  
  private final ServiceUrlListener serviceUrlListener = new ServiceUrlListener();
  
  private final ClientPackageListener clientListener = new ClientPackageListener();
  
  private final SecondaryClientListener secondaryClientListener = new SecondaryClientListener();
  
  private final IdleFolderListener idleFolderListener = new IdleFolderListener();
  
  private final ArchiveFolderListener archiveFolderListener = new ArchiveFolderListener();
  
  private final SpamFolderListener spamFolderListener = new SpamFolderListener();
  
  private final IconPickListener iconListener = new IconPickListener();
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Saves the whole model under "model", including the dirty flag and the folder scan states.
   * onCreate restores it from there instead of reading the database again.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    saveModelToBundle(outState);
  }
  
  /**
   * Dispatches on the view id each row received when it was built. All folder rows share
   * ViewIds.folder and are told apart by their position tag. Any other id fails an assertion, so
   * every new clickable row needs a branch here.
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    if (v.getId() == ViewIds.description)
    {
      showDescriptionDialog();
    }
    else if (v.getId() == ViewIds.domain)
    {
      showDomainDialog();
    }
    else if (v.getId() == ViewIds.email_address)
    {
      showEmailDialog();
    }
    else if (v.getId() == ViewIds.host)
    {
      showHostDialog();
    }
    else if (v.getId() == ViewIds.smtp_host)
    {
      showSmtpHostDialog();
    }
    else if (v.getId() == ViewIds.smtp_port)
    {
      showSmtpPortDialog();
    }
    else if (v.getId() == ViewIds.user_name)
    {
      showUserNameDialog();
    }
    else if (v.getId() == ViewIds.has_password)
    {
      // The use-password row toggles its own checkbox in the handler rather than opening a dialog.
      onHasPasswordToggled();
    }
    else if (v.getId() == ViewIds.password)
    {
      showPasswordDialog();
    }
    else if (v.getId() == ViewIds.use_tls)
    {
      onUseTlsToggled();
    }
    else if (v.getId() == ViewIds.check_interval)
    {
      showCheckIntervalDialog();
    }
    else if (v.getId() == ViewIds.doze_check_interval)
    {
      // The doze row only shows an explanation; it changes nothing in the model.
      showDozeIntervalWarning();
    }
    else if (v.getId() == ViewIds.service_url)
    {
      showServiceUrlDialog();
    }
    else if (v.getId() == ViewIds.client_package_name)
    {
      onClientClicked();
    }
    else if (v.getId() == ViewIds.secondary_client_package_name)
    {
      onSecondaryClientClicked();
    }
    else if (v.getId() == ViewIds.check_connection)
    {
      // false: the check does not save afterwards. Only the verify button of the
      // unverified-account dialog asks for a save.
      runConnectionCheck(false);
    }
    else if (v.getId() == ViewIds.check_smtp_connection)
    {
      checkSmtpConnection();
    }
    else if (v.getId() == ViewIds.idle_folder)
    {
      onIdleFolderClicked();
    }
    else if (v.getId() == ViewIds.archive_folder)
    {
      onArchiveFolderClicked();
    }
    else if (v.getId() == ViewIds.spam_folder)
    {
      onSpamFolderClicked();
    }
    else if (v.getId() == ViewIds.folder)
    {
      // The row view is passed along so the handler can read its checkbox and its cursor-position
      // tag.
      onFolderScanToggled(v);
    }
    else if (v.getId() == ViewIds.icon)
    {
      onIconClicked();
    }
    else if (v.getId() == ViewIds.gmail_tabs)
    {
      showGmailTabsHelp();
    }
    else
    {
      Assert.fail();
    }
  }
  
  /**
   * Receives this account's folders. It swaps the cursor into folderAdapter, seeds the scan-state
   * map when it is empty, and fills the idle, archive and spam previews. For type 1 with no
   * archive or spam id set, it picks folders by name instead.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    Log.i(logTag, "onLoadFinished(): Finishing");
    
    this.folderAdapter.swapCursor(cursor);
    
    // An empty JSONObject means no state was restored or toggled yet. A non-empty map came from
    // the bundle or from earlier toggles and must not be overwritten by the database values.
    if (this.model.folderScanState.length() <= 0)
    {
      this.folderAdapter.loadScannedStates();
    }
    
    if (cursor != null)
    {
      View idleRow = this.rowAdapter.findRow(ViewIds.idle_folder);
      // hasPrimaryFolder leaves the cursor on the matching row, so the name read next belongs to
      // that folder.
      if ((idleRow != null) && 
        (hasPrimaryFolder(cursor, this.model.primaryFolderId)))
      {
        TextView txt = (TextView)idleRow.findViewById(ViewIds.txt_preview);
        txt.setText(cursor.getString(cursor.getColumnIndex("name")));
      }
      
      View archiveRow = this.rowAdapter.findRow(ViewIds.archive_folder);
      if (FeatureFlags.archiveFolderEnabled) {
        // -1 in a folder id field means no folder has been chosen yet.
        if (this.model.archiveFolderId != -1)
        {
          // The same positioning rule applies: hasArchiveFolder stops on the match, and its name
          // is read from that row.
          if ((archiveRow != null) && (hasArchiveFolder(cursor, this.model.archiveFolderId)))
          {
            TextView txt = (TextView)archiveRow.findViewById(ViewIds.txt_preview);
            // Only the text after the last slash is shown. For example, "Parent/Archive" is shown
            // as "Archive".
            txt.setText(baseFolderName(cursor.getString(cursor.getColumnIndex("name"))));
          }
        }
        else if (this.model.accountType == 1)
        {
          // No archive folder is set yet, so the last folder whose name contains "all mail" is
          // adopted and shown.
          highlightAllMailFolder(cursor);
          
          // Only saveAccount sets this flag. An automatic pick made after a save is written to the
          // record once; before a save it stays in the model until the user saves.
          if (this.needsFolderRefresh)
          {
            updateAccountRecord();
            this.needsFolderRefresh = false;
          }
        }
      }
    }
    
    // This block sits outside the cursor null test above; its preview branch tests the cursor
    // itself.
    if (FeatureFlags.spamFolderEnabled)
    {
      View spamFolderRow = this.rowAdapter.findRow(ViewIds.spam_folder);
      
      if (this.model.spamFolderId != -1)
      {
        if ((spamFolderRow != null) && (cursor != null) && (hasSpamFolder(cursor, this.model.spamFolderId)))
        {
          TextView txt = (TextView)spamFolderRow.findViewById(ViewIds.txt_preview);
          txt.setText(baseFolderName(cursor.getString(cursor.getColumnIndex("name"))));
        }
      }
      else if (this.model.accountType == 1)
      {
        // No spam folder is set, so any folder whose name contains "spam" is taken, and the last
        // such folder wins.
        highlightSpamFolder(cursor);
        
        if (this.needsFolderRefresh)
        {
          updateAccountRecord();
          this.needsFolderRefresh = false;
        }
      }
    }
  }
  
  /**
   * Runs after onCreate has filled the model, so the title and rows show the loaded, default or
   * restored values. The title is the type label followed by the account-setup string; a negative
   * label resource leaves the title as it was.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    ActionBar actionBar = ((AppCompatActivity)Objects.requireNonNull(getActivity())).getSupportActionBar();
    int labelRes = ProviderUris.AccountQueries.AccountTypeLabels
      .accountTypeLabel(this.model.accountType);
    if (labelRes >= 0)
    {
      String label = getString(labelRes);
      if ((label != null) && (actionBar != null)) {
        actionBar.setTitle(label + " " + getString(StringResources.account_setup));
      } else if (actionBar != null) {
        actionBar.setTitle(getString(StringResources.account_setup));
      }
    }
    // A transparent selector means a tapped row shows no pressed highlight.
    getListView().setSelector(android.R.color.transparent);
    
    // Adds every row to rowAdapter. Through addScanFoldersRow this also starts the folder loader,
    // whose cursor arrives in onLoadFinished.
    addAccountRows();
    
    setListAdapter(this.rowAdapter);
  }
  
  /**
   * Builds the folder query for model.accountId, asking for id, name and scan state. onCreate sets
   * that id before any rows or loaders exist: from the arguments, or from the record it inserts.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    Log.i(logTag, "onCreateLoader: Loading");
    if (id == accountLoaderId)
    {
      Context context = Objects.requireNonNull(getActivity());
      
      // Only these three columns are projected. Any code that reads another column from the loader
      // cursor would fail.
      return new CursorLoader(context, ProviderUris.folderUri, new String[] { "_id", "name", "scanned" }, "account_id=?", new String[] { Integer.toString(this.model.accountId) }, null);
    }
    
    return null;
  }
  
  /**
   * The order matters. Open dialogs are reattached first, the arguments then supply the id and the
   * types, the model is loaded, defaulted or restored, and only then are the adapters created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    if (savedInstanceState != null)
    {
      // Only a recreated fragment can have dialogs left over from before.
      restoreOpenDialogs();
    }
    
    preferences = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
    
    String emailAddr = "";
    Bundle args = getArguments();
    if (args != null)
    {
      // -1 marks a new account that has no record yet.
      this.model.accountId = args.getInt("account_id", -1);
      // Bundle.getInt returns 0 when a key is missing, so a missing type or server type reads as
      // 0.
      this.model.accountType = args.getInt("type");
      this.model.serverType = args.getInt("server_type");
      
      if (args.containsKey("email_address"))
      {
        emailAddr = args.getString("email_address");
      }
    }
    else
    {
      Log.e(logTag, "no arguments passed");
    }
    
    if (savedInstanceState == null)
    {
      if (this.model.accountId != -1)
      {
        // An existing account is read from its row, with the credential fields decrypted.
        loadAccountFromDatabase();
      }
      else
      {
        // ServerPresets are keyed on the account and server type, so those two values must come
        // from the arguments before this call.
        initNewAccountDefaults();
        
        // Set after initNewAccountDefaults, which sets hidden to false, so the placeholder row is
        // inserted hidden. saveAccount clears the flag, and onDestroy deletes the record while the
        // flag is still set.
        this.model.hidden = true;
        
        // insertAccountRecord already retries once after 100 ms internally. A false result
        // triggers a second full call, which allows up to four insert attempts in all.
        boolean inserted = insertAccountRecord();
        if (!inserted)
        {
          insertAccountRecord();
        }
        
        // Called after the insert, so the address and the username taken from it are not in the
        // placeholder row. They reach the database on the next write.
        applyEmailAddress(emailAddr);
        
        // A new account starts dirty, so leaving it brings up the save prompt.
        this.model.dirty = true;
      }
    }
    else
    {
      // The restored model replaces the one filled from the arguments above, so its id and types
      // take precedence.
      this.model = ((AccountSettings)savedInstanceState.getParcelable("model"));
    }
    
    this.rowAdapter = new OptionRowAdapter();
    this.folderAdapter = new FolderListAdapter(getActivity());
    
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    
    inflater.inflate(MenuIds.fragment_account_edit, menu);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i(logTag, "onCreateView()");
    return inflater.inflate(LayoutIds.list, container, false); }
  
  /**
   * Drops the cursor so the adapter no longer reads a cursor the loader is about to close.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) { Log.i(logTag, "onLoadFinished(): reset");
    if (this.folderAdapter != null) {
      this.folderAdapter.swapCursor(null);
    }
  }
  
  /**
   * Tears down in order: cancel any running check, delete the placeholder if the account was never
   * saved, close dialogs, then call super.
   */
  @Override
  public void onDestroy()
  {
    if ((this.connectionTask != null) && 
      (!this.connectionTask.isCancelled())) {
      try {
        // cancel(true) may interrupt the background thread. A failure here is only printed.
        this.connectionTask.cancel(true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    // an account that was never saved is still hidden and gets removed again
    if (this.model.hidden)
    {
      deleteAccountRecord();
    }
    
    // Closes both the alert dialog and the fragment dialog; each dismiss is guarded on its own.
    dismissDialogs();
    
    super.onDestroy();
  }
  
  /**
   * This is not a Fragment callback. It runs only where other code calls it, and then behaves like
   * the toolbar's home button.
   */
  public void onBackPressed()
  {
    handleBackNavigation();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      handleBackNavigation();
      return true;
    }
    // With password mode on, the save runs at once. Otherwise a token is fetched first, and
    // AuthTokenCallback calls saveAccount through pendingAction SAVE.
    if (id == ViewIds.menu_save) {
      if (this.model.usePassword) {
        saveAccount();
      } else {
        this.pendingAction = PendingAction.SAVE;
        fetchGoogleToken(getActivity().getApplicationContext());
      }
      return true;
    }
    // The remaining menu items flip their own check mark and mirror it into the model as 1 or 0.
    if (id == ViewIds.menu_accept_all_certificates2) {
      toggleAcceptAllCerts(item);
      return true;
    }
    if (id == ViewIds.menu_disable_auth_plain) {
      toggleDisableAuthPlain(item);
      return true;
    }
    if (id == ViewIds.menu_disable_auth_ntlm) {
      toggleDisableAuthNtlm(item);
      return true;
    }
    if (id == ViewIds.menu_wakelock) {
      toggleWakelock(item);
      return true;
    }
    // Clearing state works on stored message or EWS state; the account settings are left alone.
    if (id == ViewIds.menu_clear_state) {
      clearAccountState();
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Syncs the checkable items with the model before each display, since the model may have been
   * restored or loaded after the menu was created.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    MenuItem certsItem = menu.findItem(ViewIds.menu_accept_all_certificates2);
    if (this.model.acceptAllCerts == 1)
    {
      certsItem.setChecked(true);
    }
    else
    {
      certsItem.setChecked(false);
    }
    
    MenuItem badReplyItem = menu.findItem(ViewIds.menu_disable_auth_plain);
    if (this.model.disableAuthPlain == 1)
    {
      badReplyItem.setChecked(true);
    }
    else
    {
      badReplyItem.setChecked(false);
    }
    
    MenuItem ntdomainItem = menu.findItem(ViewIds.menu_disable_auth_ntlm);
    if (this.model.disableAuthNtlm == 1)
    {
      ntdomainItem.setChecked(true);
    }
    else
    {
      ntdomainItem.setChecked(false);
    }
    
    // Cached so that CheckIntervalListener can update the wakelock check mark when the interval
    // changes.
    this.wakelockItem = menu.findItem(ViewIds.menu_wakelock);
    refreshWakelockCheck();
  }
  
  /**
   * Server type 3 clears EWS state, and every other server type clears message state; both are
   * keyed by the account id as a string. The toast follows the call without checking its result.
   */
  private void clearAccountState()
  {
    if (this.model.serverType == 3)
    {
      Logger.info(logTag, "user initiated clear EWS account state");
      clearEwsAccountState();
    }
    else
    {
      Logger.info(logTag, "user initiated clear account state");
      clearImapAccountState();
    }
    Toaster.showToast(getActivity(), getString(StringResources.cleared), Toast.LENGTH_SHORT);
  }
  
  /**
   * The call order here is the on-screen order of the main group. Methods whose row does not apply
   * to the current type return without adding anything.
   */
  private void addAllRows()
  {
    addDescriptionRow();
    addHostRow();
    addDomainRow();
    addEmailRow();
    addUserNameRow();
    addPasswordRow();
    addUseTlsRow();
    addServiceUrlRow();
    addClientPackageRow();
    
    // Below API 23 the single interval row sits in this group. From API 23 on, addAccountRows adds
    // a separate interval section with the doze row instead.
    if (Build.VERSION.SDK_INT < 23) {
      addDefaultCheckIntervalRow();
    }
    addCheckConnectionRow();
    
    // A footer with the setup text follows the connection-check row.
    View footerRow = MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.account_setup_footer);
    this.rowAdapter.addView(footerRow);
    
    addSupportLink();
    
    View spaceRow = MailActions.RowViews.inflateSpaceRowSimple(getActivity());
    this.rowAdapter.addView(spaceRow);
  }
  
  /**
   * Every text row is built the same way: inflate a preview row showing the current model value,
   * give it the view id that onListItemClick and findRow use, and add it.
   */
  private void addDescriptionRow()
  {
    Context context = Objects.requireNonNull(getActivity());
    View row = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.description, this.model.description, StringResources.hint_description);
    
    row.setId(ViewIds.description);
    this.rowAdapter.addRow(row, true);
  }
  
  /**
   * Only account type 0 gets a domain row.
   */
  private void addDomainRow()
  {
    int accountType = this.model.accountType;
    if (accountType != 0) {
      return;
    }
    
    Context context = Objects.requireNonNull(getActivity());
    View domainRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.domain, this.model.domain, StringResources.hint_domain);
    
    domainRow.setId(ViewIds.domain);
    this.rowAdapter.addRow(domainRow, true);
  }
  
  /**
   * The email row joins the main group only for server type 3. Every other server type gets it in
   * the send section through addEmailRowNonEws, so exactly one row with this id exists.
   */
  private void addEmailRow()
  {
    if (this.model.serverType == 3)
    {
      Context context = Objects.requireNonNull(getActivity());
      View emailRow = 
        MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.email_address, this.model.emailAddress, StringResources.hint_email_address);
      
      emailRow.setId(ViewIds.email_address);
      this.rowAdapter.addRow(emailRow, true);
    }
  }
  
  /**
   * The send-section variant of the email row. Its condition is the opposite of addEmailRow's, and
   * it uses the same view id.
   */
  private void addEmailRowNonEws()
  {
    if (this.model.serverType != 3)
    {
      Context context = Objects.requireNonNull(getActivity());
      View emailRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.email_address, this.model.emailAddress, StringResources.hint_email_address);
      
      emailRow.setId(ViewIds.email_address);
      this.rowAdapter.addRow(emailRow, true);
    }
  }
  
  /**
   * ServerPresets gives -1 for type pairs that have no host row.
   */
  private void addHostRow()
  {
    int host_label = ProviderUris.AccountQueries.ServerPresets
      .getHostLabel(this.model.accountType, this.model.serverType);
    
    if (host_label == -1) {
      return;
    }
    
    Context context = Objects.requireNonNull(getActivity());
    View hostRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), host_label, this.model.host, StringResources.hint_host);
    
    hostRow.setId(ViewIds.host);
    this.rowAdapter.addRow(hostRow, true);
  }
  
  /**
   * Only server type 1 gets the idle-folder row. Its preview starts empty and is filled by
   * onLoadFinished once the primary folder appears in the cursor.
   */
  private void addIdleFolderRow()
  {
    if (this.model.serverType == 1)
    {
      View idleFolderRow = 
        MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.idle_folder, "", StringResources.hint_idle_folder);
      
      idleFolderRow.setId(ViewIds.idle_folder);
      this.rowAdapter.addRow(idleFolderRow, true);
    }
  }
  
  /**
   * Same pattern as the idle row. It also requires the archive feature flag, which addAccountRows
   * checks.
   */
  private void addArchiveFolderRow()
  {
    if (this.model.serverType == 1)
    {
      View archiveFolderRow = 
        MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.archive_folder, "", StringResources.hint_archive_folder);
      
      archiveFolderRow.setId(ViewIds.archive_folder);
      this.rowAdapter.addRow(archiveFolderRow, true);
    }
  }
  
  /**
   * Same pattern as the idle row. It also requires the spam feature flag, which addAccountRows
   * checks.
   */
  private void addSpamFolderRow()
  {
    if (this.model.serverType == 1)
    {
      View spamFolderRow = 
        MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.spam_folder, "", StringResources.hint_spam_folder);
      
      spamFolderRow.setId(ViewIds.spam_folder);
      this.rowAdapter.addRow(spamFolderRow, true);
    }
  }
  
  /**
   * Added only when ServerPresets.usesSsl is true for the type pair. It adds a header, nests
   * folderAdapter, and starts the loader. initLoader reuses an existing loader with the same id,
   * for example after the fragment is recreated.
   */
  private void addScanFoldersRow()
  {
    int accountType = this.model.accountType;
    
    int serverType = this.model.serverType;
    
    boolean useSsl = ProviderUris.AccountQueries.ServerPresets
      .usesSsl(accountType, serverType);
    
    if (!useSsl) {
      return;
    }
    
    View headerRow = MailActions.RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.scan_folders);
    this.rowAdapter.addView(headerRow);
    
    this.rowAdapter.addAdapter(this.folderAdapter);
    
    getActivity().getSupportLoaderManager().initLoader(accountLoaderId, null, this);
  }
  
  private void addUserNameRow()
  {
    Context context = Objects.requireNonNull(getActivity());
    View row = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.user_name, this.model.userName, StringResources.hint_user_name);
    
    row.setId(ViewIds.user_name);
    this.rowAdapter.addRow(row, true);
  }
  
  /**
   * Type 1 gets a use-password toggle followed by a nested PasswordAdapter, whose items follow
   * usePassword and are reset by onHasPasswordToggled. Every other type gets the password row
   * directly.
   */
  private void addPasswordRow()
  {
    if (this.model.accountType == 1)
    {
      Context context = Objects.requireNonNull(getActivity());
      View passwordRow = MailActions.RowViews.inflateToggleRowInGroup(context, getListView(), StringResources.use_password, StringResources.hint_use_password);
      
      passwordRow.setId(ViewIds.has_password);
      CompoundButton chk = (CompoundButton)passwordRow.findViewById(ViewIds.chk);
      chk.setChecked(this.model.usePassword);
      this.rowAdapter.addRow(passwordRow, true);
      
      List<Integer> passwordData = new ArrayList<>();
      this.passwordAdapter = new PasswordAdapter(getActivity(), passwordData);
      
      this.rowAdapter.addAdapter(this.passwordAdapter);
      // false here and true in onHasPasswordToggled; the second argument is passed straight to
      // AnimatedListAdapter.setItems.
      this.passwordAdapter.setItems(this.model.usePassword, false);
    }
    else
    {
      View passwordRow = buildPasswordView();
      this.rowAdapter.addRow(passwordRow, true);
    }
  }
  
  /**
   * Added only when ServerPresets.hasLabel is true for the type pair. The checkbox shows useTls ==
   * 1.
   */
  private void addUseTlsRow()
  {
    boolean provider = ProviderUris.AccountQueries.ServerPresets
      .hasLabel(this.model.accountType, this.model.serverType);
    if (!provider) {
      return;
    }
    
    Context context = Objects.requireNonNull(getActivity());
    
    View tlsRow = MailActions.RowViews.inflateToggleRowInGroup(context, getListView(), StringResources.use_tls, StringResources.hint_use_tls);
    
    tlsRow.setId(ViewIds.use_tls);
    CompoundButton tlsChk = (CompoundButton)tlsRow.findViewById(ViewIds.chk);
    tlsChk.setChecked(this.model.useTls == 1);
    this.rowAdapter.addRow(tlsRow, true);
  }
  
  /**
   * Used from API 23 on: a header, the normal interval row, and the doze information row.
   */
  private void addCheckIntervalRows()
  {
    View headerRow = MailActions.RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.check_interval);
    this.rowAdapter.addView(headerRow);
    
    addCheckIntervalRow(true);
    addDozeIntervalRow();
  }
  
  /**
   * The preview is a fixed string resource, not a model value; tapping the row only shows a
   * warning.
   */
  private void addDozeIntervalRow()
  {
    View row = 
      MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.doze_check_interval, getString(StringResources.value_doze_check_interval), StringResources.hint_doze_check_interval);
    
    row.setId(ViewIds.doze_check_interval);
    this.rowAdapter.addRow(row, true);
  }
  
  private void addDefaultCheckIntervalRow()
  {
    addCheckIntervalRow(false);
  }
  
  /**
   * normal picks the label and hint pair. Both variants share ViewIds.check_interval, and only one
   * is ever added because the two callers are split by API level 23.
   */
  private void addCheckIntervalRow(boolean normal)
  {
    View intervalRow = MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), normal ? StringResources.normal_check_interval : StringResources.check_interval, ProviderUris.AccountQueries.SyncIntervalMapper.intervalLabel(getActivity(), this.model.checkInterval), normal ? StringResources.hint_normal_check_interval : StringResources.hint_check_interval);
    
    intervalRow.setId(ViewIds.check_interval);
    this.rowAdapter.addRow(intervalRow, true);
  }
  
  /**
   * Only server type 3 gets this row. An empty URL shows the auto-discover label, and EwsCheckTask
   * writes the discovered URL into this preview after a successful check.
   */
  private void addServiceUrlRow()
  {
    if (this.model.serverType == 3)
    {
      String auto_discover = this.model.serviceUrl;
      if (TextUtils.isEmpty(auto_discover))
      {
        auto_discover = getString(StringResources.auto_discover);
      }
      
      Context context = Objects.requireNonNull(getActivity());
      View urlRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.service_url, auto_discover, StringResources.hint_service_url);
      
      urlRow.setId(ViewIds.service_url);
      this.rowAdapter.addRow(urlRow, true);
    }
  }
  
  /**
   * An empty package name is replaced by the text "None" in the model itself, so that text is what
   * a save stores. The preview is the app label, or the prompt-me string when no label is found.
   */
  private void addClientPackageRow()
  {
    if (TextUtils.isEmpty(this.model.clientPackageName))
    {
      this.model.clientPackageName = "None";
    }
    Context context = Objects.requireNonNull(getActivity());
    String name = resolveDisplayName(this.model.clientPackageName);
    
    View row = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.client_package_name, name, StringResources.hint_email_client);
    
    row.setId(ViewIds.client_package_name);
    this.rowAdapter.addRow(row, true);
    
    // With the flag on, a nested adapter follows the client row. Its items depend on whether the
    // primary client is the literal "Email Viewer".
    if (FeatureFlags.secondaryClientEnabled)
    {
      this.secondaryClientAdapter = new SecondaryClientAdapter(getActivity());
      
      this.rowAdapter.addAdapter(this.secondaryClientAdapter);
      
      boolean emailViewerChecked = (!TextUtils.isEmpty(this.model.clientPackageName)) && (this.model.clientPackageName.equals("Email Viewer"));
      
      this.secondaryClientAdapter.setItems(emailViewerChecked, false);
    }
  }
  
  /**
   * Only type 7, or type 0 with server type 1, gets SMTP rows. addSmtpPortRow uses the same test.
   */
  private void addSmtpHostRow()
  {
    boolean providerType = this.model.accountType == 7;
    boolean imapType = (this.model.accountType == 0) && (this.model.serverType == 1);
    
    if ((!providerType) && (!imapType)) {
      return;
    }
    
    Context context = Objects.requireNonNull(getActivity());
    View smtpHostRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.smtp_host, this.model.smtpHost, StringResources.hint_smtp_host);
    
    smtpHostRow.setId(ViewIds.smtp_host);
    this.rowAdapter.addRow(smtpHostRow, true);
  }
  
  private void addSmtpPortRow()
  {
    boolean providerType = this.model.accountType == 7;
    boolean imapType = (this.model.accountType == 0) && (this.model.serverType == 1);
    
    if ((!providerType) && (!imapType)) {
      return;
    }
    
    Context context = Objects.requireNonNull(getActivity());
    
    View passwordRow = MailActions.RowViews.inflateTextPreviewRowInGroup(context, getListView(), StringResources.smtp_port, this.model.smtpPort, StringResources.hint_smtp_port);
    
    passwordRow.setId(ViewIds.smtp_port);
    this.rowAdapter.addRow(passwordRow, true);
  }
  
  /**
   * Linkify plus LinkMovementMethod make links in the support footer's text tappable.
   */
  private void addSupportLink()
  {
    View view = MailActions.RowViews.inflateFooterRow(getActivity(), StringResources.support_email_address);
    TextView txtTitle = (TextView)view.findViewById(ViewIds.txt_title);
    
    Linkify.addLinks(txtTitle, 2);
    txtTitle.setMovementMethod(LinkMovementMethod.getInstance());
    txtTitle.setGravity(17);
    
    this.rowAdapter.addView(view);
  }
  
  /**
   * The help icon is visible for every type. Type 1 opens one bundled help page and all other
   * types open another. Tapping the row itself starts the check through onListItemClick, while the
   * icon has its own listener.
   */
  private void addCheckConnectionRow()
  {
    Context context = Objects.requireNonNull(getActivity());
    
    View row = MailActions.RowViews.inflateTwoIconRow(context, DrawableIds.ic_menu_help, DrawableIds.ic_menu_refresh, StringResources.check_connection, getString(StringResources.hint_check_connection));
    
    row.setId(ViewIds.check_connection);
    this.rowAdapter.addRow(row, true);
    
    ImageView helpBtn = (ImageView)row.findViewById(ViewIds.img_icon);
    
    if (this.model.accountType == 1)
    {
      helpBtn.setVisibility(View.VISIBLE);
      helpBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          String url = "file:///android_asset/gmail_help_2020.html";
          
          AccountEditFragment.this.openHelpPage(url);
        }
      });
    }
    else
    {
      helpBtn.setVisibility(View.VISIBLE);
      helpBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          String url = "file:///android_asset/generic_mail_help_2020.html";
          
          AccountEditFragment.this.openHelpPage(url);
        }
      });
    }
  }
  
  private void addGmailTabsRow()
  {
    Context context = Objects.requireNonNull(getActivity());
    View row = MailActions.RowViews.inflateTextRowWithHint(context, StringResources.gmail_tabs, StringResources.hint_gmail_tabs);
    
    row.setId(ViewIds.gmail_tabs);
    this.rowAdapter.addRow(row, true);
  }
  
  private void addCheckSmtpRow()
  {
    Context context = Objects.requireNonNull(getActivity());
    View row = MailActions.RowViews.inflateTextRowInGroup(context, getListView(), StringResources.check_smtp_connection, StringResources.hint_check_smtp_connection);
    
    row.setId(ViewIds.check_smtp_connection);
    this.rowAdapter.addRow(row, true);
  }
  
  /**
   * For server type 1 only, the refresh instructions footer is framed by two space rows.
   */
  private void addRefreshInstructionsRow()
  {
    if (this.model.serverType == 1)
    {
      Context context = Objects.requireNonNull(getActivity());
      View spaceRow = MailActions.RowViews.inflateSpaceRowInGroup(context, getListView());
      this.rowAdapter.addView(spaceRow);
      
      View footerRow = MailActions.RowViews.inflateFooterRowInGroup(getActivity(), getListView(), StringResources.refresh_instructions);
      this.rowAdapter.addView(footerRow);
      
      spaceRow = MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView());
      this.rowAdapter.addView(spaceRow);
    }
  }
  
  /**
   * Turning the password off requires a username and a matching device account from
   * ensureGoogleAccount, then fetches a token so that AuthTokenCallback runs a check (CHECK_CONN).
   * Turning it on needs no check. Both paths then set the model, the checkbox and the password
   * adapter to the new state.
   */
  private void onHasPasswordToggled()
  {
    View hasPasswordRow = this.rowAdapter.findRow(ViewIds.has_password);
    CompoundButton chk = (CompoundButton)hasPasswordRow
      .findViewById(ViewIds.chk);
    
    // The new state is the inverse of what the checkbox shows now, and the checkbox is set to it
    // below.
    boolean checked = !chk.isChecked();
    if (!checked)
    {
      boolean valid = ensureGoogleAccount();
      if (!valid)
      {
        // ensureGoogleAccount has already shown a dialog, so the toggle stays on and nothing
        // changes.
        return;
      }
      this.model.usePassword = false;
      
      this.pendingAction = PendingAction.CHECK_CONN;
      fetchGoogleToken(getActivity().getApplicationContext());
    }
    
    this.model.dirty = true;
    
    this.model.usePassword = checked;
    chk.setChecked(checked);
    this.passwordAdapter.setItems(checked, true);
  }
  
  /**
   * Returns the text after the last slash; for example, "Parent/Child" gives "Child". A name with
   * no slash, or with its only slash at index 0, is returned unchanged, so "/Top" stays "/Top".
   */
  private String baseFolderName(String name)
  {
    int t = name.lastIndexOf("/");
    if (t > 0)
    {
      name = name.substring(t + 1);
    }
    
    return name;
  }
  
  /**
   * Flips between 1 and 0 based on the checkbox: a checked box gives 0. The int form is what goes
   * into the use_tls column.
   */
  private void onUseTlsToggled()
  {
    View useTlsRow = this.rowAdapter.findRow(ViewIds.use_tls);
    CompoundButton chk = (CompoundButton)useTlsRow.findViewById(ViewIds.chk);
    
    int newUseTls = chk.isChecked() ? 0 : 1;
    this.model.dirty = true;
    
    this.model.useTls = newUseTls;
    chk.setChecked(newUseTls == 1 ? true : false);
  }
  
  /**
   * Both client pickers use the same app-list dialog and tag; only the listener differs.
   */
  private void onClientClicked()
  {
    showClientPicker(this.clientListener);
  }
  
  private void onSecondaryClientClicked()
  {
    showClientPicker(this.secondaryClientListener);
  }
  
  /**
   * Reads the cursor position that bindView stored in the row's tag, moves the adapter's cursor
   * there, and records 1 or 0 under that folder's id. The value stays in the model until
   * saveAccount writes it through saveFolderScanStates.
   */
  private void onFolderScanToggled(View row)
  {
    this.model.dirty = true;
    
    CompoundButton chk = (CompoundButton)row.findViewById(ViewIds.chk);
    boolean newState = !chk.isChecked();
    
    Cursor cursor = this.folderAdapter.getCursor();
    
    // at least one folder has to stay selected for scanning
    if ((!newState) && (countScannedFolders() == 1))
    {
      // Unticking is refused when this box is the only one in the map with the value 1.
      showAlertResources(StringResources.dialog_no_folder_select_title, StringResources.dialog_no_folder_select_message);
      
      return;
    }
    
    chk.setChecked(newState);
    
    Integer pos = (Integer)row.getTag();
    
    // The tag holds an Integer position, which bindView sets from cursor.getPosition().
    cursor.moveToPosition(pos.intValue());
    String id = cursor.getString(cursor.getColumnIndex("_id"));
    try
    {
      this.model.folderScanState.put(id, Integer.valueOf(newState ? 1 : 0));
      // Rebinding makes every checkbox reflect the map again.
      this.folderAdapter.notifyDataSetChanged();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Counts map entries equal to 1; for example, {"4":1,"7":0,"9":1} gives 2. Only folders present
   * in the map count, and onLoadFinished seeds the map from the cursor when it is empty.
   */
  private int countScannedFolders()
  {
    Iterator<String> iter = this.model.folderScanState.keys();
    int scanState = 0;
    int count = 0;
    while (iter.hasNext())
    {
      String id = (String)iter.next();
      try
      {
        scanState = this.model.folderScanState.getInt(id);
        if (scanState == 1) {
          count++;
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    return count;
  }
  
  /**
   * Each folder picker receives the account and its current selection, so the dialog can mark the
   * selected folder.
   */
  private void onIdleFolderClicked()
  {
    showIdleFolderPicker(this.model.accountId, this.model.primaryFolderId, this.idleFolderListener);
  }
  
  private void onArchiveFolderClicked()
  {
    showArchiveFolderPicker(this.model.accountId, this.model.archiveFolderId, this.archiveFolderListener);
  }
  
  private void onSpamFolderClicked()
  {
    showSpamFolderPicker(this.model.accountId, this.model.spamFolderId, this.spamFolderListener);
  }
  
  private void onIconClicked()
  {
    showIconPicker();
  }
  
  private void showGmailTabsHelp()
  {
    openHelpPage("file:///android_asset/gmail_tabs_help_2020.html");
  }
  
  private void showDozeIntervalWarning()
  {
    showAlertResources(StringResources.doze_check_interval_title, StringResources.doze_check_interval_msg);
  }
  
  /**
   * Called from SecondaryClientAdapter.getView each time that row is drawn, so a new view is
   * inflated and stored every time. An empty package name is first replaced in the model by a
   * fixed placeholder text.
   */
  private View buildSecondaryClientView()
  {
    if (TextUtils.isEmpty(this.model.secondaryClientPackageName)) {
      this.model.secondaryClientPackageName = "secondaryClientPackageName";
    }
    
    this.secondaryClientView = MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.secondary_client_package_name, resolveDisplayName(this.model.secondaryClientPackageName), StringResources.hint_secondary_email_client);
    
    this.secondaryClientView.setId(ViewIds.secondary_client_package_name);
    return this.secondaryClientView;
  }
  
  private void showDescriptionDialog()
  {
    showTextEditDialog("description_dialog_tag", getString(StringResources.description), this.model.description, this.descriptionListener);
  }
  
  private void showDomainDialog()
  {
    showTextEditDialog("domain_dialog_tag", getString(StringResources.domain), this.model.domain, this.domainListener);
  }
  
  private void showServiceUrlDialog()
  {
    showTextEditDialog("service_url_dialog_tag", getString(StringResources.service_url), this.model.serviceUrl, this.serviceUrlListener);
  }
  
  private void showEmailDialog()
  {
    showTextEditDialog("email_address_dialog_tag", getString(StringResources.email_address), this.model.emailAddress, this.emailListener);
  }
  
  /**
   * Only type 7 gets a title: IMAP host for server type 1, POP3 host otherwise. Every other type
   * gets an empty title.
   */
  private void showHostDialog()
  {
    String title = "";
    if (this.model.accountType == 7) {
      title = this.model.serverType == 1 ? getString(StringResources.imap_host) : getString(StringResources.pop3_host);
    }
    
    showTextEditDialog("host_dialog_tag", title, this.model.host, this.hostListener);
  }
  
  private void showSmtpHostDialog()
  {
    showTextEditDialog("smtp_host_dialog_tag", getString(StringResources.smtp_host), this.model.smtpHost, this.smtpHostListener);
  }
  
  private void showSmtpPortDialog()
  {
    // Only type 7 gets the SMTP port title; other types get an empty one.
    String title = this.model.accountType == 7 ? getString(StringResources.smtp_port) : "";
    
    showTextEditDialog("smtp_port_dialog_tag", title, this.model.smtpPort, this.smtpPortListener);
  }
  
  private void showUserNameDialog()
  {
    // The user-name dialog is the only one with a footer tip.
    showEditDialogWithFooter("user_name_dialog_tag", getString(StringResources.user_name), this.model.userName, null, 0, "Tip: Some servers require the domain, for example: 'first.last@company.example", this.userNameListener);
  }
  
  private void showPasswordDialog()
  {
    // Opens empty rather than showing the stored password. The hint is the password label and
    // input type 1 is passed to the dialog. PasswordListener then compares the entry with the
    // current password.
    showTextEditDialogWithType("password_dialog_tag", getString(StringResources.password), "", getString(StringResources.password), 1, this.passwordListener);
  }
  
  private void showCheckIntervalDialog()
  {
    // The server type is what goes into the dialog's "type" argument.
    showCheckIntervalPicker(this.model.serverType, this.checkIntervalListener);
  }
  
  /**
   * Every show method follows one pattern: close any open dialog, build the DialogFragment with
   * its listener, store it in activeDialog, and show it under a fixed tag that restoreOpenDialogs
   * later looks up. show() commits the transaction itself, and an exception from it is only
   * logged.
   */
  @SuppressLint("CommitTransaction")
  private void showClientPicker(AppListDialog.AppListListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = AppListDialog.newInstance(listener);
    try
    {
      this.activeDialog.show(ft, "client_dialog_tag");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  private void showTextEditDialog(String tag, String title, String initialEntry, TextEditDialog.InputListener listener)
  {
    showTextEditDialogWithType(tag, title, initialEntry, null, 0, listener);
  }
  
  private void showTextEditDialogWithType(String tag, String title, String initialEntry, String hint, int inputType, TextEditDialog.InputListener listener)
  {
    showEditDialogWithFooter(tag, title, initialEntry, hint, inputType, null, listener);
  }
  
  /**
   * Title, text, hint and input type are always put into the arguments; the footer is put in only
   * when one is given.
   */
  @SuppressLint("CommitTransaction")
  private void showEditDialogWithFooter(String tag, String title, String initialEntry, String hint, int inputType, String footer, TextEditDialog.InputListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = TextEditDialog.newInstance(listener);
    
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("text", initialEntry);
    args.putString("hint", hint);
    
    args.putInt("type", inputType);
    if (footer != null) {
      args.putString("footer", footer);
    }
    this.activeDialog.setArguments(args);
    try
    {
      this.activeDialog.show(ft, tag);
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  @SuppressLint("CommitTransaction")
  private void showCheckIntervalPicker(int accountType, CheckIntervalDialog.CheckIntervalListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = CheckIntervalDialog.newInstance(listener);
    try
    {
      Bundle args = new Bundle();
      args.putInt("type", accountType);
      this.activeDialog.setArguments(args);
      this.activeDialog.show(ft, "check_interval_dialog_tag");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  @SuppressLint("CommitTransaction")
  private void showIconPicker()
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = IconPickerDialog.newInstance(this.iconListener);
    try
    {
      this.activeDialog.show(ft, "tag_icon");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  /**
   * The three folder pickers differ only in tag and listener. "primary_folder_id" carries the
   * current selection for each one, including archive and spam.
   */
  @SuppressLint("CommitTransaction")
  private void showIdleFolderPicker(int accountId, int primaryFolderId, FolderPickerDialog.FolderListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = FolderPickerDialog.newInstance(listener);
    try
    {
      Bundle args = new Bundle();
      args.putInt("account_id", accountId);
      args.putInt("primary_folder_id", primaryFolderId);
      this.activeDialog.setArguments(args);
      this.activeDialog.show(ft, "dialog_folder");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  @SuppressLint("CommitTransaction")
  private void showArchiveFolderPicker(int accountId, int primaryFolderId, FolderPickerDialog.FolderListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = FolderPickerDialog.newInstance(listener);
    try
    {
      Bundle args = new Bundle();
      args.putInt("account_id", accountId);
      args.putInt("primary_folder_id", primaryFolderId);
      this.activeDialog.setArguments(args);
      this.activeDialog.show(ft, "archive_folder");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  @SuppressLint("CommitTransaction")
  private void showSpamFolderPicker(int accountId, int primaryFolderId, FolderPickerDialog.FolderListener listener)
  {
    dismissDialogs();
    
    FragmentManager fm = getActivity().getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    this.activeDialog = FolderPickerDialog.newInstance(listener);
    try
    {
      Bundle args = new Bundle();
      args.putInt("account_id", accountId);
      args.putInt("primary_folder_id", primaryFolderId);
      this.activeDialog.setArguments(args);
      this.activeDialog.show(ft, "spam_folder");
    }
    catch (Exception e)
    {
      Log.e(logTag, e.toString());
    }
  }
  
  private void saveModelToBundle(Bundle outState)
  {
    // writeToParcel turns the model into the bundle entry, and onCreate reads it back under the
    // same key.
    outState.putParcelable("model", this.model);
  }
  
  /**
   * Fills every model field for a new account from ServerPresets, keyed on the account and server
   * type, plus empty credentials. Each field takes the preset getter written beside it.
   */
  private void initNewAccountDefaults()
  {
    this.model.checkInterval = ProviderUris.AccountQueries.ServerPresets
      .getPollInterval(this.model.accountType, this.model.serverType);
    
    // The my_n format string receives the label of the account type; for example, a label "X"
    // gives the my_n text with "X" filled in.
    this.model.description = String.format(getString(StringResources.my_n), getString(ProviderUris.AccountQueries.AccountTypeLabels.accountTypeLabel(this.model.accountType)));
    
    this.model.domain = ProviderUris.AccountQueries.ServerPresets
      .getImapPort(this.model.accountType, this.model.serverType);
    
    // onCreate sets hidden back to true right after this call.
    this.model.hidden = false;
    this.model.host = ProviderUris.AccountQueries.ServerPresets
      .getImapHost(this.model.accountType, this.model.serverType);
    
    this.model.smtpHost = ProviderUris.AccountQueries.ServerPresets
      .getSmtpHost(this.model.accountType, this.model.serverType);
    
    this.model.smtpPort = ProviderUris.AccountQueries.ServerPresets
      .getSmtpPort(this.model.accountType, this.model.serverType);
    
    this.model.password = "";
    
    this.model.emailAddress = "";
    
    // insertAccountRecord replaces this with the id of the folder row it creates, when that folder
    // insert succeeds.
    this.model.primaryFolderId = ProviderUris.AccountQueries.ServerPresets
      .getLoginSlot(this.model.accountType, this.model.serverType);
    
    this.model.primaryFolderName = ProviderUris.AccountQueries.ServerPresets
      .getFolder(this.model.accountType, this.model.serverType);
    
    this.model.archiveFolderId = ProviderUris.AccountQueries.ServerPresets
      .getPasswordSlot(this.model.accountType, this.model.serverType);
    
    this.model.archiveFolderName = ProviderUris.AccountQueries.ServerPresets
      .getHelpHint(this.model.accountType, this.model.serverType);
    
    this.model.spamFolderId = ProviderUris.AccountQueries.ServerPresets
      .getHostSlot(this.model.accountType, this.model.serverType);
    
    this.model.spamFolderName = ProviderUris.AccountQueries.ServerPresets
      .getExtraHint(this.model.accountType, this.model.serverType);
    
    this.model.userName = "";
    
    this.model.useTls = ProviderUris.AccountQueries.ServerPresets
      .getTlsMode(this.model.accountType, this.model.serverType);
    
    this.model.acceptAllCerts = ProviderUris.AccountQueries.ServerPresets
      .getAuthType(this.model.accountType, this.model.serverType);
    
    this.model.disableAuthPlain = ProviderUris.AccountQueries.ServerPresets
      .getWebLogin(this.model.accountType, this.model.serverType);
    
    this.model.disableAuthNtlm = ProviderUris.AccountQueries.ServerPresets
      .getMaxConnections(this.model.accountType, this.model.serverType);
    
    this.model.wakelock = ProviderUris.AccountQueries.ServerPresets
      .getSmtpTlsMode(this.model.accountType, this.model.serverType);
    
    this.model.icon = ProviderUris.AccountQueries.ServerPresets
      .getPortSlot(this.model.accountType, this.model.serverType);
  }
  
  /**
   * Reads the account row by id and copies each column into the model. Username, password and
   * email are stored encrypted and decrypted here. An empty or missing row leaves the model's
   * fields unchanged, and the cursor is closed in the finally block.
   */
  private void loadAccountFromDatabase()
  {
    Cursor cursor = null;
    try
    {
      ContentResolver resolver = getActivity().getContentResolver();
      cursor = resolver
        .query(ProviderUris.accountUri, null, "_id=?", new String[] { Integer.toString(this.model.accountId) }, null);
      if ((cursor == null) || (cursor.getCount() == 0))
      {
        Log.e(logTag, "error cursor empty");
      }
      else
      {
        cursor.moveToFirst();
        
        this.model.checkInterval = 
          cursor.getInt(cursor.getColumnIndex("checkInterval"));
        
        this.model.serviceUrl = 
          cursor.getString(cursor.getColumnIndex("serviceUrl"));
        
        this.model.clientPackageName = 
          cursor.getString(cursor.getColumnIndex("clientPackageName"));
        
        this.model.secondaryClientPackageName = 
          cursor.getString(cursor.getColumnIndex("secondaryClientPackageName"));
        
        this.model.description = 
          cursor.getString(cursor.getColumnIndex("description"));
        
        this.model.domain = 
          cursor.getString(cursor.getColumnIndex("domain"));
        
        this.model.host = 
          cursor.getString(cursor.getColumnIndex("host"));
        
        this.model.smtpHost = 
          cursor.getString(cursor.getColumnIndex("smtp_host"));
        
        this.model.smtpPort = 
          cursor.getString(cursor.getColumnIndex("smtp_port"));
        
        this.model.primaryFolderId = 
          cursor.getInt(cursor.getColumnIndex("primaryFolderId"));
        
        this.model.primaryFolderName = 
          cursor.getString(cursor.getColumnIndex("primaryFolderName"));
        
        this.model.archiveFolderId = 
          cursor.getInt(cursor.getColumnIndex("archiveFolderId"));
        
        this.model.archiveFolderName = 
          cursor.getString(cursor.getColumnIndex("archiveFolderName"));
        
        this.model.spamFolderId = 
          cursor.getInt(cursor.getColumnIndex("spamFolderId"));
        
        this.model.spamFolderName = 
          cursor.getString(cursor.getColumnIndex("spamFolderName"));
        
        String userName = cursor.getString(cursor.getColumnIndex("userName"));
        
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String emailAddr = "";
        // The email is read in its own try block, so a failure keeps the empty string and the load
        // continues.
        try
        {
          emailAddr = cursor.getString(cursor.getColumnIndex("emailAddress"));
        }
        catch (Exception e)
        {
          Log.e(logTag, "email address corrupt?");
          e.printStackTrace();
        }
        
        try
        {
          // Only non-empty values are decrypted. Empty stored values leave the model fields as
          // they are.
          if (!TextUtils.isEmpty(userName))
          {
            this.model.userName = 
              StringCrypto.decrypt(getActivity().getApplicationContext(), StringCrypto.STORED_TEXT_KEY, userName);
          }
          if (!TextUtils.isEmpty(password))
          {
            this.model.password = 
              StringCrypto.decrypt(getActivity().getApplicationContext(), StringCrypto.STORED_TEXT_KEY, password);
          }
          if (!TextUtils.isEmpty(emailAddr))
          {
            this.model.emailAddress = 
              StringCrypto.decrypt(getActivity().getApplicationContext(), StringCrypto.STORED_TEXT_KEY, emailAddr);
          }
        }
        catch (Exception e)
        {
          // After a decryption failure the activity is asked to finish, but the columns below are
          // still read into the model.
          Toaster.showFatalError(getActivity());
          getActivity().finish();
        }
        
        this.model.serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
        
        this.model.accountType = cursor.getInt(cursor.getColumnIndex("type"));
        
        this.model.useTls = cursor.getInt(cursor.getColumnIndex("use_tls"));
        
        this.model.acceptAllCerts = 
          cursor.getInt(cursor.getColumnIndex("accept_all_certs2"));
        
        this.model.disableAuthPlain = 
          cursor.getInt(cursor.getColumnIndex("disable_auth_plain"));
        
        this.model.disableAuthNtlm = 
          cursor.getInt(cursor.getColumnIndex("disable_auth_ntlm"));
        
        this.model.wakelock = 
          cursor.getInt(cursor.getColumnIndex("wakelock"));
        
        this.model.icon = cursor.getInt(cursor.getColumnIndex("icon"));
        
        // 1 means password mode; any other value means token mode.
        this.model.usePassword = (cursor.getInt(cursor.getColumnIndex("use_password")) == 1 ? true : false);
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
  
  /**
   * Builds the whole list in display order: the main group, the interval section from API 23, a
   * send section for every server type except 3, the icon row, the idle, archive and spam rows,
   * the scan folders, the type 1 tabs row, and the refresh instructions. Each conditional row also
   * checks its own types.
   */
  private void addAccountRows()
  {
    this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
    addAllRows();
    if (Build.VERSION.SDK_INT >= 23) {
      addCheckIntervalRows();
    }
    // Server type 3 already has its email row in the main group, so it skips the whole send
    // section.
    if (this.model.serverType != 3)
    {
      this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
      this.rowAdapter.addView(MailActions.RowViews.inflateHeaderRowInGroup(getActivity(), getListView(), StringResources.send_optional));
      this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
      addEmailRowNonEws();
      addSmtpHostRow();
      addSmtpPortRow();
      addCheckSmtpRow();
      this.rowAdapter.addView(MailActions.RowViews.inflateFooterRowInGroup(getActivity(), getListView(), StringResources.send_instructions));
    }
    if (FeatureFlags.iconEnabled) {
      addIconRow();
    }
    this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
    addIdleFolderRow();
    if (FeatureFlags.archiveFolderEnabled)
    {
      this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
      addArchiveFolderRow();
    }
    if (FeatureFlags.spamFolderEnabled)
    {
      this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
      addSpamFolderRow();
    }
    addScanFoldersRow();
    // Only type 1 gets the tabs help row.
    if (this.model.accountType == 1)
    {
      this.rowAdapter.addView(MailActions.RowViews.inflateSpaceRowInGroup(getActivity(), getListView()));
      addGmailTabsRow();
    }
    addRefreshInstructionsRow();
  }
  
  /**
   * In order: validate, require a saved account or an accepted unverified one, derive a missing
   * email, clear hidden, then update the row by id. If no row matched, the values are inserted as
   * a new row and the folders move to the new id. Once validation and the verification gate pass,
   * the activity finishes 150 ms later.
   */
  private void saveAccount()
  {
    // validateAccountInput has already shown its dialog when it fails, except for an empty
    // description, which returns silently.
    if (!validateAccountInput()) {
      return;
    }
    
    if (!isReadyToSave())
    {
      // For a new account this dialog offers three choices: save anyway (sets acceptUnverified and
      // calls back here), check and then save, or close.
      showUnverifiedAccountDialog();
      return;
    }
    
    // The email is derived only when empty; an address typed by the user is kept.
    if (TextUtils.isEmpty(this.model.emailAddress))
    {
      this.model.emailAddress = deriveEmailAddress();
    }
    
    ContentResolver resolver = getActivity().getContentResolver();
    
    // Cleared before buildAccountValues so the stored row is visible, and so onDestroy no longer
    // deletes it.
    if (this.model.hidden)
    {
      this.model.hidden = false;
    }
    
    ContentValues cvs = buildAccountValues();
    // _id is dropped so the update does not try to rewrite the key. The id goes in the selection
    // instead.
    if (cvs.containsKey("_id"))
    {
      cvs.remove("_id");
    }
    
    int count = resolver.update(ProviderUris.accountUri, cvs, "_id=?", new String[] { Integer.toString(this.model.accountId) });
    
    if (count != 1)
    {
      // the account row is gone, so it is inserted again under a new id
      boolean success = reinsertAccountRecord(resolver, cvs);
      if (!success)
      {
        Log.e(logTag, "update failed");
        Toaster.showFatalError(getActivity());
      }
      else
      {
        // A successful reinsert counts as the one updated row, so both paths share the success
        // branch.
        count = 1;
      }
    }
    
    if (count == 1)
    {
      Toaster.showToast(getActivity(), getActivity().getString(StringResources.saved), Toast.LENGTH_SHORT);
      
      this.model.dirty = false;
      
      // Folder scan states are written only after the account row exists under its final id.
      saveFolderScanStates();
      
      MailActions.startSync(getActivity().getApplicationContext());
      
      // Lets the next folder load persist an automatic archive or spam pick.
      this.needsFolderRefresh = true;
      
      if (BackupTransfer.isAutoBackupEnabled(getActivity()))
      {
        BackupTransfer.exportBackup(getActivity(), 6);
      }
      
      this.model.dirty = false;
    }
    
    // The delayed finish is posted even when the write failed, after the fatal error has been
    // shown.
    android.os.Handler handler = new android.os.Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        AccountEditFragment.this.getActivity().finish();
      }
      
    }, 150L);
    
    this.model.dirty = false;
  }
  
  /**
   * Writes every folderScanState entry back to its folder row by id; for example, {"12":0} sets
   * scanned to 0 on folder 12. Entries whose value does not read as an int are skipped, and failed
   * updates are only logged.
   */
  private void saveFolderScanStates()
  {
    Iterator<String> iter = this.model.folderScanState.keys();
    
    ContentResolver resolver = getActivity().getContentResolver();
    ContentValues values = new ContentValues();
    while (iter.hasNext())
    {
      String id = (String)iter.next();
      int scanState;
      try
      {
        scanState = this.model.folderScanState.getInt(id);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        continue;
      }
      
      values.clear();
      values.put("_id", id);
      values.put("scanned", Integer.valueOf(scanState));
      int count = resolver.update(ProviderUris.folderUri, values, "_id=?", new String[] { id });
      
      if (count <= 0)
      {
        Log.w(logTag, "update failed: " + values);
      }
    }
  }
  
  /**
   * For each server folder, rescans the stored rows from the start, looking for one with the exact
   * same name. A server folder named INBOX in any case stops the scan at the first row that is not
   * an exact match. renameFolder then receives that row's name column and the server's spelling,
   * and a primary folder name equal to it ignoring case takes the server's spelling. Folders with
   * no match are inserted.
   */
  private void syncFoldersFromServer(javax.mail.Folder[] folders, Cursor cursor)
  {
    for (javax.mail.Folder folder : folders)
    {
      String name = folder.getFullName();
      boolean exists = false;
      boolean rename = false;
      if (cursor != null)
      {
        int name_col = cursor.getColumnIndex("name");
        // The cursor is rewound for every server folder, and it is shared with removeStaleFolders,
        // which rewinds it again.
        cursor.moveToPosition(-1);
        
        while (cursor.moveToNext())
        {
          String existingFolder = cursor.getString(name_col);
          if (name.compareTo(existingFolder) == 0)
          {
            exists = true;
            break;
          }
          if (name.compareToIgnoreCase("INBOX") == 0)
          {
            exists = true;
            rename = true;
            break;
          }
        }
      }
      if (!exists)
      {
        insertFolderRecord(name);
      }
      else if (rename)
      {
        renameFolder(cursor.getString(cursor.getColumnIndex("name")), name);
        if (this.model.primaryFolderName.equalsIgnoreCase(name))
        {
          this.model.primaryFolderName = name;
        }
      }
    }
  }
  
  /**
   * Deletes stored folders whose name no server folder matches exactly. A stored INBOX in any case
   * matches a server INBOX in any case.
   */
  private void removeStaleFolders(Cursor oldCursor, javax.mail.Folder[] serverFolders)
  {
    if (oldCursor == null) {
      return;
    }
    
    int name_col = oldCursor.getColumnIndex("name");
    int _id_col = oldCursor.getColumnIndex("_id");
    oldCursor.moveToPosition(-1);
    
    while (oldCursor.moveToNext())
    {
      String existingFolder = oldCursor.getString(name_col);
      
      boolean found = false;
      for (javax.mail.Folder folder : serverFolders)
      {
        String serverFolderName = folder.getFullName();
        if (existingFolder.compareTo(serverFolderName) == 0)
        {
          found = true;
          break;
        }
        
        // For example, a stored "inbox" matches a server "INBOX", but a stored "Sent" does not
        // match a server "sent", so "Sent" is deleted.
        if ((serverFolderName.compareToIgnoreCase("INBOX") == 0) && 
          (existingFolder.compareToIgnoreCase("INBOX") == 0)) {
          found = true;
          break;
        }
      }
      if (!found)
      {
        String id = oldCursor.getString(_id_col);
        
        deleteFolderRecord(id);
      }
    }
  }
  
  /**
   * A new folder row is stored with scanned set to 0, so its checkbox starts unticked.
   */
  private void insertFolderRecord(String name)
  {
    ContentResolver resolver = getActivity().getContentResolver();
    ContentValues values = new ContentValues();
    values.put("account_id", Integer.valueOf(this.model.accountId));
    values.put("name", name);
    values.put("scanned", Integer.valueOf(0));
    Uri uri = resolver.insert(ProviderUris.folderUri, values);
    if (uri == null)
    {
      Log.e(logTag, "insert failed: " + values.toString());
    }
  }
  
  /**
   * Updates the row whose _id equals the first argument, sets the new name, and resets scanned to
   * 0.
   */
  private void renameFolder(String id, String name)
  {
    ContentResolver resolver = getActivity().getContentResolver();
    ContentValues values = new ContentValues();
    values.put("account_id", Integer.valueOf(this.model.accountId));
    values.put("name", name);
    values.put("scanned", Integer.valueOf(0));
    int count = resolver.update(ProviderUris.folderUri, values, "_id=?", new String[] { id });
    if (count <= 0)
    {
      Log.e(logTag, "insert failed: " + values.toString());
    }
  }
  
  /**
   * Inserts the account without _id so the provider assigns one, retrying once after 100 ms if the
   * insert returns null. The new id is the second path segment of the returned uri. It then
   * inserts the primary folder row with scanned set to 1 and stores that row's id as
   * primaryFolderId. It returns true when the account insert worked, even if the folder insert
   * failed.
   */
  private boolean insertAccountRecord()
  {
    ContentValues values = buildAccountValues();
    
    values.remove("_id");
    
    ContentResolver resolver = getActivity().getContentResolver();
    Uri uri = resolver.insert(ProviderUris.accountUri, values);
    if (uri == null)
    {
      Log.e(logTag, "insert failed");
      try
      {
        // Blocks the calling thread for 100 ms before the retry.
        Thread.sleep(100L);
        Log.e(logTag, "trying again");
        uri = resolver.insert(ProviderUris.accountUri, values);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    
    if (uri != null)
    {
      Log.i(logTag, "" + uri);
      List<String> segments = uri.getPathSegments();
      // The path segment is parsed as an int; for example, a second segment "42" makes the account
      // id 42.
      this.model.accountId = Integer.parseInt((String)segments.get(1));
      
      values.clear();
      values.put("account_id", Integer.valueOf(this.model.accountId));
      values.put("name", this.model.primaryFolderName);
      values.put("scanned", Integer.valueOf(1));
      Uri folderUri = resolver.insert(ProviderUris.folderUri, values);
      if (folderUri == null)
      {
        Log.e(logTag, "insert failed: " + values.toString());
      }
      else
      {
        segments = folderUri.getPathSegments();
        this.model.primaryFolderId = Integer.parseInt((String)segments.get(1));
      }
    }
    else
    {
      Logger.error(logTag, "critical error uri null");
    }
    
    return uri != null;
  }
  
  /**
   * Used when an update matched no row. It inserts the full values, takes the new id from the uri,
   * and then points every folder row of the old id at the new one, so scan states and folder ids
   * carry over. cvs is cleared and reused, so the caller's values are gone afterwards.
   */
  private boolean reinsertAccountRecord(ContentResolver resolver, ContentValues cvs)
  {
    int oldAccountId = this.model.accountId;
    
    Uri uri = resolver.insert(ProviderUris.accountUri, cvs);
    if (uri != null)
    {
      Log.i(logTag, "" + uri);
      List<String> segments = uri.getPathSegments();
      
      this.model.accountId = Integer.parseInt((String)segments.get(1));
      
      cvs.clear();
      cvs.put("account_id", Integer.valueOf(this.model.accountId));
      resolver
        .update(ProviderUris.folderUri, cvs, "account_id=?", new String[] { Integer.toString(oldAccountId) });
      return true;
    }
    
    return false;
  }
  
  /**
   * Rewrites the record by id without the reinsert fallback, and ignores the number of rows
   * updated.
   */
  private void updateAccountRecord()
  {
    ContentResolver resolver = getActivity().getContentResolver();
    ContentValues values = buildAccountValues();
    
    if (values.containsKey("_id"))
    {
      values.remove("_id");
    }
    
    resolver.update(ProviderUris.accountUri, values, "_id=?", new String[] { Integer.toString(this.model.accountId) });
  }
  
  /**
   * Linear scan from the start. On true the cursor is left on the matching row, which the caller
   * reads next; on false it ends past the last row. hasArchiveFolder and hasSpamFolder work the
   * same way.
   */
  private boolean hasPrimaryFolder(Cursor cursor, int folderId)
  {
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      if (id == folderId) {
        return true;
      }
    }
    return false;
  }
  
  private boolean hasArchiveFolder(Cursor cursor, int folderId)
  {
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      if (id == folderId) {
        return true;
      }
    }
    return false;
  }
  
  private boolean hasSpamFolder(Cursor cursor, int folderId)
  {
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      if (id == folderId) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Takes every row whose lower-cased name contains "all mail" as the archive folder, so with
   * several matches the last one wins. dirty is set only when the id or the name actually changes.
   * The preview shows the full name, not baseFolderName.
   */
  private void highlightAllMailFolder(Cursor cursor)
  {
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      if (name.toLowerCase().contains("all mail"))
      {
        if (this.model.archiveFolderId != id)
        {
          this.model.archiveFolderId = id;
          this.model.dirty = true;
        }
        
        if ((TextUtils.isEmpty(this.model.archiveFolderName)) || (!this.model.archiveFolderName.equals(name)))
        {
          this.model.archiveFolderName = name;
          this.model.dirty = true;
        }
        
        View archiveFolderRow = this.rowAdapter.findRow(ViewIds.archive_folder);
        TextView txt = (TextView)archiveFolderRow.findViewById(ViewIds.txt_preview);
        txt.setText(name);
      }
    }
  }
  
  /**
   * Like highlightAllMailFolder but for names containing "spam", with two differences: dirty is
   * set on every match, and the preview shows baseFolderName. For example, "Mail/Spam" is shown as
   * "Spam".
   */
  private void highlightSpamFolder(Cursor cursor)
  {
    cursor.moveToPosition(-1);
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      if (name.toLowerCase().contains("spam"))
      {
        this.model.spamFolderId = id;
        this.model.spamFolderName = name;
        this.model.dirty = true;
        
        View spamFolderRow = this.rowAdapter.findRow(ViewIds.spam_folder);
        TextView txt = (TextView)spamFolderRow.findViewById(ViewIds.txt_preview);
        txt.setText(baseFolderName(name));
      }
    }
  }
  
  /**
   * Logs when anything other than exactly one row was deleted.
   */
  private void deleteAccountRecord()
  {
    ContentResolver resolver = getActivity().getContentResolver();
    int deleted = resolver
      .delete(ProviderUris.accountUri, "_id=?", new String[] { Integer.toString(this.model.accountId) });
    
    if (deleted != 1)
    {
      Log.e(logTag, "delete error" + this.model.accountId);
    }
  }
  
  private void deleteFolderRecord(String id)
  {
    ContentResolver resolver = getActivity().getContentResolver();
    int deleted = resolver.delete(ProviderUris.folderUri, "_id=?", new String[] { id });
    
    if (deleted != 1)
    {
      Log.e(logTag, "delete failed: " + id);
    }
  }
  
  /**
   * A username containing @ is used as is. Otherwise types 1 to 6 each append the fixed domain
   * coded for them, and any other type, or an empty username, gives an empty string. For example,
   * a type 1 account with username "jo" gets "jo" plus the type 1 suffix.
   */
  private String deriveEmailAddress()
  {
    String userName = this.model.userName;
    String email;
    if ((!TextUtils.isEmpty(userName)) && (userName.contains("@")))
    {
      email = userName;
    }
    else
    {
      email = "";
    }
    
    if ((TextUtils.isEmpty(email)) && (!TextUtils.isEmpty(userName)))
    {
      if (this.model.accountType == 1)
      {
        email = userName + "@gmail.com";
      }
      else if (this.model.accountType == 2)
      {
        email = userName + "@aol.com";
      }
      else if (this.model.accountType == 3)
      {
        email = userName + "@aim.com";
      }
      else if (this.model.accountType == 5)
      {
        email = userName + "@hotmail.com";
      }
      else if (this.model.accountType == 6)
      {
        email = userName + "@icloud.com";
      }
      else if (this.model.accountType == 4)
      {
        email = userName + "@yahoo.com";
      }
    }
    
    return email;
  }
  
  private void clearImapAccountState()
  {
    ProviderUris.MessageStateCleaner.clearMessageState(getActivity(), 
      Integer.toString(this.model.accountId));
  }
  
  private void clearEwsAccountState()
  {
    ProviderUris.EwsStateCleaner.clearEwsState(getActivity(), 
      Integer.toString(this.model.accountId));
  }
  
  /**
   * Maps the model to account columns. Username, password and email are encrypted when non-empty
   * and stored as "" otherwise. _id is included, and callers remove it before an insert or update.
   * Encryption runs before any other put, so if it throws, the toast appears and the returned
   * values hold only _id.
   */
  private ContentValues buildAccountValues()
  {
    ContentValues values = new ContentValues();
    try
    {
      values.put("_id", Integer.valueOf(this.model.accountId));
      String encUserName = "";
      if (!TextUtils.isEmpty(this.model.userName))
      {
        Context context = getActivity().getApplicationContext();
        encUserName = StringCrypto.encrypt(context, StringCrypto.STORED_TEXT_KEY, this.model.userName);
      }
      
      String encPassword = "";
      if (!TextUtils.isEmpty(this.model.password))
      {
        Context context = getActivity().getApplicationContext();
        encPassword = StringCrypto.encrypt(context, StringCrypto.STORED_TEXT_KEY, this.model.password);
      }
      
      String encEmail = "";
      if (!TextUtils.isEmpty(this.model.emailAddress))
      {
        Context context = getActivity().getApplicationContext();
        encEmail = StringCrypto.encrypt(context, StringCrypto.STORED_TEXT_KEY, this.model.emailAddress);
      }
      
      values.put("checkInterval", Integer.valueOf(this.model.checkInterval));
      values.put("serviceUrl", this.model.serviceUrl);
      values.put("clientPackageName", this.model.clientPackageName);
      values.put("secondaryClientPackageName", this.model.secondaryClientPackageName);
      values.put("description", this.model.description);
      values.put("domain", this.model.domain);
      values.put("host", this.model.host);
      values.put("smtp_host", this.model.smtpHost);
      values.put("smtp_port", this.model.smtpPort);
      values.put("userName", encUserName);
      values.put("password", encPassword);
      values.put("emailAddress", encEmail);
      
      values.put("primaryFolderId", Integer.valueOf(this.model.primaryFolderId));
      values.put("primaryFolderName", this.model.primaryFolderName);
      values.put("archiveFolderId", Integer.valueOf(this.model.archiveFolderId));
      values.put("archiveFolderName", this.model.archiveFolderName);
      values.put("spamFolderId", Integer.valueOf(this.model.spamFolderId));
      values.put("spamFolderName", this.model.spamFolderName);
      
      values.put("serverType", Integer.valueOf(this.model.serverType));
      values.put("type", Integer.valueOf(this.model.accountType));
      values.put("use_tls", Integer.valueOf(this.model.useTls));
      values.put("accept_all_certs2", Integer.valueOf(this.model.acceptAllCerts));
      
      values.put("disable_auth_plain", Integer.valueOf(this.model.disableAuthPlain));
      values.put("disable_auth_ntlm", Integer.valueOf(this.model.disableAuthNtlm));
      values.put("wakelock", Integer.valueOf(this.model.wakelock));
      values.put("icon", Integer.valueOf(this.model.icon));
      values.put("use_password", Integer.valueOf(this.model.usePassword ? 1 : 0));
      
      // The hidden flag is stored as a Boolean, unlike the int flags above.
      values.put("hidden", Boolean.valueOf(this.model.hidden));
    }
    catch (Exception e)
    {
      Toaster.showToast(getActivity(), getString(StringResources.no_encrypt), Toast.LENGTH_SHORT);
    }
    
    return values;
  }
  
  /**
   * With unsaved changes, asks whether to save; otherwise finishes the activity at once.
   */
  private void handleBackNavigation()
  {
    if (this.model.dirty) {
      showSaveChangesDialog();
    } else {
      getActivity().finish();
    }
  }
  
  /**
   * Dialogs recreated by the fragment manager are found by the tags the show methods used, and
   * each gets this fragment's listener object. If several are found, activeDialog ends as the last
   * one in this order. The client tag always gets clientListener.
   */
  private void restoreOpenDialogs()
  {
    FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    
    Fragment frag = fragmentManager.findFragmentByTag("tag_icon");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((IconPickerDialog)this.activeDialog).setListener(this.iconListener);
    }
    
    frag = fragmentManager.findFragmentByTag("description_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.descriptionListener);
    }
    
    frag = fragmentManager.findFragmentByTag("domain_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.domainListener);
    }
    
    frag = fragmentManager.findFragmentByTag("host_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.hostListener);
    }
    
    frag = fragmentManager.findFragmentByTag("smtp_host_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.smtpHostListener);
    }
    
    frag = fragmentManager.findFragmentByTag("smtp_port_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.smtpPortListener);
    }
    
    frag = fragmentManager.findFragmentByTag("email_address_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.emailListener);
    }
    
    frag = fragmentManager.findFragmentByTag("user_name_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.userNameListener);
    }
    
    frag = fragmentManager.findFragmentByTag("password_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.passwordListener);
    }
    
    frag = fragmentManager.findFragmentByTag("check_interval_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((CheckIntervalDialog)this.activeDialog).setListener(this.checkIntervalListener);
    }
    
    frag = fragmentManager.findFragmentByTag("service_url_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((TextEditDialog)this.activeDialog).setListener(this.serviceUrlListener);
    }
    
    frag = fragmentManager.findFragmentByTag("client_dialog_tag");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((AppListDialog)this.activeDialog).setListener(this.clientListener);
    }
    
    frag = fragmentManager.findFragmentByTag("dialog_folder");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((FolderPickerDialog)this.activeDialog).setListener(this.idleFolderListener);
    }
    
    frag = fragmentManager.findFragmentByTag("archive_folder");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((FolderPickerDialog)this.activeDialog).setListener(this.archiveFolderListener);
    }
    
    frag = fragmentManager.findFragmentByTag("spam_folder");
    if (frag != null)
    {
      this.activeDialog = ((DialogFragment)frag);
      ((FolderPickerDialog)this.activeDialog).setListener(this.spamFolderListener);
    }
  }
  
  /**
   * Each field is nulled only after a successful dismiss. If dismiss throws, the reference stays
   * and the exception is printed.
   */
  private void dismissDialogs()
  {
    if (this.alertDialog != null) {
      try
      {
        this.alertDialog.dismiss();
        this.alertDialog = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    if (this.activeDialog != null) {
      try
      {
        this.activeDialog.dismiss();
        this.activeDialog = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Falls back to the prompt-me string when no app label is found for the package name.
   */
  private String resolveDisplayName(String clientPackageName)
  {
    String label = MailActions.getAppLabel(getActivity(), clientPackageName);
    if (TextUtils.isEmpty(label))
    {
      label = getString(StringResources.prompt_me);
    }
    
    return label;
  }
  
  /**
   * Without a network it shows a warning and runs nothing, while pendingAction stays set.
   * Otherwise it shows progressDialog and, when checkSelfPermission returns 0 for GET_ACCOUNTS,
   * requests a mail OAuth2 token for the first com.google account whose name contains the
   * username. AuthTokenCallback continues from there.
   */
  private void fetchGoogleToken(Context context)
  {
    boolean netOk = isNetworkConnected();
    if (!netOk)
    {
      MailActions.showInfoDialog(getActivity(), getString(StringResources.warning), getString(StringResources.no_internet));
      return;
    }
    
    this.progressDialog = new ProgressDialog(getActivity());
    this.progressDialog.setTitle(StringResources.acquiring_access_token);
    this.progressDialog.setMessage(getActivity().getString(StringResources.acquiring_access_token));
    this.progressDialog.show();
    
    AccountManager accountManager = AccountManager.get(context);
    if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") == 0)
    {
      Account[] accounts = accountManager.getAccountsByType("com.google");
      
      Account account = null;
      for (Account acct : accounts)
      {
        if (!TextUtils.isEmpty(acct.name))
        {
          // A substring test; the first account whose name contains the username is used.
          if (acct.name.contains(this.model.userName))
          {
            account = acct;
            break;
          }
        }
      }
      
      try
      {
        // The request passes this fragment's activity, and the callback is given no handler.
        accountManager.getAuthToken(account, "oauth2:https://mail.google.com/", null, getActivity(), new AuthTokenCallback(), null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * True only when an active network exists and reports itself connected.
   */
  private boolean isNetworkConnected()
  {
    ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    
    NetworkInfo info = cm.getActiveNetworkInfo();
    return (info != null) && (info.isConnected());
  }
  
  /**
   * An empty username shows one dialog, and no matching com.google account shows the add-account
   * dialog; both return false. Returns true at the first account whose name contains the username.
   */
  private boolean ensureGoogleAccount()
  {
    if (TextUtils.isEmpty(this.model.userName))
    {
      MailActions.showInfoDialog(getActivity(), getString(StringResources.warning), getString(StringResources.has_password_off_no_username));
      
      return false;
    }
    
    AccountManager accountManager = AccountManager.get(getActivity());
    Account[] accounts = accountManager.getAccountsByType("com.google");
    
    for (Account acct : accounts)
    {
      if (acct.name.contains(this.model.userName))
      {
        return true;
      }
    }
    
    showMissingGmailPasswordDialog();
    
    return false;
  }
  
  /**
   * Opens WebActivity with the given asset path under the key "url".
   */
  private void openHelpPage(String path)
  {
    Bundle args = new Bundle();
    args.putString("url", path);
    
    Context context = Objects.requireNonNull(getActivity());
    
    Toaster.launchActivity(context, WebActivity.class, args);
  }
  
  /**
   * Three buttons: one only closes, one opens the help activity, and one opens the system
   * add-account settings. Each clears alertDialog when pressed.
   */
  private void showMissingGmailPasswordDialog()
  {
    dismissDialogs();
    
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    
    dialog.setTitle(StringResources.add_gmail_account);
    dialog.setMessage(getString(StringResources.gmail_no_password_explanation));
    
    dialog.setButton(-2, getString(StringResources.close), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        AccountEditFragment.this.alertDialog = null;
      }
    });
    dialog.setButton(-3, getString(StringResources.help), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        AccountEditFragment.this.alertDialog = null;
        
        Toaster.launchActivity(AccountEditFragment.this.getActivity(), 
          GMailHelpActivity.class, null);
      }
    });
    dialog.setButton(-1, getString(StringResources.add_account), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        AccountEditFragment.this.alertDialog = null;
        AccountEditFragment.this.startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"));
      }
    });
    dialog.show();
    this.alertDialog = dialog;
  }
  
  private void showAlertResources(int titleRes, int messageRes)
  {
    showAlert(getActivity().getString(titleRes), getActivity().getString(messageRes));
  }
  
  /**
   * Replaces any open dialog. The single button has an empty listener, so the click only triggers
   * the dialog's own dismissal.
   */
  private void showAlert(String title, String message)
  {
    dismissDialogs();
    
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setButton(-1, getString(17039370), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    dialog.show();
    this.alertDialog = dialog;
  }
  
  /**
   * When the spam prompt flag is on, the server type is 1 and no spam folder name is set, the
   * button opens the spam folder picker instead of only closing.
   */
  private void showConnectionSuccess(String title, String message)
  {
    dismissDialogs();
    
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    
    dialog.setTitle(title);
    dialog.setMessage(message);
    
    if ((AppConfig.spamFolderPromptEnabled) && (this.model.serverType == 1) && 
      (TextUtils.isEmpty(this.model.spamFolderName)))
    {
      dialog.setButton(-1, getString(StringResources.set_spam_folder), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          AccountEditFragment.this.onSpamFolderClicked();
        }
      });
    }
    else
    {
      dialog.setButton(-1, getString(17039370), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          TextUtils.isEmpty(AccountEditFragment.this.model.spamFolderName);
        }
      });
    }
    
    dialog.show();
    this.alertDialog = dialog;
  }
  
  /**
   * With a password the check starts at once. Otherwise a token is fetched first and the callback
   * starts the check. In that path a save after the check (alsoSave) is carried through by the
   * pending action CHECK_CONN_SAVE.
   */
  private void runConnectionCheck(boolean alsoSave)
  {
    // The callback's path runs startConnectionCheck with the same alsoSave value.
    if (this.model.usePassword)
    {
      startConnectionCheck(alsoSave);
    }
    else
    {
      this.pendingAction = alsoSave ? PendingAction.CHECK_CONN_SAVE : PendingAction.CHECK_CONN;
      
      fetchGoogleToken(getActivity().getApplicationContext());
    }
  }
  
  /**
   * An account that is already saved (not hidden) always passes. A new account passes only after a
   * successful check, or after the user agreed to save unverified.
   */
  private boolean isReadyToSave()
  {
    if (!this.model.hidden) {
      return true;
    }
    
    if (this.acceptUnverified) {
      return true;
    }
    return false;
  }
  
  /**
   * Sets the email and, when it is non-empty, takes the username from the text before the last @
   * and switches to password mode. For example, with the @ at index 5 the username is the first
   * five characters.
   */
  private void applyEmailAddress(String emailAddr)
  {
    this.model.emailAddress = emailAddr;
    
    if (!TextUtils.isEmpty(this.model.emailAddress))
    {
      int atPos = this.model.emailAddress.lastIndexOf('@');
      this.model.userName = this.model.emailAddress.substring(0, atPos);
      this.model.usePassword = true;
    }
  }
  
  /**
   * Shown by saveAccount for a new account that has not been verified yet.
   */
  private void showUnverifiedAccountDialog()
  {
    dismissDialogs();
    
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    
    dialog.setTitle(StringResources.dialog_account_no_verified_title);
    dialog.setMessage(getString(StringResources.dialog_account_no_verified_message));
    dialog.setButton(-1, getString(17039379), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Set before saveAccount is called again, so isReadyToSave passes on this second call.
        AccountEditFragment.this.acceptUnverified = true;
        
        AccountEditFragment.this.saveAccount();
        
        try
        {
          dialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        AccountEditFragment.this.alertDialog = null;
      }
    });
    dialog.setButton(-2, getString(17039369), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        try
        {
          dialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        AccountEditFragment.this.alertDialog = null;
      }
    });
    dialog.setButton(-3, getString(StringResources.verify), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // true, so a successful check goes on to save.
        AccountEditFragment.this.runConnectionCheck(true);
        
        try
        {
          dialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        AccountEditFragment.this.alertDialog = null;
      }
    });
    dialog.show();
    this.alertDialog = dialog;
  }
  
  /**
   * Validates first, then starts the EWS task for server type 3 and the IMAP task for every other
   * type. connectionTask holds the task so onDestroy can cancel it.
   */
  private void startConnectionCheck(boolean alsoSave)
  {
    boolean valid = validateAccountInput();
    if (!valid) {
      return;
    }
    
    if (this.model.serverType == 3)
    {
      this.connectionTask = new EwsCheckTask(alsoSave);
      this.connectionTask.execute(new String[0]);
    }
    else
    {
      this.connectionTask = new ImapCheckTask(alsoSave);
      this.connectionTask.execute(new String[0]);
    }
  }
  
  /**
   * Requires an email, an SMTP host and an SMTP port, each with its own literal English alert. For
   * server type 3 nothing further runs.
   */
  private void checkSmtpConnection()
  {
    if (TextUtils.isEmpty(this.model.emailAddress))
    {
      String message = "Email address must be provided";
      String title = "SMTP Email Address";
      showAlert(title, message);
      return;
    }
    if (TextUtils.isEmpty(this.model.smtpHost))
    {
      String message = "SMTP host must be provided";
      String title = "SMTP Host";
      showAlert(title, message);
      return;
    }
    if (TextUtils.isEmpty(this.model.smtpPort))
    {
      String message = "SMTP port must be provided";
      String title = "SMTP Port";
      showAlert(title, message);
      return;
    }
    if (this.model.serverType != 3)
    {
      this.connectionTask = new SmtpCheckTask().execute(new String[0]);
    }
  }
  
  /**
   * Server type 3 needs an email and every other type needs a host. All types need a description
   * and a username, plus a password while password mode is on. An empty description returns false
   * without any dialog.
   */
  private boolean validateAccountInput()
  {
    if (this.model.serverType == 3)
    {
      if (TextUtils.isEmpty(this.model.emailAddress))
      {
        showAlertResources(StringResources.account_incomplete_title, StringResources.account_incomplete_message);
        
        return false; }
    } else {
      if (TextUtils.isEmpty(this.model.host))
      {
        showAlertResources(StringResources.account_incomplete_title, StringResources.account_incomplete_message);
        
        return false;
      }
    }
    
    if (TextUtils.isEmpty(this.model.description))
    {
      return false;
    }
    
    if (TextUtils.isEmpty(this.model.userName))
    {
      showAlertResources(StringResources.account_incomplete_title, StringResources.account_incomplete_message);
      
      return false;
    }
    
    if ((TextUtils.isEmpty(this.model.password)) && (this.model.usePassword))
    {
      showAlertResources(StringResources.account_incomplete_title, StringResources.account_incomplete_message);
      
      return false;
    }
    return true;
  }
  
  /**
   * The check mark comes from MailActions.isSettingEnabled on the wakelock flag and the interval;
   * without a cached item nothing happens.
   */
  private void refreshWakelockCheck()
  {
    if (this.wakelockItem != null)
    {
      boolean allowed = MailActions.isSettingEnabled(this.model.wakelock, this.model.checkInterval);
      
      this.wakelockItem.setChecked(allowed);
    }
  }
  
  /**
   * An icon of -1 falls back to the "not_icon_id" preference, and to the launcher icon if that
   * preference is absent; the model keeps -1. The shown resource comes from NotificationUtils for
   * the chosen id.
   */
  private void addIconRow()
  {
    this.iconRow = getActivity().getLayoutInflater().inflate(LayoutIds.row_text_icon, getListView(), false);
    TextView txt = (TextView)this.iconRow.findViewById(ViewIds.txt);
    txt.setText(StringResources.icon);
    
    int icon = this.model.icon;
    if (this.model.icon == -1)
    {
      icon = preferences.getInt("not_icon_id", DrawableIds.ic_launcher);
    }
    
    int res = NotificationUtils.getNotificationIcon(icon);
    ImageView imgIcon = (ImageView)this.iconRow.findViewById(ViewIds.img_icon);
    
    imgIcon.setImageResource(res);
    imgIcon.setBackgroundResource(DrawableIds.bg_image);
    imgIcon.setVisibility(View.VISIBLE);
    
    this.iconRow.setId(ViewIds.icon);
    
    TextView hint = (TextView)this.iconRow.findViewById(ViewIds.txt_hint);
    hint.setVisibility(View.VISIBLE);
    hint.setText(StringResources.hint_icon);
    
    this.rowAdapter.addRow(this.iconRow, true);
  }
  
  /**
   * Called by addPasswordRow and by PasswordAdapter.getView. The newest view is stored in
   * passwordView, which PasswordListener updates.
   */
  private View buildPasswordView()
  {
    this.passwordView = MailActions.RowViews.inflateTextPreviewRowInGroup(getActivity(), getListView(), StringResources.password, maskPassword(this.model.password), StringResources.hint_password);
    
    this.passwordView.setId(ViewIds.password);
    return this.passwordView;
  }
  
  /**
   * One asterisk per character, so "abc" gives "***". Null or empty gives "".
   */
  private String maskPassword(String password)
  {
    if (TextUtils.isEmpty(password)) {
      return "";
    }
    
    StringBuilder sb = new StringBuilder();
    int len = password.length();
    for (int i = 0; i < len; i++)
    {
      sb.append("*");
    }
    
    return sb.toString();
  }
  
  /**
   * Flips the item's check mark and mirrors it into the model as 1 or 0, marking the model dirty.
   * The two auth toggles below follow the same steps.
   */
  private void toggleAcceptAllCerts(MenuItem item)
  {
    boolean flag = item.isChecked();
    item.setChecked(!flag);
    if (item.isChecked())
    {
      this.model.acceptAllCerts = 1;
    }
    else
    {
      this.model.acceptAllCerts = 0;
    }
    this.model.dirty = true;
  }
  
  private void toggleDisableAuthPlain(MenuItem item)
  {
    boolean flag = item.isChecked();
    item.setChecked(!flag);
    if (item.isChecked())
    {
      this.model.disableAuthPlain = 1;
    }
    else
    {
      this.model.disableAuthPlain = 0;
    }
    this.model.dirty = true;
  }
  
  private void toggleDisableAuthNtlm(MenuItem item)
  {
    boolean flag = item.isChecked();
    item.setChecked(!flag);
    if (item.isChecked())
    {
      this.model.disableAuthNtlm = 1;
    }
    else
    {
      this.model.disableAuthNtlm = 0;
    }
    this.model.dirty = true;
  }
  
  /**
   * Same flip-and-mirror steps for the wakelock flag.
   */
  private void toggleWakelock(MenuItem item)
  {
    boolean flag = item.isChecked();
    item.setChecked(!flag);
    if (item.isChecked())
    {
      this.model.wakelock = 1;
    }
    else
    {
      this.model.wakelock = 0;
    }
  }
  
  /**
   * What AuthTokenCallback runs once a token arrives: save, check, or check and then save.
   */
  private static enum PendingAction
  {
    NONE,  SAVE,  CHECK_CONN,  CHECK_CONN_SAVE;
  }
  
  /**
   * Updates the password and its masked preview only when the entry differs. onCancel dismisses
   * activeDialog only while it is added.
   */
  private class PasswordListener implements TextEditDialog.InputListener
  {
    private PasswordListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      if ((AccountEditFragment.this.activeDialog != null) && (AccountEditFragment.this.activeDialog.isAdded()))
      {
        AccountEditFragment.this.activeDialog.dismiss();
        AccountEditFragment.this.activeDialog = null;
      }
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text2)
    {
      if (!TextUtils.equals(text2, AccountEditFragment.this.model.password))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.password = text2;
        TextView txtPreview = (TextView)AccountEditFragment.this.passwordView
          .findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(AccountEditFragment.this.maskPassword(AccountEditFragment.this.model.password));
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * A one-item adapter nested into rowAdapter for type 1. Each getView builds a fresh password row
   * instead of reusing the recycled view, then passes it to the base getView.
   */
  private class PasswordAdapter
    extends AnimatedListAdapter<Integer>
  {
    PasswordAdapter(Context context, List<Integer> model)
    {
      super(context, model, 1);
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      View password = AccountEditFragment.this.buildPasswordView();
      
      super.getView(i, password, viewGroup);
      return password;
    }
  }
  
  /**
   * Stores the secondary client and refreshes secondaryClientView only when the choice differs;
   * both outcomes close the dialog through activeDialog.
   */
  private class SecondaryClientListener implements AppListDialog.AppListListener
  {
    private SecondaryClientListener() {}
    
    @Override
    public void onAppSelected(DialogFragment dialog, String clientPackageName)
    {
      if (!TextUtils.equals(clientPackageName, AccountEditFragment.this.model.secondaryClientPackageName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.secondaryClientPackageName = clientPackageName;
        TextView txtPreview = (TextView)AccountEditFragment.this.secondaryClientView
          .findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(AccountEditFragment.this.resolveDisplayName(AccountEditFragment.this.model.secondaryClientPackageName));
      }
      
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * Stores the primary client and refreshes the row label when the choice differs. The secondary
   * adapter's items follow whether the choice is "Email Viewer", even when the choice is
   * unchanged.
   */
  private class ClientPackageListener implements AppListDialog.AppListListener
  {
    private ClientPackageListener() {}
    
    @Override
    public void onAppSelected(DialogFragment dialog, String clientPackageName)
    {
      if (!TextUtils.equals(clientPackageName, AccountEditFragment.this.model.clientPackageName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.clientPackageName = clientPackageName;
        
        View clientPackageRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.client_package_name);
        TextView txtPreview = (TextView)clientPackageRow.findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(AccountEditFragment.this.resolveDisplayName(AccountEditFragment.this.model.clientPackageName));
      }
      
      boolean emailViewerChecked = (!TextUtils.isEmpty(clientPackageName)) && (clientPackageName.equals("Email Viewer"));
      
      if (AccountEditFragment.this.secondaryClientAdapter != null)
      {
        AccountEditFragment.this.secondaryClientAdapter.setItems(emailViewerChecked, true);
      }
      
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * Stores the chosen id and swaps the row image. The picker opens only from the icon row, so
   * iconRow is set by then.
   */
  class IconPickListener implements IconPickerDialog.Listener
  {
    IconPickListener() {}
    
    @Override
    public void onIconSelected(DialogFragment dlg, int seletectedId)
    {
      AccountEditFragment.this.model.icon = seletectedId;
      
      int res = NotificationUtils.getNotificationIcon(seletectedId);
      ImageView imgIcon = (ImageView)AccountEditFragment.this.iconRow.findViewById(ViewIds.img_icon);
      imgIcon.setImageResource(res);
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * Compares folders by name only, so a new folder id is stored only when the name differs. The
   * archive and idle listeners below do the same for their own fields.
   */
  private class SpamFolderListener implements FolderPickerDialog.FolderListener
  {
    private SpamFolderListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onFolderSelected(DialogFragment dialog, int folderId, String folderName)
    {
      if (!TextUtils.equals(folderName, AccountEditFragment.this.model.spamFolderName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.spamFolderId = folderId;
        AccountEditFragment.this.model.spamFolderName = folderName;
        
        View spamFolderRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.spam_folder);
        TextView txt = (TextView)spamFolderRow.findViewById(ViewIds.txt_preview);
        txt.setText(AccountEditFragment.this.model.spamFolderName);
      }
      
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class ArchiveFolderListener implements FolderPickerDialog.FolderListener
  {
    private ArchiveFolderListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onFolderSelected(DialogFragment dialog, int folderId, String folderName)
    {
      if (!TextUtils.equals(folderName, AccountEditFragment.this.model.archiveFolderName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.archiveFolderId = folderId;
        AccountEditFragment.this.model.archiveFolderName = folderName;
        
        View spamFolderRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.archive_folder);
        TextView txt = (TextView)spamFolderRow.findViewById(ViewIds.txt_preview);
        txt.setText(AccountEditFragment.this.model.archiveFolderName);
      }
      
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class IdleFolderListener implements FolderPickerDialog.FolderListener
  {
    private IdleFolderListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onFolderSelected(DialogFragment dialog, int folderId, String folderName)
    {
      if (!TextUtils.equals(folderName, AccountEditFragment.this.model.primaryFolderName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.primaryFolderId = folderId;
        AccountEditFragment.this.model.primaryFolderName = folderName;
        
        View idleFolderRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.idle_folder);
        TextView txt = (TextView)idleFolderRow.findViewById(ViewIds.txt_preview);
        txt.setText(AccountEditFragment.this.model.primaryFolderName);
      }
      
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * Applies a new check interval, refreshes the wakelock check mark and the row label, and may
   * show a warning.
   */
  private class CheckIntervalListener implements CheckIntervalDialog.CheckIntervalListener
  {
    private CheckIntervalListener() {}
    
    /**
     * From API 26, an interval of -1 shows the IMAP idle warning for every type. Below API 26 only
     * type 4 with -1 gets its own warning.
     */
    private void showIdleIntervalWarning()
    {
      if (Build.VERSION.SDK_INT >= 26)
      {
        if (AccountEditFragment.this.model.checkInterval == -1)
        {
          AccountEditFragment.this.showAlertResources(StringResources.warning, StringResources.imap_idle_warning);
        }
      }
      else if ((AccountEditFragment.this.model.accountType == 4) && 
        (AccountEditFragment.this.model.checkInterval == -1))
      {
        AccountEditFragment.this.showAlertResources(StringResources.warning, StringResources.yahoo_idle_warning);
      }
    }
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    /**
     * Nothing changes when the same interval is chosen again; either way the dialog closes.
     */
    @Override
    public void onIntervalSelected(DialogFragment dialog, int checkInterval)
    {
      if (checkInterval != AccountEditFragment.this.model.checkInterval)
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.checkInterval = checkInterval;
        AccountEditFragment.this.refreshWakelockCheck();
        
        String label = ProviderUris.AccountQueries.SyncIntervalMapper.intervalLabel(AccountEditFragment.this.getActivity(), checkInterval);
        View intervalRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.check_interval);
        TextView txtPreview = (TextView)intervalRow.findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(label);
        
        showIdleIntervalWarning();
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class ServiceUrlListener implements TextEditDialog.InputListener
  {
    private ServiceUrlListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      AccountEditFragment.this.activeDialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.serviceUrl))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.serviceUrl = text;
        
        View serviceUrlRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.service_url);
        TextView txtPreview = (TextView)serviceUrlRow.findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(AccountEditFragment.this.model.serviceUrl);
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class SmtpPortListener implements TextEditDialog.InputListener
  {
    private SmtpPortListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.smtpPort))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.smtpPort = text;
        
        View smtpPortRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.smtp_port);
        TextView txtPreview = (TextView)smtpPortRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.smtpPort);
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class SmtpHostListener implements TextEditDialog.InputListener
  {
    private SmtpHostListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.smtpHost))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.smtpHost = text;
        
        View smtpHostRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.smtp_host);
        TextView txtPreview = (TextView)smtpHostRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.smtpHost);
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class HostListener implements TextEditDialog.InputListener
  {
    private HostListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.host))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.host = text;
        
        View hostRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.host);
        TextView txtPreview = (TextView)hostRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.host);
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class EmailListener implements TextEditDialog.InputListener
  {
    private EmailListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.emailAddress))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.emailAddress = text;
        
        View emailRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.email_address);
        TextView txtPreview = (TextView)emailRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.emailAddress);
      }
      
      dialog.dismiss();
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class DomainListener implements TextEditDialog.InputListener
  {
    private DomainListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      try
      {
        dialog.dismiss();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.domain))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.domain = text;
        
        View domainRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.domain);
        TextView txtPreview = (TextView)domainRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.domain);
      }
      try
      {
        dialog.dismiss();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class DescriptionListener implements TextEditDialog.InputListener
  {
    private DescriptionListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      try
      {
        dialog.dismiss();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.description))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.description = text;
        
        View descriptionRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.description);
        TextView txtPreview = (TextView)descriptionRow.findViewById(ViewIds.txt_preview);
        txtPreview.setText(AccountEditFragment.this.model.description);
      }
      try
      {
        dialog.dismiss();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  private class UserNameListener implements TextEditDialog.InputListener
  {
    private UserNameListener() {}
    
    @Override
    public void onCancel(DialogFragment dialog)
    {
      dialog.dismiss();
      
      AccountEditFragment.this.activeDialog = null;
    }
    
    @Override
    public void onInputEntered(DialogFragment dialog, String text)
    {
      if (!TextUtils.equals(text, AccountEditFragment.this.model.userName))
      {
        AccountEditFragment.this.model.dirty = true;
        
        AccountEditFragment.this.model.userName = text;
        
        // The email is derived only while it is empty, so a typed address survives username edits.
        if (TextUtils.isEmpty(AccountEditFragment.this.model.emailAddress))
        {
          AccountEditFragment.this.model.emailAddress = AccountEditFragment.this.deriveEmailAddress();
        }
        
        View userNameRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.user_name);
        
        TextView txtPreview = (TextView)userNameRow.findViewById(ViewIds.txt_preview);
        
        txtPreview.setText(AccountEditFragment.this.model.userName);
      }
      try
      {
        dialog.dismiss();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.activeDialog = null;
    }
  }
  
  /**
   * One button closes and saves; the other closes and finishes the activity without saving.
   */
  private void showSaveChangesDialog()
  {
    dismissDialogs();
    
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
    
    dialog.setTitle(StringResources.save);
    dialog.setMessage(getString(StringResources.save_changes));
    dialog.setButton(-1, getString(17039379), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        try
        {
          dialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        AccountEditFragment.this.alertDialog = null;
        AccountEditFragment.this.saveAccount();
      }
    });
    dialog.setButton(-2, getString(17039369), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        try
        {
          dialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        AccountEditFragment.this.alertDialog = null;
        AccountEditFragment.this.getActivity().finish();
      }
    });
    dialog.show();
    this.alertDialog = dialog;
  }
  
  /**
   * Opens a MailHelper connection off the main thread with the model's credentials and auth flags.
   * When the type pair uses SSL, it also lists the server folders and syncs the folder table.
   * onPostExecute reports the result, sets acceptUnverified on success, and saves when asked.
   */
  private class ImapCheckTask
    extends AsyncTask<String, Void, Void>
  {
    private final boolean saveOnSuccess;
    
    private boolean success;
    private String errorMessage;
    private javax.mail.Folder[] folders;
    
    ImapCheckTask(boolean save)
    {
      this.saveOnSuccess = save;
    }
    
    @Override
    protected void onPreExecute()
    {
      AccountEditFragment.this.dismissDialogs();
      
      AccountEditFragment.this.progressDialog = new ProgressDialog(AccountEditFragment.this.getActivity());
      AccountEditFragment.this.progressDialog.setTitle(StringResources.connecting_title);
      AccountEditFragment.this.progressDialog.setMessage(AccountEditFragment.this.getActivity().getString(StringResources.connecting_message));
      
      AccountEditFragment.this.progressDialog.show();
    }
    
    @Override
    protected Void doInBackground(String... params)
    {
      // The two empty strings fill the domain and service URL positions that EwsCheckTask passes
      // values into.
      MailHelper helper = new MailHelper(AccountEditFragment.this.model.host, AccountEditFragment.this.model.userName, AccountEditFragment.this.model.password, "", "");
      
      try
      {
        MailHelper.MailHelperProperties info = new MailHelper.MailHelperProperties();
        info.mUsePassword = AccountEditFragment.this.model.usePassword;
        info.mAcceptAllCertificates2 = (AccountEditFragment.this.model.acceptAllCerts == 1);
        info.mDisableAuthPlain = (AccountEditFragment.this.model.disableAuthPlain == 1);
        info.mDisableAuthNtlm = (AccountEditFragment.this.model.disableAuthNtlm == 1);
        
        helper.open(AccountEditFragment.this.getActivity().getApplicationContext(), AccountEditFragment.this.model.serverType, AccountEditFragment.this.model.useTls == 1, info);
        
        // Success is set right after open, before any folder listing. A failure in the listing
        // resets it in the catch block.
        this.success = true;
        
        int accountType = AccountEditFragment.this.model.accountType;
        
        int serverType = AccountEditFragment.this.model.serverType;
        
        boolean useSsl = ProviderUris.AccountQueries.ServerPresets
          .usesSsl(accountType, serverType);
        if (useSsl)
        {
          this.folders = helper.getFolderList();
          
          syncFoldersFromDatabase();
        }
      }
      catch (Exception e)
      {
        // Prefers the cause's message. When a cause exists but has no message, errorMessage stays
        // null and the generic failure text is shown.
        Throwable cause = e.getCause();
        if (cause != null)
        {
          String causeMessage = cause.getMessage();
          if (causeMessage != null)
          {
            this.errorMessage = causeMessage;
          }
        }
        else
        {
          this.errorMessage = e.getMessage();
        }
        e.printStackTrace();
        this.success = false;
      }
      
      try
      {
        helper.close(false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      
      AccountEditFragment.this.connectionTask = null;
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      try
      {
        AccountEditFragment.this.progressDialog.dismiss();
        // A finishing activity gets no result dialog; the progress dialog has already been
        // dismissed.
        if (AccountEditFragment.this.getActivity().isFinishing()) {
          return;
        }
        if (this.success)
        {
          AccountEditFragment.this.showAlertResources(StringResources.check_connection_success_title, StringResources.check_connection_success_message);
          
          AccountEditFragment.this.showConnectionSuccess(AccountEditFragment.this.getString(StringResources.check_connection_success_title), AccountEditFragment.this.getString(StringResources.check_connection_success_message));
          
          AccountEditFragment.this.acceptUnverified = true;
          if (this.saveOnSuccess) {
            AccountEditFragment.this.saveAccount();
          }
        }
        else if (TextUtils.isEmpty(this.errorMessage))
        {
          AccountEditFragment.this.showAlertResources(StringResources.check_connection_fail_title, StringResources.check_connection_fail_message);
        }
        else if (this.errorMessage.contains("78754"))
        {
          AccountEditFragment.this.showAlertResources(StringResources.check_connection_fail_title, StringResources.gmail_less_secure_apps);
        }
        else
        {
          this.errorMessage = filterAuthError(this.errorMessage);
          
          AccountEditFragment.this.showAlert(AccountEditFragment.this.getActivity().getString(StringResources.check_connection_fail_title), this.errorMessage);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Appends fixed advice text when the lower-cased message contains "application-specific
     * password"; any other message is returned unchanged.
     */
    private String filterAuthError(String errorMessage)
    {
      if (TextUtils.isEmpty(errorMessage)) {
        return errorMessage;
      }
      String lowerErrorMsg = errorMessage.toLowerCase();
      if (lowerErrorMsg.contains("application-specific password"))
      {
        errorMessage = errorMessage + "\n\n2 Solutions:\n\n1. Turn off 2 step authentication in your GMail settings\n2. Create an app specific password for the app in your GMail settings";
      }
      
      return errorMessage;
    }
    
    /**
     * Runs inside doInBackground. It queries this account's folders sorted by name, adds or
     * renames folders from the server list, then deletes stored folders the server lacks. Both
     * steps use the same snapshot cursor, so folders inserted in the first step cannot be deleted
     * by the second.
     */
    private void syncFoldersFromDatabase()
    {
      ContentResolver resolver = AccountEditFragment.this.getActivity().getContentResolver();
      Uri uri = ProviderUris.folderUri;
      String selection = "account_id=?";
      String[] selectionArgs = { Integer.toString(AccountEditFragment.this.model.accountId) };
      String sortOrder = "name ASC";
      Cursor oldCursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);
      try
      {
        AccountEditFragment.this.syncFoldersFromServer(this.folders, oldCursor);
        AccountEditFragment.this.removeStaleFolders(oldCursor, this.folders);
      }
      finally
      {
        if (oldCursor != null) {
          oldCursor.close();
        }
      }
    }
  }
  
  /**
   * With no service URL it runs auto-discovery first. If discovery fails, it falls back to the
   * default URL for the email and keeps the discovery error. It then opens a server type 3
   * connection and asks the EWS driver to check it.
   */
  private class EwsCheckTask
    extends AsyncTask<String, Void, Void>
  {
    private final boolean saveOnSuccess;
    ProgressDialog progressDialog;
    private boolean success;
    private boolean errorMessage;
    private boolean autoDiscovered;
    private String ewsErrorDetail;
    
    EwsCheckTask(boolean save)
    {
      this.saveOnSuccess = save;
    }
    
    @Override
    protected Void doInBackground(String... params)
    {
      if (TextUtils.isEmpty(AccountEditFragment.this.model.serviceUrl))
      {
        // autoDiscovered selects the failure message that says discovery ran.
        this.autoDiscovered = true;
        String discoveredUrl = AlertSettings.autoDiscoverUrl(AccountEditFragment.this.model.emailAddress, AccountEditFragment.this.model.domain, AccountEditFragment.this.model.userName, AccountEditFragment.this.model.password, AccountEditFragment.this.model.acceptAllCerts == 1);
        
        if (TextUtils.isEmpty(discoveredUrl))
        {
          Log.d(AccountEditFragment.logTag, "Auto-discover failed.  Using default EWS URL.");
          
          AccountEditFragment.this.model.serviceUrl = AlertSettings.defaultEwsUrl(AccountEditFragment.this.model.emailAddress);
          this.ewsErrorDetail = AlertSettings.lastDiscoveryError();
          AlertSettings.clearDiscoveryCache();
        }
        else
        {
          AccountEditFragment.this.model.serviceUrl = discoveredUrl;
          // Only a discovered URL marks the model dirty; the default fallback does not.
          AccountEditFragment.this.model.dirty = true;
        }
      }
      
      if (!TextUtils.isEmpty(AccountEditFragment.this.model.serviceUrl))
      {
        MailHelper.MailHelperProperties info = new MailHelper.MailHelperProperties();
        MailHelper helper = new MailHelper(AccountEditFragment.this.model.host, AccountEditFragment.this.model.userName, AccountEditFragment.this.model.password, AccountEditFragment.this.model.domain, AccountEditFragment.this.model.serviceUrl);
        try
        {
          helper.open(AccountEditFragment.this.getActivity().getApplicationContext(), 3, false, info);
          
          boolean connected = helper.getEwsDriver().checkConnection();
          if (!connected)
          {
            // errorMessage is a flag here: the connection opened but the check returned false.
            this.errorMessage = true;
            this.ewsErrorDetail = AlertSettings.lastDiscoveryError();
            AlertSettings.clearDiscoveryCache();
          }
          else
          {
            this.success = true;
          }
        }
        catch (Exception e)
        {
          // An exception leaves both success and errorMessage false, which leads to the generic
          // failure text.
          e.printStackTrace();
        }
        finally
        {
          try
          {
            helper.close(false);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      
      return null;
    }
    
    @Override
    protected void onPreExecute()
    {
      AccountEditFragment.this.dismissDialogs();
      if (this.progressDialog != null) {
        try
        {
          this.progressDialog.dismiss();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      this.progressDialog = new ProgressDialog(AccountEditFragment.this.getActivity());
      this.progressDialog.setTitle(StringResources.ews_connecting_title);
      this.progressDialog.setMessage(AccountEditFragment.this.getActivity().getString(StringResources.ews_connecting_message));
      
      this.progressDialog.show();
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      try
      {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      try
      {
        if (AccountEditFragment.this.getActivity().isFinishing()) {
          return;
        }
        if (this.success)
        {
          AccountEditFragment.this.showAlertResources(StringResources.check_connection_success_title, StringResources.check_connection_success_message);
          
          AccountEditFragment.this.acceptUnverified = true;
          // Shows the discovered or default URL in the service URL row.
          if (!TextUtils.isEmpty(AccountEditFragment.this.model.serviceUrl))
          {
            View serviceUrlRow = AccountEditFragment.this.rowAdapter.findRow(ViewIds.service_url);
            TextView txtPreview = (TextView)serviceUrlRow.findViewById(ViewIds.txt_preview);
            
            txtPreview.setText(AccountEditFragment.this.model.serviceUrl);
          }
          if (this.saveOnSuccess) {
            AccountEditFragment.this.saveAccount();
          }
        }
        else
        {
          String errorDetailMsg = "";
          if (!TextUtils.isEmpty(this.ewsErrorDetail))
          {
            // The server error string takes the discovery error as its format argument.
            errorDetailMsg = String.format(AccountEditFragment.this.getString(StringResources.ews_server_error), new Object[] { this.ewsErrorDetail });
          }
          
          if ((this.errorMessage) && (this.autoDiscovered))
          {
            String msg = AccountEditFragment.this.getString(StringResources.check_connection_discovery_ok_fail_message);
            if (!TextUtils.isEmpty(errorDetailMsg)) {
              msg = msg + "\n\n" + errorDetailMsg;
            }
            AccountEditFragment.this.showAlert(AccountEditFragment.this.getString(StringResources.check_connection_fail_title), msg);
          }
          else
          {
            String msg = AccountEditFragment.this.getString(StringResources.check_connection_fail_message);
            if (!TextUtils.isEmpty(errorDetailMsg)) {
              msg = msg + "\n\n" + errorDetailMsg;
            }
            AccountEditFragment.this.showAlert(AccountEditFragment.this.getString(StringResources.check_connection_fail_title), msg);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      AccountEditFragment.this.connectionTask = null;
    }
  }
  
  /**
   * Sends a verification mail from the account's email address to that same address through
   * MailActions.sendMail. Success sets acceptUnverified, and any exception is logged and reported
   * with the generic failure text.
   */
  private class SmtpCheckTask
    extends AsyncTask<String, Void, Void>
  {
    ProgressDialog progressDialog;
    private boolean success;
    private String errorMessage;
    
    SmtpCheckTask() {}
    
    @Override
    protected void onPreExecute()
    {
      AccountEditFragment.this.dismissDialogs();
      
      this.progressDialog = new ProgressDialog(AccountEditFragment.this.getActivity());
      this.progressDialog.setTitle(StringResources.connecting_title);
      this.progressDialog.setMessage(AccountEditFragment.this.getActivity().getString(StringResources.connecting_message));
      
      this.progressDialog.show();
    }
    
    @Override
    protected Void doInBackground(String... params)
    {
      this.success = false;
      try
      {
        Context verificationContext = AccountEditFragment.this.getActivity().getApplicationContext();
        MailActions.sendMail(verificationContext, AccountEditFragment.this.model.accountType, AccountEditFragment.this.model.smtpHost, AccountEditFragment.this.model.smtpPort, AccountEditFragment.this.model.useTls == 1, AccountEditFragment.this.model.userName, AccountEditFragment.this.model.password, AccountEditFragment.this.model.emailAddress, AccountEditFragment.this.model.emailAddress, AccountEditFragment.this.getString(StringResources.verification_subject), AccountEditFragment.this.getString(StringResources.verification_message));
        
        this.success = true;
      }
      catch (Exception e)
      {
        Logger.info(AccountEditFragment.logTag, "Error sending SMTP verification email: " + e.getMessage());
        
        e.printStackTrace();
      }
      
      AccountEditFragment.this.connectionTask = null;
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
      try
      {
        this.progressDialog.dismiss();
        if (AccountEditFragment.this.getActivity().isFinishing()) {
          return;
        }
        if (this.success)
        {
          AccountEditFragment.this.showAlertResources(StringResources.check_smtp_connection_success_title, StringResources.check_smtp_connection_success_message);
          
          AccountEditFragment.this.acceptUnverified = true;
        }
        else
        {
          String str = AccountEditFragment.this.getString(StringResources.check_smtp_connection_fail_message);
          if (!TextUtils.isEmpty(this.errorMessage)) {
            str = str + "\n\n" + this.errorMessage;
          }
          
          AccountEditFragment.this.showAlert(AccountEditFragment.this.getActivity().getString(StringResources.check_connection_fail_title), str);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Runs when getAuthToken completes. It dismisses the shared progress dialog, reads "authtoken"
   * from the result, and dispatches on pendingAction. The token itself is not stored; it only
   * gates the next step.
   */
  private class AuthTokenCallback
    implements AccountManagerCallback<Bundle>
  {
    AuthTokenCallback() {}
    
    @Override
    public void run(AccountManagerFuture<Bundle> future)
    {
      try {
        AccountEditFragment.this.progressDialog.dismiss();
        AccountEditFragment.this.progressDialog = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      try
      {
        if (future == null)
        {
          Log.e(AccountEditFragment.logTag, "Critical error: Access cannot retrieve access token, result null");
          return;
        }
        // getResult throws AuthenticatorException and other errors, which the two catch blocks
        // below handle.
        Bundle result = future.getResult();
        if (result == null)
        {
          Log.e(AccountEditFragment.logTag, "Critical error: Access cannot retrieve access token, bundle null");
          return;
        }
        String authToken = result.getString("authtoken");
        if (TextUtils.isEmpty(authToken))
        {
          Log.e(AccountEditFragment.logTag, "Critical error: Access cannot retrieve access token, bundle empty");
          return;
        }
        Log.i(AccountEditFragment.logTag, "Login token successfully acquired: doing operation");
        
        switch (AccountEditFragment.this.pendingAction)
        {
        case NONE: 
          Log.e(AccountEditFragment.logTag, "Error bad token op");
          break;
        case SAVE: 
          AccountEditFragment.this.saveAccount();
          break;
        case CHECK_CONN: 
          AccountEditFragment.this.startConnectionCheck(false);
          break;
        case CHECK_CONN_SAVE: 
          AccountEditFragment.this.startConnectionCheck(true);
          break;
        default: 
          Log.e(AccountEditFragment.logTag, "Error unrecognised token op");
        }
      }
      catch (AuthenticatorException e)
      {
        String message = e.getMessage();
        Logger.warn(AccountEditFragment.logTag, "Warning: " + message);
        // Only type 1 with a message mentioning oauth gets the explanatory alert; every other
        // failure is only logged.
        if ((AccountEditFragment.this.model.accountType == 1) && (!TextUtils.isEmpty(message)) && (message.toLowerCase().contains("oauth")))
        {
          Logger.warn(AccountEditFragment.logTag, "Password-less authentication using OAuth2 while supported in the app no longer functions because Google disabled it on the server.");
          String aleryMsg;
          aleryMsg = "Password-less authentication using OAuth2 while supported in the app no longer functions because Google have recently disabled it for many legacy apps.\n\nWe have been invited by Google to rejoin the OAuth2 programme and are hoping for an eventual successful application.\n\nPlease see the '?' icon on the 'Check Connection' row for GMail connection options.";
          
          AccountEditFragment.this.showAlert("OAuth2 Disabled", aleryMsg);
        }
      }
      catch (Exception e)
      {
        Logger.warn(AccountEditFragment.logTag, "Warning: " + e.getMessage());
      }
    }
  }
  
  /**
   * A one-item adapter nested after the client row. Each getView builds a fresh secondary client
   * row.
   */
  private class SecondaryClientAdapter
    extends AnimatedListAdapter<Integer>
  {
    SecondaryClientAdapter(Context context)
    {
      super(context, new ArrayList<Integer>(), 1);
    }
    
    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      View clientPackage = AccountEditFragment.this.buildSecondaryClientView();
      
      super.getView(i, clientPackage, viewGroup);
      return clientPackage;
    }
  }
  
  /**
   * A CursorAdapter created with no cursor and flags 0. The loader callbacks swap the cursor in
   * and out.
   */
  class FolderListAdapter
    extends CursorAdapter
  {
    private final LayoutInflater inflater;
    
    FolderListAdapter(Context context)
    {
      super(context, null, 0);
      
      this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * Copies each row's scanned value into folderScanState, keyed by the id as a string. For
     * example, a row with _id 12 and scanned 1 gives "12":1.
     */
    private void loadScannedStates()
    {
      Cursor cursor = getCursor();
      cursor.moveToPosition(-1);
      
      while (cursor.moveToNext())
      {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        int scanned = cursor.getInt(cursor.getColumnIndex("scanned"));
        
        try
        {
          AccountEditFragment.this.model.folderScanState.put(id, scanned);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    /**
     * An id missing from the map reads as 0, which leaves the box unticked. The tag keeps the
     * cursor position for onFolderScanToggled, and the id routes clicks to it through
     * onListItemClick.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      TextView txt = (TextView)view.findViewById(ViewIds.txt);
      txt.setText(cursor.getString(cursor.getColumnIndex("name")));
      
      String id = cursor.getString(cursor.getColumnIndex("_id"));
      
      int state = 0;
      try
      {
        state = AccountEditFragment.this.model.folderScanState.getInt(id);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        state = 0;
      }
      
      CompoundButton checkBox = (CompoundButton)view.findViewById(ViewIds.chk);
      checkBox.setChecked(state == 1);
      
      view.setTag(Integer.valueOf(cursor.getPosition()));
      
      view.setId(ViewIds.folder);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      View view = this.inflater.inflate(LayoutIds.row_checkbox, parent, false);
      return view;
    }
  }
  
  /**
   * The editable account model. writeToParcel and the Parcel constructor must read and write the
   * fields in exactly the same order, since values come back by position. Scan states travel as
   * JSON text and dirty travels too, so unsaved edits survive recreation.
   */
  public static class AccountSettings implements Parcelable
  {
    private int accountId;
    private String description;
    private String domain;
    private String host;
    private String smtpHost;
    private String smtpPort;
    private String emailAddress;
    private String userName;
    private String password;
    /**
     * Password mode is on unless the database or a toggle turns it off.
     */
    private boolean usePassword = true;
    private int checkInterval;
    private String serviceUrl;
    private String clientPackageName;
    private String secondaryClientPackageName;
    private int primaryFolderId;
    private String primaryFolderName;
    private int archiveFolderId;
    private String archiveFolderName;
    private int spamFolderId;
    private String spamFolderName;
    private int serverType;
    private int accountType;
    private int useTls;
    private int acceptAllCerts;
    private int disableAuthPlain;
    private int disableAuthNtlm;
    private int wakelock;
    private int icon;
    private boolean hidden;
    /**
     * Maps folder ids, as strings, to 1 for scanned and 0 for not scanned.
     */
    private JSONObject folderScanState = new JSONObject();
    
    /**
     * Set by every edit; handleBackNavigation shows the save prompt while it is true.
     */
    private boolean dirty;
    
    AccountSettings(Parcel in)
    {
      this.accountId = in.readInt();
      this.description = in.readString();
      this.domain = in.readString();
      this.host = in.readString();
      
      this.smtpHost = in.readString();
      this.smtpPort = in.readString();
      
      this.emailAddress = in.readString();
      this.userName = in.readString();
      
      this.password = in.readString();
      this.checkInterval = in.readInt();
      this.serviceUrl = in.readString();
      this.clientPackageName = in.readString();
      this.secondaryClientPackageName = in.readString();
      this.primaryFolderId = in.readInt();
      this.primaryFolderName = in.readString();
      
      this.archiveFolderId = in.readInt();
      this.archiveFolderName = in.readString();
      
      this.spamFolderId = in.readInt();
      this.spamFolderName = in.readString();
      
      this.serverType = in.readInt();
      this.accountType = in.readInt();
      
      this.useTls = in.readInt();
      this.acceptAllCerts = in.readInt();
      this.disableAuthPlain = in.readInt();
      this.disableAuthNtlm = in.readInt();
      this.wakelock = in.readInt();
      this.icon = in.readInt();
      
      this.hidden = (in.readInt() == 1);
      
      this.usePassword = (in.readInt() == 1);
      try
      {
        // On malformed text the constructor's fresh empty object is kept, so onLoadFinished seeds
        // it again from the database.
        this.folderScanState = new JSONObject(in.readString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      
      this.dirty = (in.readInt() == 1);
    }
    
    AccountSettings() {}
    
    @Override
    public int describeContents()
    {
      // The model holds no file descriptors.
      return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
      out.writeInt(this.accountId);
      out.writeString(this.description);
      out.writeString(this.domain);
      out.writeString(this.host);
      
      out.writeString(this.smtpHost);
      out.writeString(this.smtpPort);
      
      out.writeString(this.emailAddress);
      out.writeString(this.userName);
      
      out.writeString(this.password);
      out.writeInt(this.checkInterval);
      out.writeString(this.serviceUrl);
      out.writeString(this.clientPackageName);
      out.writeString(this.secondaryClientPackageName);
      out.writeInt(this.primaryFolderId);
      out.writeString(this.primaryFolderName);
      
      out.writeInt(this.archiveFolderId);
      out.writeString(this.archiveFolderName);
      
      out.writeInt(this.spamFolderId);
      out.writeString(this.spamFolderName);
      
      out.writeInt(this.serverType);
      out.writeInt(this.accountType);
      
      out.writeInt(this.useTls);
      out.writeInt(this.acceptAllCerts);
      out.writeInt(this.disableAuthPlain);
      out.writeInt(this.disableAuthNtlm);
      out.writeInt(this.wakelock);
      out.writeInt(this.icon);

      out.writeInt(this.hidden ? 1 : 0);
      
      out.writeInt(this.usePassword ? 1 : 0);
      
      // Stored as text because the parcel has no JSON type; the constructor parses it back.
      String jsonFolderSettings = this.folderScanState.toString();
      out.writeString(jsonFolderSettings);
      
      out.writeInt(this.dirty ? 1 : 0);
    }
    
    /**
     * Required by the Parcelable contract. It is used when the bundle entry "model" is read back
     * in onCreate.
     */
    public static final Parcelable.Creator<AccountSettings> CREATOR = new Parcelable.Creator<AccountSettings>()
    {
      @Override
      public AccountEditFragment.AccountSettings createFromParcel(Parcel in)
      {
        return new AccountEditFragment.AccountSettings(in);
      }
      
      @Override
      public AccountEditFragment.AccountSettings[] newArray(int size)
      {
        return new AccountEditFragment.AccountSettings[size];
      }
    };
  }
}
