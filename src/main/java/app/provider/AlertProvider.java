package app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Content provider to store configuration information
 */
public class AlertProvider extends ContentProvider implements Handler.Callback
{

    private static UriMatcher uriMatcher; //Static member. Allocated once and used for all DB accesses.
    private DatabaseHelper dbHelper;
    private final String tag = AlertProvider.class.getName();

    //Handler used in the implementation of "Delayed async" notification; on the main thread, where
    //Android creates providers (Robolectric creates one on the thread that first calls it)
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    //The Map of Handler Messages which are currently TBR
    private final Hashtable<String, Uri> pendingUris = new Hashtable<>();


    /*************************************************************************
     * Methods pertaining to "Delayed Asynchronous" notification of changes
     * through the content resolver.
     *************************************************************************/

    //Queues a delayed change notification for the uri unless one is already pending
    private synchronized void scheduleNotify(Uri uri)
    {
        if(!pendingUris.containsKey(uri.toString()))
        {
            Message m = new Message();
            m.what = 0;
            Bundle b = new Bundle();
            String uriString = uri.toString();
            b.putString("uri", uriString);
            m.setData(b);
            handler.sendMessageDelayed(m, 500);//Half a second
            pendingUris.put(uriString, uri);
        }
    }

    private void clearAccountCountCache() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("account_count_cache").apply();
    }

    //Notifies observers of the uri right away
    private void notifyChange2(Uri uri) {
        Context ctx = getContext();
        if (ctx != null ) {
            ctx.getContentResolver().notifyChange(uri, null);
        }
    }

    //Sends the pending notification for the uri and removes it from the pending list
    private synchronized void processNotifications(Uri uri)
    {
        if(uri == null) {
            Logger.error(tag, "processNotifications: Null uri");
            return;
        }

        Context ctx = getContext();
        if(ctx != null) {
            ctx.getContentResolver().notifyChange(uri, null);
        } else {
            return; //There's nothing else we can do here!
        }

        pendingUris.remove(uri.toString());
    }


    /**
     * Sets the enabled flag of each row from its sound type.
     *
     * @param db The actual database instance.
     * @param table Name of the table to migrate.
     *
     */
    private void migrateSoundEnabled(SQLiteDatabase db, String table) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        Cursor ca = qb.query(db, null, null, null, null, null, null);
        try
        {
            //Process each row
            while(ca != null && ca.moveToNext())
            {
                String ruleId = ca.getString(ca.getColumnIndex(BaseColumns._ID));
                int soundType = ca.getInt(ca.getColumnIndex("soundType"));

                ContentValues values = new ContentValues();

                //Sound type 1 disables the row, anything else enables it
                if(soundType == 1)
                    values.put("enabled", 0);
                else
                    values.put("enabled", 1);

                int rows = db.update(table, values, BaseColumns._ID + "=?", new String[]{ruleId});
                if(rows != 1)
                    Log.e(tag, "database upgrade error: " + values.toString());
            }
        }
        finally
        {
            if(ca != null)
                ca.close();
        }
    }

    /**
     * Migrate the sound type of an alert from sound type to enabled
     */
    private void migrateSoundTables(SQLiteDatabase db) {
        migrateSoundEnabled(db, "alert");
        migrateSoundEnabled(db, "batteryAlert");
        migrateSoundEnabled(db, "data");
    }

    /**
      * Replace the "showLocalNotice" field with new replacements.
      *
      * For rows with showLocalNotice off we set the following fields:
      *	    overrideNotifications
      *	    showPopup
      *	    showSystemTray
      *	    showPebble
      */
     private void migrateLocalNotice(SQLiteDatabase db, String table, String whereClause) {
         Cursor db_rules = db.query(table, null, null, null, null, null, null);

         try
         {
             //Process each row
             while(db_rules.moveToNext())
             {
                 String ruleId = db_rules.getString(db_rules.getColumnIndex(BaseColumns._ID));
                 int localNotice = db_rules.getInt(db_rules.getColumnIndex("showLocalNotice"));

                 //If local notices disabled?
                 if(localNotice == 0)
                 {
                     //Override the notifications and turn off all local displays
                     ContentValues values = new ContentValues();

                     values.put("overrideNotifications", true);
                     values.put("showSystemTray", false);
                     values.put("showPopup", false);
                     values.put("showPebble", false);

                     if(db.update(table, values, whereClause, new String[]{ruleId}) <= 0)
                         Log.i(tag, "upgrade error: " + values);
                 }
             }
         }
         finally
         {
             if(db_rules != null)
                 db_rules.close();
         }
     }


    //**********************************************************************//
    //       Begin Override Methods
    //**********************************************************************//

    /**
     Handles the request to delete a specific object from the database. It returns
     an integer indicating the number of rows deleted.
     Not recommended for use by the Android UI thread, as it may take a long time to execute.
     Parameters:
     - uri The full URI to query, including a row ID (if a specific record is requested)
     - where An optional restriction to apply to rows when deleting
     - whereArgs You may include ?s in where, which will be replaced by the values from whereArgs.
     */
    @Override public int delete(Uri uri, String where, String[] whereArgs)
    {
        //Get the matcher
        int intDeletions;

        switch (uriMatcher.match(uri))
        {
            case 1:
                intDeletions = dbHelper.getWritableDatabase().delete("batteryAlert", where, whereArgs);
                notifyChange2(uri);
                break;

            case 2:
                intDeletions = dbHelper.getWritableDatabase().delete("account", where, whereArgs);
                clearAccountCountCache();
                notifyChange2(uri);
                break;

            case 3:
                intDeletions = dbHelper.getWritableDatabase().delete("folder", where, whereArgs);
                notifyChange2(uri);
                break;

            case 4:
                intDeletions = dbHelper.getWritableDatabase().delete("history", where, whereArgs);
                notifyChange2(uri);
                break;

            case 5:
                intDeletions = dbHelper.getWritableDatabase().delete("profile", where, whereArgs);
                notifyChange2(uri);
                break;

            case 6:
                intDeletions = dbHelper.getWritableDatabase().delete("alert", where, whereArgs);
                notifyChange2(uri);
                break;

            case 7:
                intDeletions = dbHelper.getWritableDatabase().delete("trigger", where, whereArgs);
                notifyChange2(uri);
                break;

            case 8:
                intDeletions = dbHelper.getWritableDatabase().delete("schedule", where, whereArgs);
                notifyChange2(uri);
                break;

            case 9:
                intDeletions = dbHelper.getWritableDatabase().delete("message", where, whereArgs);
                notifyChange2(uri);
                break;

            case 10:
                intDeletions = dbHelper.getWritableDatabase().delete("ews", where, whereArgs);
                notifyChange2(uri);
                break;

            case 11:
                intDeletions = dbHelper.getWritableDatabase().delete("data", where, whereArgs);
                notifyChange2(uri);
                break;

            case 12:
                intDeletions = dbHelper.getWritableDatabase().delete("popup", where, whereArgs);
                notifyChange2(uri);
                break;

            case 13:
                intDeletions = dbHelper.getWritableDatabase().delete("vibrate", where, whereArgs);
                notifyChange2(uri);
                break;

            case 14:
                intDeletions = dbHelper.getWritableDatabase().delete("autoRespond", where, whereArgs);
                notifyChange2(uri);
                break;

            case 15:
                intDeletions = dbHelper.getWritableDatabase().delete("notification", where, whereArgs);
                notifyChange2(uri);
                break;

            case 16:
                intDeletions = dbHelper.getWritableDatabase().delete("msg", where, whereArgs);
                notifyChange2(uri);
                break;

            case 17:
                intDeletions = dbHelper.getWritableDatabase().delete("canned", where, whereArgs);
                notifyChange2(uri);
                break;
            case 18:
                intDeletions = dbHelper.getWritableDatabase().delete("email", where, whereArgs);
                notifyChange2(uri);
                break;
            case 19:
                intDeletions = dbHelper.getWritableDatabase().delete("contact", where, whereArgs);
                notifyChange2(uri);
                break;
            case 20:
                intDeletions = dbHelper.getWritableDatabase().delete("whitelist", where, whereArgs);
                notifyChange2(uri);
                break;
            default:
                Log.i(tag, "Error: " + uriMatcher.match(uri));
                intDeletions = -1;
        } //End Switch

        return intDeletions;
    } //End delete


    /**
     Initializer for UrisMatcher
     */
    protected void initUriMatcher()
    {
        ProviderUris.initUris();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AppConstants.AUTHORITY, "batteryAlert", 1);
        uriMatcher.addURI(AppConstants.AUTHORITY, "account", 2);
        uriMatcher.addURI(AppConstants.AUTHORITY, "folder", 3);
        uriMatcher.addURI(AppConstants.AUTHORITY, "history", 4);
        uriMatcher.addURI(AppConstants.AUTHORITY, "profile", 5);
        uriMatcher.addURI(AppConstants.AUTHORITY, "alert", 6);

        uriMatcher.addURI(AppConstants.AUTHORITY, "trigger", 7);
        uriMatcher.addURI(AppConstants.AUTHORITY, "schedule", 8);
        uriMatcher.addURI(AppConstants.AUTHORITY, "message", 9);
        uriMatcher.addURI(AppConstants.AUTHORITY, "msg", 16);
        uriMatcher.addURI(AppConstants.AUTHORITY, "ews", 10);
        uriMatcher.addURI(AppConstants.AUTHORITY, "data", 11);
        uriMatcher.addURI(AppConstants.AUTHORITY, "popup", 12);
        uriMatcher.addURI(AppConstants.AUTHORITY, "vibrate", 13);
        uriMatcher.addURI(AppConstants.AUTHORITY, "autoRespond", 14);
        uriMatcher.addURI(AppConstants.AUTHORITY, "notification", 15);
        uriMatcher.addURI(AppConstants.AUTHORITY, "canned", 17);
        uriMatcher.addURI(AppConstants.AUTHORITY, "email", 18);
        uriMatcher.addURI(AppConstants.AUTHORITY, "contact", 19);
        uriMatcher.addURI(AppConstants.AUTHORITY, "whitelist", 20);

    }// End initUriMatcher

    /**
     A callback method that is invoked when the provider is first started.
     */
    @Override public boolean onCreate()
    {
        Context ctx = getContext();
        if(ctx != null) {
            String pkgName = ctx.getPackageName();
            Log.d(tag, "Provider Package = " + pkgName);
        }

        //Initialize local variables
        initUriMatcher();
        dbHelper = new DatabaseHelper(getContext());

        return true;
    } //End onCreate


    /**
     Return a single MIME type (in this case we ignore them all) for the specified URI.
     Parameters:
     - uri The URI to query.
     */
    @Override public String getType(Uri uri)
    {
        return ProviderUris.BASE_TAG;
    } //End getType


    /***************************************************************************
     * Event Handler for delayed asynchronous Notification
     */
    @Override
    public boolean handleMessage(Message msg) {
        Uri uri;

        if (msg != null)
        {
            Bundle b = msg.getData();
            String strUri = b.getString("uri");
            uri = pendingUris.get(strUri);
            processNotifications(uri);
        }
        return true;
    } //End handleMessage

    /**
     Handles the request to insert a new record into the database
     Not recommended for use by the Android UI thread, as it may take a long time to execute.
     Parameters:
     - uri
     - values A Set of column_name/value pairs to add to the database. This
     must not be null.
     */
    @Override public Uri insert(Uri uri, ContentValues values)
    {
        Uri retUri = null;

        //Get the matcher
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int index = uriMatcher.match(uri);
        switch (index)
        {

            case 1:
                long id = db.insert("batteryAlert", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.batteryAlertUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 2:
                id = db.insert("account", null, values);
                clearAccountCountCache();
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.accountUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 3:
                id = db.insert("folder", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.folderUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 4:
                id = db.insert("history", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.historyUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 5:
                id = db.insert("profile", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.profileUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 6:
                id = db.insert("alert", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.alertUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 7:
                id = db.insert("trigger", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.triggerUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 8:
                id = db.insert("schedule", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.scheduleUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 9:
                id = db.insert("message", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.messageUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 16:
                id = db.insert("msg", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.msgUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 10:
                id = db.insert("ews", null, values);

                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.ewsUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 11:
                id = db.insert("data", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.dataUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 12:
                id = db.insert("popup", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.popupUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 13:
                id = db.insert("vibrate", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.vibrateUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 14:
                id = db.insert("autoRespond", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.autoRespondUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
            case 15:
                id = db.insert("notification", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.notificationUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 17:
                id = db.insert("canned", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.cannedUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 18:
                id = db.insert("email", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.emailUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 19:
                id = db.insert("contact", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.contactUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;

            case 20:
                id = db.insert("whitelist", null, values);
                if (id > 0)
                {
                    //Big success append the id to the table_URI for callers use
                    retUri = ContentUris.withAppendedId(ProviderUris.whitelistUri, id);
                    scheduleNotify(retUri);
                }
                else
                {
                    Log.i(tag, "insert failed: " + uri);
                }
                break;
        } //End Switch

        return retUri;
    } //End insert

    /**
     Handles the request to retrieve a result set of one or more records.
     Not recommended for use by the Android UI thread, as it may take a long time to execute.
     Parameters:
     - uri The full URI to query, including a row ID (if a specific record is requested)
     - projection A list of which columns to return
     - selection An optional restriction to apply to rows when querying
     - selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs.
     - sortOrder The order in which the rows are returned.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor c = null;
        int index;

        //Get the matcher
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        index = uriMatcher.match(uri);
        switch (index)
        {
            case 1:
                qb.setTables("batteryAlert");
                break;
            case 2:
                qb.setTables("account");
                break;
            case 3:
                qb.setTables("folder");
                break;
            case 4:
                qb.setTables("history");
                break;
            case 5:
                qb.setTables("profile");
                break;
            case 6:
                qb.setTables("alert");
                break;
            case 7:
                qb.setTables("trigger");
                break;
            case 8:
                qb.setTables("schedule");
                break;
            case 9:
                qb.setTables("message");
                break;
            case 16:
                qb.setTables("msg");
                break;
            case 10:
                qb.setTables("ews");
                break;
            case 11:
                qb.setTables("data");
                break;
            case 12:
                qb.setTables("popup");
                break;
            case 13:
                qb.setTables("vibrate");
                break;
            case 14:
                qb.setTables("autoRespond");
                break;
            case 15:
                qb.setTables("notification");
                break;
            case 17:
                qb.setTables("canned");
                break;

            case 18:
                qb.setTables("email");
                break;
            case 19:
                qb.setTables("contact");
                break;
            case 20:
                qb.setTables("whitelist");
                break;
            default:
                Logger.info(tag, "Error: No Such Table exists notify support " + uriMatcher.match(uri));
                c = new MatrixCursor(new String[] { BaseColumns._ID });
                return c;
        }  //End Switch

        //Execute the query
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        //Never hand a null cursor back to the caller
        if(c == null) {
            c = new MatrixCursor(new String[] { BaseColumns._ID });
        }
        //Register for change notifications
        Context ctx = getContext();
        if(ctx != null) {
            c.setNotificationUri(ctx.getContentResolver(), uri);
        }
        return c;
    } //End query

    /**
     Handles the request to update one or more records
     Not recommended for use by the Android UI thread, as it may take a long time to execute.
     Parameters:
     - uri The full URI to query, including a row ID (if a specific record is requested)
     - values A Set of column_name/value pairs to update in the database. This must not be null.
     - selection An optional filter to match rows to update.
     - selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int index;
        int result = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        index = uriMatcher.match(uri);
        switch (index)
        {
            case 1:
                result = db.update("batteryAlert", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 2:
                result = db.update("account", values, selection, selectionArgs);
                if (result > 0) {
                    Log.i(tag, "DB Updated:" + values.toString());
                    if (values.containsKey("hidden")) {
                        clearAccountCountCache();
                    }
                } else
                    Log.i(tag, "DB failed");
                break;
            case 3:
                result = db.update("folder", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 4:
                result = db.update("history", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 5:
                result = db.update("profile", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 6:
                result = db.update("alert", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 7:
                result = db.update("trigger", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 8:
                result = db.update("schedule", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 9:
                result = db.update("message", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 10:
                result = db.update("ews", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 11:
                result = db.update("data", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 12:
                result = db.update("popup", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 13:
                result = db.update("vibrate", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 14:
                result = db.update("autoRespond", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 15:
                result = db.update("notification", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 16:
                result = db.update("msg", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 17:
                result = db.update("canned", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 18:
                result = db.update("email", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 19:
                result = db.update("contact", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
            case 20:
                result = db.update("whitelist", values, selection, selectionArgs);
                if (result > 0)
                    Log.i(tag, "DB Updated:" + values.toString());
                else
                    Log.i(tag, "DB failed");
                break;
        }

        if(result > 0) {  //if we made some change(s) then notify the observers
            notifyChange2(uri);
        }

        return result;
    }  //End Update



    //**********************************************************************//
    //       DatabaseHelper Class
    //**********************************************************************//

    /**
     * The private inner DatabaseHelper class handles creation and upgrades of the database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, AppConstants.DATABASE_NAME, null, 58);
        }

        private void restoreAccounts(SQLiteDatabase db, List<ContentValues> accounts) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("account");
            for(ContentValues values : accounts) {
                long id = db.insert("account", "type", values);
                if (id == -1)
                    Logger.error(tag, "Error recreating account database: Sorry, you must recreate your email account information");
            }
        }

        /**
          * Restore the account rows based on the accounts list.
          *
          * @param db  The database to restore into.
          */
         private void updateAccounts(SQLiteDatabase db, List<ContentValues> accounts) {
             SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
             qb.setTables("account");
             for(ContentValues values : accounts) {
                 String id = values.getAsString(BaseColumns._ID);
                 values.remove(BaseColumns._ID);
                 int rows = db.update("account", values, BaseColumns._ID + "=?", new String[]{id});
                 if (rows != 1)
                     Logger.error(tag, "Error recreating account database: Sorry, you must recreate your email account information");
             }
         }

        /**
         Read all account rows and save in accounts
         @param db The actual database instance
         @return The account rows
         */
        private ArrayList<ContentValues> readAccounts(SQLiteDatabase db) {
            ArrayList<ContentValues> accounts = new ArrayList<>();

            //Query for all the account rows
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("account");
            Cursor ca = qb.query(db, null, null, null, null, null, null);
            try
            {
                //Process each row
                while(ca != null && ca.moveToNext())
                {
                    //And convert it to a ContentValues object
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(ca, values);
                    accounts.add(values);
                }
            }
            finally
            {
                if(ca != null)
                    ca.close();
            }
            return accounts;
        }

        /**
         * Simply drop the database tables.
         */
        private void dropTables(SQLiteDatabase db)
        {
            db.execSQL("DROP TABLE IF EXISTS batteryAlert");
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS folder");
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS profile");
            db.execSQL("DROP TABLE IF EXISTS alert");
            db.execSQL("DROP TABLE IF EXISTS trigger");
            db.execSQL("DROP TABLE IF EXISTS schedule");
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL("DROP TABLE IF EXISTS msg");
            db.execSQL("DROP TABLE IF EXISTS ews");
            db.execSQL("DROP TABLE IF EXISTS data");
            db.execSQL("DROP TABLE IF EXISTS popup");
            db.execSQL("DROP TABLE IF EXISTS vibrate");
            db.execSQL("DROP TABLE IF EXISTS autoRespond");
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DROP TABLE IF EXISTS canned");
            db.execSQL("DROP TABLE IF EXISTS email");
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("DROP TABLE IF EXISTS whitelist");
        }

        private void insertCannedResponse(SQLiteDatabase db, ContentValues values) {
            long id = db.insert("canned", "message", values);
            if (id <= 0) {
                Log.e(tag, "insert error: " + values.toString());
            }
        }

        private void insertPopupTheme(SQLiteDatabase db, ContentValues values) {
            long id = db.insert("popup", "desc", values);
            if (id <= 0) {
                Log.e(tag, "insert error: " + values.toString());
            }
        }

        private void insertVibratePattern(SQLiteDatabase db, ContentValues values) {
            long id = db.insert("vibrate", "name", values);
            if (id <= 0) {
                Log.e(tag, "insert error: " + values.toString());
            }
        }

        /**
         * Upgrade the database to a new version.
         *
         * @param db The actual database instance
         * @param oldVersion The current database version, used as the starting point
         * @param newVersion The target version to upgrade to
         * @return The new database version
         */
        private int upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i(tag, "****************** db upgrade *****************");

            //Version 9999 on either side means the tables are dropped and recreated
            if(newVersion == 9999 || oldVersion == 9999)
            {
                dropTables(db);
                this.onCreate(db);
                return newVersion;
            }

            //Check to make sure that new database version isn't earlier than the old one
            if(oldVersion > newVersion)
            {
                throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than new");
            }

            //If database versions aren't the same perform the upgrade
            if(oldVersion != newVersion)
            {
                switch (oldVersion)
                {

                    case 0:
                        oldVersion = 1;
                        break;

                    case 1:
                        db.execSQL("ALTER TABLE account ADD COLUMN clientPackageName TEXT");
                        oldVersion = 2;
                        break;

                    case 2:
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN emailAddress TEXT");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Log.i(tag, "Make sure user has this field -- error probably okay");
                        }
                        oldVersion = 3;
                        break;

                    case 3:
                        try
                        {
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSubject INTEGER");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsAfter TEXT");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSender TEXT");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSubjecct TEXT");

                            ContentValues values = new ContentValues();
                            values.put("ttsReadSubject", true);
                            values.put("ttsAfter", "");
                            values.put("ttsPreSender", "Message From");
                            values.put("ttsPreSubjecct", "Subject");
                            int rows = db.update("alert", values, null, null);
                            if (rows <= 0) {
                                Log.e(tag, "update error case 3: " + values.toString());
                            }

                            db.execSQL("ALTER TABLE folder ADD COLUMN scan_state INTEGER DEFAULT 0");
                            
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Log.i(tag, "Make sure user has this field -- error probably okay");
                        }
                        oldVersion = 4;
                        break;

                    case 4:
                        // Create popup table
                        try
                        {
                            db.execSQL("CREATE TABLE popup (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT, bg_color_end TEXT, bg_color_start TEXT, bg_file TEXT, bg_file_type INTEGER DEFAULT 0, corners INTEGER DEFAULT 0, bg_transparency TEXT, button_color TEXT, button_text_color TEXT, count_color INTEGER, overflow_light INTEGER, sender_text_color TEXT, sender_text_size INTEGER DEFAULT 23, separator_color TEXT, message_text_color TEXT, message_text_size INTEGER DEFAULT 20, subject_text_color TEXT, subject_text_size INTEGER DEFAULT 20, button_style INTEGER DEFAULT 0, button_row_style INTEGER DEFAULT 1);");

                            // Add message type to rule
                            db.execSQL("ALTER TABLE alert ADD COLUMN messageType INTEGER DEFAULT 0");

                            // Fill in the default popup themes
                            insertDefaultPopups(db);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        oldVersion = 5;
                        break;

                    case 5:
                        oldVersion = 6;
                        break;

                    case 6:
                        // Create vibrate table
                        try
                        {
                            db.execSQL("CREATE TABLE vibrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT, repeat_count INTEGER, repeat_index INTEGER, user_created INTEGER DEFAULT 0);");

                            insertDefaultVibrates(db);

                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Add vibrate pattern to the alert tables, referenced by the vibrate id
                        try
                        {
                            db.execSQL("ALTER TABLE alert ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE alert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE data ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE data ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 7;
                        break;

                    case 7:
                        // Add wakelock to accounts table
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN wakelock INTEGER DEFAULT -1");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 8;
                        break;

                    case 8:
                        // Add local notice fields
                        try
                        {
                            //Add the new local notice fields
                            db.execSQL("ALTER TABLE alert ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE alert ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE alert ADD COLUMN showSystemTray INTEGER DEFAULT 0");

                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showSystemTray INTEGER DEFAULT 0");

                            db.execSQL("ALTER TABLE data ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE data ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE data ADD COLUMN showSystemTray INTEGER DEFAULT 0");

                            //Migrate the data
                            migrateLocalNotice(db, "alert", BaseColumns._ID + "=?");
                            migrateLocalNotice(db, "batteryAlert", BaseColumns._ID + "=?");
                            migrateLocalNotice(db, "data", BaseColumns._ID + "=?");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 9;
                        break;

                    case 9:
                        // Add the default vibrate
                        try
                        {
                            insertVibrateDefault(db);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 10;
                        break;

                    case 10:
                        try
                        {
                            db.execSQL("ALTER TABLE vibrate ADD COLUMN user_created INTEGER DEFAULT 0");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 11;
                        break;

                    case 11:
                        // Add sender and message text size for popups
                        try
                        {
                            db.execSQL("ALTER TABLE popup ADD COLUMN sender_text_size INTEGER DEFAULT 23");
                            db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 12;
                        break;

                    case 12:
                        // Add list of days for schedule alert
                        try
                        {
                            db.execSQL("ALTER TABLE schedule ADD COLUMN days INTEGER DEFAULT 127");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        oldVersion = 13;
                        break;

                    case 13:
                        oldVersion = 14;
                        break;

                    case 14:
                        oldVersion = 15;
                        break;

                    case 15:
                        oldVersion = 16;
                        break;

                    case 16:
                        // Add trigger mode, auto reply mode and text, smtp host and port, and the auto respond table
                        db.execSQL("ALTER TABLE alert ADD COLUMN trigger_mode INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN auto_respond INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN auto_response TEXT");

                        db.execSQL("ALTER TABLE account ADD COLUMN smtp_host TEXT");
                        db.execSQL("ALTER TABLE account ADD COLUMN smtp_port INTEGER DEFAULT 0");

                        oldVersion = 17;
                        String create = "CREATE TABLE autoRespond (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER DEFAULT 0, response_date INTEGER DEFAULT 0, subject TEXT);";

                        db.execSQL(create);
                        break;

                    case 17:
                        oldVersion = 18;
                        break;

                    case 18:
                        db.execSQL("ALTER TABLE alert ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE data ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        migrateAccessoryFlags(db);

                        db.execSQL("ALTER TABLE alert ADD COLUMN enabled INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN enabled INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE data ADD COLUMN enabled INTEGER DEFAULT 1");

                        //Migrate the sound type tables
                        migrateSoundTables(db);
                        oldVersion = 19;
                        break;

                    case 19:
                        SharedPreferences prefs;
                        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("not_icon_id", 12);
                        editor.apply();
                        oldVersion = 20;
                        break;

                    case 20:
                        // Create the notification table
                        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteId TEXT, replyTo TEXT, senderName TEXT, type INTEGER DEFAULT 0, msgId TEXT, folder TEXT, accountId INTEGER DEFAULT 0, data2 TEXT, data4 TEXT, data3 TEXT, body TEXT, accessoryBody TEXT, data1 TEXT, profileName TEXT, cancelled INTEGER DEFAULT 0, highPriority INTEGER DEFAULT 0, changeKey TEXT, date INTEGER DEFAULT 0, spam_status INTEGER DEFAULT 0, spam_confidence REAL DEFAULT 0.0, spam_reason INTEGER DEFAULT 0, markDeleted INTEGER DEFAULT 0);");

                        oldVersion = 21;
                        break;

                    case 21:
                        // Add fields to repeat at accessory
                        db.execSQL("ALTER TABLE alert ADD COLUMN repeatAccessory INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN repeatAccessoryCount INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN repeatAccessoryInterval INTEGER DEFAULT 0");

                        oldVersion = 22;
                        break;

                    case 22:
                        db.execSQL("CREATE TABLE msg (_id TEXT primary key, msg_id TEXT, account_id TEXT);");

                        oldVersion = 23;
                        break;

                    case 23:
                        db.execSQL("CREATE TABLE canned (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, data1 TEXT, data2 TEXT);");
                        oldVersion = 24;
                        break;

                    case 24:
                        // Put the status commands back to their defaults
                        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        editor = prefs.edit();
                        editor.putInt("status_command1", 0);
                        editor.putInt("status_command2", 9);
                        editor.putInt("status_command3", 8);
                        editor.apply();
                        oldVersion = 25;
                        break;

                    case 25:
                        try
                        {
                            db.execSQL("ALTER TABLE notification ADD COLUMN profileName TEXT");
                        }
                        catch(SQLiteException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            db.execSQL("ALTER TABLE notification ADD COLUMN accessoryBody TEXT");
                        }
                        catch(SQLiteException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            db.execSQL("ALTER TABLE notification ADD COLUMN date INTEGER DEFAULT 0");
                        }
                        catch(SQLiteException e)
                        {
                            e.printStackTrace();
                        }
                        oldVersion = 26;
                        break;

                    case 26:
                        // Additional fields to store icon and archive folder info
                        db.execSQL("ALTER TABLE account ADD COLUMN icon INTEGER DEFAULT -1");
                        db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderName TEXT");
                        db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderId INTEGER DEFAULT -1");
                        oldVersion = 27;
                        break;

                    case 27:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN changeKey TEXT");
                        } catch (SQLiteException e) {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 27: " + e.getMessage());
                        }
                        oldVersion = 28;
                        break;

                    case 28:
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN spamFolderName TEXT");
                            db.execSQL("ALTER TABLE account ADD COLUMN spamFolderId INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE alert ADD COLUMN isSpam INTEGER DEFAULT 0");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 28: " + e.getMessage());
                        }
                        oldVersion = 29;
                        break;

                    case 29:
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN use_password INTEGER DEFAULT 1");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 29: " + e.getMessage());
                        }
                        oldVersion = 30;
                        break;

                    case 30:
                        try
                        {
                            db.execSQL("ALTER TABLE alert ADD COLUMN overrideDowntime INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE alert ADD COLUMN volume INTEGER DEFAULT -1");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 30: " + e.getMessage());
                        }
                        oldVersion = 31;
                        break;

                    case 31:
                        //added a second accept all certificates field
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN accept_all_certs2 INTEGER DEFAULT 0");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 31: " + e.getMessage());
                        }
                        oldVersion = 32;
                        break;

                    case 32:
                        //added a body field to notifications
                        try
                        {
                            db.execSQL("ALTER TABLE notification ADD COLUMN body TEXT");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 32: " + e.getMessage());
                        }
                        oldVersion = 33;
                        break;

                    case 33:
                        //added a sender name field to notifications
                        try
                        {
                            db.execSQL("ALTER TABLE notification ADD COLUMN senderName TEXT");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 33: " + e.getMessage());
                        }
                        oldVersion = 34;
                        break;

                    case 34:
                        try
                        {
                            db.execSQL("ALTER TABLE account ADD COLUMN secondaryClientPackageName TEXT");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 34: " + e.getMessage());
                        }
                        oldVersion = 35;
                        break;

                    case 35:
                        try
                        {
                            db.execSQL("ALTER TABLE history ADD COLUMN notification_id INTEGER DEFAULT -1");
                        }
                        catch (SQLiteException e)
                        {
                            e.printStackTrace();
                            Logger.error(tag, "Problem upgrading DB, case 35: " + e.getMessage());
                        }
                        oldVersion = 36;
                        break;

                    case 36:

                        db.execSQL("CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, notificationId INTEGER DEFAULT -1, addressType INTEGER DEFAULT 0);");
                        oldVersion = 37;
                        break;

                    case 37:
                        db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_ntlm INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_plain INTEGER DEFAULT 0");
                        oldVersion = 38;
                        break;

                    case 38:
                        //default idle retry timeout of 5 minutes
                        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        editor = prefs.edit();
                        editor.putInt("idle_retry", 300000);
                        editor.apply();
                        oldVersion = 39;
                        break;

                    case 39:
                        //the notification table made in step 20 already holds this and the later notification columns
                        try { db.execSQL("ALTER TABLE notification ADD COLUMN highPriority INTEGER DEFAULT 0"); } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 40;
                        break;

                    case 40:
                        try { db.execSQL("ALTER TABLE notification ADD COLUMN cancelled INTEGER DEFAULT 0"); } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 41;
                        break;

                    case 41:
                        //accessory vibrate fields for the alert tables
                        db.execSQL("ALTER TABLE alert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE alert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");

                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");

                        db.execSQL("ALTER TABLE data ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE data ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");
                        oldVersion = 42;
                        break;

                    case 42:
                    case 43:
                        //correct the account types for versions 42 and 43
                        List<ContentValues> accounts = readAccounts(db);
                        fixAccountTypes(accounts);
                        updateAccounts(db, accounts);

                        oldVersion = 44;
                        break;

                    case 44:
                        //added TTS fields
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsBefore TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSender INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadBody INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreBody TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsBodyN INTEGER DEFAULT -1");

                        ContentValues values = new ContentValues();
                        values.put("ttsPreBody", "Message Body");
                        int rows = db.update("alert", values, null, null);
                        if (rows <= 0) {
                            Log.e(tag, "update error case 3: " + values.toString());
                        }
                        oldVersion = 45;
                        break;

                    case 45:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN spam_status INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE notification ADD COLUMN spam_confidence REAL DEFAULT 0.0");
                        } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 46;
                        break;

                    case 46:
                        db.execSQL("ALTER TABLE alert ADD COLUMN triggerType INTEGER DEFAULT 0");
                        oldVersion = 47;
                        break;

                    case 47:
                        //case to exclusively add the new contacts table
                        db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER DEFAULT 0, alias TEXT, op INTEGER DEFAULT 0, email_address TEXT, mobile_phone_number TEXT, data1 TEXT, data2 TEXT, data3 TEXT);");
                        oldVersion = 48;
                        break;

                    case 48:
                        //Added a spam reason to notifications
                        try { db.execSQL("ALTER TABLE notification ADD COLUMN spam_reason INTEGER DEFAULT 0"); } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 49;
                        break;
                    case 49:
                        //Added the alert name to history
                        db.execSQL("ALTER TABLE history ADD COLUMN alert_name TEXT");
                        oldVersion = 50;
                        break;
                    case 50:
                        oldVersion = 51;
                        break;
                    case 51:
                        //a popup table made in step 4 already holds these columns and the material themes,
                        //and step 11 added message_text_size
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN message_text_color TEXT");
                            //Add the built in material design themes
                            insertMaterialPopups(db);
                        } catch (SQLiteException e) { e.printStackTrace(); }
                        try { db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20"); } catch (SQLiteException e) { e.printStackTrace(); }
                        try { db.execSQL("ALTER TABLE popup ADD COLUMN button_style INTEGER DEFAULT 0"); } catch (SQLiteException e) { e.printStackTrace(); }
                        try { db.execSQL("ALTER TABLE popup ADD COLUMN button_row_style INTEGER DEFAULT 1"); } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 52;
                        break;

                    case 52:
                        //Every rule not of type 1 becomes type 0
                        values = new ContentValues();

                        values.put("type", 0);

                        db.update("alert", values, "type!=1", null);
                        oldVersion = 53;
                        break;

                    case 53:
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsOn INTEGER DEFAULT 0");
                        oldVersion = 54;
                        break;
                    case 54:
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsSpeed INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPauses INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPitch INTEGER DEFAULT 0");
                        oldVersion = 55;
                        break;

                    case 55:
                        //added to "Mark the exchange email as deleted"
                        try { db.execSQL("ALTER TABLE notification ADD COLUMN markDeleted INTEGER DEFAULT 0"); } catch (SQLiteException e) { e.printStackTrace(); }
                        oldVersion = 56;
                        break;
                    case 56:
                        //Added whitelist table
                        db.execSQL("CREATE TABLE whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_address TEXT);");
                        oldVersion = 57;
                        break;
                    case 57:
                        //Added replacement for sender and subject
                        db.execSQL("ALTER TABLE alert ADD COLUMN replace_sender INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN sender_replacement TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN replace_subject INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN subject_replacement TEXT");
                        oldVersion = 58;
                        break;

                    //THIS MUST ALWAYS BE THE LAST STATEMENT CASE
                    default:
                        Logger.error(tag, "Serious DB error -- upgrade sequence not correct");
                } //End Switch

                //This will recursively cascade all cases  until tables are up to date
                return this.upgradeDatabase(db, oldVersion, newVersion);

            } // end if( oldVersion != newVersion )
            return oldVersion;
        } //End upgradeDatabase

        private void insertDefaultCannedResponses(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            Context ctx = getContext();
            if (ctx != null) {
                values.put("message", ctx.getString(StringResources.canned_quick_reply_default_1));
                insertCannedResponse(db, values);
                values.put("message", ctx.getString(StringResources.canned_quick_reply_default_2));
                insertCannedResponse(db, values);
                values.put("message", ctx.getString(StringResources.canned_quick_reply_default_3));
                insertCannedResponse(db, values);
                values.put("message", ctx.getString(StringResources.canned_quick_reply_default_4));
                insertCannedResponse(db, values);
                values.put("message", ctx.getString(StringResources.canned_quick_reply_default_5));
                insertCannedResponse(db, values);
            }
        }

        private void insertDefaultPopups(SQLiteDatabase db) {

            // * **************************************
            // ICE CREAM SANDWICH DARK
            // * **************************************
            ContentValues values = new ContentValues();

            insertMaterialPopups(db);

            values.put("desc", "Ice Cream Sandwich Dark");
            values.put("bg_file", 0);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xff333333);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xff33bbff);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Abstract Navy
            // * ***********************
            values.put("desc", "Abstract Navy");
            values.put("bg_file", 1);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", 0xffdddddd);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffdddddd);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Blue Galaxy
            // * ***********************
            values.put("desc", "Blue Galaxy");
            values.put("bg_file", 11);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", 0xffffffff);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffffffff);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Bright Fractal
            // * ***********************
            values.put("desc", "Bright Fractal");
            values.put("bg_file", 2);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", 0xffccff22);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xffccff22);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Broken Glass Dark
            // * ***********************
            values.put("desc", "Broken Glass Dark");
            values.put("bg_file", 3);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", 0xffcccccc);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffcccccc);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Broken Glass Light
            // * ***********************
            values.put("desc", "Broken Glass Light");
            values.put("bg_file", 4);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", 0xff9988cc);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xff9988cc);
            values.put("subject_text_color", 0xff000000);
            values.put("message_text_color", 0xff000000);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xff000000);

            insertPopupTheme(db, values);

            // * ***********************
            // Green Fire Flies
            // * ***********************
            values.put("desc", "Green Fire Flies");
            values.put("bg_file", 6);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffcccccc);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffcccccc);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Gray Flowers
            // * ***********************
            values.put("desc", "Gray Flowers");
            values.put("bg_file", 7);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xff99eeee);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xff99eeee);
            values.put("subject_text_color", 0xff000000);
            values.put("message_text_color", 0xff000000);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xff000000);

            insertPopupTheme(db, values);

            // * ***********************
            // Mountain Sky
            // * ***********************
            values.put("desc", "Mountain Sky");
            values.put("bg_file", 8);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xff9988cc);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xff9988cc);
            values.put("subject_text_color", 0xff000000);
            values.put("message_text_color", 0xff000000);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xff000000);

            insertPopupTheme(db, values);

            // * ***********************
            // Pink Ballet
            // * ***********************
            values.put("desc", "Pink Ballet");
            values.put("bg_file", 9);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffdddddd);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffdddddd);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Red Rain Drops
            // * ***********************
            values.put("desc", "Red Rain Drops");
            values.put("bg_file", 10);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffdddddd);
            values.put("button_text_color", 0xff000000);
            values.put("count_color", 1);
            values.put("separator_color", 0xffdddddd);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Silver Cubes
            // * ***********************
            values.put("desc", "Silver Cubes");
            values.put("bg_file", 15);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", 0xff000000);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xff000000);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Vivid Colors
            // * ***********************
            values.put("desc", "Vivid Colors");
            values.put("bg_file", 12);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffff88aa);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xffff88aa);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Surreal Wisp
            // * ***********************
            values.put("desc", "Surreal Wisp");
            values.put("bg_file", 14);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffff7700);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xffff7700);
            values.put("subject_text_color", 0xffffffff);
            values.put("message_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * ***********************
            // Yellow Sun Flower
            // * ***********************
            values.put("desc", "Yellow Sun Flower");
            values.put("bg_file", 13);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", 0xffcc99ff);
            values.put("button_text_color", 0xffffffff);
            values.put("count_color", 1);
            values.put("separator_color", 0xffcc99ff);
            values.put("subject_text_color", 0xff3344cc);
            values.put("message_text_color", 0xff3344cc);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", 0xff3344cc);

            insertPopupTheme(db, values);
        }

        private void insertMaterialPopups(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            // * **************************************
            // Material Dark
            // * **************************************
            values.put("desc", "Material Dark");
            values.put("bg_file", 50);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xff777777);
            values.put("button_text_color", 0xff80cbc4);
            values.put("count_color", 1);
            values.put("separator_color", 0xff80cbc4);
            values.put("message_text_color", 0xff989898);
            values.put("subject_text_color", 0xffffffff);
            values.put("overflow_light", 1);
            values.put("corners", 0);
            values.put("sender_text_color", 0xffffffff);

            insertPopupTheme(db, values);

            // * **************************************
            // Material Light
            // * **************************************
            values.put("desc", "Material Light");
            values.put("bg_file", 51);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", 0xffeeeeee);
            values.put("button_text_color", 0xff80cbc4);
            values.put("count_color", 0);
            values.put("separator_color", 0xff80cbc4);
            values.put("message_text_color", 0xff6d6d6d);
            values.put("subject_text_color", 0xff1f1f1f);
            values.put("overflow_light", 0);
            values.put("corners", 0);
            values.put("sender_text_color", 0xff1f1f1f);

            insertPopupTheme(db, values);


        }

        private void insertDefaultVibrates(SQLiteDatabase db) {
            //Used in loop
            ContentValues values = new ContentValues();

            values.put("name", "Very Short");
            values.put("pattern", "0,100");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Short");
            values.put("pattern", "0,300");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Medium");
            values.put("pattern", "0,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Long");
            values.put("pattern", "0,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Very Long");
            values.put("pattern", "0,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Short Short");
            values.put("pattern", "0,300,500,300");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Medium Medium");
            values.put("pattern", "0,500,500,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Long Long");
            values.put("pattern", "0,1000,500,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Very Long Very Long");
            values.put("pattern", "0,2000,500,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Short Medium");
            values.put("pattern", "0,300,500,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Short Medium Long");
            values.put("pattern", "0,300,400,500,400,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);

            values.put("name", "Short Medium Long Very Long");
            values.put("pattern", "0,300,500,500,500,1000,500,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
        }

        /**
         * Create a default vibrate with ID of -1000.
         *
         * @param db The database to insert into
         */
        private void insertVibrateDefault(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("name", "Very Short");
            values.put("pattern", "0,100");
            values.put("repeat_index", -1);
            values.put(BaseColumns._ID, -1000);
            insertVibratePattern(db, values);
        }

        /**
         * Corrects account types 7 and 8 so that type 8 is used exactly when
         * the host is the Office 365 server.
         *
         * @param accounts The current account list
         */
        private void fixAccountTypes(List<ContentValues> accounts) {
            for (ContentValues values : accounts) {

                //Get the account's server type
                int type = values.getAsInteger("type");
                String host;
                if(values.containsKey("host"))
                {
                    host = values.getAsString("host");
                }
                else
                {
                    host = "";
                }

                if (type == 7 && host.equals("outlook.office365.com")) {
                    values.put("type", 8);
                    continue;
                }
                if (type == 8 && !host.equals("outlook.office365.com")) {
                    values.put("type", 7);
                }
            }
        }

        private void repairObsoleteDb(SQLiteDatabase db) {

            //Save the list of accounts so we can recreate them after re-creating empty tables.
            List<ContentValues> accounts = readAccounts(db);

            //Drop and recreate all tables, creating the defaults
            dropTables(db);
            onCreate(db);

            fixAccountTypes(accounts);

            //Now restore the accounts
            restoreAccounts(db, accounts);

            //Recreate just the default rules (and their profile) once the upgrade has opened the
            //database: an insert through the resolver in here would open it recursively.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        ProviderUris.ensureDefaults(getContext());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            //Record that the obsolete database has been repaired
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("obsolete_db_repaired", true);
            editor.apply();
        }

        /*
         * Parse the "showSony", "showLiveView", "showMetawatch" and "showMotoActv" fields into the single
         * "showAccessory" field.
         */
        private void migrateShowAccessory(SQLiteDatabase db, String table) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table);
            Cursor ca = qb.query(db, null, null, null, null, null, null);
            try
            {
                //Process each row
                while(ca != null && ca.moveToNext())
                {
                    String ruleId = ca.getString(ca.getColumnIndex(BaseColumns._ID));

                    //Handle the Sony fields
                    boolean showSony = ca.getInt(ca.getColumnIndex("showSony")) == 1;
                    boolean showSony2 = ca.getInt(ca.getColumnIndex("showSony")) == 1;

                    //If either are set, then we squash it into one
                    boolean showSony3 = showSony || showSony2;

                    //Handle the other fields
                    boolean showLiveView = ca.getInt(ca.getColumnIndex("showLiveView")) == 1;
                    boolean showMetaWatch;
                    try {
                        showMetaWatch = ca.getInt(ca.getColumnIndex("showMetawatch")) == 1;
                    }
                    catch(Exception e){
                        //Fall back to the column name with a capital W
                        showMetaWatch = ca.getInt(ca.getColumnIndex("showMetaWatch")) == 1;
                    }
                    boolean showMotoActv = ca.getInt(ca.getColumnIndex("showMotoActv")) == 1;

                    //Are any of the fields set?
                    if(showSony3 || showLiveView || showMetaWatch || showMotoActv)
                    {
                        //Update this rule to have new accessory flag
                        ContentValues values = new ContentValues();

                        values.put("showAccessory", 1);

                        int rows = db.update(table, values, BaseColumns._ID + "=?", new String[]{ruleId});
                        if(rows != 1)
                            Log.e(tag, "database upgrade error: " + values.toString());
                    }
                }
            }
            finally
            {
                if(ca != null)
                    ca.close();
            }
        }

        private void setShowAccessoryPref() {

            //Turn on the show accessory preference
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_accessory", true);
            editor.apply();
        }

        /**
         * Turns on the show accessory preference and merges the old accessory flags of the alert tables.
         */
        private void migrateAccessoryFlags(SQLiteDatabase db) {
            setShowAccessoryPref();
            migrateShowAccessory(db, "alert");
            migrateShowAccessory(db, "batteryAlert");
            migrateShowAccessory(db, "data");
        }

        /**
         Required override called to create tables and fill in their defaults.
         @param db The database to create the tables in
         */
        @Override public void onCreate(SQLiteDatabase db)
        {
            if(db.isReadOnly()) {
                Log.e(tag, "read only DB received in onCreate");
            }

            // * ********************************************
            // CREATE BATTERY TABLE
            // * ********************************************
            String create = "CREATE TABLE batteryAlert (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, active INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, showPebble INTEGER DEFAULT 0, showSony INTEGER DEFAULT 0, showLiveView INTEGER DEFAULT 0, showMetaWatch INTEGER DEFAULT 0, showMotoActv INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);";

            db.execSQL(create);

            // * ********************************************
            // CREATE ACCOUNT TABLE
            // * ********************************************
            create = "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, serverType INTEGER DEFAULT 0, description TEXT, domain TEXT, userName TEXT, password TEXT, checkInterval INTEGER DEFAULT 0, serviceUrl TEXT, clientPackageName TEXT, secondaryClientPackageName TEXT, primaryFolderId INTEGER DEFAULT 1, primaryFolderName TEXT, archiveFolderId INTEGER DEFAULT -1, archiveFolderName TEXT, spamFolderId INTEGER DEFAULT -1, spamFolderName TEXT, host TEXT, smtp_host TEXT, smtp_port INTEGER, use_tls INTEGER DEFAULT 1, accept_all_certs INTEGER DEFAULT 0, accept_all_certs2 INTEGER DEFAULT 0, disable_auth_ntlm INTEGER DEFAULT 0, disable_auth_plain INTEGER DEFAULT 0, accept_all_certs_warnings INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, lastScanTime INTEGER DEFAULT 0, disconnects INTEGER DEFAULT 0, shownDisconnects INTEGER DEFAULT 1, wakelock INTEGER DEFAULT -1, emailAddress TEXT, icon INTEGER DEFAULT -1, use_password INTEGER DEFAULT 1);";

            db.execSQL(create);

            // * ******************************************
            // CREATE FOLDER TABLE
            // * ******************************************
            create = "CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER DEFAULT 0, name TEXT, scanned INTEGER DEFAULT 0, msg_id TEXT, scan_state INTEGER DEFAULT 0, msg_count INTEGER DEFAULT 0);";

            db.execSQL(create);


            // * ******************************************
            // CREATE HISTORY TABLE
            // * ******************************************
            create = "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, profile TEXT, alert_name TEXT, date INTEGER DEFAULT 0, sender TEXT, subject TEXT, overrode_silent INTEGER DEFAULT 0, notification_id INTEGER DEFAULT -1);";

            db.execSQL(create);

            // * ******************************************
            // CREATE PROFILE TABLE
            // * ******************************************
            create = "CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, active INTEGER DEFAULT 0, count INTEGER DEFAULT 0);";

            db.execSQL(create);

            // * ******************************************
            // CREATE ALERT TABLE
            // * ******************************************
            create = "CREATE TABLE alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER DEFAULT 0, showLocalNotice INTEGER DEFAULT 0, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, overrideDowntime INTEGER DEFAULT 1, volume INTEGER DEFAULT -1, name TEXT, repeat INTEGER DEFAULT 0, repeatCount INTEGER DEFAULT 0, repeatInterval INTEGER DEFAULT 0, repeatAccessory INTEGER DEFAULT 0, repeatAccessoryCount INTEGER DEFAULT 0, repeatAccessoryInterval INTEGER DEFAULT 0, fireOrder INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, type INTEGER DEFAULT 1, trigger_count INTEGER DEFAULT 0, schedule_count INTEGER DEFAULT 0, ttsBefore TEXT, ttsReadSender INTEGER DEFAULT 1, ttsPreSender TEXT, ttsReadSubject INTEGER DEFAULT 1, ttsPreSubjecct TEXT, ttsReadBody INTEGER DEFAULT 0, ttsPreBody TEXT, ttsBodyN INTEGER DEFAULT -1, ttsSpeed INTEGER DEFAULT 0, ttsPauses INTEGER DEFAULT 0, ttsPitch INTEGER DEFAULT 0, ttsAfter TEXT, messageType INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, showPebble INTEGER DEFAULT 0, showSony INTEGER DEFAULT 0, showLiveView INTEGER DEFAULT 0, showMetawatch INTEGER DEFAULT 0, showMotoActv INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, trigger_mode INTEGER DEFAULT 0, replace_sender INTEGER DEFAULT 0, sender_replacement TEXT, replace_subject INTEGER DEFAULT 0, subject_replacement TEXT, auto_respond INTEGER DEFAULT 0, auto_response TEXT, enabled INTEGER DEFAULT 1, isSpam INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, ttsOn INTEGER DEFAULT 0);";

            db.execSQL(create);

            // * ***********************************
            // CREATE TRIGGER TABLE
            // * ***********************************
            create = "CREATE TABLE trigger (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, triggerType INTEGER DEFAULT 0, triggerValue TEXT, fireOrder INTEGER DEFAULT 0);";

            db.execSQL(create);

            // * ***********************************
            // CREATE SCHEDULE TABLE
            // * ***********************************
            create = "CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, startHour INTEGER DEFAULT 0, startMin INTEGER DEFAULT 0, endHour INTEGER DEFAULT 0, endMin INTEGER DEFAULT 0, days INTEGER DEFAULT 127, fireOrder INTEGER DEFAULT 0);";

            db.execSQL(create);

            // * ***********************************
            // CREATE MSG TABLE
            // * ***********************************
            create = "CREATE TABLE msg (_id TEXT primary key, msg_id TEXT, account_id TEXT);";

            db.execSQL(create);

            // * *****************************
            //  CREATE EWS TABLE
            // * *****************************
            create = "CREATE TABLE ews (_id INTEGER PRIMARY KEY AUTOINCREMENT, subscription TEXT, watermark TEXT);";

            db.execSQL(create);

            // * ***********************************
            // CREATE DATA TABLE
            // * ***********************************
            create = "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, triggered INTEGER DEFAULT 0,overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, showPebble INTEGER DEFAULT 0, showSony INTEGER DEFAULT 0, showLiveView INTEGER DEFAULT 0, showMetawatch INTEGER DEFAULT 0, showMotoActv INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);";

            db.execSQL(create);

            // * ***************************************************
            // CREATE POP UP TABLE
            // * ***************************************************
            create = "CREATE TABLE popup (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT, bg_color_end TEXT, bg_color_start TEXT, bg_file TEXT, bg_file_type INTEGER DEFAULT 0, corners INTEGER DEFAULT 0, bg_transparency TEXT, button_color TEXT, button_text_color TEXT, count_color INTEGER, overflow_light INTEGER, sender_text_color TEXT, sender_text_size INTEGER DEFAULT 23, separator_color TEXT, message_text_color TEXT, message_text_size INTEGER DEFAULT 20, subject_text_color TEXT, subject_text_size INTEGER DEFAULT 20, button_style INTEGER DEFAULT 0, button_row_style INTEGER DEFAULT 1);";

            db.execSQL(create);


            insertDefaultPopups(db);

            // * ******************************************
            // CREATE VIBRATE TABLE
            // * ******************************************
            create = "CREATE TABLE vibrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT, repeat_count INTEGER, repeat_index INTEGER, user_created INTEGER DEFAULT 0);";

            db.execSQL(create);

            insertDefaultVibrates(db);

            // * ******************************************
            // CREATE AUTORESPOND TABLE
            // * ******************************************
            create = "CREATE TABLE autoRespond (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER DEFAULT 0, response_date INTEGER DEFAULT 0, subject TEXT);";

            db.execSQL(create);

            // * ******************************************
            // CREATE NOTIFICATION TABLE
            // * ******************************************
            create = "CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteId TEXT, replyTo TEXT, senderName TEXT, type INTEGER DEFAULT 0, msgId TEXT, folder TEXT, accountId INTEGER DEFAULT 0, data2 TEXT, data4 TEXT, data3 TEXT, body TEXT, accessoryBody TEXT, data1 TEXT, profileName TEXT, cancelled INTEGER DEFAULT 0, highPriority INTEGER DEFAULT 0, changeKey TEXT, date INTEGER DEFAULT 0, spam_status INTEGER DEFAULT 0, spam_confidence REAL DEFAULT 0.0, spam_reason INTEGER DEFAULT 0, markDeleted INTEGER DEFAULT 0);";

            db.execSQL(create);


            // * ******************************************
            // CREATE CANNED RESPONSE TABLE
            // * ******************************************
            create = "CREATE TABLE canned (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, data1 TEXT, data2 TEXT);";

            db.execSQL(create);

            insertDefaultCannedResponses(db);

            // * ******************************************
            // CREATE NOTICE EMAIL TABLE
            // * ******************************************
            create = "CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, notificationId INTEGER DEFAULT -1, addressType INTEGER DEFAULT 0);";

            db.execSQL(create);


            // * ******************************************
            // CREATE CONTACT TABLE
            // * ******************************************
            create = "CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER DEFAULT 0, alias TEXT, op INTEGER DEFAULT 0, email_address TEXT, mobile_phone_number TEXT, data1 TEXT, data2 TEXT, data3 TEXT);";

            db.execSQL(create);
            
            
            // * **************************************
            // WHITELIST TABLE
            // * **************************************
            create = "CREATE TABLE whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_address TEXT);";
                    
            db.execSQL(create);
        } //End onCreate


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            //An obsolete database that has not been repaired yet is rebuilt, keeping only the accounts.
            //Otherwise the tables are upgraded step by step.
            Context context = getContext();
            if(MailActions.isUpgradeNeeded(context) && !MailActions.isObsoleteDbRepaired(context))
            {
                Logger.info(tag, "Repairing obsolete DB");
                repairObsoleteDb(db);
            }
            else
            {
                Logger.info(tag, "Upgrading DB");
                upgradeDatabase(db, oldVersion, newVersion);
            }
        } //End onUpgrade

    } // end DatabaseHelper
}  //End AlertProvider
