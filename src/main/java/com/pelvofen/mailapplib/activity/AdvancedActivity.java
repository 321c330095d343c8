package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.AdvancedSettingsFragment;

/** Hosts AdvancedSettingsFragment, its arguments copied from the intent extras. */
public class AdvancedActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }
}
