package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.webkit.WebView;

import app.base.BaseActivity;

/** Shows the page named by the intent's extra "url", else this screen's own asset page. */
public class WebActivity extends BaseActivity {
    /** Asset page shown when the intent names no url. */
    protected String page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : "file:///android_asset/" + page);
    }
}
