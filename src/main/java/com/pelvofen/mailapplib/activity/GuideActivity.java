package com.pelvofen.mailapplib.activity;

/** The guide page (assets/guide.html). */
public class GuideActivity extends WebActivity {
    public GuideActivity() {
        page = "guide.html";
    }
}
