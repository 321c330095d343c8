package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.drawable.StringResources;
import app.base.BaseActivity;
import app.navigation.Toaster;
import app.provider.ProviderUris;

/**
 * Records a vibration pattern from presses on a pad ("0,on,off,on,...") and saves it as a user
 * vibrate row: a new one, or the row extra_id1 names (extra_name, extra_pattern are its values).
 */
public class RecordVibrationActivity extends BaseActivity {
    private final StringBuilder pattern = new StringBuilder();
    private long last;
    private EditText name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = new EditText(this);
        name.setHint(StringResources.name);
        name.setText(getIntent().getStringExtra("extra_name"));
        layout.addView(name);
        Button pad = new Button(this);
        pad.setText(StringResources.record_vibration_instructions);
        pad.setOnTouchListener((v, e) -> {
            long now = e.getEventTime();
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                pattern.append(pattern.length() == 0 ? "0" : "," + (now - last));
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                pattern.append(",").append(now - last);
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
                last = now;
            }
            return true;
        });
        layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = new Button(this);
        save.setText(StringResources.save);
        save.setOnClickListener(v -> save());
        layout.addView(save);
        setContentView(layout);
    }

    private void save() {
        String id = getIntent().getStringExtra("extra_id1");
        ContentValues values = new ContentValues();
        values.put("name", name.getText().toString());
        values.put("pattern", pattern.length() > 0 ? pattern.toString() : getIntent().getStringExtra("extra_pattern"));
        if (values.getAsString("pattern") == null) {
            Toaster.showToast(this, getString(StringResources.pattern_empty), Toast.LENGTH_SHORT);
            return;
        }
        values.put("repeat_index", -1);
        values.put("user_created", 1);
        if (id != null) {
            getContentResolver().update(ProviderUris.vibrateUri, values, "_id=?", new String[]{id});
        } else {
            getContentResolver().insert(ProviderUris.vibrateUri, values);
        }
        finish();
    }
}
