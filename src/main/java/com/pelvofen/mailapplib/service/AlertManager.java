/*
 * Matches an incoming mail message against the stored alerts of the active profile and, for each
 * alert that applies, stores a notification record and passes the message to EmailAlertManager for
 * display. openCursor reads the active profile id from shared preferences and queries that
 * profile's alerts ordered by fireOrder descending. It then loads each alert's triggers and
 * schedules into caches keyed by alert id, and registers observers that set pendingUpdate so the
 * next scan reopens everything. scanAlerts stores the MatchCallback in a field that checkTrigger
 * reads, then walks the alerts in cursor order, skipping disabled alerts, alerts outside every
 * schedule and alerts whose triggers fail under their trigger mode. A matching alert normally ends
 * the scan; state 2 and the contact preferences end it without a notification, while state 3 lets
 * later alerts be applied as well.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.backup.MailActions;
import app.provider.ProviderUris;
import app.mail.exchange.AlertSettings;
import lib.crypto.StringCrypto;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Alert Manager.
 * This class is used to evaluate triggers and fire alarms. It is closely tied to the mail service implementation and uses MatchCallback
 * as a way to query service data for pattern matching.
 */
public class AlertManager {
    /**
     * Log tag shared by the android Log calls and the app.logging.Logger calls in this class.
     */
    private static final String TAG = "com.pelvofen.mailapplib.service.a";

    private final Context context;
    private final Handler handler;
    private final SharedPreferences prefs;

    /**
     * Written by the observers registered in openCursor and read by scanAlerts, so it is volatile;
     * the content observer's onChange runs on the handler's thread, which need not be the scanning
     * thread.
     */
    private volatile boolean pendingUpdate;
    /**
     * Starts as the constructor argument; openCursor replaces it with the name looked up for the
     * active profile id and keeps the old value if that lookup throws. Stored in every
     * notification row and passed as the notification message.
     */
    private String profileName;
    /**
     * Stays 0 until openCursor reads active_profile_id, whose default is 1, so the first
     * scanAlerts call reopens the cursor through isActiveProfile unless the stored id is 0.
     */
    private int profileId;
    /**
     * 1 selects alerts with messageType=1 and any other value selects messageType=0; also stored
     * as the type column of each notification row.
     */
    private final int profileType;
    /**
     * A null projection makes the alert and trigger queries return every column, so the rows
     * copied with cursorRowToContentValues carry all alert settings, such as trigger_mode and
     * replace_sender.
     */
    private static final String[] projection = null;

    /**
     * Reassigned from the cacheAlerts preference (default true) at the start of every schedule and
     * trigger check, so the initial false is never read.
     */
    private boolean cacheEnabled                = false;

    /**
     * Maps an alert _id to its trigger rows in fireOrder descending order. Alerts without triggers
     * have no key, so get returns null and matchesTriggers counts the alert as matched.
     */
    private Hashtable<Integer, Vector<ContentValues>> mTriggerCache;
    /**
     * Maps an alert _id to its schedule rows. Alerts without schedules have no key, which
     * isWithinSchedules treats as always in schedule.
     */
    private Hashtable<Integer, Vector<ContentValues>> mScheduleCache;

    /**
     * Obtained once from the context and shared by every scan; it receives the message and the
     * notification details for each alert that fires.
     */
    private final EmailAlertManager emailAlertManager;

    /**
     * Alerts of the active profile and profileType, ordered by fireOrder descending; null after
     * closeCursor or when the provider returned no cursor. Its position is shared by scanAlerts,
     * dumpAlerts and both cache builders, and each rewinds it to -1 before iterating.
     */
    private Cursor alertCursor;
    private final ContentResolver resolver;

    /**
     * Callback used for matching on service data.
     */
    public interface MatchCallback {
        /**
         * Returns the sender of the underlying message.
         * @return the sender of the message
         */
        String getSenderName();

        /**
         * Set the sender of the underlying service message.
         * @param name the sender of the service message
         */
        void setSenderName(String name);

        /**
         * The preview text of the underlying service message.
         * @return the preview message, or null
         */
        String getPreview();

        /**
         * Set the preview text of the underlying service message.
         * @param preview the preview of the message
         */
        void setPreview(String preview);

        /**
         * Message subject
         * @return subject or empty string
         */
        String getSubject();

        /**
         * Set the message body subject.
         * @param subject the subject
         */
        void setSubject(String subject);

