package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ReplyActivity extends AppCompatActivity {
    public static boolean isActive;
}
