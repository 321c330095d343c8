package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvofen.mailapplib.activity.GMailHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J29: the mail-provider help page opens with its asset. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {
    @Test
    public void gmailHelpShowsItsAsset() throws Exception {
        GMailHelpActivity activity = Robolectric.buildActivity(GMailHelpActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/gmail_help.html", shadowOf(page).getLastLoadedUrl());
        activity.getAssets().open("gmail_help.html").close();
    }
}
