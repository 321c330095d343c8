package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class EmailViewerActivity extends AppCompatActivity {
}
