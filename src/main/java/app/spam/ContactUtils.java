package app.spam;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.backup.MailActions;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/** Sender-to-contact matching over the contacts provider. */
public class ContactUtils {
    public static boolean isContact(Context context, String address) {
        return MailActions.isContactKnown(context, address, false);
    }

    /** Position in the contacts cursor of the first sender with a matching e-mail address, or -1. */
    public static int findContactIndex(Context context, Address[] froms, Cursor contacts) {
        if (froms == null || contacts == null) {
            return -1;
        }
        for (Address from : froms) {
            try (Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + "=?",
                    new String[]{((InternetAddress) from).getAddress()}, null)) {
                while (emails != null && emails.moveToNext()) {
                    contacts.moveToPosition(-1);
                    while (contacts.moveToNext()) {
                        if (contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID)) == emails.getLong(0)) {
                            return contacts.getPosition();
                        }
                    }
                }
            }
        }
        return -1;
    }

    public static String getContactName(Context context, Cursor contacts, int index) {
        if (index < 0 || !contacts.moveToPosition(index)) {
            return "";
        }
        return contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    }
}
