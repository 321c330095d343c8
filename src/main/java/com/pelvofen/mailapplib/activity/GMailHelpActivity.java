package com.pelvofen.mailapplib.activity;

/** The mail-provider help page of the account editor (assets/gmail_help.html). */
public class GMailHelpActivity extends WebActivity {
    public GMailHelpActivity() {
        page = "gmail_help.html";
    }
}
