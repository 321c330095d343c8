package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.base.BaseActivity;
import app.ui.dialog.ReleaseNotesDialog;

/** Shows the release notes dialog (assets/release_notes.html). */
public class ReleaseNotesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ReleaseNotesDialog.newInstance().show(getSupportFragmentManager(), "release_notes");
        }
    }
}
