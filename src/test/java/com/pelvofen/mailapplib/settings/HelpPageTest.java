package com.pelvofen.mailapplib.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvofen.mailapplib.activity.GMailHelpActivity;
import com.pelvofen.mailapplib.fragment.AlertScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: the mail-provider help page opens with its asset. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {
    @Test
    public void gmailHelpShowsItsAsset() throws Exception {
        GMailHelpActivity activity = AlertScreens.start(GMailHelpActivity.class, null);
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/gmail_help.html", shadowOf(page).getLastLoadedUrl());
        activity.getAssets().open("gmail_help.html").close();
    }
}
