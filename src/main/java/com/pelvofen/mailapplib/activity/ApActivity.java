package com.pelvofen.mailapplib.activity;

import app.base.BaseActivity;

/** The products screen that the purchase prompt and the menu open; its list comes with the purchases job (J5). */
public class ApActivity extends BaseActivity {
}
