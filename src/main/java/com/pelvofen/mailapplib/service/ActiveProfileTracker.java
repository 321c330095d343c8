package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.logging.Logger;
import app.provider.ProviderUris;

/**
 * Watch the Shared Preferences and the Profile table and report back to client
 * when they change.
 */
public class ActiveProfileTracker {
    /**
     * Handler is bound to the thread creating the tracker, so ProfileObserver callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();

    private static final String TAG = MailAppService.class.getName();

    /**
     * Callback interface for execution point for clients once the active profile
     * changes and the observer encounters a change to the profiles.
     */
    public interface ProfileCallback {
        /**
         * Called if the profile table changes.  In this case, new profiles may
         * have been added.
         */
        void onProfilesChanged();

        /**
         * Called when the active profile has changed.  This will be called when
         * the profile is switched, and not called when profiles are added or removed.
         */
        void onActiveProfileChanged();
    }

    /**
     * Callback client for executing when the active profiles changes.
     */
    private ProfileCallback callback;

    /**
     * Cursor to listen to the profile change notifications.
     */
    private Cursor cursor;

    /**
     * Observer this is registered to the cursor for continuous updates.
     */
    private ProfileObserver observer;

    /**
     * Shared Preferences Listener to monitor active profile changes on
     * the preferences table.  The database profile cursor observer will not
     * be triggered when changes are made to the preference table.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Access to the shared preference manager to update profile.
     */
    private SharedPreferences prefs;

    /**
     * Context used for the preferences and the profile query.
     */
    private Context context;

    /**
     * Flag that is true if the tracker is actively tracking, and false otherwise.
     */
    private boolean observing;

    /**
     * Constructor for the object that tracks the active profile.
     */
    public ActiveProfileTracker(Context context) {
        this.context = context;
    }

    /**
     * Query the profile database and return the cursor to the result set.
     *
     * @return Database table cursor or null if an error has occurred.
     * To close the cursor, use close().
     */
    private Cursor queryProfiles() {

        // Returns null when the provider URI is unset, when the database is locked, or when the
        // query itself yields null; callers must handle null.
        ContentResolver r = context.getContentResolver();
        Cursor c = null;
        if (ProviderUris.profileUri != null) {
            try {
                c = r.query(ProviderUris.profileUri, null, null, null, null);
            } catch (SQLiteDatabaseLockedException e) {
                Logger.error(TAG, "Cannot update the profile table, the DB is locked");
                e.printStackTrace();
            }
        } else {
            Logger.warn(TAG, "PROFILE_TABLE_URI is null");
        }
        return c;
    }

    /**
     * Set the ID of the profile that is active.
     *
     * @param id Indicate which profile is active.
     */
    public void setActiveProfileId(int id) {
        prefs.edit().putInt("active_profile_id", id).apply();
    }

    /**
     * Clean up resources.  After calling release(), the object should not be used
     * any further.
     */
    public void release() {
        observing = false;
        // Requires start to have run first; prefs is null before start and after release, so
        // calling release twice throws.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (cursor != null) {
            if (observer != null) {
                cursor.unregisterContentObserver(observer);
            }
            // Unregisters the observer before closing so no further change notifications reach the
            // callback.
            cursor.close();
            cursor = null;
        }
        prefs = null;
        context = null;
    }

    /**
     * Find the name for a profile given the provided profile ID.
     *
     * @param id Identify of the profile to query.
     * @return The name associated with the profile ID or an empty string if
     * not found.
     */
    private String findProfileName(int id) {
        // Returns an empty string when there is no cursor, no rows, or no row with the id.
        String n = "";
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                int t = -1;
                // Position -1 puts the cursor before the first row so the loop's first moveToNext
                // lands on row 0 whatever earlier calls left.
                cursor.moveToPosition(t);
                while (cursor.moveToNext()) {
                    int nid = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (nid == id) {
                        n = cursor.getString(cursor.getColumnIndex("name"));
                        break;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Query for the active profile name.
     *
     * @return The name of the active profile.
     */
    public String getActiveProfileName() {
        // Id 0 is used when no active profile has been stored; the name is then found only if a
        // row has _id 0.
        int id = prefs.getInt("active_profile_id", 0);
        String name = findProfileName(id);
        return name;
    }

    /**
     * Start the tracker, which is setting up the listeners and observing for changes.
     *
     * @param callback Callback execution point for notifying the client when the
     *                 active profile changes.
     */
    public void start(ProfileCallback callback) {
        // Guards against registering listeners twice; a released tracker keeps a null context and
        // so cannot be restarted.
        if (observing) return;

        observing = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefsListener = new PreferenceListener();
        // Prefs changes need their own listener because the cursor observer fires only for profile
        // table changes.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        cursor = queryProfiles();
        if (cursor != null) {
            observer = new ProfileObserver(handler);
           cursor.registerContentObserver(observer);
        }
        // Callback is set last, but listeners are already registered, so a change arriving first
        // finds callback null and is dropped.
        this.callback = callback;
    }

    /**
     * Content Observer instance notified when the profile table notifies
     * observers.
     */
    class ProfileObserver extends ContentObserver {
        ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes caused by this observer itself are not delivered.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (callback != null) {
                callback.onProfilesChanged();
            }
        }
    }

    /**
     * Preference Listener used to monitor changes to the preference settings.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Active profile changed, notify the client.
                if (key.equals("active_profile_id")) {
                    Logger.info(TAG, "Profile changed: Updating widget");
                    if (callback != null) {
                        callback.onActiveProfileChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    ;
}
