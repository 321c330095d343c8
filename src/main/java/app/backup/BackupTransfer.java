/*
 * Backs up app data from the content provider into one file on external storage and restores it
 * from a chosen Uri. Export builds a JSON object holding a header with the database version and,
 * chosen by a bit mask, arrays of accounts with their folders, profiles with their nested alerts,
 * triggers and schedules, whitelist rows and history rows. That object is written (encrypted
 * unless a preference disables it), followed by a plain END_OF_ENTRY marker and, when history is
 * chosen, one record per notification row, each followed by the marker. Import splits the file on
 * the marker with readUntilMarker and inserts the streamed notification records first. It then
 * checks the version and inserts the nested rows, replacing each parent id with the id the
 * provider returns. Static state is shared across calls: preferences, the exporting flag and
 * progressListener, which is called without a null check and so has to be set before exporting
 * history or importing a file that carries notification records.
 */
package app.backup;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import app.provider.ProviderUris;
import lib.crypto.StringCrypto;

@SuppressWarnings("WeakerAccess")
public class BackupTransfer {
    private static final String TAG = BackupTransfer.class.getCanonicalName();
    /**
     * Written after the main JSON document and after every notification record, and never
     * encrypted, so readUntilMarker can find the segment boundaries in the raw file.
     */
    private static final String END_OF_ENTRY = "===br3^k===";
    /**
     * Passed to StringCrypto for both encryption and decryption, so a file can only be decrypted
     * with the same value it was written with.
     */
    private static final String BACKUP_PASSWORD = "<backup-password>";

    // Null projections: all columns are read
    private static final String[] ACCOUNT_COLUMNS = null;
    private static final String[] PROFILE_COLUMNS = null;
    private static final String[] ALERT_COLUMNS = null;
    private static final String[] TRIGGER_COLUMNS = null;
    private static final String[] SCHEDULE_COLUMNS = null;
    private static final String[] FOLDER_COLUMNS = null;
    private static final String[] EMAIL_HISTORY_COLUMNS = null;
    private static final String[] HISTORY_COLUMNS = null;
    private static final String[] WHITELIST_COLUMNS = null;

    /**
     * Assigned at the start of exportBackup and importBackup; importProfiles reads it, so it is
     * only valid once importBackup has assigned it.
     */
    private static SharedPreferences preferences;
    /**
     * Set while an export runs so a second request returns false instead of writing the same file;
     * cleared in a finally block.
     */
    private static boolean exporting = false;
    /**
     * Receives a running record count from exportHistory and readBackupFile.
     */
    private static ProgressListener progressListener;

    /**
     * Runs the export on a new background thread and returns at once, so the caller never learns
     * whether the backup succeeded.
     */
    public static void autoBackup(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public synchronized void run() {
                // The time is stored before exporting, so isAutoBackupDue counts from this attempt
                // even if the export fails or is skipped because another export is running.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                //Save the current time
                prefs.edit().putLong("transfer_last_auto_backup_time", System.currentTimeMillis()).apply();

                // Accounts (2) and profiles (4)
                exportBackup(context, 6);
            }
        };

