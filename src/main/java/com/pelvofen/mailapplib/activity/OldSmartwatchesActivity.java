package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AccessoriesFragment;

/** Hosts AccessoriesFragment, its arguments copied from the intent extras. */
public class OldSmartwatchesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            AccessoriesFragment fragment = new AccessoriesFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }
}
