/*
 * Stand-in for the Pebble phone app's state provider (content://com.getpebble.android.provider/state),
 * which PebbleKit asks for the watch state: a connected watch with app messages and data logging.
 */
package com.getpebble.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PebbleStateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "app_messages", "data_logging", "major", "minor", "point", "tag"});
        cursor.addRow(new Object[]{1, 1, 1, 4, 0, 0, ""});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
