package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.base.BaseActivity;
import app.ui.dialog.HostTypeDialog;

import com.pelvofen.mailapplib.fragment.AccountEditFragment;

/**
 * Hosts AccountEditFragment, its arguments (account_id, type, server_type, email_address) copied
 * from the intent extras. Opened without extras, it asks for the host type of a new account first.
 */
public class AccountActivity extends BaseActivity implements HostTypeDialog.HostTypeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                showEditor(getIntent().getExtras());
            } else {
                HostTypeDialog.newInstance(this).show(getSupportFragmentManager(), "host_type");
            }
        } else if (getSupportFragmentManager().findFragmentByTag("host_type") != null) {
            ((HostTypeDialog) getSupportFragmentManager().findFragmentByTag("host_type")).setListener(this);
        }
    }

    private void showEditor(Bundle args) {
        AccountEditFragment fragment = new AccountEditFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "f").commit();
    }

    /** Back asks the editor, which offers to save unsaved changes. */
    @Override
    public void onBackPressed() {
        AccountEditFragment fragment = (AccountEditFragment) getSupportFragmentManager().findFragmentByTag("f");
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onHostTypeSelected(DialogFragment dialog, int type) {
        dialog.dismiss();
        Bundle args = new Bundle();
        args.putInt("account_id", -1);
        // account types: 0 Exchange, 7 other
        args.putInt("type", type == 3 ? 0 : 7);
        args.putInt("server_type", type);
        showEditor(args);
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        dialog.dismiss();
        finish();
    }
}
