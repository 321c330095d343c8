package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AccountEditFragment;
import com.pelvofen.mailapplib.fragment.AccountFragment;

/**
 * Hosts AccountEditFragment, its arguments (account_id, type, server_type, email_address) copied
 * from the intent extras. Opened without extras, it shows the accounts list (AccountFragment).
 */
public class AccountActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                showEditor(getIntent().getExtras());
            } else {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AccountFragment(), "list").commit();
            }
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
}
