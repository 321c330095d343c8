package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class PopupActivity extends AppCompatActivity {
    public static long lastShownTime;
}
