package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.backup.ViewIds;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: a canned reply added through the text editor is stored in the canned table. */
@RunWith(RobolectricTestRunner.class)
public class CannedRepliesFragmentTest {
    @Test
    public void addReplyThroughEditor() throws Exception {
        AlertScreens.provider();
        CannedActivity canned = AlertScreens.start(CannedActivity.class, null);
        AlertScreens.menu(canned, ViewIds.menu_add);
        Intent request = shadowOf(canned).getNextStartedActivityForResult().intent;
        assertEquals(EditorActivity.class.getName(), request.getComponent().getClassName());

        EditorActivity editor = AlertScreens.start(EditorActivity.class, request.getExtras());
        ((EditText) editor.findViewById(ViewIds.edt)).setText("On my way");
        editor.onBackPressed();
        shadowOf(canned).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AlertScreens.idle();

        assertEquals(1, AlertScreens.rows(ProviderUris.cannedUri, "message LIKE '%On my way%'").getCount());
    }
}
