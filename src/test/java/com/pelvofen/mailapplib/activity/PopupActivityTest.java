package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.backup.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: the popup MailActions opens shows the mail, takes a new popup broadcast, and its close button closes it. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    @Test
    public void popupShowsMailAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        MailActions.sendNotificationIntent(app, 7, "Alice", "alice@example.com", "Quarterly report",
                "Numbers attached", 1, null, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        assertEquals("Alice", ((TextView) popup.findViewById(ViewIds.txt_sender)).getText().toString());
        assertEquals("Quarterly report", ((TextView) popup.findViewById(ViewIds.txt_subject)).getText().toString());
        assertTrue(PopupActivity.lastShownTime > 0);
        assertEquals(0xff80cbc4, ((TextView) popup.findViewById(ViewIds.btn_one)).getCurrentTextColor());

        app.sendBroadcast(new Intent(AppConstants.ACTION_SHOW_POPUP).putExtra("sender", "Bob").putExtra("subject", "Lunch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lunch", ((TextView) popup.findViewById(ViewIds.txt_subject)).getText().toString());

        popup.findViewById(ViewIds.btn_two).performClick();
        assertTrue(popup.isFinishing());
    }
}
