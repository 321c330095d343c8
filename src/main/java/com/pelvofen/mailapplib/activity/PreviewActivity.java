package com.pelvofen.mailapplib.activity;

/** PopupSettings' preview: the popup as the current popup settings show it, with no mail. */
public class PreviewActivity extends PopupActivity {
}
