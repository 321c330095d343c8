package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.AlertOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: dragging the first alert below the second and saving writes the new fire order. */
@RunWith(RobolectricTestRunner.class)
public class AlertOrderFragmentTest {
    @Test
    public void dragAndSaveWritesFireOrder() throws Exception {
        AlertScreens.provider();
        ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 7, 3, "first", 1, 0);
        ProviderUris.AlertWriter.insertAlert(RuntimeEnvironment.getApplication(), 7, 3, "second", 2, 0);
        Bundle extras = new Bundle();
        extras.putString("profile_id", "7");
        extras.putInt("message_type", 0);
        AlertOrderActivity activity = AlertScreens.start(AlertOrderActivity.class, extras);

        ListView list = activity.findViewById(android.R.id.list);
        View first = list.getChildAt(0);
        View grabber = first.findViewById(ViewIds.icon);
        float x = grabber.getLeft() + 1;
        float from = first.getTop() + grabber.getTop() + 1;
        View second = list.getChildAt(1);
        float to = second.getTop() + second.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, from);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        AlertScreens.menu(activity, ViewIds.menu_save);

        try (Cursor alerts = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProviderUris.alertUri, null, "profile_id=7", null, "fireOrder")) {
            alerts.moveToFirst();
            assertEquals("second", alerts.getString(alerts.getColumnIndex("name")));
            assertEquals(1, alerts.getInt(alerts.getColumnIndex("fireOrder")));
            alerts.moveToNext();
            assertEquals("first", alerts.getString(alerts.getColumnIndex("name")));
            assertEquals(2, alerts.getInt(alerts.getColumnIndex("fireOrder")));
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
