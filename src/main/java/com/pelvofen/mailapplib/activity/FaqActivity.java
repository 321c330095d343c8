package com.pelvofen.mailapplib.activity;

/** The faq page (assets/faq.html). */
public class FaqActivity extends WebActivity {
    public FaqActivity() {
        page = "faq.html";
    }
}
