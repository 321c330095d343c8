package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.EmailViewerFragment;

/** Hosts EmailViewerFragment, its arguments copied from the intent extras. */
public class EmailViewerActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("display_home_as_up_enabled", false));
        if (savedInstanceState == null) {
            EmailViewerFragment fragment = new EmailViewerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }
}
