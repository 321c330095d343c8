package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: a tapped pattern is written to the alert; a recorded one is saved as a user vibrate row. */
@RunWith(RobolectricTestRunner.class)
public class VibrationPickerFragmentTest {
    @Test
    public void chooseAndRecordPattern() throws Exception {
        AlertScreens.provider();
        Uri alert = ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 1, 3, "invoice", 1, 0);
        Bundle extras = new Bundle();
        extras.putString("id", alert.getLastPathSegment());
        extras.putString("vibrate_id", "1");
        extras.putInt("vibrate_on_sound", 0);
        extras.putInt("alert_type", 0);
        ChooseVibrationActivity activity = AlertScreens.start(ChooseVibrationActivity.class, extras);

        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(ViewIds.txt);
            if (name != null && "Short".contentEquals(name.getText())) {
                list.performItemClick(row, i, 0);
                break;
            }
        }
        String shortId;
        try (Cursor vibrate = AlertScreens.rows(ProviderUris.vibrateUri, "name='Short'")) {
            vibrate.moveToFirst();
            shortId = vibrate.getString(vibrate.getColumnIndex("_id"));
        }
        try (Cursor row = AlertScreens.rows(ProviderUris.alertUri, "_id=?", alert.getLastPathSegment())) {
            row.moveToFirst();
            assertEquals(shortId, row.getString(row.getColumnIndex("vibrateId")));
            assertEquals(1, row.getInt(row.getColumnIndex("vibrateOnSound")));
        }

        RecordVibrationActivity recorder = AlertScreens.start(RecordVibrationActivity.class, null);
        ViewGroup layout = (ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("Mine");
        press(layout.getChildAt(1), MotionEvent.ACTION_DOWN, 1000);
        press(layout.getChildAt(1), MotionEvent.ACTION_UP, 1300);
        press(layout.getChildAt(1), MotionEvent.ACTION_DOWN, 1500);
        press(layout.getChildAt(1), MotionEvent.ACTION_UP, 1600);
        layout.getChildAt(2).performClick();
        assertEquals(1, AlertScreens.rows(ProviderUris.vibrateUri,
                "name='Mine' AND pattern='0,300,200,100' AND user_created=1").getCount());
    }

    private static void press(View pad, int action, long time) {
        pad.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, 10, 10, 0));
    }
}
