package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ClientActivity extends AppCompatActivity {
    public static boolean isActive;
}
