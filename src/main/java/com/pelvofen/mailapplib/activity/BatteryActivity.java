package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.BatteryAlertsFragment;

/** Hosts BatteryAlertsFragment, its arguments copied from the intent extras. */
public class BatteryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            BatteryAlertsFragment fragment = new BatteryAlertsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }
}
