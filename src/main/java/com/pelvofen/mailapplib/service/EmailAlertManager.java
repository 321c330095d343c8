/*
 * Turns a stored alert row for an incoming email into user-facing alerts: spam handling, sound or
 * text-to-speech, a status-bar notification, a popup, accessory and watch notifications, an
 * optional copy in the SMS store, auto-replies, ETS processing and history logging. notifyNewEmail
 * is the central path, and buildAlert and resendMessage reload stored rows to replay it when a
 * repeat falls due. A process-wide singleton holds the context and preferences. A static queue of
 * AlertRecord entries tracks pending repeats. queueRepeat and repeatNotification each pick the
 * soonest entry and set one exact alarm, and its broadcast carries notification_id back into
 * repeatNotification. Counting attachments reads the Message given to setMessage.
 */
package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import lib.crypto.StringCrypto;
import app.backup.AlertRecord;
import app.backup.AppConstants;
import app.backup.LicenseChecker;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;
import app.provider.ProviderUris;
import app.mail.exchange.AlertSettings;
import app.spam.ContactUtils;
import app.spam.EtsProcessor;
import app.spam.SnoozeChecker;
import app.spam.SpamFilter;

import com.pelvofen.mailapplib.androidnotification.AlertNotifications;
import com.pelvofen.mailapplib.androidnotification.NotificationIdGenerator;
import com.pelvofen.mailapplib.androidnotification.NotificationPoster;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import java.io.IOException;
import java.util.LinkedList;

import org.jsoup.Jsoup;

public class EmailAlertManager {
    private final static String TAG = "com.pelvofen.mailapplib.service.e";

    /**
     * Single shared instance created lazily by getInstance; it keeps the Context passed on the
     * first call.
     */
    @SuppressLint("StaticFieldLeak")
    private static EmailAlertManager instance;
    /**
     * Shared across instances and created only when AppConstants.spamFilterEnabled is set, so
     * every spam check below runs only under that flag.
     */
    @SuppressLint("StaticFieldLeak")
    private static SpamFilter spamFilter;

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * elapsedRealtime of the last status-bar notification, set only in notifyNewEmail; it stays
     * zero until one is posted and is read by wasJustAlerted.
     */
    private long lastAlertTime;
    /**
     * Read only by countAttachments when the attachment spam rule is checked.
     */
    private Message message;
    /**
     * Static, so repeats outlive any one instance; queueRepeat removes an entry with the same
     * notificationId before adding, which keeps at most one record per id.
     */
    private static final LinkedList<AlertRecord> repeatQueue = new LinkedList<>();

    private final SoundVibrateManager alertNotifier;

