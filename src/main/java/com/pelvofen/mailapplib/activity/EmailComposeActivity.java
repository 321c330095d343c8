package com.pelvofen.mailapplib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class EmailComposeActivity extends AppCompatActivity {
}
