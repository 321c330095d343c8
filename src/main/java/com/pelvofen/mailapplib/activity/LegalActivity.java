package com.pelvofen.mailapplib.activity;

/** The legal page (assets/legal.html). */
public class LegalActivity extends WebActivity {
    public LegalActivity() {
        page = "legal.html";
    }
}