        /**
         * Message body content
         * @return text of body or empty string
         */
        String getBodyText();

        /**
         * Accessory body content for access in alerts list view.
         * @param returnPreview return the preview if the body is not available
         * @return body contents if available, preview contents if allowed, or null
         */
        String getAccessoryBody(boolean returnPreview);

        /**
         * Sender address, used for the contact checks and stored as the reply-to address.
         * @return the sender address
         */
        String getSenderAddress();

        /**
         * Adds a reply-to address to this message.
         */
        void setReplyTo(String replyTo);

        /**
         * Message flags passed on to the notification.
         * @return the message flags
         */
        int getMessageFlags();

        /**
         * An underlying platform's unique id representation.
         * @return the ID of the message
         */
        String getUid();

        /**
         * System account identifier for the underlying message
         * @return the account id
         */
        int getAccountId();

        /**
         * Underlying platform message.
         * @return the platform message object.
         */
        Message getMessage();

        /**
         * Is this message flagged?
         * @return true/false if the information is present
         */
        boolean isFlagged();

        /**
         * Is this message unread?
         * @return true/false if the information is present
         */
        boolean isUnread();

        /**
         * Is this message encrypted?
         * @return true/false if the notification is encrypted
         */
        boolean isEncrypted();

        /**
         * Test about whether the message is from a user in the contacts database.
         * @param addressIn the sender's address in bare email address form
         * @return true if the sender is a known user
         */
        boolean isFromContact(String addressIn);

        /**
         * Alert receiving mailbox.
         * @return the receiving mailbox
         */
        String getMailbox();

        /**
         * Does the message match the sender?
         * @param text to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesSender(String text);

        /**
         * Does the message match content in the body value?
         * @param text to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesContent(String text); 

        /**
         * Does the message match the receive address in a multiple account environment?
         * @param address to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesRecipient(String address);

        /**
         * Does the message match content in the UI "To:" field?
         * @param text to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesTo(String text);

        /**
         * Does the message match content in the UI "CC:" field?
         * @param text to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesCc(String text);

        /**
         * Does the message match content in the UI "Account:" field?
         * @param text to match against
         * @return true, if a match, false otherwise
         */
        boolean matchesAccount(String text);

        /**
         * Sender used in place of the sender name when that is empty.
         * @return the fallback sender
         */
        String getFallbackSender();

        /**
         * Persistent alert settings.
         * @return the settings used to configure the alert
         */
        AlertSettings getAlertSettings();

        /**
         * Set the priority of the message.
         * @param priority the priority setting.
         */
        void setPriority(int priority);

        /**
         * Clear resources associated with this object.
         */
        void clear();

        /**
         * Assigns the message object to this message.
         * @param legacyMessage message to assign
         */
        void setMessage(Message legacyMessage);
    }

    /**
     * Set by scanAlerts before its alert loop; checkTrigger reads it, so triggers are always
     * tested against the message of the scan in progress.
     */
    private MatchCallback callback;

    /**
     * Construct an Alert Manager for the specified environment.
     * @param context the mail service context used in the environment
     * @param handler handler for alert content change notifications
     * @param profileName the active profile name
     * @param type the message type whose alerts are loaded
     */
    public AlertManager(Context context, Handler handler, String profileName, int type)
    {
        this.context = context;
        this.handler = handler;

        // Default shared preferences supply active_profile_id, cacheAlerts, logAlerts,
        // contacts_only and starred_contacts_only, all read again during each scan.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        resolver = context.getContentResolver();
        this.profileName = profileName;
        profileType = type;
        emailAlertManager = EmailAlertManager.getInstance(context);

        Log.d(TAG, "Active Profile name: " + profileName + ":" + profileId);
    }

