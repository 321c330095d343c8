package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.backup.ViewIds;

import com.pelvofen.mailapplib.fragment.AlertScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2/J3: with hints on, the page the launcher opens on shows its hint as the other pages do. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstPageShowsItsHint() throws Exception {
        MainActivity activity = AlertScreens.start(MainActivity.class, null);
        DialogFragment hint = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
        assertNotNull("no hint on the Alerts page", hint);
        assertEquals("Profiles", ((TextView) hint.getView().findViewById(ViewIds.txt_title)).getText().toString());
    }
}