        new Thread(runnable).start();
    }


    /**
     * Returns true once the file and any streamed history are written; returns false when an
     * export is already running or on a JSON or IO error. For example, exportType 14 = 2|4|8
     * writes accounts, profiles and the history array, then streams every notification row.
     */
    public synchronized static boolean exportBackup(final Context context, final int exportType) {
        if (exporting) {
            return false;
        }

        exporting = true;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // The path is fixed, so every export replaces the previous backup at the same
            // location.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConstants.BACKUP_FILE_NAME;
            JSONObject jsonObject = new JSONObject();

            //Insert the version
            JSONObject header = buildHeader();
            // The header carries db_version 58, which importBackup compares against when
            // checkVersion is true.
            jsonObject.put("header", header);

            // Flags: 2 accounts, 4 profiles, 16 whitelist, 8 history
            if ((exportType & 2) == 2) {
                jsonObject.put("accounts", loadAccounts(context));
            }
            if ((exportType & 4) == 4) {
                jsonObject.put("profiles", loadProfiles(context));
            }
            // 0x10 is 16, so this test reads the same way as the other flag checks.
            if ((exportType & 0x10) == 16) {
                jsonObject.put("whitelist", loadWhitelist(context));
            }
            if ((exportType & 8) == 8) {
                jsonObject.put("history", loadHistory(context));
            }


            // writeFile deletes any existing file before writing, so the main document always
            // starts a fresh file.
            writeFile(context, filePath, jsonObject.toString());

            // The marker goes in unencrypted and appended, right after the encrypted document, to
            // end the first segment.
            writeFileContents(context, filePath, END_OF_ENTRY, true, false);

            // Flag 8 puts the history table into the main document and also streams notification
            // rows as separate segments after it.
            if ((exportType & 8) == 8) {
                exportHistory(filePath, context);
            }
            return true;

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so a failed export does not block later ones.
            exporting = false;
        }
        return false;
    }

    /**
     * Checks the version by default; the three-argument form allows a mismatched file to be
     * imported anyway.
     */
    public static int importBackup(Context context, Uri uri) {
        return importBackup(context, uri, true);
    }

    /** checkVersion false imports a file of another database version, as the user chose to proceed. */
    public static int importBackup(Context context, Uri uri, boolean checkVersion) {
        // Result codes: 0 success, 1 a top-level array could not be read, 2 file from an older
        // db_version, 3 unreadable file, 4 file from a newer db_version. The preferences field is
        // assigned here because importProfiles reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // readBackupFile already inserts the streamed notification records while it parses, so
        // those rows are in place even when the version check below returns 2 or 4.
        JSONObject jsonObject = readBackupFile(context, uri);

        if (jsonObject == null) {
            Logger.error(TAG, "Transfer:loadJson object null");
            return 3;
        } else {
            // A file without a header skips the check, and a header that cannot be parsed is only
            // logged, so the import goes on.
            if (checkVersion && jsonObject.has("header")) {
                try {
                    JSONObject headerJson = jsonObject.getJSONObject("header");

                    // For example, db_version 57 returns 2, 59 returns 4, and 58 falls through to
                    // the import.
                    if (headerJson.getInt("db_version") < 58) {
                        return 2;
                    } else if (headerJson.getInt("db_version") > 58) {
                        return 4;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Existing profiles, alerts, triggers and schedules are deleted only when the alert table
        // holds exactly two rows and the file carries profiles; otherwise the imported profiles
        // are added next to the existing ones.
        if (isDatabaseSeeded(context) && jsonObject.has("profiles")) {
            clearDatabase(context);
        }

        // Each section is optional, and errors inside single items are caught in the helpers, so
        // this block only fails when a key holds something that is not an array.
        try {
            if (jsonObject.has("accounts")) {
                importAccounts(context, jsonObject.getJSONArray("accounts"));
            }

            if (jsonObject.has("profiles")) {
                importProfiles(context, jsonObject.getJSONArray("profiles"));
            }

            if (jsonObject.has("whitelist")) {
                importWhitelist(context, jsonObject.getJSONArray("whitelist"));
            }

            if (jsonObject.has("history")) {
                importHistory(context, jsonObject.getJSONArray("history"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * A missing timestamp reads as 0, so a backup is due right away. Otherwise it is due two days
     * after the last one, e.g. a stored time t is due once now >= t + 172800000 ms.
     */
    public static boolean isAutoBackupDue(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTime = preferences.getLong("transfer_last_auto_backup_time", 0);
        long dueTime = lastTime + AlarmManager.INTERVAL_DAY * 2;

        return dueTime <= System.currentTimeMillis();
    }

    public static boolean isAutoBackupEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so automatic backup stays off until the preference is set.
        return preferences.getBoolean("transfer_auto_backup", false);
    }

    /**
     * For each account, the nested folders and the old _id are taken out before insert, so the
     * provider assigns a new id. The folders are then inserted under that id. An account without a
     * "folders" array throws JSONException and is skipped.
     */
    private static void importAccounts(Context context, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject accountJson = jsonArray.getJSONObject(i);
                JSONArray foldersJson = accountJson.getJSONArray("folders");
                accountJson.remove("folders");
                accountJson.remove("_id");

                ContentValues accountContent = toContentValues(accountJson);
                accountJson.put("hidden", 0);
                Uri uri = contentResolver.insert(ProviderUris.accountUri, accountContent);

                // When the insert returns no Uri, the account's folders are skipped as well,
                // because there is no id to link them to.
                if (uri != null) {
                    String accountId = uri.getLastPathSegment();
                    importFolders(context, accountId, foldersJson);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Folders are inserted with account_id set to the new account id, which replaces any
     * account_id stored in the backup.
     */
    private static void importFolders(Context context, String accountId, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject folderJson = jsonArray.getJSONObject(i);
                folderJson.remove("_id");
                ContentValues content = toContentValues(folderJson);
                content.put("account_id", accountId);
                Uri uri = contentResolver.insert(ProviderUris.folderUri, content);

                if (uri == null) {
                    Log.e(TAG, "insert failed: " + content);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Profiles are inserted without their old _id. The new id from the returned Uri is used both
     * as the active-profile candidate and as the parent id for the profile's alerts.
     */
    private static void importProfiles(Context context, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject profileJson = jsonArray.getJSONObject(i);
                JSONArray alerts = profileJson.getJSONArray("alerts");
                profileJson.remove("alerts");
                profileJson.remove("_id");

                ContentValues content = toContentValues(profileJson);
                Uri uri = contentResolver.insert(ProviderUris.profileUri, content);

                if (uri != null) {
                    String pathSegment = uri.getLastPathSegment();

                    // A value of -1 means no active profile, for example right after
                    // clearDatabase. The first profile inserted successfully then becomes active
                    // and later ones leave it unchanged.
                    if (preferences.getInt("active_profile_id", -1) == -1) {
                        //No active profile yet, so make this one active
                        preferences.edit().putInt("active_profile_id", Integer.parseInt(pathSegment)).apply();
                    }

                    importAlerts(context, pathSegment, alerts);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets profile_id to the new profile id and takes out the triggers and schedules arrays, which
     * toContentValues would otherwise turn into text columns. Children are inserted only when the
     * alert insert returned a Uri.
     */
    private static void importAlerts(Context context, String profileId, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject alertJson = jsonArray.getJSONObject(i);
                alertJson.put("profile_id", profileId);
                alertJson.remove("_id");
                // Both arrays are required; if either is missing the JSONException skips this
                // alert entirely.
                JSONArray triggers = alertJson.getJSONArray("triggers");
                JSONArray schedules = alertJson.getJSONArray("schedules");
                alertJson.remove("triggers");
                alertJson.remove("schedules");
                ContentValues content = toContentValues(alertJson);

                Uri uri = contentResolver.insert(ProviderUris.alertUri, content);
                int alertId = 0;
                boolean success = false;

                if (uri == null) {
                    Log.e(TAG, "insert failed: " + content);
                } else {
                    alertId = Integer.parseInt(uri.getLastPathSegment());
                    success = true;
                }

                if (success) {
                    importTriggers(context, alertId, triggers);
                    importSchedules(context, alertId, schedules);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each trigger gets the new alert id in place of its old alert_id and loses its _id.
     */
    private static void importTriggers(Context context, int alertId, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject triggerJson = jsonArray.getJSONObject(i);
                triggerJson.remove("_id");
                triggerJson.put("alert_id", alertId);

                ContentValues content = toContentValues(triggerJson);
                Uri uri = contentResolver.insert(ProviderUris.triggerUri, content);

                if (uri == null) {
                    Log.e(TAG, "insert failed: " + content);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same remapping as importTriggers, applied to the schedule rows.
     */
    private static void importSchedules(Context context, int alertId, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject scheduleJson = jsonArray.getJSONObject(i);
                scheduleJson.remove("_id");
                scheduleJson.put("alert_id", alertId);

                ContentValues content = toContentValues(scheduleJson);
                Uri uri = contentResolver.insert(ProviderUris.scheduleUri, content);

                if (uri == null) {
                    Log.e(TAG, "insert failed: " + content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whitelist rows have no children, so each is inserted as-is apart from its old _id.
     */
    private static void importWhitelist(Context context, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject whitelistJson = jsonArray.getJSONObject(i);
                whitelistJson.remove("_id");
                ContentValues content = toContentValues(whitelistJson);
                Uri uri = contentResolver.insert(ProviderUris.whitelistUri, content);

                if (uri == null) {
                    Log.d(TAG, "insert failed " + content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows from the history array go to historyUri, while the streamed records handled by
     * insertHistoryEntry go to notificationUri.
     */
    private static void importHistory(Context context, JSONArray jsonArray) {
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject historyJson = jsonArray.getJSONObject(i);
                historyJson.remove("_id");
                ContentValues content = toContentValues(historyJson);
                Uri uri = contentResolver.insert(ProviderUris.historyUri, content);

                if (uri == null) {
                    Log.d(TAG, "insert failed " + content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every value is stored as a string through getString, e.g. {"hidden":0} becomes hidden="0",
     * so nested arrays have to be removed beforehand or they would end up as JSON text in a
     * column.
     */
    private static ContentValues toContentValues(JSONObject jsonObject) {
        ContentValues content = new ContentValues();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                content.put(key, jsonObject.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Rows keep their _id here; importHistory removes it before inserting.
     */
    private static JSONArray loadHistory(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor historyCursor = null;
        JSONArray jsonArray = new JSONArray();
        int historyIndex = 0;
        ContentValues content = new ContentValues();

        try {
            historyCursor = contentResolver.query(ProviderUris.historyUri, HISTORY_COLUMNS, null, null, null);

            // A null cursor and an empty table both give an empty array.
            while (historyCursor != null && historyCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(historyCursor, content);
                jsonArray.put(historyIndex, toJson(content));
                historyIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (historyCursor != null) {
                historyCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Each notification row is appended encrypted, followed by a plain marker, so readBackupFile
     * can read the rows back one segment at a time. An IOException is rethrown so exportBackup
     * returns false, while any other exception is logged and stops the remaining rows.
     */
    private static void exportHistory(String fileName, Context context) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor notificationsCursor = null;
        ContentValues emailContent = new ContentValues();
        int historyIndex = 0;

        try {
            notificationsCursor = contentResolver.query(ProviderUris.notificationUri, EMAIL_HISTORY_COLUMNS, null, null, null);

            while (notificationsCursor != null && notificationsCursor.moveToNext()) {
                emailContent.clear();
                DatabaseUtils.cursorRowToContentValues(notificationsCursor, emailContent);

                writeFileAppend(context, fileName, toJson(emailContent).toString(), true);
                writeFileContents(context, fileName, END_OF_ENTRY, true, false);

                historyIndex++;

                // The count passed is the number of records written so far, starting at 1.
                progressListener.onProgress(historyIndex);
            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (notificationsCursor != null) {
                notificationsCursor.close();
            }
        }
    }

    /**
     * The _id is read before it is stripped, because loadAlerts needs it to find this profile's
     * alerts; the stored profile then carries no id.
     */
    private static JSONArray loadProfiles(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor profileCursor = null;
        JSONArray jsonArray = new JSONArray();
        int profileIndex = 0;

        ContentValues content = new ContentValues();

        try {
            profileCursor = contentResolver.query(ProviderUris.profileUri, PROFILE_COLUMNS, null, null, null);

            while (profileCursor != null && profileCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(profileCursor, content);

                String profileId = content.getAsString(BaseColumns._ID);

                stripProfileId(content);

                JSONObject profileJson = toJson(content);
                profileJson.put("alerts", loadAlerts(context, profileId));

                jsonArray.put(profileIndex, profileJson);
                profileIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Alerts are selected by profile_id. Each alert's _id is kept only long enough to load its
     * triggers and schedules, which are nested into the alert's JSON.
     */
    private static JSONArray loadAlerts(Context context, String profileId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor alertsCursor = null;
        JSONArray jsonArray = new JSONArray();
        int alertIndex = 0;
        ContentValues content = new ContentValues();

        try {
            alertsCursor = contentResolver.query(ProviderUris.alertUri, ALERT_COLUMNS, "profile_id=?", new String[]{profileId}, null);

            while (alertsCursor != null && alertsCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(alertsCursor, content);

                String alertId = content.getAsString(BaseColumns._ID);
                stripAlertId(content);

                JSONObject alertJson = toJson(content);
                alertJson.put("triggers", loadTriggers(context, alertId));
                alertJson.put("schedules", loadSchedules(context, alertId));

                jsonArray.put(alertIndex, alertJson);
                alertIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (alertsCursor != null) {
                alertsCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Trigger rows keep both _id and alert_id; importTriggers removes the first and overwrites the
     * second.
     */
    private static JSONArray loadTriggers(Context context, String alertId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor triggersCursor = null;
        JSONArray jsonArray = new JSONArray();
        int triggerIndex = 0;
        ContentValues content = new ContentValues();

        try {
            triggersCursor = contentResolver.query(ProviderUris.triggerUri, TRIGGER_COLUMNS, "alert_id=?", new String[]{alertId}, null);

            while (triggersCursor != null && triggersCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(triggersCursor, content);
                jsonArray.put(triggerIndex, toJson(content));
                triggerIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (triggersCursor != null) {
                triggersCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Same as loadTriggers, for the schedule rows of one alert.
     */
    private static JSONArray loadSchedules(Context context, String alertId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor schedulesCursor = null;
        JSONArray jsonArray = new JSONArray();
        int scheduleIndex = 0;
        ContentValues content = new ContentValues();

        try {
            schedulesCursor = contentResolver.query(ProviderUris.scheduleUri, SCHEDULE_COLUMNS, "alert_id=?", new String[]{alertId}, null);

            while (schedulesCursor != null && schedulesCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(schedulesCursor, content);
                jsonArray.put(scheduleIndex, toJson(content));
                scheduleIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (schedulesCursor != null) {
                schedulesCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * All whitelist rows are exported without filtering.
     */
    private static JSONArray loadWhitelist(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor whitelistCursor = null;
        JSONArray jsonArray = new JSONArray();
        int whitelistIndex = 0;
        ContentValues content = new ContentValues();

        try {
            whitelistCursor = contentResolver.query(ProviderUris.whitelistUri, WHITELIST_COLUMNS, null, null, null);

            while (whitelistCursor != null && whitelistCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(whitelistCursor, content);
                jsonArray.put(whitelistIndex, toJson(content));

                whitelistIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (whitelistCursor != null) {
                whitelistCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Only rows with hidden=0 are exported. stripAccountFields drops the runtime fields and the
     * id, and the folders are loaded by the old id before it is lost.
     */
    private static JSONArray loadAccounts(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor accountsCursor = null;
        JSONArray jsonArray = new JSONArray();
        int accountIndex = 0;
        ContentValues content = new ContentValues();

        try {
            accountsCursor = contentResolver.query(ProviderUris.accountUri, ACCOUNT_COLUMNS, "hidden=0", null, null);

            while (accountsCursor != null && accountsCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(accountsCursor, content);
                String accountId = content.getAsString(BaseColumns._ID);

                stripAccountFields(content);

                JSONObject accountJson = toJson(content);
                accountJson.put("folders", loadFolders(context, accountId));

                jsonArray.put(accountIndex, accountJson);
                accountIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Folder rows keep their _id and account_id; importFolders removes the id and replaces the
     * account id.
     */
    private static JSONArray loadFolders(Context context, String accountId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor foldersCursor = null;
        JSONArray jsonArray = new JSONArray();
        int foldersIndex = 0;
        ContentValues content = new ContentValues();

        try {
            foldersCursor = contentResolver.query(ProviderUris.folderUri, FOLDER_COLUMNS, "account_id=?", new String[]{accountId}, null);

            while (foldersCursor != null && foldersCursor.moveToNext()) {
                content.clear();
                DatabaseUtils.cursorRowToContentValues(foldersCursor, content);
                jsonArray.put(foldersIndex, toJson(content));

                foldersIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (foldersCursor != null) {
                foldersCursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Each value is written as its string form. A column whose value is null gives a null string,
     * and org.json's put removes the key in that case, so null columns are left out of the backup.
     */
    private static JSONObject toJson(ContentValues contentValues) {
        Set<Map.Entry<String, Object>> set = contentValues.valueSet();
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Object> entry : set) {
            String key = entry.getKey();

            try {
                jsonObject.put(key, contentValues.getAsString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    private static void stripProfileId(ContentValues content) {
        content.remove(BaseColumns._ID);
    }

    private static void stripAlertId(ContentValues content) {
        content.remove(BaseColumns._ID);
    }

    /**
     * Drops scan and disconnect state, the hidden flag and the id, so a restored account starts
     * without them.
     */
    private static void stripAccountFields(ContentValues content) {
        content.remove("lastScanTime");
        content.remove("disconnects");
        content.remove("shownDisconnects");
        content.remove("hidden");
        content.remove(BaseColumns._ID);
    }

    /**
     * The version written here has to match the value importBackup accepts, or a file made by this
     * code would be reported as older or newer.
     */
    private static JSONObject buildHeader() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("db_version", 58);
            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Only profiles, alerts, triggers and schedules are deleted; accounts, folders, whitelist and
     * history rows stay. The active profile is reset so importProfiles picks the first imported
     * one.
     */
    private static void clearDatabase(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(ProviderUris.profileUri, null, null);
        contentResolver.delete(ProviderUris.alertUri, null, null);
        contentResolver.delete(ProviderUris.triggerUri, null, null);
        contentResolver.delete(ProviderUris.scheduleUri, null, null);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("active_profile_id", -1).apply();
    }

    /**
     * True only when the alert table holds exactly two rows; a null cursor or any other count
     * gives false.
     */
    private static boolean isDatabaseSeeded(Context context) {

        Cursor alertCursor = context.getContentResolver().query(ProviderUris.alertUri, null, null, null, null);

        try {
            if (alertCursor != null && alertCursor.getCount() == 2) {
                return true;
            }
        } finally {
            if (alertCursor != null) {
                alertCursor.close();
            }
        }
        return false;
    }

    /**
     * Reads one byte at a time and keeps a window of the last marker-length characters. It
     * compares the whole window only when its last character matches the marker's last character.
     * On a match the marker is cut from the output; at end of stream the output so far is
     * returned, and it is empty if nothing was left.
     */
    private static String readUntilMarker(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("was passed a null stream");
        }

        int end_of_entry_length = END_OF_ENTRY.length();

        StringBuilder currentXBytes = new StringBuilder();
        StringBuilder outputString = new StringBuilder();

        while (true) {
            int characterByte = inputStream.read();

            if (characterByte < 0) {
                break;
            }

            char currentCharacter = (char) characterByte;
            currentXBytes.append(currentCharacter);
            if (currentXBytes.length() > end_of_entry_length) {
                currentXBytes.deleteCharAt(0);
            }
            outputString.append(currentCharacter);

            //Short circuit
            if (currentXBytes.charAt(currentXBytes.length() - 1) != END_OF_ENTRY.charAt(end_of_entry_length - 1)) {
                continue;
            }
            if (!currentXBytes.toString().equals(END_OF_ENTRY)) {
                continue;
            }
            // For example, with the 11-character marker, input "abc" plus the marker gives 14
            // characters, and deleting the last 11 leaves "abc".
            outputString.delete(outputString.length() - end_of_entry_length, outputString.length());
            break;
        }
        // Each byte was taken as one ISO-8859-1 char, so re-encoding with that charset restores
        // the raw bytes. Decoding them with the platform charset then rebuilds multi-byte
        // characters.
        return new String(outputString.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Overwrites the file and encrypts the text unless the preference disables encryption.
     */
    private static void writeFile(Context context, String fileName, String text) throws IOException {
        writeFileAppend(context, fileName, text, false);
    }

    /**
     * Always asks for encryption; only the marker writes call writeFileContents directly with
     * encrypt false.
     */
    private static void writeFileAppend(Context context, String fileName, String text, boolean append) throws IOException {
        writeFileContents(context, fileName, text, append, true);
    }

    /**
     * With append false, an existing file is deleted first. Any failure, including from
     * StringCrypto, is wrapped in IOException so callers see a single exception type.
     */
    private static void writeFileContents(Context context, String fileName, String text, boolean append, boolean encrypt) throws IOException {
        File file = new File(fileName);
        if (file.exists() && !append) {

            if (!file.delete()) {
                Log.e(TAG, "error cannot delete existing file");
            }
        }

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file, append);
            String newText = new String(text.getBytes());

            // Read on every call, so when the preference changes during an export, the later
            // segments follow the new setting.
            boolean disableEncryption = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("transfer_disable_encryption", false);

            if (encrypt && !disableEncryption) {
                newText = StringCrypto.encrypt(context, BACKUP_PASSWORD, newText);
            }

            byte[] bytes = newText.getBytes();
            outputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the main JSON object after inserting every streamed notification record, or null
     * when the file cannot be opened, read, decrypted or parsed.
     */
    private static JSONObject readBackupFile(Context context, Uri uri) {
        InputStream inputStream;
        boolean isEncrypted = true;

        try {
            inputStream = context.getApplicationContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            try {
                //Try a different file location
                String[] filePath = uri.toString().split("%3A");
                if (filePath.length >= 2) {
                    inputStream = context.getApplicationContext().getContentResolver().openInputStream(Uri.parse("file://" + filePath[1]));
                } else {
                    // A null stream makes readUntilMarker throw IllegalArgumentException, which
                    // the catch below turns into a null result.
                    inputStream = null;
                }
            } catch (FileNotFoundException e1) {
                return null;
            }
        }

        try {
            String jsonString = readUntilMarker(inputStream);
            // A first segment that contains "db_version" in clear text marks the whole file as
            // unencrypted, and the later segments are then parsed without decryption too.
            if (jsonString.contains("db_version")) {
                isEncrypted = false;
            } else {
                jsonString = StringCrypto.decrypt(context, BACKUP_PASSWORD, jsonString);
            }

            JSONObject jsonObject = new JSONObject(jsonString);
            int count = 0;

            // Each later segment is one notification record. The last record is followed by a
            // marker, so the next read hits end of stream and returns the empty string that ends
            // the loop.
            while (true) {
                String encryptedString = readUntilMarker(inputStream);

                if (TextUtils.isEmpty(encryptedString)) {
                    Log.d(TAG, "found end");
                    inputStream.close();
                    return jsonObject;
                }

                String decrypted = encryptedString;
                if (isEncrypted) {
                    decrypted = StringCrypto.decrypt(context, BACKUP_PASSWORD, encryptedString);
                    Log.d(TAG, decrypted + "");
                }
                JSONObject notificationRecordJson = new JSONObject(decrypted);

                // Failed inserts are logged and skipped, so the listener counts only records that
                // were inserted.
                if (insertHistoryEntry(context, notificationRecordJson)) {
                    progressListener.onProgress(++count);
                } else {
                    Logger.info(TAG, "Importing training email failed: Trying next one");
                }
            }

        } catch (Exception e) {
            // Unreadable or invalid backup
            return null;
        }
    }

    /**
     * Removes the old _id so the provider assigns a new one, and returns whether the insert
     * produced a Uri.
     */
    private static boolean insertHistoryEntry(Context context, JSONObject jsonObject) {
        ContentResolver contentResolver = context.getContentResolver();

        jsonObject.remove("_id");
        ContentValues content = toContentValues(jsonObject);
        Uri uri = contentResolver.insert(ProviderUris.notificationUri, content);

        if (uri == null) {
            Log.d(TAG, "insert failed " + content);
            return false;
        }
        return true;
    }

    /**
     * count is a running total that starts at 1: records written during export, records inserted
     * during import.
     */
    public interface ProgressListener {
        void onProgress(int count);
    }

    /**
     * Stored in a static field, so one listener serves every later export and import until it is
     * replaced.
     */
    public static void setProgressListener(ProgressListener progressListener) {
        BackupTransfer.progressListener = progressListener;
    }

}
