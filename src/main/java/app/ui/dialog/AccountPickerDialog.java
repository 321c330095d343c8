/*
 * Shows the device's accounts of type "com.google", followed by an extra "Other" entry, and
 * reports either the tapped account's name or a cancel to an AccountListener. onCreate builds the
 * adapter. onCreateView inflates the list and wires the click handlers. onActivityCreated then
 * attaches the adapter, so both the adapter and listView fields must exist by that step. A
 * selection does not dismiss the dialog; closing it is left to the listener, except when cancel is
 * pressed with no listener set.
 */
package app.ui.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class AccountPickerDialog extends BaseDialogFragment {

    private static final String logTag = AccountPickerDialog.class.getName();

    /**
     * Set in onCreateView and read in onActivityCreated, which the fragment lifecycle runs
     * afterwards.
     */
    private ListView listView;
    /**
     * Null until setListener is called; both click handlers check it before use.
     */
    private AccountListener listener;
    private AccountPickerDialog.AccountAdapter adapter;



    public void setListener(AccountListener listener) {
        this.listener = listener;
    }


    @Override
    public void onActivityCreated( Bundle bundle) {
        super.onActivityCreated(bundle);
        listView.setAdapter(adapter);

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);


        AccountManager accountManager = AccountManager.get(getActivity());
        // If no account of this type is visible to the app, the array is empty and the list still
        // holds the "Other" row.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        List<Account> list = new ArrayList<>(Arrays.asList(accounts));

        // This entry is always the last row, and picking it passes the literal name "Other" to
        // onAccountSelected.
        Account other = new Account("Other", "com.google");
        list.add(other);
        adapter = new AccountAdapter(getActivity(), list);
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.dialog_list, container, false);
        getDialog().setTitle(StringResources.dialog_gmail_title);

        listView = (ListView) view.findViewById(ViewIds.lst);
        listView.setSelector(android.R.color.transparent);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener == null) {
                    Log.w(logTag, "no listener");

                    return;
                }

                // Items are the Account objects held by the adapter, so the position indexes the
                // list built in onCreate; with three real accounts, position 3 is "Other".
                Account account = (Account) parent.getItemAtPosition(position);
                listener.onAccountSelected(AccountPickerDialog.this, account.name);

            }

        });


        Button button = (Button) view.findViewById(ViewIds.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, nothing else would close the dialog, so it dismisses itself;
                // any exception from dismiss is printed rather than propagated.
                if (listener == null) {
                    Log.w(logTag, "no listener");

                    try
                    {
                        dismiss();
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                } else {
                    listener.onCancel(AccountPickerDialog.this);
                }


            }

        });

        return view;
    }


    class AccountAdapter extends ArrayAdapter<Account> {

        AccountAdapter(Context context, List<Account> list) {
            // row_text is passed as the base layout, and getView fills only its txt view, with the
            // account name.
            super(context,LayoutIds.row_text,list);

        }




        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView;

            // Reuses a recycled row when the list offers one and inflates a fresh row_text
            // otherwise.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                row = inflater.inflate(LayoutIds.row_text, null);

            }

            Account account = getItem(position);
            // Each bound row gets its text set, so a recycled row never keeps the previous
            // account's name.
            if (account != null) {
                TextView textView = (TextView) row.findViewById(ViewIds.txt);
                textView.setText(account.name);
            }

            return row;
        }

    }






    /**
     * Both callbacks receive this fragment, so the host can dismiss it after handling the choice.
     */
    public interface AccountListener {

        void onCancel(DialogFragment dialog);

        void onAccountSelected(DialogFragment dialog, String name);
    }

}
