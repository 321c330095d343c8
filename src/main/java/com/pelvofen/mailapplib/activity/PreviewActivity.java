package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import app.drawable.StringResources;

/** PopupSettings' preview: the popup as the current popup settings show it, with the popup editor's sample mail. */
public class PreviewActivity extends PopupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("sender", getString(StringResources.popup_editor_sample_sender))
                .putExtra("subject", getString(StringResources.popup_editor_sample_subject))
                .putExtra("body", getString(StringResources.popup_editor_sample_message));
        super.onCreate(savedInstanceState);
    }
}