    /**
     * Rebuilds mScheduleCache from scratch with one provider query per alert row; openCursor calls
     * it right after cacheTriggers. The new map is created before the null-cursor return, so
     * afterwards the cache is empty rather than null.
     */
    private void cacheSchedules()
    {
        app.logging.Logger.info(TAG, "Caching schedules");
        if (mScheduleCache != null)
        {
            mScheduleCache.clear();
            mScheduleCache = null;
        }
        mScheduleCache = new Hashtable<>();

        if (alertCursor == null)
            return;

        // Rewinds to before the first row so the loop visits every alert whatever position earlier
        // iteration left the cursor in.
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext())
        {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));

            // try-with-resources closes each per-alert cursor, including when the continue below
            // skips an alert without schedules.
            try (Cursor cursor = resolver.query(ProviderUris.scheduleUri, 
                        null, "alert_id=?", 
                        new String[] { Integer.toString(id) }, "fireOrder DESC")) {

                // An alert with no schedule rows gets no map entry at all.
                if (cursor == null || cursor.getCount() == 0)
                {
                    Log.i(TAG, "No schedules");
                    continue;
                }

                Log.i(TAG, "Schedules: " + cursor.getCount());

                // The vector keeps the rows in the query's fireOrder descending order.
                Vector<ContentValues> values = new Vector<>(cursor.getCount());
                while (cursor.moveToNext())
                {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    values.add(cv);
                }
                mScheduleCache.put(id, values);
            }
        }
    }

    /**
     * Rebuilds mTriggerCache from scratch with one trigger query per alert row, in the same way as
     * cacheSchedules; a null alert cursor leaves an empty map.
     */
    private void cacheTriggers()
    {
        app.logging.Logger.info(TAG, "Caching triggers");
        if (mTriggerCache != null)
        {
            mTriggerCache.clear();
            mTriggerCache = null;
        }
        mTriggerCache = new Hashtable<>();

        if (alertCursor == null)
        {
            app.logging.Logger.warn(TAG, "main alert cursor null");
            return;
        }

        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext())
        {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));

            // Same null projection as the alert query, so every trigger column, including
            // triggerType and triggerValue, is copied.
            try (Cursor cursor = resolver.query(ProviderUris.triggerUri, 
                        projection, "alert_id=?", 
                        new String[] { Integer.toString(id) }, "fireOrder DESC")) 
            {
                if (cursor == null || cursor.getCount() == 0)
                {
                    Log.i(TAG, "No triggers");
                    continue;
                }

                Log.i(TAG, "Triggers: " + cursor.getCount());

                Vector<ContentValues> values = new Vector<>(cursor.getCount());
                while (cursor.moveToNext())
                {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    values.add(cv);
                }
                mTriggerCache.put(id, values);
            }
        }
    }

    /**
     * Logs every alert with its triggers rendered as readable text and its schedules as start and
     * end times with days. It queries the provider directly instead of reading the caches, so it
     * shows the stored rows whether or not caching is on.
     */
    private void dumpAlerts()
    {
        app.logging.Logger.info(TAG, ">>> Start alert dump");
        // Requires a non-null alertCursor; scanAlerts checks this before calling. The cursor is
        // left past the last row, and scanAlerts rewinds it again before its own loop.
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext())
        {
            String alertId = alertCursor.getString(alertCursor.getColumnIndex("_id"));
            String alertName = alertCursor.getString(alertCursor.getColumnIndex("name"));

            app.logging.Logger.info(TAG, "AlertId: " + alertId + ", Alert Name: " + alertName);
            List<ContentValues> triggerCursor = queryTriggers(alertId);
            if (triggerCursor != null)
            {
                for (ContentValues trigger : triggerCursor)
                {
                    // triggerType must be present in every trigger row, because unboxing a missing
                    // Integer throws.
                    int type = trigger.getAsInteger("triggerType");
                    String text = trigger.getAsString("triggerValue");
                    text = app.provider.ProviderUris.TriggerWriter.TriggerDescriber.describeTrigger(context, type, text);
                    app.logging.Logger.info(TAG, text);
                }
            }

            Log.i(TAG, "AlertId: " + alertId + ", Alert Name: " + alertName);
            List<ContentValues> scheduleCursor = querySchedules(alertId);
            if (scheduleCursor == null)
                continue;

            for (ContentValues schedule : scheduleCursor)
            {
                String startHour = schedule.getAsString("startHour");
                String startMin = schedule.getAsString("startMin");
                String endHour = schedule.getAsString("endHour");
                String endMin = schedule.getAsString("endMin");
                // days must be present in every schedule row for the same unboxing reason; the
                // hour and minute columns are read as strings and only concatenated.
                int days = schedule.getAsInteger("days");

                String daysDesc = app.provider.DayFormatter.format(context, days);

                app.logging.Logger.info(TAG, "start: " + startHour + ":" + startMin + ", end: " + endHour + ":" + endMin + ", " + daysDesc);
            }
        }
        app.logging.Logger.info(TAG, ">>> End alert dump");
    }

    /**
     * Uncached schedule lookup, used by dumpAlerts and by isWithinSchedules when cacheAlerts is
     * false. It returns null rather than an empty list when there are no rows or no cursor, and
     * callers treat null as having no schedules. If the database cannot be opened, the method logs
     * and returns whatever values holds: null, or the rows copied before the failure.
     */
    private List<ContentValues> querySchedules(String id)
    {
        Vector<ContentValues> values = null;
        try (Cursor cursor = resolver.query(ProviderUris.scheduleUri, 
                    null, "alert_id=?", 
                    new String[] { id }, "fireOrder DESC")) 
        {
            if (cursor == null || cursor.getCount() == 0)
            {
                Log.i(TAG, "No schedules");
                return null;
            }

            values = new Vector<>(cursor.getCount());
            Log.i(TAG, "Schedules: " + cursor.getCount());

            while (cursor.moveToNext())
            {
                ContentValues cv = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, cv);
                values.add(cv);
            }
            return values;
        } catch (SQLiteCantOpenDatabaseException ex) {
            app.logging.Logger.error(TAG, "Cannot open DB, app moved to external storage? No permission? " + ex.getMessage());
            ex.printStackTrace();
            return values;
        }
    }

    /**
     * Same contract as querySchedules, but without the database-open catch, so that exception
     * reaches the caller.
     */
    private List<ContentValues> queryTriggers(String id)
    {
        try (Cursor cursor = resolver.query (ProviderUris.triggerUri, 
                    null, "alert_id=?", 
                    new String[] { id }, "fireOrder DESC")) 
        {
            if (cursor == null || cursor.getCount() == 0)
            {
                Log.i(TAG, "No triggers");
                return null;
            }

            Vector<ContentValues> values = new Vector<>(cursor.getCount());
            Log.i(TAG, "Triggers: " + cursor.getCount());

            while (cursor.moveToNext())
            {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                values.add(cv);
            }
            return values;
         }
    }

    /**
     * Maps a stored triggerType to one MatchCallback test and passes the trigger text along. Types
     * 6, 9 and 11 ignore the text and test message state, types 8 and 10 both use content
     * matching, and any other value, such as 5, never matches. Example: a row with triggerType 3
     * and triggerValue "boss" returns callback.matchesSender("boss").
     */
    private boolean checkTrigger(int type, String text)
    {
        switch (type) {
            case 1:
                return callback.matchesTo(text);
            case 0:
                return callback.matchesCc(text);
            case 2:
                return callback.isFromContact(text);
            case 3:
                return callback.matchesSender(text);
            case 7:
                return callback.matchesAccount(text);
            case 8:
            case 10:
                return callback.matchesContent(text);
            case 4:
                return callback.matchesRecipient(text);
            case 6:
                return callback.isEncrypted();
            case 9:
                return callback.isFlagged();
            case 11:
                return callback.isUnread();
        }
        return false;
    }

    /**
     * Returns false unconditionally, so the suppression check in scanAlerts never ends a scan.
     */
    private boolean isSuppressed()
    {
        return false;
    }

    /**
     * Compares the id this manager was opened with against the current preference (default 1). A
     * false result means the loaded alerts belong to another profile, and scanAlerts reopens the
     * cursor.
     */
    private boolean isActiveProfile()
    {
        int pid = prefs.getInt("active_profile_id", 1);
        return profileId == pid;
    }

    /**
     * An alert is in schedule when it has no schedule rows or when at least one of its rows passes
     * MailActions.isWithinSchedule. The cacheAlerts preference is read again on every call and
     * chooses between the cache and a fresh query; with caching on but no cache built, every alert
     * counts as in schedule.
     */
    private boolean isWithinSchedules(int id, String name)
    {
        List<ContentValues> scheduleCursor;

        cacheEnabled = prefs.getBoolean("cacheAlerts", true);
        if (cacheEnabled)
        {
            if (mScheduleCache == null)
            {
                app.logging.Logger.debug(TAG, "No alert schedules cached [" + name + "]");
                return true;
            }

            scheduleCursor = mScheduleCache.get(id);
        }
        else
        {
            app.logging.Logger.info(TAG, "Not using cached schedule");
            scheduleCursor = querySchedules(Integer.toString(id));
        }

        if (scheduleCursor == null)
        {
            app.logging.Logger.debug(TAG, "Alert [" + name + "] has no schedules");
            return true;
        }

        app.logging.Logger.debug(TAG, "Alert [" + name + "] num schedules: " + scheduleCursor.size());
        for (ContentValues schedule : scheduleCursor)
        {
            // All five schedule columns must be present, because unboxing a missing Integer
            // throws.
            int starth = schedule.getAsInteger("startHour");
            int startm = schedule.getAsInteger("startMin");
            int endh = schedule.getAsInteger("endHour");
            int endm = schedule.getAsInteger("endMin");
            int days = schedule.getAsInteger("days");

            // The first passing schedule decides. Example: with two schedules where only the
            // second covers the current time, the method returns true at the second row and falls
            // through to false only when every row fails.
            if (MailActions.isWithinSchedule(starth, startm, endh, endm, days))
                return true;
        }
        app.logging.Logger.debug(TAG, "Not alerting -- outside schedule: " + id);
        return false;
    }

    /**
     * Returns true when the alert has no trigger rows, or when caching is on and no trigger cache
     * exists; otherwise the triggers are evaluated in fireOrder descending order under the alert's
     * trigger_mode.
     */
    private boolean matchesTriggers(int id, String name, int mode)
    {
        List<ContentValues> triggerCursor;

        cacheEnabled = prefs.getBoolean("cacheAlerts", true);
        if (cacheEnabled)
        {
            if (mTriggerCache == null)
            {
                app.logging.Logger.debug(TAG, "There are no triggers");
                return true;
            }
            triggerCursor = mTriggerCache.get(id);
        }
        else
        {
            app.logging.Logger.info(TAG, "Not using cached triggers");
            triggerCursor = queryTriggers(Integer.toString(id));
        }

        if (triggerCursor == null)
        {
            app.logging.Logger.debug(TAG, "Alert [" + name + "] has no triggers");
            return true;
        }

        // mode 0: every trigger must match; mode 1: any trigger is enough
        for (ContentValues trigger : triggerCursor)
        {
            int type = trigger.getAsInteger("triggerType");
            String text = trigger.getAsString("triggerValue");

            boolean matches = checkTrigger(type, text);
            // Example with triggers A matching and B not: mode 0 passes A and returns false at B,
            // while mode 1 returns true at A. If none match, mode 1 falls through to false. Any
            // mode other than 0 or 1 never returns early and ends with false.
            if (!matches && mode == 0)
                return false;
            if (matches && mode == 1)
                return true;
            app.logging.Logger.debug(TAG, "[OK] Alert matched with trigger: " + text);
        }

        return mode == 0;
    }

    /**
     * Writes one notification row and returns its id, or -1 when the provider returns no URI. In
     * scanAlerts, data2 receives the sender name, data4 the subject and data3 the preview. These,
     * together with body and accessoryBody, are encrypted with StringCrypto's stored-text key and
     * are stored only when non-empty.
     */
    private int insertAlertRecord(Context context, 
                                  int type, 
                                  String sender, 
                                  String address, 
                                  int accountId, 
                                  String data2, 
                                  String data4,
                                  String data3, 
                                  String body,
                                  String accessoryBody, 
                                  String folder, 
                                  String msgId, 
                                  String changeKey)
    {
        ContentResolver resolver = context.getContentResolver();

        ContentValues cv = new ContentValues();

        cv.put("profileName", profileName);
        cv.put("accountId", accountId);
        cv.put("date", System.currentTimeMillis());
        if (!TextUtils.isEmpty(data2)) {
            try {
                String encryptedSender = 
                    StringCrypto.encrypt(this.context, StringCrypto.STORED_TEXT_KEY, data2);
                cv.put("data2", encryptedSender);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(data4)) {
            try {
                String encryptedSubject = 
                    StringCrypto.encrypt(this.context, StringCrypto.STORED_TEXT_KEY, data4);
                cv.put("data4", encryptedSubject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(data3)) {
            try {
                String encryptedPreview = 
                    StringCrypto.encrypt(this.context, StringCrypto.STORED_TEXT_KEY, data3);
                cv.put("data3", encryptedPreview);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(body)) {
            try {
                String encryptedBody = 
                    StringCrypto.encrypt(this.context, StringCrypto.STORED_TEXT_KEY, body);
                cv.put("body", encryptedBody);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(accessoryBody)) {
            try {
                String encryptedAccessoryBody = 
                    StringCrypto.encrypt(this.context, StringCrypto.STORED_TEXT_KEY, accessoryBody);
                cv.put("accessoryBody", encryptedAccessoryBody);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        cv.put("folder", folder);
        cv.put("msgId", msgId);
        cv.put("remoteId", 0);
        cv.put("senderName", sender);
        cv.put("replyTo", address);
        cv.put("type", type);

        cv.put("changeKey", changeKey);
        Uri uri = resolver.insert(ProviderUris.notificationUri, cv);
        int id = -1;
        if (uri == null)
        {
            Log.e(TAG, "failed: " + cv.toString());
        }
        else
        {
            String idStr = uri.getLastPathSegment();
            // Relies on the provider returning a URI whose last segment is the numeric row id; any
            // other segment makes parseInt throw.
            id = Integer.parseInt(idStr);
        }

        return id;
    }

    /** 
     * Closes the alert cursor.
     */
    public void closeCursor()
    {
        // The field is set to null only when this call closes the cursor. An already closed cursor
        // stays referenced until openCursor replaces it.
        if (alertCursor != null)
        {
            if (alertCursor.isClosed())
            {
                Log.w(TAG, "cursor already closed");
            }
            else
            {
                alertCursor.close();
                alertCursor = null;
            }
        }
    }

    /** 
     * Opens a fresh cursor on the current list of alerts.
     */
    public void openCursor()
    {
        // Re-reads the active profile id so that isActiveProfile later compares against the id
        // this cursor was built for.
        profileId = prefs.getInt("active_profile_id", 1);

        // If the name lookup throws, profileName keeps its previous value, which is the
        // constructor argument on the first open.
        try {
            profileName = ProviderUris.ProfileManager.profileName(context, Integer.toString(profileId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        app.logging.Logger.info(TAG, "Active Profile name: " + profileName + " , profile ID: " + profileId);
        Log.d(TAG, "alert manager open: Profile ID:" + profileId);

        // Closes a still-open previous cursor so it is not leaked when the field is replaced.
        if (alertCursor != null && !alertCursor.isClosed())
        {
            alertCursor.close();
            alertCursor = null;
        }

        String where;
        // Example: profileType 1 with active profile 4 selects rows where profile_id is "4" and
        // messageType is 1.
        if (this.profileType == 1)
            where = "profile_id=? AND messageType=1";
        else
            where = "profile_id=? AND messageType=0";
        app.logging.Logger.info(TAG, "Caching alerts");
        alertCursor = resolver.query(ProviderUris.alertUri, projection, 
                where, new String[] { Integer.toString(profileId) }, "fireOrder DESC");

        // An empty or missing result returns before the caches are rebuilt and before any observer
        // is registered; scanAlerts then stops at its no-alerts check.
        if (alertCursor == null || alertCursor.getCount() == 0)
        {
            Log.e(TAG, "No alarms");
            return;
        }

        Log.i(TAG, "Alarms: " + alertCursor.getCount());

        // Both builders iterate alertCursor themselves and leave it past the last row, so any
        // later reader must rewind it first.
        cacheTriggers();
        cacheSchedules();

        // The observer only sets a flag; the alerts are reloaded at the start of the next
        // scanAlerts, so the cursor is never replaced in the middle of a scan.
        alertCursor.registerContentObserver(new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange)
            {
                app.logging.Logger.info(TAG, "AlertManager: pending update");
                pendingUpdate = true;
            }

            @Override 
            public boolean deliverSelfNotifications()
            {
                // Also accepts notifications caused by this observer's own changes, so those
                // changes still set pendingUpdate.
                return true;
            }
        });
        // Reports data-set changes on the cursor through the same flag.
        alertCursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged()
            {
                app.logging.Logger.info(TAG, "AlertManager: pending update");
                pendingUpdate = true;
                super.onChanged();
            }
        });
    }

    /**
     * Scan the alert table for alerts and trigger items that meet the criteria.
     * This function uses the supplied callback to test triggers and perform notifications.
     * @param callback the service interface callback
     */
    public void scanAlerts(MatchCallback callback)
    {
        // A profile switch since the last open reloads the alerts, triggers and schedules for the
        // new profile before anything else is checked.
        if (!isActiveProfile())
        {
            app.logging.Logger.warn(TAG, "Alert profile not current: switching");
            closeCursor();
            openCursor();
        }

        if (isSuppressed())
        {
            return;
        }

        // The dump runs only when logAlerts is set and a cursor exists; dumpAlerts would fail on a
        // null cursor.
        boolean log = prefs.getBoolean("logAlerts", false);
        if (log && alertCursor != null)
        {
            dumpAlerts();
        }

        app.logging.Logger.info(TAG, "Alert scan: start: Profile = " + profileName + ":" + profileId);

        // Reloads everything when an observer reported a change since the last open, then clears
        // the flag.
        if (pendingUpdate)
        {
            closeCursor();
            openCursor();
            pendingUpdate = false;
        }

        // Stored before the empty-cursor check so checkTrigger always tests the current message.
        this.callback = callback;
        if (alertCursor == null || alertCursor.getCount() == 0)
        {
            app.logging.Logger.warn(TAG, "AlertManager: no alerts"); 
            return;
        }

        // Rewinds because dumpAlerts or the cache builders may have left the cursor past its last
        // row.
        alertCursor.moveToPosition(-1);
        while (alertCursor.moveToNext())
        {
            int id = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
            String alertName = "";
            // A failure reading the name leaves it as an empty string, which is used only in log
            // messages.
            try {
                alertName = alertCursor.getString(alertCursor.getColumnIndex("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            app.logging.Logger.debug(TAG, "Checking alert [" + alertName + "]");

            // 0: disabled, 2: matches end the scan without notifying, 3: further alerts are applied after this one
            int alertState = alertCursor.getInt(alertCursor.getColumnIndex("enabled"));
            // States other than 0, 2 and 3, for example 1, notify and then end the scan at the
            // final break.
            if (alertState == 0)
            {
                app.logging.Logger.info(TAG, "Alert disabled by user");
                continue;
            }

            boolean scheduleMatch = isWithinSchedules(id, alertName);
            if (!scheduleMatch)
            {
                app.logging.Logger.debug(TAG, "alert not scheduled: " + alertName + ":" + id);
                continue;
            }

            app.logging.Logger.debug(TAG, "Applying alert: " + alertName);

            // trigger_mode comes from the alert row and selects all-must-match (0) or any-match
            // (1) in matchesTriggers.
            boolean triggerMatched = matchesTriggers(id, alertName, alertCursor.getInt(alertCursor.getColumnIndex("trigger_mode")));
            if (!triggerMatched)
            {
                app.logging.Logger.debug(TAG, "alert [" + alertName + "] does not match");
                continue;
            }

            app.logging.Logger.debug(TAG, "Alert [" + alertName + "] matches");
            // break ends the whole scan, so alerts with lower fireOrder are never checked for this
            // message.
            if (alertState == 2)
            {
                app.logging.Logger.info(TAG, "Alert triggered, but set to ignore");
                break;
            }

            boolean contactsOnly = prefs.getBoolean("contacts_only", false);
            boolean starredContactsOnly = prefs.getBoolean("starred_contacts_only", false);
            boolean abort = false;
            String reason = "";
            // When both preferences are set, only the starred-contact check runs because it is
            // tested first.
            if (starredContactsOnly)
            {
                if (!MailActions.isContactKnown(context, this.callback.getSenderAddress(), true))
                {
                    abort = true;
                    reason = "Sender not starred contact";
                }
            }
            else if (contactsOnly)
            {
                if (!MailActions.isContactKnown(context, this.callback.getSenderAddress(), false))
                {
                    abort = true;
                    reason = "Sender not contact";
                }
            }

            // A failed contact check ends the scan rather than moving on to the next alert, since
            // every alert would see the same sender.
            if (abort)
            {
                app.logging.Logger.info(TAG, "Not sending notification: " + reason);
                break;
            }

            String senderName = callback.getSenderName();
            // An empty or null name falls back to the callback's fallback sender before any
            // replacement is applied.
            if (TextUtils.isEmpty(senderName))
            {
                senderName = callback.getFallbackSender();
            }
            // Only the value 1 enables replacement; any other value keeps the sender name found
            // above.
            boolean replaceSender = alertCursor.getInt(alertCursor.getColumnIndex("replace_sender")) == 1;
            senderName = chooseSender(senderName, replaceSender, 
                    alertCursor.getString(alertCursor.getColumnIndex("sender_replacement")));

            String subjectIn = callback.getSubject();
            boolean replaceSubject = alertCursor.getInt(alertCursor.getColumnIndex("replace_subject")) == 1;
            subjectIn = chooseSubject(subjectIn, replaceSubject, 
                    alertCursor.getString(alertCursor.getColumnIndex("subject_replacement")));

            int accountId = callback.getAccountId();
            String uid = callback.getUid();
            int flags = callback.getMessageFlags();
            String address = callback.getSenderAddress();
            Address[] toRecipients = null;
            Address[] ccRecipients = null;
            String messageId = "";
            String changeKey = "";
            String mailbox = "";

            // Any exception in this block, including a ClassCastException when the message is not
            // a MimeMessage, is logged, and the fields not yet assigned keep their empty defaults.
            // Example: if getMessageID throws, the recipients and changeKey already read are kept,
            // but messageId and mailbox stay empty.
            try {
                app.logging.Logger.info(TAG, "calling mMatchCallback.getMessage()");
                MimeMessage message = (MimeMessage) callback.getMessage();
                toRecipients = message.getRecipients(Message.RecipientType.TO);
                ccRecipients = message.getRecipients(Message.RecipientType.CC); 

                String[] ckey = message.getHeader("ChangeKey");
                // The ChangeKey header is used only when exactly one value is present; none or
                // several leave changeKey empty.
                if (ckey != null && ckey.length == 1)
                {
                    changeKey = ckey[0];
                }

                app.logging.Logger.info(TAG, "calling mime.getMessageId");
                messageId = message.getMessageID();
                // Falls back to the Content-ID header when the message has no Message-ID.
                if (TextUtils.isEmpty(messageId))
                {
                    messageId = message.getContentID();
                }
                app.logging.Logger.info(TAG, "calling getName() on folder");
                mailbox = callback.getMessage().getFolder().getName();
            } catch (Exception me) {
                app.logging.Logger.error(TAG, me.getMessage());
                me.getStackTrace();
            }

            // Copies the whole current alert row, every column because of the null projection, and
            // passes it to the notification as the alert's settings.
            ContentValues alertSettings = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(alertCursor, alertSettings);

            boolean retrieveBody = isBodyRetrievalEnabled(alertSettings);


            String preview = "";
            String accessoryBody = "";
            String body = "";
            // When retrieval is off, preview, body and accessory body stay empty;
            // insertAlertRecord then skips those columns, and the notification receives empty
            // strings.
            if (retrieveBody)
            {
                preview = callback.getPreview();
                accessoryBody = callback.getAccessoryBody(true);
                body = callback.getBodyText();
            }
            else
            {
                app.logging.Logger.info(TAG, "Email body retrieval disabled");
            }

            // The sender name is passed both as senderName and as the encrypted data2 column.
            // notificationId is -1 when the insert failed, and it is passed on unchanged to the
            // address insert and the notification.
            int notificationId = insertAlertRecord(context, profileType, senderName, address, accountId,
                    senderName, subjectIn, preview, body, accessoryBody, mailbox, messageId, changeKey);

            ProviderUris.EmailAddressWriter.insertAddresses(context, notificationId, toRecipients, ccRecipients);

            // The message is handed over before notifyNewEmail so the notification can use it.
            emailAlertManager.setMessage(callback.getMessage());

            // The notification shows the profile name as its message and the alert's name as its
            // subtitle.
            String message = this.profileName;
            String alertSubtitle = alertSettings.getAsString("name");
            emailAlertManager.notifyNewEmail(message, alertSubtitle, alertSettings, notificationId, flags, senderName, address, subjectIn,
                    preview, accessoryBody, accountId, mailbox, messageId, uid, this.callback.getAlertSettings(), false, callback.getMailbox());

            // Only state 3 lets the loop go on to lower-fireOrder alerts, so a single message can
            // produce several notifications.
            if (alertState == 3)
            {
                app.logging.Logger.info(TAG, "Non final alert triggered, applying more alerts");
                continue;
            }

            break;
        }

        app.logging.Logger.debug(TAG, "Alert scan: complete");
    }

    /**
     * Returns the replacement whenever replace is set, even when that text is null or empty.
     * Example: replace true with "Pager" gives "Pager" whatever the incoming sender is.
     */
    private String chooseSender(String senderIn, boolean replace, String replacementText)
    {
        if (!replace)
            return senderIn;
        return replacementText;
    }

    /**
     * Same rule as chooseSender, applied to the subject and the alert's subject_replacement
     * column.
     */
    private String chooseSubject(String subjectIn, boolean replace, String replacementText)
    {
        if (!replace)
            return subjectIn;
        return replacementText;
    }

    /**
     * Returns true for every alert, so preview, accessory body and body are always read from the
     * callback.
     */
    private boolean isBodyRetrievalEnabled(ContentValues alertSettings) {
        return true;
    }
}
