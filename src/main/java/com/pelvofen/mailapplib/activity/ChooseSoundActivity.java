package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.pelvofen.mailapplib.fragment.ChooseSoundFragment;

/** Hosts ChooseSoundFragment, its arguments copied from the intent extras. */
public class ChooseSoundActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            ChooseSoundFragment fragment = new ChooseSoundFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commit();
        }
    }

    @Override
    public void onBackPressed() {
        ((ChooseSoundFragment) getSupportFragmentManager().findFragmentByTag("f")).finishWithResult();
    }
}
