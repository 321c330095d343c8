/*
 * Keeps an in-memory list of contacts that have email addresses, for the email composer to read.
 * startCaching runs the contacts query on a new thread, and refreshIfStale calls it at most once
 * per 15 minutes. The load thread fills the entries list and callers read it through getEntries. A
 * Context must be supplied through setContext before a load runs, and clear drops both the context
 * and the list.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Cache for email address data.
 */
@SuppressWarnings("unused")
public class ContactCache
{
  private static final String LOG_TAG = "c.e.a.n0.b";
  private boolean caching;
  /**
   * Compared against SystemClock.elapsedRealtime(). Since it starts at 0, the first refreshIfStale
   * call starts a load once the device has been up for more than 15 minutes.
   */
  private long lastCacheTime = 0;
  // Filled by the load thread and read by the UI, so every call on it is synchronized.
  private final List<EmailContact> entries = Collections.synchronizedList(new ArrayList<EmailContact>());
  /**
   * Read by the worker thread for the permission check and the query, so it must be set before
   * startCaching is called.
   */
  private Context context;

  /**
   * Query the Content Resolver for contacts with email addresses
   */
  private void loadEmails()
  {
    Logger.info(LOG_TAG, "Caching contact data");

    HashSet<String> addresses = new HashSet<>();

    ContentResolver resolver = context.getContentResolver();
    String[] columns = {"_id", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID};
    // Leaves out rows whose address is empty text.
    String selection = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
    // Display names without '@' sort first (key 1), and names that look like addresses come after
    // them (key 2). Ties are broken by name, then by address ignoring case, so "Ann" comes before
    // a contact named "bob@host".
    String sortOrder = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
        ContactsContract.Contacts.DISPLAY_NAME + ", " +
        ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

    try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns, selection, null, sortOrder))
    {
      // If the query returns no cursor, the previous entries stay as they are.
      if (cursor != null)
      {
        // The list is rebuilt from scratch on each load, and it is cleared only after a cursor has
        // arrived.
        entries.clear();
        while (cursor.moveToNext())
        {
          // The indexes follow the columns array: 1 is the display name and 3 is the email
          // address.
          String displayName = cursor.getString(1);
          String address = cursor.getString(3);

          // The same email address may appear in several rows,
          // but we just want one entry per address, so we use a HashSet and skip duplicates
          if (addresses.add(address.toLowerCase()))
          {
            EmailContact data = new EmailContact(displayName, address);
            entries.add(data);
          }
        }
      }
    }
  }

  public void clear()
  {
    // After this, hasContext reports false until setContext is called again.
    context = null;
    entries.clear();
  }

  public List<EmailContact> getEntries()
  {
    // Returns the live synchronized list, so a caller iterating over it must synchronize on it.
    return entries;
  }

  public boolean hasContext()
  {
    return context != null;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public void refreshIfStale()
  {
    long now = SystemClock.elapsedRealtime();

    // 1000 * 60 * 15 = 900000 ms. With a last load at 1,000,000, a call at 1,800,000 does nothing,
    // while a call at 1,900,001 starts a new load.
    if (now > lastCacheTime + (1000 * 60 * 15))
    {
      startCaching();
      // The timestamp records when the load started, not when it finished.
      lastCacheTime = now;
    }
  }

  public synchronized void startCaching()
  {
    // The method is synchronized, so this check and the assignment below cannot interleave between
    // callers.
    if (caching)
      return;

    caching = true;

    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        // The flag is cleared as the worker thread begins, so later startCaching calls are
        // accepted from then on.
        caching = false;

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
          loadEmails();
        else
          Logger.warn(LOG_TAG, "USER PERMISSION DENIED: Cannot cache email addresses for email composer");
      }
    };

    // The permission check and the query run on this new thread instead of the caller's thread.
    new Thread(task).start();
  }
}
