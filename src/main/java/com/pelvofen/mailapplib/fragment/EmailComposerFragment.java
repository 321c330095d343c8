/*
 * Composes a reply or forward for a stored notification and sends it either directly or through
 * another mail app. onCreate reads the mode, notification id, account id and To/Cc address arrays
 * from the arguments. onCreateView builds the token recipient fields over one shared contact
 * adapter, then starts a loader whose callback decrypts the stored subject and body into the form.
 * The menu action runs SendMailTask with an HTML body, finishing the activity only on success. The
 * hand-off button passes a plain-text body to MailActions.composeEmail and finishes at once.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.backup.LayoutIds;
import app.backup.MailActions;
import app.backup.MenuIds;
import app.drawable.StringResources;
import app.backup.ViewIds;

import app.backup.LicenseChecker2;

import app.contacts.EmailContact;

import app.logging.Logger;

import app.provider.ProviderUris;

import lib.crypto.StringCrypto;
import app.navigation.Toaster;

import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class EmailComposerFragment extends Fragment implements com.tokenautocomplete.TokenCompleteTextView.TokenListener<EmailContact>, androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = EmailComposerFragment.class.getName();

    /**
     * Derived from the class name's hash, so it is the same on every run; onCreateLoader and
     * onLoadFinished compare against it to ignore other loader ids.
     */
    private static final int LOADER_ID = EmailComposerFragment.class.getName().hashCode();

    /**
     * Stays -1 when the argument is absent; used both as the loader's row selection and as the
     * last argument to MailActions.sendReply.
     */
    private int notificationInfoId = -1;
    private int accountId = -1;
    /**
     * Taken from the "cmd" argument: 2 gets a "Fwd: " subject prefix and a pre-checked attach box,
     * 0 and 1 get "Re: ", any other value leaves the subject unchanged.
     */
    private int composeMode;
    /**
     * Stays null unless the matching argument key is present; addRecipients treats null as no
     * prefilled addresses.
     */
    private String toRecipients[];
    private String ccRecipients[];
    private EditText subjectView;
    private EditText bodyView;
    private EditText originalBodyView;
    private CheckBox attachOriginalCheck;
    /**
     * Non-null only when the fragment is being recreated, which onLoadFinished uses to avoid
     * re-checking the attach box.
     */
    private Bundle savedState = null;
    private ContactsCompletionView toView;
    private ContactsCompletionView ccView;
    private ArrayAdapter<EmailContact> recipientAdapter;
    /**
     * Non-null while a send is in flight, so sendMail ignores further taps until onPostExecute
     * clears it.
     */
    private SendMailTask sendTask = null;

    /**
     * For example "Hello" becomes "Fwd: Hello" in mode 2 and "Re: Hello" in modes 0 and 1.
     */
    private String prefixSubject(String subject) {
        if (composeMode == 2) {
            subject = "Fwd: " + subject;
        } else if ((composeMode == 0) || (composeMode == 1)) {
            subject = "Re: " + subject;
        }
        return subject;
    }

    /**
     * Every line, including the first, is prefixed with an escaped "&gt;". For example "a\nb"
     * becomes "&gt;a<BR>&gt;b".
     */
    private String quoteBodyHtml(String body) {
        body = "&gt;" + body;
        body = body.replace("\n", "<BR>&gt;");
        return body;
    }

    /**
     * Plain-text counterpart of quoteBodyHtml: "a\nb" becomes ">a\n>b", and an empty body becomes
     * ">".
     */
    private String quoteBodyPlain(String body) {
        body = ">" + body;
        body = body.replace("\n", "\n>");
        return body;
    }

    /**
     * Returns an empty array rather than null when there are no tokens, keeping token order, so
     * composeEmail always gets arrays.
     */
    private String[] getAddresses(ContactsCompletionView view) {
        String addresses[];
        List<EmailContact> contacts = view.getObjects();
        int nT = contacts.size();
        if (nT > 0) {
            addresses = new String[nT];
            int i = 0;
            for (EmailContact contact : contacts) {
                addresses[i++] = contact.getAddress();
            }
        } else {
            addresses = new String[0];
        }
        return addresses;
    }

    /**
     * Quoting is applied only when the box is checked, so a hidden original body is never sent.
     * The HTML form also escapes the typed text; otherwise the forms differ only in their
     * separators and quote marker.
     */
    private String buildBody(boolean isHtml) {
        String body = bodyView.getText().toString();
        if (isHtml) {
            // Escaping comes before the newline replacement so the inserted <BR> tags are not
            // themselves escaped: "a<b\nc" becomes "a&lt;b<BR>c".
            body = TextUtils.htmlEncode(body).replace("\n", "<BR>");
        }

        if (attachOriginalCheck.isChecked()) {
            String originalBody = originalBodyView.getText().toString();
            if (isHtml) {
                originalBody = quoteBodyHtml(originalBody);
                // Two line breaks separate the typed text from the quoted original, mirroring the
                // "\n\n" of the plain form.
                body += "<BR><BR>" + originalBody;
            } else {
                originalBody = quoteBodyPlain(originalBody);
                body += "\n\n" + originalBody;
            }

        }
        return body;
    }

    /**
     * Reads addresses straight from the token lists and logs each one, then builds the HTML form
     * of the body.
     */
    private void sendMail() {
        List<String> toAddresses = new ArrayList<>();
        List<EmailContact> toContacts = toView.getObjects();
        for (EmailContact contact : toContacts) {
            Log.i(LOG_TAG, contact.getAddress());
            toAddresses.add(contact.getAddress());
        }

        List<String> ccAddresses = new ArrayList<>();
        List<EmailContact> ccContacts = ccView.getObjects();
        for (EmailContact contact : ccContacts) {
            Log.i(LOG_TAG, contact.getAddress());
            ccAddresses.add(contact.getAddress());
        }
        String subject = subjectView.getText().toString();
        Log.i(LOG_TAG, subject);

        String body = buildBody(true);

        // A new task starts only when none exists or the previous one was cancelled; a task that
        // returned early in onPostExecute stays set and blocks further sends.
        if ((sendTask == null) || sendTask.isCancelled()) {
            sendTask = new SendMailTask(getActivity(), toAddresses, ccAddresses, subject, body);
            sendTask.execute();
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground performs the send
     * off it, and onPostExecute reports the result back on the UI thread.
     */
    private class SendMailTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        ProgressDialog progressDialog;
        private final String subject;
        private final String body;
        private final List<String> toAddresses;
        private final List<String> ccAddresses;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these, so no extra
         * synchronization is used.
         */
        private boolean sendSucceeded;

        SendMailTask(Context context, List<String> toAddresses,
                     List<String> ccAddresses,
                     String subject, String body) {
            this.context = context;
            this.toAddresses = toAddresses;
            this.ccAddresses = ccAddresses;
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // accountId is passed as a decimal string, so a missing argument arrives as "-1".
            sendSucceeded = MailActions.sendReply(context, null,
                    Integer.toString(accountId),
                    toAddresses,
                    ccAddresses,
                    subject,
                    body, notificationInfoId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is detached or the activity is already finishing, the method returns
            // early, so the dialog is not dismissed and the task field is not cleared.
            if ((getActivity() == null) || getActivity().isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            if (sendSucceeded) {
                Toaster.show(context, getString(StringResources.sent), Toast.LENGTH_SHORT);
                // On success finish is called here; on failure the composer stays open so the
                // send can be retried.
                getActivity().finish();
            } else {
                Toaster.show(context, getString(StringResources.failed), Toast.LENGTH_SHORT);
            }
            sendTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Created here rather than in the constructor so it is built on the UI thread just
            // before the background work starts.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Sending");
            progressDialog.show();
        }
    }

    /**
     * Each raw address becomes a contact whose name and address are the same string. Adding it to
     * the shared adapter also makes it suggestible in the other field. A null array adds nothing.
     */
    private void addRecipients(ContactsCompletionView view, String rcpts[]) {
        EmailContact contact;

        if (rcpts == null) {
            return;
        }

        for (String rcpt : rcpts) {
            contact = new EmailContact(rcpt, rcpt);
            recipientAdapter.add(contact);
            view.addObject(contact);
        }
    }

    /**
     * Only the To tokens are logged, even when the Cc field fires the listener.
     */
    private void updateTokenConfirmation() {
        StringBuilder sb = new StringBuilder("Current tokens:\n");
        List<EmailContact> contacts = toView.getObjects();
        for (Object obj : contacts) {
            sb.append(obj.toString());
            sb.append("\n");
        }
        Log.d(LOG_TAG, "updateTokenConfirmation: " + sb.toString());
    }

    @Override
    public void onTokenAdded(EmailContact token) {
        updateTokenConfirmation();
    }

    @Override
    public void onTokenRemoved(EmailContact token) {
        updateTokenConfirmation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(StringResources.simple_email_composer);
    }

    /**
     * Queries the notification provider for the single row whose _id equals notificationInfoId;
     * any other loader id yields null.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(
        int id, Bundle args) {
        Log.i(LOG_TAG, "onCreateLoader: Loading");
        if (id == LOADER_ID) {
            return new androidx.loader.content.CursorLoader(Objects.requireNonNull(getActivity()),
                ProviderUris.notificationUri,
                null,
                "_id=?",
                new String[]{Integer.toString(notificationInfoId)},
                null);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onLoadFinished, which runs later, can tell a first creation from a restore.
        savedState = savedInstanceState;

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when "cmd" is absent, which prefixSubject treats as a "Re: " mode.
            composeMode = args.getInt("cmd");
            notificationInfoId = args.getInt("notification_info_id", -1);
            accountId = args.getInt("accountId", -1);
            if (args.containsKey("to")) {
                toRecipients = args.getStringArray("to");
            }
            if (args.containsKey("cc")) {
                ccRecipients = args.getStringArray("cc");
            }
        } else {
            Logger.error(LOG_TAG, "Email composer called with no arguments");
        }

        // Without this the fragment's menu callbacks, including the send item, would not be
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_email_compose, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(LayoutIds.fragment_email_compose, null);

        // Refreshed before reading so the suggestion list reflects the current contact entries.
        LicenseChecker2.dataStore.refreshIfStale();
        final List<EmailContact> contactList = LicenseChecker2.dataStore.getEntries();

        recipientAdapter = new com.tokenautocomplete.FilteredArrayAdapter<EmailContact>(getActivity(),
                LayoutIds.person_layout,
                contactList) {

            @Override
            protected boolean keepObject(EmailContact contact, String filter) {
                // Case-insensitive prefix match on either name or address: filter "Jo" keeps a
                // contact named "John" or one whose address starts with "jo".
                filter = filter.toLowerCase();
                return contact.getName().toLowerCase().startsWith(filter) || contact.getAddress().toLowerCase().startsWith(filter);
            }

            // Reuses convertView when offered and inflates person_layout only when it is null; a
            // null item leaves the row's text untouched.
            @Override
            @SuppressWarnings("ConstantConditions")
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the data item for this position
                EmailContact contact = getItem(position);
                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                    convertView = inflater.inflate(LayoutIds.person_layout, parent, false);
                }
                // Lookup view for data population
                if (contact != null) {
                    TextView tvName = convertView.findViewById(ViewIds.name);
                    TextView tvHome = convertView.findViewById(ViewIds.email);
                    // Populate the data into the template view using the data object
                    tvName.setText(contact.getName());
                    tvHome.setText(contact.getAddress());
                }

                // Return the completed view to render on screen
                return convertView;
            }
        };

        // Both recipient fields share one adapter, so the suggestions are the same in To and Cc.
        toView = view.findViewById(ViewIds.edt_to);
        toView.setAdapter(recipientAdapter);
        toView.setTokenListener(this);
        toView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
        toView.setPrefix("To: ");
        addRecipients(toView, toRecipients);

        ccView = view.findViewById(ViewIds.edt_cc);
        ccView.setAdapter(recipientAdapter);
        ccView.setTokenListener(this);
        ccView.setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
        ccView.setPrefix("Cc: ");
        addRecipients(ccView, ccRecipients);

        subjectView = view.findViewById(ViewIds.edt_subject);

        bodyView = view.findViewById(ViewIds.edt_body);

        originalBodyView = view.findViewById(ViewIds.edt_original_body);
        attachOriginalCheck = view.findViewById(ViewIds.chk_attach_body);

        // Only visibility changes here; buildBody decides on the checked state, not on whether the
        // view is shown.
        attachOriginalCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            originalBodyView.setVisibility(View.VISIBLE);
                        } else {
                            originalBodyView.setVisibility(View.GONE);
                        }
                    }
                });

        Button closeButton = view.findViewById(ViewIds.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info(LOG_TAG, "Email Viewer: Closing email viewer");
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        // Hands off a plain-text body and finishes immediately, whatever composeEmail does with
        // it.
        Button sendAppButton = view.findViewById(ViewIds.btn_switch_to_app);
        sendAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] toAddresses = getAddresses(toView);
                String[] ccAddresses = getAddresses(ccView);
                String subjectString = subjectView.getText().toString();

                String bodyString = buildBody(false);
                MailActions.composeEmail(getActivity(), toAddresses, ccAddresses, subjectString, bodyString);
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        // Started only after every view is bound, because onLoadFinished writes into the subject,
        // body and checkbox views.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLoaderReset(
        androidx.loader.content.Loader<Cursor> loader) {
        Log.i(LOG_TAG, "onLoadFinished(): reset");
    }

    /**
     * Only logs when a send is still pending; the task is not cancelled and may still run
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendTask != null) {
            if (!sendTask.isCancelled()) {
                Logger.warn(LOG_TAG, "Exiting activity before send mail task complete");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning true consumes the event so it is not passed on to other handlers.
        if (id == ViewIds.menu_send) {
            sendMail();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deliberately empty and without a super call, so the menu is left exactly as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onLoadFinished(
        androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        Log.i(LOG_TAG, "onLoadFinished(): Finishing");
        if (loader.getId() == LOADER_ID) {
            // A null or empty cursor leaves the subject and original-body fields blank and the
            // checkbox unchanged.
            if (cursor == null) {
                return;
            } else if (cursor.getCount() == 0) {
                return;
            }

            cursor.moveToFirst();

            try {
                // Only a first creation in forward mode pre-checks the box, so a restored instance
                // keeps the state the checkbox already had.
                boolean forwardTime = ((savedState == null)
                        && (composeMode == 2));
                if (forwardTime) {
                    // Setting the check fires the listener above, which also makes the original
                    // body visible.
                    attachOriginalCheck.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Subject and body are stored encrypted
            String subject = cursor.getString(cursor.getColumnIndex("data4"));
            // Subject and body decrypt in separate try blocks, so a failure on one still fills the
            // other; a failed subject leaves the field empty.
            try {
                subject = StringCrypto.decrypt(getActivity(),
                    StringCrypto.STORED_TEXT_KEY,
                        subject);
                subject = prefixSubject(subject);
                subjectView.setText(subject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stored body sits in column "data3", next to the subject's "data4".
            String body = cursor.getString(cursor.getColumnIndex("data3"));
            try {
                body = StringCrypto.decrypt(getActivity(),
                    StringCrypto.STORED_TEXT_KEY,
                        body);
                // Stored unquoted here; the "&gt;" or ">" quoting is added only when buildBody
                // assembles the outgoing message.
                originalBodyView.setText(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
