package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.EditText;

import app.backup.ViewIds;
import app.base.BaseActivity;

import com.pelvofen.mailapplib.R;

/** Edits the "text" extra (HTML) and returns it with the "id" extra when the user goes back. */
public class EditorActivity extends BaseActivity {
    private EditText edit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_editor);
        edit = findViewById(ViewIds.edt);
        String text = getIntent().getStringExtra("text");
        if (savedInstanceState == null && text != null) {
            edit.setText(Html.fromHtml(text));
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("text", Html.toHtml(edit.getText()));
        data.putExtra("id", getIntent().getStringExtra("id"));
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
