package com.pelvofen.mailapplib.activity;

/** The videos page (assets/videos.html). */
public class VideoActivity extends WebActivity {
    public VideoActivity() {
        page = "videos.html";
    }
}
