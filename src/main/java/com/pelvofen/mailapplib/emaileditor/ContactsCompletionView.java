package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;

import com.tokenautocomplete.TokenCompleteTextView;

import app.contacts.EmailContact;

/**
 * Recipient field: each token is an email contact; a typed address becomes a contact named by it.
 */
public class ContactsCompletionView extends TokenCompleteTextView<EmailContact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected EmailContact defaultObject(String completionText) {
        return new EmailContact(completionText, completionText);
    }
}