    /**
     * Uses default shared preferences for every setting and counter in this class, and reuses the
     * SoundVibrateManager singleton for sound and speech.
     */
    private EmailAlertManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        alertNotifier = SoundVibrateManager.getInstance(this.context);
        if (AppConstants.spamFilterEnabled) {
            if (spamFilter == null) {
                spamFilter = new SpamFilter(this.context);
            }
        }
    }

    /**
     * Rebuilds the same component, action and request code 0 used by scheduleAlarm, so the
     * PendingIntent matches and the pending repeat alarm is removed; extras are not part of Intent
     * matching, so notification_id does not matter here.
     */
    private void cancelRepeatAlarm() {
        Intent intent = new Intent(context, MailAppServiceStarter.class);
        intent.setAction(AppConstants.repeatAlarmAction);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Blocks the calling thread for 2 s so two alerts do not overlap; if interrupted, the stack
     * trace is printed and the sleep ends early.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the email as an already-read row of type 1, the inbox type, into the system SMS
     * provider; a null insert result is only logged, so the alert carries on either way.
     */
    private static void insertSmsCopy(Context context, Address[] froms,
                                      String subject, String body) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String msgBody;
        // A null body becomes an empty string, so the length and substring steps below always have
        // a value.
        if (TextUtils.isEmpty(body)) {
            Logger.info(TAG, "message body empty");
            msgBody = "";
        } else {
            msgBody = body;
        }
        // ets_body_n is a character limit, and -1 (the default) means no cut. Example: with a
        // limit of 10, a 25-character body keeps its first 10 characters plus "...", while an
        // 8-character body is left as is without "...".
        int numBytesCopy= prefs.getInt("ets_body_n", -1);
        if (numBytesCopy != -1) {
            int len = msgBody.length();
            msgBody = msgBody.substring(0, numBytesCopy > len ? len : numBytesCopy);
            if (msgBody.length() < len) {
                msgBody = msgBody + "...";
            }
        }
        String fullBody;
        // When the body is empty after cutting, only the "Subject: ..." line is stored.
        if (!TextUtils.isEmpty(msgBody)) {
            fullBody = "Subject: " + subject + "\n\n" + msgBody;
        } else {
            fullBody = "Subject: " + subject;
        }

        String lookupName = lookupContactName(context, froms);
        Uri uri = Uri.parse("content://sms");
        ContentValues values = new ContentValues();

        // The address column gets the matched contact name when there is one, otherwise the
        // address of the first sender, which must be an InternetAddress.
        values.put("address", TextUtils.isEmpty(lookupName) ? ((InternetAddress) froms[0]).getAddress() : lookupName);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("type", 1);
        values.put("body", fullBody);
        Uri insertUri = context.getContentResolver().insert(uri, values);
        if (insertUri == null) {
            Logger.info(TAG, "Received email, but inserting into SMS DB failed: Is emailToSMS the default app?");
        }
    }

    /**
     * Queries contacts in visible groups and lets ContactUtils find the sender among them; any
     * exception is printed and an empty name is returned, which makes insertSmsCopy fall back to
     * the raw address.
     */
    private static String lookupContactName(Context context, Address[] froms) {
        String name = "";
        try {
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?";
            Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, selection,
                new String[]{"1"}, null);

            try {
                name = ContactUtils.getContactName(context, cursor,
                    ContactUtils.findContactIndex(context, froms, cursor));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * True only when the attach_sound preference is on and soundType is 8, 64 or 16 (logged as
     * Asset, URI and File). A true result moves the sound onto the status-bar notification instead
     * of SoundVibrateManager.
     */
    private boolean shouldAttachSound(int soundType) {
        boolean result = false;
        if (prefs.getBoolean("attach_sound", false)) {
            Logger.debug(TAG, "Attach sound request");
            if (soundType == 8) {
                Logger.debug(TAG, "Sound type: Asset");
                result = true;
            } else if (soundType == 64) {
                Logger.debug(TAG, "Sound type: URI");
                result = true;
            } else if (soundType == 16) {
                Logger.debug(TAG, "Sound type: File");
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds "From:", "Subject:", a blank line and the body; notifyNewEmail passes this text to
     * the spam checks.
     */
    private String buildPreviewText(String senderName, String subject, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(senderName).append("\n");
        sb.append("Subject: ").append(subject).append("\n");
        sb.append("\n").append(body);
        return sb.toString();
    }

    /**
     * Joins the spoken parts with newlines in a fixed order: ttsBefore, sender, subject, body,
     * ttsAfter. Each part can carry its own prefix. When a flag key is absent, the sender and
     * subject are read and the body is not.
     */
    private String buildTtsText(ContentValues alert, String senderName, String subject, String body) {
        StringBuilder sb = new StringBuilder();
        String ttsPrefix = alert.getAsString("ttsBefore");
        if (!TextUtils.isEmpty(ttsPrefix)) {
            sb.append(ttsPrefix);
        }
        boolean ttsReadSender = alert.containsKey("ttsReadSender");
        try {
            if (ttsReadSender) {
                // getAsInteger returns null for a value it cannot convert, and unboxing that
                // throws; the catch then leaves the flag at its containsKey value of true, so the
                // sender is still read.
                ttsReadSender = (alert.getAsInteger("ttsReadSender") == 1);
            } else {
                ttsReadSender = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ttsReadSender) {
            ttsPrefix = alert.getAsString("ttsPreSender");
            if (!TextUtils.isEmpty(ttsPrefix)) {
                sb.append("\n").append(ttsPrefix);
            }
            sb.append("\n").append(senderName);
        }
        boolean ttsReadSubject = alert.containsKey("ttsReadSubject");
        try {
            if (ttsReadSubject) {
                // Same handling as the sender flag: a value that fails to convert still leaves the
                // subject read.
                ttsReadSubject = (alert.getAsInteger("ttsReadSubject") == 1);
            } else {
                ttsReadSubject = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ttsReadSubject) {
            ttsPrefix = alert.getAsString("ttsPreSubjecct");
            if (!TextUtils.isEmpty(ttsPrefix)) {
                sb.append("\n").append(ttsPrefix);
            }
            sb.append("\n").append(subject);
        }
        boolean ttsReadBody = alert.containsKey("ttsReadBody");
        try {
            // Unlike sender and subject, a failed conversion turns body reading off in the catch
            // below.
            if (ttsReadBody) {
                ttsReadBody = (alert.getAsInteger("ttsReadBody") == 1);
            } else {
                ttsReadBody = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ttsReadBody = false;
        }
        if (ttsReadBody) {
            ttsPrefix = alert.getAsString("ttsPreBody");
            if (!TextUtils.isEmpty(ttsPrefix)) {
                sb.append("\n").append(ttsPrefix);
            }
            sb.append("\n");
            // The body is cut to 256 characters unless the limit is -1
            boolean ttsReadBodyN = alert.containsKey("ttsBodyN");
            try {
                if (ttsReadBodyN) {
                    // Only the -1 check uses the stored number; any other value applies the fixed
                    // 256-character cap, so a ttsBodyN of 50 still allows 256 characters.
                    ttsReadBodyN = (alert.getAsInteger("ttsBodyN") != -1);
                } else {
                    ttsReadBodyN = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ttsReadBodyN = false;
            }
            if (body != null) {
                // Example: with the cap, a 300-character body is reduced to its first 256
                // characters, and a 100-character body is read whole; a null body adds nothing
                // after the newline.
                sb.append(ttsReadBodyN ? body.substring(0, body.length() > 256 ? 256 : body.length()) : body);
            }
        }
        ttsPrefix = alert.getAsString("ttsAfter");
        if (!TextUtils.isEmpty(ttsPrefix)) {
            sb.append("\n").append(ttsPrefix);
        }
        return sb.toString();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized EmailAlertManager getInstance(Context context) {
        EmailAlertManager myInstance = null;
        if (instance != null) {
            myInstance = instance;
        }
        if (myInstance == null) {
            myInstance = new EmailAlertManager(context);
            instance = myInstance;
        }
        return myInstance;
    }

    public void setMessage(Message msg) {
        this.message = msg;
    }

    /**
     * Matches on notificationId, the key carried in the alarm extras, and returns the first hit or
     * null.
     */
    private AlertRecord findRepeatById(int id) {
        for (AlertRecord record : repeatQueue) {
            if (record.notificationId == id) {
                return record;
            }
        }
        return null;
    }

    private void removeRepeat(AlertRecord record) {
        repeatQueue.remove(record);
    }

    /**
     * Picks the record with the least time left, where time left is interval minus the time since
     * startTime, and stores its alarm time in fireTime. Example: interval 60000 ms, started 45000
     * ms ago, gives 15000 ms left and fireTime now plus 15000. On equal times the earlier queue
     * entry wins because the comparison is strict. An empty queue returns null.
     */
    private AlertRecord nextRepeat() {
        AlertRecord nextSoonest = null;
        if (repeatQueue == null || repeatQueue.size() == 0) {
            Log.w(TAG, "nextNotification(): no repeat Notifications");
            return nextSoonest;
        }

        long minTimeTillNext = Long.MAX_VALUE;

        for (AlertRecord record : repeatQueue) {
            long howMuchElapsed = SystemClock.elapsedRealtime() - record.startTime;
            long timeLeft = record.interval - howMuchElapsed;
            if (timeLeft < minTimeTillNext) {
                nextSoonest = record;
                minTimeTillNext = timeLeft;
            }
        }

        // Overdue records fire at once. If overdue by 12 minutes or more, the record is only
        // logged as too old: its fireTime is not updated, and it is still returned.
        if (minTimeTillNext <= 0) {
            // Integer division rounds down, so 719999 ms overdue counts as 11 minutes and still
            // fires, while 720000 ms counts as 12.
            long minutesSinceScheduled = Math.abs(minTimeTillNext) / 60000;
            if (minutesSinceScheduled >= 12) {
                Logger.warn(TAG, nextSoonest.notificationId + " discarding too old");
            } else {
                nextSoonest.fireTime = SystemClock.elapsedRealtime();
            }
        } else {
            if (nextSoonest != null) {
                nextSoonest.fireTime = SystemClock.elapsedRealtime() + minTimeTillNext;
            }
        }
        return nextSoonest;
    }

    /**
     * The second argument is stored as notificationId, the lookup key and alarm extra;
     * notifyNewEmail passes the notification id there and the alert row _id as id, which
     * resendMessage later uses to reload the alert.
     */
    private void scheduleRepeat(int id, int accountId,     String senderName,
                                int repeatCount, int repeatInterval) {
        AlertRecord infoRepeat = new AlertRecord();
        infoRepeat.interval = repeatInterval;
        infoRepeat.remainingCount = repeatCount;
        infoRepeat.alertId = id;
        infoRepeat.notificationId = accountId;
        infoRepeat.senderName = senderName;
        infoRepeat.startTime = SystemClock.elapsedRealtime();
        queueRepeat(infoRepeat);
    }

    /**
     * startTime is reset here, so a new or replaced record waits one full interval. All alarms
     * share one PendingIntent, so each call replaces the single pending alarm with one for
     * whichever record is now soonest.
     */
    private void queueRepeat(AlertRecord infoRepeat) {
        infoRepeat.startTime = SystemClock.elapsedRealtime();
        AlertRecord existing = findRepeatById(infoRepeat.notificationId);
        if (existing != null) {
            repeatQueue.remove(existing);
        }
        repeatQueue.add(infoRepeat);

        infoRepeat = nextRepeat();
        if (infoRepeat != null) {
            Bundle extras = new Bundle();
            extras.putInt("notification_id", infoRepeat.notificationId);

            scheduleAlarm(infoRepeat.fireTime, extras);
        } else {
            Logger.warn(TAG, "Warning 01: repeat info null");
        }
    }

    /**
     * Uses ELAPSED_REALTIME_WAKEUP because fireTime is on the elapsedRealtime clock; the alarm
     * wakes the device and is exact. FLAG_UPDATE_CURRENT replaces the extras of the existing
     * PendingIntent, so the newest notification_id is what arrives.
     */
    private void scheduleAlarm(long noticeTime, Bundle extras) {
        final Intent intent = new Intent(context, MailAppServiceStarter.class);
        intent.putExtras(extras);
        intent.setAction(AppConstants.repeatAlarmAction);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, noticeTime, pi);
        }
    }

    /**
     * Sets spam status 4 on the record and increments stat_blacklisted; the counter update is a
     * read followed by an asynchronous apply.
     */
    private void markBlacklisted(int emailId) {
        Logger.info(TAG, "Email blacklisted by user");
        ProviderUris.AlertRecords.setSpamStatus(context, Integer.toString(emailId), 4);
        int countSpam = prefs.getInt("stat_blacklisted", 0);
        countSpam++;
        prefs.edit().putInt("stat_blacklisted", countSpam).apply();
    }

    /**
     * Records the email as spam under filterId and increments stat_auto_detected.
     */
    private void moveToSpam(int emailId, double confidence, int filterId) {
        Logger.info(TAG, "Moving to SPAM: " + filterId);
        ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
            1, 1.0, filterId);
        int countSpam = prefs.getInt("stat_auto_detected", 0);
        countSpam++;
        prefs.edit().putInt("stat_auto_detected", countSpam).apply();
    }

    /**
     * Same recording and counter as moveToSpam, with the phrase category from SpamFilter stored as
     * the reason.
     */
    private void moveToSpamByPhrase(int emailId, int spamCategory) {
        Logger.info(TAG, "Moving to SPAM: " + spamCategory);
        ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
            1, 1.0, spamCategory);
        int countSpam = prefs.getInt("stat_auto_detected", 0);
        countSpam++;
        prefs.edit().putInt("stat_auto_detected", countSpam).apply();
    }

    /**
     * Reloads the notification row by id and decrypts the body, subject and address fields. When
     * decryption throws, the stored value is kept as it is.
     */
    private void buildAlert(String ignoredSubject, ContentValues messageValues,
                            int id, String senderName, boolean ignored) {
        ContentValues details = loadMessageValues(id);
        String body = details.getAsString("data2");
        try {
            body = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String subject = details.getAsString("data4");
        try {
            subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                subject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(subject)) {
            // An empty or null subject is shown as "(No Subject)".
            subject = "(No Subject)";
        }
        String replyTo = details.getAsString("replyTo");
        int accountId = details.getAsInteger("accountId");
        String emailAddress = details.getAsString("data3");
        try {
            emailAddress = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                emailAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String subtitle = details.getAsString("data3");
        try {
            subtitle = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int messageType = details.getAsInteger("type");
        String messageId = details.getAsString("msgId");
        String folderId = details.getAsString("folder");
        // Replays the full alert path. alertSettings and accountName are null, and the last flag
        // becomes accountActive, so when resendMessage passes true no new repeat and no
        // auto-response is started from a replay.
        notifyNewEmail(ignoredSubject,
            messageValues.getAsString("name"),
            messageValues, id, messageType,
            body, replyTo, subject,
            emailAddress, subtitle,
            accountId, folderId, messageId,
            senderName, null, ignored, null);
    }

    /**
     * Returns the row as ContentValues, or null when no row matches or the query throws; the
     * cursor is closed in every case.
     */
    private ContentValues loadMessageValues(int id) {
        ContentValues values = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderUris.notificationUri,
                null, "_id=?", new String[]{Integer.toString(id)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Loads the alert settings row by the record's alertId and replays the alert under its
     * notification id; if that row no longer exists, nothing is shown.
     */
    private void resendMessage(AlertRecord record) {
        ContentValues messageValues = new ContentValues();

        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(ProviderUris.alertUri,
            null, "_id=?", new String[]{Integer.toString(record.alertId)}, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = record.notificationId;
                    DatabaseUtils.cursorRowToContentValues(cursor, messageValues);
                    buildAlert("", messageValues, id, record.senderName, true);
                }
            }
        }
    }

    /**
     * Runs in this order: spam handling, global gates (alerts enabled, snooze, do not disturb),
     * throttling, screen wake-up, sound or speech, status bar, popup, accessory and watch, SMS
     * copy, repeats, auto-response, ETS, history, and finally saving the current notification. The
     * spam and gate checks return early, so nothing after them runs.
     */
    public void notifyNewEmail(String ignoredSubject,
                               String subscriptionName,
                               ContentValues alert,
                               int id,
                               int messageType,
                               String title,
                               String senderEmailAddress,
                               String displaySubject,
                               String displayMessage,
                               String subtitle,
                               int accountId,
                               String folderId,
                               String messageId,
                               String senderName,
                               AlertSettings alertSettings,
                               boolean accountActive,
                               String accountName) {

        String accessoryMessage = displaySubject;
        // Read with unboxing, so the alert row must have isSpam; the flag also drives
        // applySpamFilters.
        boolean isSpam = (alert.getAsInteger("isSpam") == 1);
        // With filtering on, applySpamFilters decides and moves the message. With it off, only the
        // stored isSpam flag is honored, and that path moves the message without returning, so the
        // alert is still shown.
        if (AppConstants.spamFilterEnabled) {
            // stat_emails_checked counts every email that reaches the filter, spam or not.
            int numEmailsChecked = prefs.getInt("stat_emails_checked", 0);
            numEmailsChecked += 1;
            prefs.edit().putInt("stat_emails_checked", numEmailsChecked).apply();

            String emailContents = buildPreviewText(senderEmailAddress, displaySubject, subtitle);

            if (applySpamFilters(alert, id, senderEmailAddress, emailContents,
                accountId, folderId, accountName, messageId)) {
                Logger.info(TAG, "Not showing alert, reason: SPAM");
                return;
            }
        } else {
            if (isSpam) {
                Logger.info(TAG, "Moving the email to SPAM");
                MailActions.moveMessage(context, Integer.toString(accountId), folderId, accountName, messageId);
            }
        }
        // For type 0 the accessory text adds the body. Example: subject "Hi" and subtitle "See
        // you" give "Hi\n\nSee you".
        if (messageType == 0) {
            accessoryMessage = displaySubject + "\n\n" + subtitle;
        }

        // These gates come after spam handling, so spam is still moved and counted while alerts
        // are off, snoozed or in do-not-disturb.
        if (!prefs.getBoolean("alerts_enabled", true)) {
            Logger.info(TAG, "Alerts disabled");
            return;
        }
        if (SnoozeChecker.isSnoozed(context)) {
            Logger.info(TAG, "Alerts snoozed");
            return;
        }
        if (MailActions.isDoNotDisturbActive(prefs)) {
            Logger.info(TAG, "Do not disturb on");
            return;
        }

        // If a status-bar alert was posted within the last 2000 ms, this alert waits 2 s first.
        if (wasJustAlerted()) {
            pauseBriefly();
        }
        MailActions.wakeUpScreen(context);

        String pickedVibratePatternId = alert.getAsString("vibrateId");
        // Vibration patterns are stored in separate rows referenced by id; both lookups must
        // return a row, since their pattern values are read below.
        ContentValues pickedVibrateValues = ProviderUris.RowReader.readRowValues(context, pickedVibratePatternId);
        String pickedAccessoryVibratePatternId = alert.getAsString("accessoryVibrateId");
        boolean accessoryMayVibrate = alert.getAsInteger("accessoryIsVibrate") == 1;
        ContentValues accessoryVibrateValues = ProviderUris.RowReader.readRowValues(context, pickedAccessoryVibratePatternId);
        boolean overrideNotifications = (alert.getAsInteger("overrideNotifications") == 1);

        // The master_switch preference stays on only while LicenseChecker reports feature 2
        // locked; otherwise it is cleared and saved here. While it is on, sound, speech, status
        // bar and popup are skipped and only the accessory path runs.
        boolean isMasterSwitch = prefs.getBoolean("master_switch", false);
        if (isMasterSwitch) {
            if (!new LicenseChecker(context).isFeatureLocked(2)) {
                Logger.info(TAG, "Master switch enabled: AP02");
                prefs.edit().putBoolean("master_switch", false).apply();
                isMasterSwitch = false;
            } else {
                Logger.info(TAG, "Master switch: Watch only: No status bar notifications");
            }
        }

        String vibratePattern = pickedVibrateValues.getAsString("pattern");
        String accessoryVibratePattern = accessoryVibrateValues.getAsString("pattern");

        int soundType = alert.getAsInteger("soundType");
        boolean attachSound = shouldAttachSound(soundType);

        boolean needsWakeup = AppConstants.needsWakeup;

        // Sound and speech go through SoundVibrateManager only when the sound is not attached to
        // the notification; otherwise the notification itself carries the sound.
        if (!isMasterSwitch) {
            if (!attachSound) {
                String tts = buildTtsText(alert, title, displaySubject, displayMessage);
                alertNotifier.requestAlert(alert, pickedVibrateValues, tts);
            }
        }

        boolean showOnWatch = prefs.getBoolean("enable_watch_app", false);
        boolean systemTrayEnabled =  (alert.getAsInteger("showSystemTray") == 1);
        int vibrateOnSound = alert.getAsInteger("vibrateOnSound");
        // The tray check combines the override flag with the alert's own showSystemTray setting,
        // and the master switch blocks it as well.
        if (MailActions.shouldShowSystemTrayNotifications(context, overrideNotifications, systemTrayEnabled) && !isMasterSwitch) {
            NotificationPoster.Builder builder = new NotificationPoster.Builder();
            builder.setContext(context);
            builder.setInfoId(id);
            builder.setSequenceId(messageType);
            builder.setTitle(title);
            builder.setSubject(displaySubject);
            builder.setBody(subtitle);

            builder.setVibrationPattern(vibratePattern);
            builder.setVibrateOnSound(vibrateOnSound);
            // With the watch app enabled the builder is marked local-only and, below, is not
            // posted at all; lastAlertTime is still updated.
            if (showOnWatch) {
                builder.setLocalOnly(true);
            }
            noOp();
            // The alert's sound file and type are attached, and the vibration pattern is set again
            // alongside them.
            if (attachSound) {
                String soundFile = alert.getAsString("soundFile");
                builder.setSoundUri(soundFile);
                int st2 = alert.getAsInteger("soundType");
                builder.setSoundType(st2);
                builder.setVibrationPattern(vibratePattern);
            }
            if (!showOnWatch) {
                NotificationPoster poster = builder.build();
                poster.post();
            }
            lastAlertTime = SystemClock.elapsedRealtime();
        } else {
            // In this case the sound is neither attached nor played, because the
            // SoundVibrateManager call above was skipped when attachSound was true.
            if (attachSound) {
                Logger.warn(TAG, "Not playing sound: Attach to notification is turned on, but notification is disabled");
            }
        }
        boolean showPopup = (alert.getAsInteger("showPopup") == 1);
        if (MailActions.shouldShowPopup(context, overrideNotifications, showPopup)) {
            if (!isMasterSwitch) {
                MailActions.sendNotificationIntent(context, id, title, senderEmailAddress, displaySubject,
                    displayMessage, accountId, senderName, messageType);
            }
        }

        // Vibrate and pause lengths (default 500 each) and cycle count (default 3) come from
        // global preferences and are passed to the vibrating accessory notification.
        boolean splitLongEmails = prefs.getBoolean("split_long_emails", false);
        int prefVibrateInt = prefs.getInt("vibrate", 500);
        int prefPauseInt = prefs.getInt("pause", 500);
        int prefCyclesInt = prefs.getInt("cycles", 3);
        boolean showAccessory = (alert.getAsInteger("showAccessory") == 1);
        // May become "Re: ..." if an auto-response is sent; the ETS check and the history entry
        // use this value.
        String historySubject = displaySubject;
        if (MailActions.shouldShowAccessory(context, overrideNotifications, showAccessory)) {
            // The accessory state is reset unless current_accessory is already 3.
            if (prefs.getInt("current_accessory", -1) != 3) {
                AlertNotifications.resetAccessory(context, -1);
            }
            // Blocks this thread for the delay preference before any accessory notification.
            applyDelay();
            // When splitting, each chunk of the accessory text goes to every accessory variant and
            // the body is sent in separate chunks; the watch notification is sent only on the
            // non-split path.
            if (splitLongEmails) {
                NotificationSplitter ns = new NotificationSplitter(context);
                for (String shortSubject : ns.splitMessage(accessoryMessage)) {
                    AlertNotifications.notifyAccessory(context, title, shortSubject);
                    AlertNotifications.notifyAccessoryWithActions(context, Integer.toString(id), Integer.toString(accountId),
                        title, shortSubject, folderId, messageId, senderEmailAddress, displaySubject);
                    AlertNotifications.notifyAccessoryText(context, title, shortSubject);
                    AlertNotifications.notifyAccessoryVibrating(context, title, shortSubject,
                        prefVibrateInt, prefPauseInt, prefCyclesInt);
                    AlertNotifications.notifyAccessoryCompact(context, title, shortSubject);
                }
                for (String longMessage : ns.splitMessage(subtitle)) {
                    AlertNotifications.notifyAccessoryBody(context, Integer.toString(id), title, displaySubject, longMessage);
                }
            } else {
                AlertNotifications.notifyAccessory(context, title, accessoryMessage);
                AlertNotifications.notifyAccessoryWithActions(context, Integer.toString(id), Integer.toString(accountId),
                    title, accessoryMessage, folderId, messageId, senderEmailAddress, displaySubject);
                AlertNotifications.notifyAccessoryText(context, title, accessoryMessage);
                AlertNotifications.notifyAccessoryVibrating(context, title,
                    displaySubject + "\n\n" + accessoryMessage,
                    prefVibrateInt, prefPauseInt, prefCyclesInt);
                AlertNotifications.notifyAccessoryCompact(context, title, accessoryMessage);
                AlertNotifications.notifyAccessoryBody(context, Integer.toString(id), title, displaySubject, subtitle);
                // The watch notification gets a fresh id from the generator while also carrying
                // the notification id.
                NotificationIdGenerator notificationIdGenerator = new NotificationIdGenerator(context);
                int abAlertId = notificationIdGenerator.nextId();
                if (showOnWatch) {
                    // The ticker resource is formatted with the title; the vibration pattern is
                    // empty unless accessoryIsVibrate is 1.
                    String ticker = context.getString(StringResources.email_notification_ticker_text);
                    ticker = String.format(ticker, title);
                    AlertNotifications.notifyWatch(context,
                        abAlertId, id, ticker, title, accessoryMessage, accessoryMayVibrate ? accessoryVibratePattern : "");
                }
            }
            // Runs after both the split and the non-split path.
            AlertNotifications.finishAccessoryAlert(context, id);
        }
        // A sender address that InternetAddress cannot parse throws, and it is caught here, so no
        // SMS copy is made.
        boolean isEts = prefs.getBoolean("is_ets", false);
        if (isEts) {
            try {
                InternetAddress[] from = new InternetAddress[1];
                from[0] = new InternetAddress(senderEmailAddress);
                insertSmsCopy(context, from, displaySubject, displayMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Repeats start only for live alerts, never from a replay. A repeatCount of -1 becomes
        // Integer.MAX_VALUE, which in practice never runs out, and a repeatInterval of -1 turns
        // repeating off. The interval is in milliseconds, since nextRepeat compares it with
        // elapsedRealtime differences.
        boolean isRepeatable = (alert.getAsInteger("repeat") == 1);
        if (isRepeatable && !accountActive) {
            int repeatCount = alert.getAsInteger("repeatCount");
            if (repeatCount == -1) {
                repeatCount = Integer.MAX_VALUE;
            }
            int repeatInterval = alert.getAsInteger("repeatInterval");
            int infoId = alert.getAsInteger("_id");
            if (repeatInterval != -1) {
                scheduleRepeat(infoId, id, senderName,
                    repeatCount, repeatInterval);
            }
        }

        // Type 0 messages get an email reply, limited by isAutoResponseDue to one per alert and
        // subject per 24 hours. Other types get the auto_response text, with HTML stripped by
        // Jsoup, as an SMS to the sender.
        if (!accountActive) {
            boolean isAutoRespondable = (alert.getAsInteger("auto_respond") == 1);
            String autoResponse = alert.getAsString("auto_response");
            if (isAutoRespondable && !TextUtils.isEmpty(autoResponse)) {
                String alertId = alert.getAsString("_id");
                if (messageType == 0) {
                    if (isAutoResponseDue(alertId, displaySubject)) {
                        historySubject = "Re: " + displaySubject;
                        Logger.info(TAG, "Auto Responding");
                        boolean success = autoRespond(subscriptionName,
                            accountId, senderEmailAddress, historySubject, autoResponse, -1, alertSettings);
                        if (success) {
                            // Only a successful send is recorded, so a failed reply is tried again
                            // for the next matching email.
                            recordAutoResponse(alertId, historySubject);
                            Logger.info(TAG, "Auto response: Sent");
                        } else {
                            Logger.info(TAG, "Auto response: failed");
                        }
                    } else {
                        Logger.info(TAG, "Previous auto response sent: Not sending");
                    }
                } else {
                    String formattedMessage = Jsoup.parse(autoResponse).text();
                    MailActions.sendSms(context, senderEmailAddress, formattedMessage);
                }
            }
        }
        // The keyword is the prefix preference (default "ets") plus a colon. The subject is
        // lowercased before matching, but the keyword is not; with the default, "Re: ETS: stop"
        // matches.
        if (AppConstants.etsEnabled) {
            EtsProcessor etsProcessor = new EtsProcessor(context);
            String etsKeyword = prefs.getString("prefix", "ets");
            String fullEtsKeyword = etsKeyword + ":";
            if (!TextUtils.isEmpty(historySubject) && historySubject.toLowerCase().contains(fullEtsKeyword)) {
                etsProcessor.process(historySubject, subtitle);
            } else {
                Logger.info(TAG, "Cannot find 'ets:' in the subject -- ignoring");
            }
        }
        int overrideSilent = alert.getAsInteger("overrideSilent");
        // The icognito preference skips the history entry only; everything above has already run.
        if (!prefs.getBoolean("icognito", false)) {
            MailActions.logHistory(context, ignoredSubject, subscriptionName, title, historySubject, soundType, overrideSilent, id);
        } else {
            Logger.info(TAG, "Incognito: No history update");
        }
        // Saves the id and type of the latest alert for later reads of these preferences.
        prefs.edit().putInt("curr_notification_info_id", id).apply();
        prefs.edit().putInt("curr_notification_message_type", messageType).apply();
    }

    /**
     * delay is in milliseconds; zero or a negative value means no wait.
     */
    private void applyDelay() {
        long delay = prefs.getInt("delay", 0);
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replays the last count notification rows to the watch on a new thread, oldest first, 200 ms
     * apart. Example: 10 rows and count 3 give startPos 6, so moveToNext visits rows 7, 8 and 9. A
     * count larger than the row count is clamped to -1, so all rows are sent; a count of 0 sends
     * none.
     */
    public static void resendRecentAlerts(final Context context, final int count) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Uri uri = ProviderUris.notificationUri;
                Cursor c = context.getContentResolver().query(uri, null,
                    null, null,
                    "_id ASC");
                if (c == null) {
                    return;
                }
                try {
                    int startPos = c.getCount() - count - 1;
                    if (startPos < -1) {
                        startPos = -1;
                    }
                    c.moveToPosition(startPos);
                    while (c.moveToNext()) {
                        ContentValues notification = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, notification);
                        showAccessoryNotification(context, notification);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Builds a watch notification from a stored row: type 0 shows the subject and accessory body,
     * other types the subject only; the sender name is both ticker and title, and there is no
     * vibration pattern.
     */
    private static void showAccessoryNotification(Context context,
                                                  ContentValues notification) {
        String subscriptionName = notification.getAsString("senderName");
        String title = subscriptionName;
        String subject = notification.getAsString("data4");
        try {
            subject = StringCrypto.decrypt(context.getApplicationContext(),
                StringCrypto.STORED_TEXT_KEY, subject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int type = notification.getAsInteger("type");
        String message = notification.getAsString("accessoryBody");
        try {
            message = StringCrypto.decrypt(context.getApplicationContext(),
                StringCrypto.STORED_TEXT_KEY, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type == 0) {
            message = subject + "\n\n" + message;
        } else {
            message = subject;
        }
        int notiId = notification.getAsInteger("_id");
        NotificationIdGenerator notificationIdGenerator = new NotificationIdGenerator(context);
        int abAlertId = notificationIdGenerator.nextId();
        AlertNotifications.notifyWatch(context,
            abAlertId, notiId, title, title, message, "");
    }

    /**
     * True when less than or equal to 2000 ms has passed since the last status-bar alert. Before
     * any alert lastAlertTime is 0, so elapsed time since boot is compared.
     */
    private boolean wasJustAlerted() {
        boolean wasAlertedBeforeLdaInMs = false;

        long ldaInMs = SystemClock.elapsedRealtime() - lastAlertTime;
        if (ldaInMs <= 2000L) {
            wasAlertedBeforeLdaInMs = true;
        }

        return wasAlertedBeforeLdaInMs;
    }

    /**
     * Stores the alert id, reply subject and send time that isAutoResponseDue checks; a failed
     * insert is only logged.
     */
    private void recordAutoResponse(String alertId, String subject) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("alert_id", alertId);
        values.put("subject", subject);
        values.put("response_date", System.currentTimeMillis());
        Uri inserted = resolver.insert(ProviderUris.autoRespondUri, values);
        if (inserted == null) {
            Log.e(TAG, "insert failed" + values.toString());
        }
    }

    private void noOp() {

    }

    /**
     * With alertSettings, the reply goes out through sendEwsReply and result stays true. Without
     * them, the account row's SMTP settings and decrypted credentials are used. An empty password
     * is passed on without decryption. Each sent reply is logged to history under the active
     * profile's name.
     */
    private boolean autoRespond(String accountDisplayName, int accountId,
                                String recipientId, String subject,
                                String body, int limit, AlertSettings alertSettings) {
        boolean result = true;
        if (alertSettings != null) {
            String response = body;
            MailActions.sendEwsReply(alertSettings, recipientId, subject, response);

            // The profile id defaults to 1 when active_profile_id is not set.
            int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
            String profile = ProviderUris.ProfileManager.profileName(context, Integer.toString(profileId));

            MailActions.logHistory(context, profile, accountDisplayName, recipientId,
                subject, 128, 0, limit);
        } else {
            // Stays false unless the account row could be read completely
            result = false;
            ContentResolver resolver = context.getContentResolver();
            try (Cursor cursor = resolver.query(ProviderUris.accountUri,
                null, "_id=?", new String[]{Integer.toString(accountId)}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String smtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"));
                    String smtpPort = cursor.getString(cursor.getColumnIndex("smtp_port"));
                    int useTlsInt = cursor.getInt(cursor.getColumnIndex("use_tls"));
                    boolean useTls = (useTlsInt == 1);
                    String userName = cursor.getString(cursor.getColumnIndex("userName"));
                    String userNameDecrypted = StringCrypto.decrypt(context.getApplicationContext(),
                        StringCrypto.STORED_TEXT_KEY, userName);
                    String password = cursor.getString(cursor.getColumnIndex("password"));
                    String passwordDecrypted = TextUtils.isEmpty(password) ? password : StringCrypto.decrypt(context.getApplicationContext(),
                        StringCrypto.STORED_TEXT_KEY, password);
                    String emailAddressEncrypted = cursor.getString(cursor.getColumnIndex("emailAddress"));
                    String emailAddress = StringCrypto.decrypt(context.getApplicationContext(),
                        StringCrypto.STORED_TEXT_KEY, emailAddressEncrypted);
                    // Set before the send so that only a sending exception, caught below, turns it
                    // back to false.
                    result = true;
                    String response = body;
                    try {
                        int messageType = cursor.getInt(cursor.getColumnIndex("type"));
                        MailActions.sendMail(context, messageType,
                            smtpHost, smtpPort, useTls, userNameDecrypted, passwordDecrypted,
                            emailAddress, recipientId, subject, response);
                    } catch (Exception e) {
                        result = false;
                        e.printStackTrace();
                        Logger.error(TAG, "Cannot auto respond: " + e.getMessage());
                    }
                    if (result) {
                        try {
                            int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
                            String profile = ProviderUris.ProfileManager.profileName(context, Integer.toString(profileId));
                            MailActions.logHistory(context, profile, accountDisplayName, recipientId,
                                subject, 128, 0, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(TAG, "Cannot auto respond: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Counts only top-level parts whose disposition is "attachment"; nested multiparts are not
     * searched, a non-multipart message gives 0, and an error returns the count so far.
     */
    private int countAttachments() {
        int numAttachments = 0;
        try {
            Object content = message.getContent();
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int index = 0; index < multipart.getCount(); index++) {
                    MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(index);
                    if ("attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
                        numAttachments++;
                    }
                }
            }
        } catch (IOException | MessagingException e) {
            e.printStackTrace();
        }
        return numAttachments;
    }

    /**
     * The stored subject is "Re: " plus the original, and the LIKE pattern wraps the incoming
     * subject in %, so a reply recorded earlier matches it. Only the first row's date is compared.
     * Example: a reply 23 hours ago blocks another, while one 25 hours ago allows it.
     */
    private boolean isAutoResponseDue(String alertId, String emailSubject) {
        boolean shouldRespond = true;

        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(ProviderUris.autoRespondUri,
            null, "alert_id=? AND subject LIKE ?", new String[]{alertId, "%" + emailSubject + "%"}, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long responseDate = cursor.getLong(cursor.getColumnIndex("response_date"));
                    long millisSinceResponse = System.currentTimeMillis() - responseDate;
                    if (millisSinceResponse <= 86400000L) {
                        shouldRespond = false;
                    }
                }
            }
        }

        return shouldRespond;
    }

    /**
     * Checks a fixed chain and stops at the first rule that applies: stored blacklist flag, known
     * contact, isSenderBlocked, Han, Cyrillic or Arabic script, attachments, spam phrases, then
     * the scored classifier. Contact and isSenderBlocked matches are recorded as not spam. On
     * spam, stat_spam_filtered is increased and the message is moved. A true result makes
     * notifyNewEmail stop.
     */
    private boolean applySpamFilters(ContentValues alert,
                                     int emailId,
                                     String emailAddress,
                                     String emailContents,
                                     int accountId,
                                     String folder,
                                     String accountName,
                                     String messageId) {
        boolean blockHan = prefs.getBoolean("spam_block_han", false);
        boolean blockCyrillic = prefs.getBoolean("spam_block_cyrillic", false);
        boolean blockArabic = prefs.getBoolean("spam_block_arabic", false);
        boolean blockContainingAttachments = prefs.getBoolean("spam_block_attachments", false);
        boolean isSpam = false;

        boolean blacklisted = (alert.getAsInteger("isSpam") == 1);
        int messageType = alert.getAsInteger("type");
        int spamCategory;
        if (blacklisted) {
            markBlacklisted(emailId);
            ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
                1, 1.0, 3);
            isSpam = true;
        } else if (ContactUtils.isContact(context, emailAddress) && !emailAddress.startsWith("testsender")) {
            Logger.info(TAG, "Not moving to spam: Sender is a contact");
            ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
                2, 0.0, 4);
        } else if (spamFilter.isSenderBlocked(emailAddress)) {
            Logger.info(TAG, "Not moving to spam: Sender is in the custom whitelist");
            ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
                2, 0.0, 14);
        } else if (blockHan && SpamFilter.containsChinese(emailContents)) {
            isSpam = true;
            moveToSpam(emailId, 1.0, 5);
        } else if (blockCyrillic && SpamFilter.containsCyrillic(emailContents)) {
            isSpam = true;
            moveToSpam(emailId, 1.0, 7);
        } else if (blockArabic && SpamFilter.containsArabic(emailContents)) {
            isSpam = true;
            moveToSpam(emailId, 1.0, 8);
        } else if (blockContainingAttachments && countAttachments() > 0) {
                isSpam = true;
                moveToSpam(emailId, 1.0, 6);
        } else if (messageType == 1 && prefs.getBoolean("spam_spam_phrases", false)
            && (spamCategory = spamFilter.getSpamCategory(emailContents)) != 0) {
            Logger.info(TAG, "SPAM phrase filter found SPAM");
            isSpam = true;
            moveToSpamByPhrase(emailId, spamCategory);
        } else if (messageType == 1 && prefs.getBoolean("auto_move_spam", false)) {
            spamFilter.refreshIfChanged();
            double emailContentsSpamConfidence = 0.0;
            // spam_confidence is a percentage, default 90, giving a threshold of 0.90. A score of
            // 0.995 or more is spam even above the threshold: with confidence 100 the threshold is
            // 1.0, yet a score of 0.996 still counts as spam.
            int confidence = prefs.getInt("spam_confidence", 90);
            double missProbability = confidence / 100.;
            try {
                double pSpam = spamFilter.scoreText(emailContents);
                if (pSpam >= missProbability || pSpam >= 0.995) {
                    isSpam = true;
                    emailContentsSpamConfidence = pSpam;
                    moveToSpam(emailId, emailContentsSpamConfidence, 1);
                } else {
                    Logger.info(TAG, "Email classified as NOT SPAM, probability it is SPAM: " + pSpam);
                    ProviderUris.AlertRecords.setSpamDetails(context, Integer.toString(emailId),
                        2, pSpam, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Auto move SPAM not enabled");
        }
        if (isSpam) {
            int countSpam = prefs.getInt("stat_spam_filtered", 0);
            countSpam++;
            prefs.edit().putInt("stat_spam_filtered", countSpam).apply();

            Logger.info(TAG, "Moving the email to SPAM");
            MailActions.moveMessage(context, Integer.toString(accountId), folder, accountName, messageId);
        }
        return isSpam;
    }

    /**
     * Empties the queue and cancels the single pending alarm, so no queued repeat fires
     * afterwards.
     */
    public void clearRepeats() {
        repeatQueue.clear();
        cancelRepeatAlarm();
    }

    public boolean hasRepeats() {
        return repeatQueue.size() > 0;
    }

    /**
     * Returns false instead of throwing if reading the queue fails.
     */
    public boolean hasRepeatsSafe() {
        boolean result = false;
        try {
            result = hasRepeats();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Alarm handler: resends the record named in the extras and decreases its count. The record is
     * removed once the count reaches 0, so a repeatCount of 3 gives three resends.
     */
    public void repeatNotification(Bundle extras) {
        try {
            Log.i(TAG, "repeat list count: " + repeatQueue.size());
            int notificationId = extras.getInt("notification_id");
            AlertRecord notification = findRepeatById(notificationId);
            if (notification == null) {
                Logger.error(TAG, "cannot repeat notification -- does not exist: " + notificationId);
                return;
            }
            Logger.info(TAG, "Repeating notification: " + notification.notificationId);
            // A record whose count is already 0 or less is removed without a resend.
            if (notification.remainingCount > 0) {
                resendMessage(notification);
                notification.remainingCount -= 1;
                // Restarting the clock makes the next resend come one full interval after this
                // one.
                notification.startTime = SystemClock.elapsedRealtime();
            }
            if (notification.remainingCount <= 0) {
                removeRepeat(notification);
            }
        } finally {
            // In finally, so a missing id or a failing resend still leaves an alarm set for the
            // remaining records; with an empty queue nothing is set.
            AlertRecord nextNotification = nextRepeat();
            if (nextNotification != null) {
                Bundle next = new Bundle();
                next.putInt("notification_id", nextNotification.notificationId);
                scheduleAlarm(nextNotification.fireTime, next);
            } else {
                Logger.warn(TAG, "Warning 01: repeat info null");
            }

        }

    }
}
