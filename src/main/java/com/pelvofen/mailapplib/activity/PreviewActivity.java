package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class PreviewActivity extends AppCompatActivity {
}
