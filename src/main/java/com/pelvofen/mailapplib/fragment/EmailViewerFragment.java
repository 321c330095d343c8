/*
 * Shows one stored email notification and lets the user reply, reply to all or forward it. Two
 * cursor loaders fetch the notification row and its account row from a content provider, and
 * onLoadFinished fills in the sender, subject, relative date and HTML body, decrypting stored text
 * with StringCrypto. Each action either opens EmailComposeActivity or sends an outside compose
 * intent, chosen from a config flag, the account row and a shared preference that the on-screen
 * checkbox writes. The notification and account cursors are shared fields that the actions, the
 * background tasks and the button handlers all read, so they rely on the loaders having delivered
 * first.
 */
package com.pelvofen.mailapplib.fragment;

import app.drawable.DrawableIds;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import lib.mail.core.AppConfig;
import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.logging.Logger;
import app.provider.ProviderUris;

import app.navigation.Toaster;
import lib.crypto.StringCrypto;

import com.pelvofen.mailapplib.activity.EmailComposeActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ocpsoft.pretty.time.PrettyTime;

public class EmailViewerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = EmailViewerFragment.class.getName();

    /**
     * Loader IDs come from the class name's hash because the loaders are registered on the
     * activity's loader manager, where IDs must not clash with other users of it; the +1 keeps the
     * account loader apart from the notification loader.
     */
    private static final int NOTIFICATION_LOADER_ID = EmailViewerFragment.class.getName().hashCode();
    private static final int ACCOUNT_LOADER_ID = EmailViewerFragment.class.getName().hashCode() + 1;

    private final PrettyTime prettyTime = new PrettyTime();

    private View rootView;
    private ImageView senderPhotoView;
    private WebView bodyWebView;

    /**
     * Both IDs come from the fragment arguments with -1 as the default; accountId may be replaced
     * later by the value in the notification row.
     */
    private int notificationId;
    private int accountId;

    private Cursor accountCursor;
    private Cursor notificationCursor;

    private CheckBox useComposerCheckBox;
    private SharedPreferences prefs;

    /**
     * initLoaders is called from both onCreate and onActivityCreated; this flag makes only the
     * first call that has an activity start the loaders and set prefs.
     */
    private boolean loadersStarted;

    /**
     * Puts a '>' in front and turns every newline into '>', so "a\nb" becomes ">a>b".
     */
    private String quoteText(String msg) {
        String q = ">" + msg;
        return q.replace("\n", ">");
    }

    private boolean isSimpleComposerSupported() {
        // Requires API level ICE_CREAM_SANDWICH_MR1 or higher and an account whose serverType is
        // not 3; before the account cursor arrives isExchangeAccount returns false, so only the
        // API level counts then.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isExchangeAccount();
    }

    private void replyWithRecipients(String[] to, String[] cc)
    {
        Logger.info(TAG, "Email Viewer: reply");
        // The recipient count picks the cmd value: reply() passes one address and a null cc,
        // giving 1 and cmd 0, while to=[a,b] with an empty cc gives 2 and cmd 1.
        int numRecipients = (to != null ? to.length : 0) + (cc != null ? cc.length : 0);
        if( useSimpleComposer() ) {
            Bundle extras = new Bundle();
            // 0 = reply, 1 = reply all
            extras.putInt("cmd", numRecipients == 1 ? 0 : 1);
            extras.putInt("notification_info_id", notificationId);
            extras.putInt("accountId", accountId);
            extras.putStringArray("to", to);
            extras.putStringArray("cc", cc);

            Toaster.startActivity(getActivity(), EmailComposeActivity.class, extras);
        }
        else {
            try {
                // Reads the subject from the current notification row, so the notification loader
                // must have finished; any failure here, including a null cursor, is caught and
                // only logged.
                String subject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));

                if( !TextUtils.isEmpty(subject) ) {
                    subject = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, subject);
                }

                // A reply starts with an empty body, unlike forward, which quotes the original
                // text.
                MailActions.composeEmail(getActivity(), to, cc, "Re: " + subject, "");
            }
            catch(Exception e) {
                Logger.error(TAG, "Unable to open reply compose intent: " + e.getMessage());
            }
        }
    }


    /**
     * Rewinds to before the first row so the scan covers every row wherever the cursor was left;
     * this is what lets two calls run over the same cursor. A null or empty cursor gives an empty
     * list, never null.
     */
    private List<String> getAddressesOfType(Cursor c, int type) {
        List<String> addresses = new ArrayList<>();
        if( c != null && c.getCount() != 0 ) {
            c.moveToPosition(-1);
            while(c.moveToNext()) {
                if( c.getInt(c.getColumnIndex("addressType")) == type) {
                    addresses.add(c.getString(c.getColumnIndex("address")));
                }
            }
        }
        return addresses;
    }


    private void closeViewer() {
        getActivity().finish();
    }

    private void forward()
    {
        Logger.info(TAG, "Email Viewer: forward");
        // The in-app composer gets only the IDs and loads the message itself; the outside intent
        // needs the decrypted subject and body passed in.
        if( useSimpleComposer() ) {
            Bundle extras = new Bundle();
            // 2 = forward
            extras.putInt("cmd", 2);
            extras.putInt("notification_info_id", notificationId);
            extras.putInt("accountId", accountId);
            Toaster.startActivity(getActivity(), EmailComposeActivity.class, extras);
        }
        else {
            try {
                String subject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
                // The subject is decrypted only when it is non-empty.
                if( !TextUtils.isEmpty(subject) ) {
                    subject = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, subject);
                }
                // Forward takes the body from the data3 column, while the viewer shows the body
                // column.
                String body = notificationCursor.getString(notificationCursor.getColumnIndex("data3"));
                if( !TextUtils.isEmpty(body) ) {
                    body = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, body);
                }
                MailActions.composeEmailTo(getActivity(), "", "Fwd: " + subject, quoteText(body));
            }
            catch(Exception e) {
                Logger.error(TAG, "Unable to open forward compose intent: " + e.getMessage());
            }
        }
    }

    private void reply()
    {
        // The reply-to column of the loaded notification row becomes the single recipient.
        String replyTo = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
        replyWithRecipients(new String[]{replyTo}, null);
    }

    private void replyAll()
    {
        // The activity is not finished here as it is for reply and forward; RecipientsTask
        // finishes it in onPostExecute once the recipients are known.
        RecipientsTask replyAllRecipientsTask = new RecipientsTask(notificationId);
        replyAllRecipientsTask.execute();
    }

    private void initLoaders(Activity activity)
    {
        if( !loadersStarted && activity != null ) {
            // prefs is set here, so onCreateView and useSimpleComposer depend on this having run
            // first.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            loaderManager.initLoader(NOTIFICATION_LOADER_ID, null, this);
            // When no account ID came in the arguments, the account loader is started later in
            // onLoadFinished, using the accountId column of the notification row.
            if( accountId > 0 ) {
                loaderManager.initLoader(ACCOUNT_LOADER_ID, null, this);
            }
            loadersStarted = true;
        }
    }

    /**
     * Collects the To and Cc addresses of the notification off the main thread, removes the user's
     * own address, and then calls replyWithRecipients on the main thread.
     */
    private class RecipientsTask extends AsyncTask<Void, Void, Void> {
        private final int notificationId;
        private List<String> toAddresses;
        private List<String> ccAddresses;
        RecipientsTask(int notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * Uses the emailAddress column, or userName when that is empty, decrypting whichever is
         * found; a decryption failure returns "", which makes filterAddresses keep every address.
         * The account cursor must already be on its row.
         */
        private String loadSenderAddress() {
            String senderAddress = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"));
            if( !TextUtils.isEmpty(senderAddress) ) {
                try {
                    senderAddress = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, senderAddress);
                }
                catch(Exception e) {
                    return "";
                }
            }
            else {
                senderAddress = accountCursor.getString(accountCursor.getColumnIndex("userName"));
                if( !TextUtils.isEmpty(senderAddress) ) {
                    try {
                        senderAddress = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, senderAddress);
                    }
                    catch(Exception e) {
                        return "";
                    }
                }
            }
            return senderAddress;
        }

        /**
         * Removes matching entries from the given list in place and returns that same list; null
         * stays null and an empty sender leaves the list untouched.
         */
        private List<String> filterAddresses(List<String> addresses, String senderAddress)
        {
            if( addresses == null ) {
                return null;
            }

            if( TextUtils.isEmpty(senderAddress) ) {
                return addresses;
            }

            senderAddress = senderAddress.toLowerCase();
            if( senderAddress.contains("googlemail") ) {
                senderAddress = senderAddress.replace("googlemail", "gmail");
            }
            // A sender value without '@' is matched as a substring, so every recipient containing
            // it is removed; otherwise only exact matches are removed.
            boolean matchDomainOnly = !senderAddress.contains("@");
            for(Iterator<String> iter = addresses.iterator(); iter.hasNext(); ) {
                String recipient = iter.next().toLowerCase();
                if (recipient.contains("googlemail")) {
                    recipient = recipient.replace("googlemail", "gmail");
                }
                if (matchDomainOnly && recipient.contains(senderAddress)) {
                    iter.remove();
                } else if (recipient.equals(senderAddress)) {
                    iter.remove();
                }
            }
            return addresses;
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // Try-with-resources closes this cursor; when no rows match, both lists stay null and
            // onPostExecute replaces them with empty ones.
            try(Cursor c = getActivity().getContentResolver().query(
                    ProviderUris.emailUri, null, "notificationId=?",
                    new String[]{Integer.toString(notificationId)}, null))
            {
                if( c != null && c.getCount() > 0 ) {
                    // Rows with addressType 2 fill the To list and rows with addressType 4 fill
                    // the Cc list.
                    toAddresses = getAddressesOfType(c, 2);
                    ccAddresses = getAddressesOfType(c, 4);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is done if the user left while the query ran, or if the account has not
            // loaded yet.
            Activity activity = getActivity();
            if( activity == null || activity.isFinishing() || accountCursor == null ) return;

            // loadSenderAddress reads the current row, so the cursor is moved to its first row
            // here.
            accountCursor.moveToFirst();

            String senderAddress = loadSenderAddress();

            toAddresses = filterAddresses(toAddresses, senderAddress);
            ccAddresses = filterAddresses(ccAddresses, senderAddress);

            String replyToAddr = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
            if( toAddresses == null ) {
                toAddresses = new ArrayList<>();
            }
            // The reply-to address is added after filtering, so it stays in the To list even when
            // it matches the sender address.
            toAddresses.add(replyToAddr);
            if( ccAddresses == null ) {
                ccAddresses = new ArrayList<>();
            }

            String[] to = new String[toAddresses.size()];
            to = toAddresses.toArray(to);

            String[] cc = new String[ccAddresses.size()];
            cc = ccAddresses.toArray(cc);
            replyWithRecipients(to, cc);

            // The activity is finished only after the compose screen or intent has been launched.
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This second call to initLoaders covers the case where onCreate ran without an activity;
        // the loadersStarted flag makes it do nothing otherwise.
        initLoaders(getActivity());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(StringResources.simple_email_viewer);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Both loaders select one row by _id; any other loader ID gets null.
        if( id == NOTIFICATION_LOADER_ID ) {
            return new CursorLoader(getActivity(),
                    ProviderUris.notificationUri, null,
                    "_id=?",
                    new String[]{Integer.toString(notificationId)}, null
            );
        }
        else if( id == ACCOUNT_LOADER_ID ) {
            return new CursorLoader(getActivity(),
                    ProviderUris.accountUri,
                    null,
                    "_id=?",
                    new String[]{Integer.toString(accountId)},
                    null
            );
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments use the key "account_id", while the extras sent to EmailComposeActivity
        // use "accountId".
        notificationId = getArguments().getInt("notification_info_id", -1);
        accountId = getArguments().getInt("account_id", -1);
        setHasOptionsMenu(true);

        initLoaders(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuIds.fragment_email_viewer, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");

        // The layout is inflated with no parent and is kept in rootView so onLoadFinished can find
        // its views later.
        rootView = inflater.inflate(LayoutIds.fragment_email_viewer, null);

        senderPhotoView = (ImageView) rootView.findViewById(ViewIds.img_icon);
        bodyWebView = (WebView) rootView.findViewById(ViewIds.wbv);
        useComposerCheckBox = (CheckBox)rootView.findViewById(ViewIds.chk_use_app_reply_forward);

        if( AppConfig.composerEnabled ) {
            // The preference defaults to true; this reads prefs, so initLoaders must have set it
            // in onCreate.
            final boolean useSimpleComposer = prefs.getBoolean("use_simple_composer", true);

            useComposerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("use_simple_composer", isChecked).apply();
                }
            });

            // The listener is attached before setChecked, so if the restored state differs from
            // the layout's, the listener writes that same value back to the preference.
            useComposerCheckBox.setChecked(useSimpleComposer);
        }
        else {
            useComposerCheckBox.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int loaderId = loader.getId();
        if( loaderId == NOTIFICATION_LOADER_ID && c != null) {
            // With no row, the body shows "No data" and notificationCursor stays unset, so the
            // reply and forward actions have no row to read.
            if( c.getCount() == 0 ) {
                Logger.warn(TAG, "Notification Cursor is empty");
                bodyWebView.loadData("No data", "text/html", "UTF-8");
                return;
            }

            notificationCursor = c;
            notificationCursor.moveToFirst();

            // A missing or non-positive account ID is taken from the notification row, and the
            // account loader starts only then.
            if( accountId <= 0 ) {
                accountId = notificationCursor.getInt(
                        notificationCursor.getColumnIndex("accountId"));
                getActivity().getSupportLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, this);
            }

            // The photo task reads notificationCursor on a background thread, so it starts only
            // after the field is set and on its first row.
            ContactPhotoTask cp = new ContactPhotoTask();
            cp.execute();

            String sender = notificationCursor.getString(notificationCursor.getColumnIndex("senderName"));

            TextView v = (TextView) rootView.findViewById(ViewIds.txt_sender);
            v.setText(sender);

            String subject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
            try {
                // The subject is decrypted without an empty check; on failure the subject view
                // keeps its layout text.
                String decodeSubj = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, subject);
                v = (TextView) rootView.findViewById(ViewIds.txt_subject);
                v.setText(decodeSubj);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            String timestamp = notificationCursor.getString(notificationCursor.getColumnIndex("date"));

            // The date column holds epoch milliseconds as a string, which PrettyTime shows as a
            // relative time.
            Date date = new Date(Long.parseLong(timestamp));

            v = (TextView) rootView.findViewById(ViewIds.txt_date);
            v.setText(prettyTime.format(date));

            String body = notificationCursor.getString(notificationCursor.getColumnIndex("body"));

            try {
                body = StringCrypto.decrypt(getActivity(), StringCrypto.STORED_TEXT_KEY, body);
                bodyWebView.loadData(body, "text/html", "UTF-8");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            Button closeButton = (Button)rootView.findViewById(ViewIds.btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "Email Viewer: Closing email viewer");
                    getActivity().finish();
                }
            });

            Button appButton = (Button)rootView.findViewById(ViewIds.btn_open_app);
            appButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "Email Viewer: Opening user's main email app");
                    String launchClient;
                    // The client package is used only when exactly one account row is loaded; in
                    // every other case "None" is passed to startEmailClient.
                    if( accountCursor != null && accountCursor.getCount() == 1 ) {
                        accountCursor.moveToFirst();
                        launchClient = accountCursor.getString(accountCursor.getColumnIndex("secondaryClientPackageName"));
                    }
                    else {
                        launchClient = "None";
                    }
                    MailActions.startEmailClient(getActivity(), accountId, launchClient, notificationId, true);
                }
            });
        }
        else if( loaderId == ACCOUNT_LOADER_ID ) {
            // When the account row arrives, the composer checkbox is hidden if the simple composer
            // cannot be used for this account or device.
            accountCursor = c;
            if( !isSimpleComposerSupported() ) {
                useComposerCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up a contact photo for the notification's reply-to address in the background; any
     * failure, or no photo, leads to the default contact icon.
     */
    private class ContactPhotoTask extends AsyncTask<Void, Void, Void> {

        private Bitmap contactPhoto;
        private Uri photoUri;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (!notificationCursor.isClosed()) {
                    String senderAddress = notificationCursor.getString(
                            notificationCursor.getColumnIndex("replyTo"));
                    photoUri = MailActions.getContactPhotoUri(getActivity(), senderAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Error: " + e.getMessage());
            }

            try {
                InputStream is = null;
                if( photoUri != null ) {
                    is = getActivity().getContentResolver().openInputStream(photoUri);
                }
                // With no photo URI or no stream, contactPhoto stays null and onPostExecute shows
                // the default icon.
                if( is == null ) {
                    return null;
                }
                contactPhoto = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                Logger.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity activity = getActivity();
            // The image view is left alone when the user has left while the lookup ran.
            if( activity == null || activity.isFinishing() ) {
                return;
            }

            try {
                if (contactPhoto != null) {
                    senderPhotoView.setImageBitmap(contactPhoto);
                } else {
                    senderPhotoView.setImageResource(DrawableIds.ic_contact);
                    Logger.debug(TAG, "No contact photo available");
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error retrieving sender photo: " + e.getMessage());
            }
        }
    }

    private boolean isExchangeAccount() {
        // Returns true only for a loaded account row whose serverType equals 3; no row or a read
        // error gives false.
        if( accountCursor != null && accountCursor.getCount() != 0 ) {
            accountCursor.moveToFirst();
            try {
                return accountCursor.getInt(accountCursor.getColumnIndex("serverType")) == 3;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean useSimpleComposer() {
        // The simple composer needs all three: the config flag, a supported device and account,
        // and the preference, which defaults to true.
        if( !AppConfig.composerEnabled ) {
            return false;
        }

        if (isSimpleComposerSupported()) {
            return prefs.getBoolean("use_simple_composer", true);
        }
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bitmap from the image view when the fragment is destroyed.
        senderPhotoView.setImageBitmap(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if( id == android.R.id.home ) {
            closeViewer();
            return true;
        }
        else if( id == ViewIds.menu_reply) {
            // Reply and forward finish the activity right after launching, while reply all returns
            // without finishing and leaves that to its background task.
            reply();
            getActivity().finish();
            return true;
        }
        else if( id == ViewIds.menu_reply_all) {
            replyAll();
            return true;
        }
        else if( id == ViewIds.menu_forward ) {
            forward();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
