package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.base.BaseActivity;
import app.ui.dialog.ReleaseNotesDialog;

/** Shows the release notes dialog (assets/release_notes.html); the screen closes with it. */
public class ReleaseNotesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (!isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            ReleaseNotesDialog.newInstance().show(getSupportFragmentManager(), "release_notes");
        }
    }
}
