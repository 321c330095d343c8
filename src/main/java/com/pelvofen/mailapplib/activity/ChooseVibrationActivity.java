package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.VibrationPickerFragment;

/** Hosts VibrationPickerFragment, its arguments copied from the intent extras. */
public class ChooseVibrationActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            VibrationPickerFragment fragment = new VibrationPickerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }

    @Override
    public void onBackPressed() {
        ((VibrationPickerFragment) getSupportFragmentManager().findFragmentByTag("f")).setResultAndReturn();
        super.onBackPressed();
    }
}
