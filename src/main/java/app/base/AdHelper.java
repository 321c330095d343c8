package app.base;

import android.webkit.WebView;

/** Loads the app's own ad page (assets/ad.html) into a dialog's ad view. */
public class AdHelper {
    public static void loadAd(WebView webView) {
        webView.loadUrl("file:///android_asset/ad.html");
    }
}
