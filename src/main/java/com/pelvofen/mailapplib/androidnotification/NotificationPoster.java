/*
 * Posts a mail notification, either for one message or as an inbox-style summary of recent ones.
 * Callers fill a NotificationSettings through Builder and then call post; setContext must come
 * before build, because the constructor reads preferences through the shared static context. post
 * picks the path from the notification_summary and number_of_notifications preferences and the
 * last posted info id. Both paths end in sendNotification, which configures a NotificationBuilder
 * from settings and preferences and shows it. The message_notification_info_id preference links
 * successive calls, deciding whether the next message is summarised and from which provider row
 * the summary starts.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;
import app.provider.ProviderUris;

import lib.crypto.StringCrypto;

@SuppressWarnings("WeakerAccess")
public class NotificationPoster {

    private static final String TAG = "com.pelvofen.mailapplib.androidnotification.c";
    /**
     * Shared by all posters; each setContext replaces it, so the last caller's context is the one
     * used.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private final NotificationSettings settings;
    private final SharedPreferences preferences;
    /**
     * Set when post re-posts the last message into slot 2048, so sendNotification treats that id
     * as an individual notification and adds all commands.
     */
    private boolean summaryPosted = false;


    private NotificationPoster(NotificationSettings settings) {
        this.settings = settings;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Returns -1 on the summary path and the id used otherwise. The summary path is taken only
     * when at most one notification is allowed, summaries are on and the info id is new; the
     * stored id is then left alone. Example: with 40 stored, message 41 lists rows with _id from
     * 40 and returns -1, and message 42 lists from 40 again. The very first call finds no stored
     * id, defaults it to this one, and so takes the individual path.
     */
    public int post() {
        int notificationId;
        final int maxNotifications = preferences.getInt("number_of_notifications", 1);
        final boolean useNotificationSummary = preferences.getBoolean("notification_summary", false);
        final int prevNoticeInfoId = preferences.getInt("message_notification_info_id", settings.infoId);

        if (maxNotifications <= 1 && useNotificationSummary && prevNoticeInfoId != settings.infoId) {
            Logger.info(TAG, "Creating summary system status notification");
            postSummaryNotification();
            notificationId = -1;
        } else {
            notificationId = new NotificationIdGenerator(context).nextId();
            // Re-posting the stored message with summaries on reuses the summary slot 2048,
            // replacing the summary instead of adding a notification.
            if (useNotificationSummary && prevNoticeInfoId == settings.infoId) {
                summaryPosted = true;
                notificationId = 2048;
            }
            Logger.info(TAG, "Creating individual system status notification");
            postMessageNotification(notificationId);
            preferences.edit().putInt("message_notification_info_id", settings.infoId).apply();
        }

        return notificationId;
    }


    /**
     * The ticker formats the title into a string resource. When body text is enabled, the big text
     * is the body, a blank line, then the snippet, with the blank line only when both are
     * non-empty. Body Hi and snippet Lunch? give Hi, a blank line and Lunch?, while an empty body
     * gives just Lunch?. The collapsed text is the body alone.
     */
    private void postMessageNotification(int notificationId) {

        String ticker;

        ticker = String.format(
                context.getString(StringResources.email_notification_ticker_text),
                this.settings.title);

        NotificationCompat.BigTextStyle bigTextStyle = null;
        final boolean showMessageBody = preferences.getBoolean("notification_message_body", false);
        if (showMessageBody) {
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(this.settings.title);
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(settings.body)) {
                sb.append(settings.body);
                if (!TextUtils.isEmpty(settings.snippet)) {
                    sb.append("\n\n");
                }
            }

            if (!TextUtils.isEmpty(settings.snippet)) {
                sb.append(settings.snippet);
            }

            bigTextStyle.bigText(sb.toString());
        }
        sendNotification(
                notificationId,
                ticker,
                this.settings.title,
                this.settings.body,
                bigTextStyle);
    }


    /**
     * Lists every provider row whose _id is at least the last stored info id, newest first, as one
     * line each with a bold sender and an italic subject. When body text is enabled, each row also
     * adds a line with at most the first 100 characters of its snippet. The result posts under
     * 2048 with the title Recent Messages and the current title as text.
     */
    private void postSummaryNotification() {
        String ticker;

        ticker = String.format(
                context.getString(StringResources.email_notification_ticker_text),
                this.settings.title);

        int prevInfoId = preferences.getInt("message_notification_info_id", 0);

        ContentResolver cr = context.getContentResolver();

        NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();

        Cursor messages = cr.query(ProviderUris.notificationUri, null,
                "_id>=?",
                new String[]{Integer.toString(prevInfoId)},
                "_id DESC");
        try {
            if (messages != null) {
                messages.getCount();
            }

            // Extract the values from each record and add to the style
            while (messages != null && messages.moveToNext()) {

                String from = messages.getString(messages.getColumnIndex("data2"));
                String subject = messages.getString(messages.getColumnIndex("data4"));
                try {
                    // If decryption throws, the value keeps its stored form; if only the subject
                    // fails, the sender is already decrypted.
                    from = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, from);
                    subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, subject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A null subject shows as an empty italic part; the line is HTML, so fromHtml
                // renders the bold and italics.
                String summaryText = "<b>" + from + "</b>" + " <i>" + (subject == null ? "" : subject) + "</i>";
                bigTextStyle.addLine(MailActions.fromHtml(summaryText));

                final boolean showMessageBody = preferences.getBoolean("notification_message_body", false);
                if (showMessageBody) {
                    String snippet = messages.getString(messages.getColumnIndex("data3"));

                    try {
                        snippet = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, snippet);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // If there is body text, take up to 100 chars of that:
                    if (!TextUtils.isEmpty(snippet)) {
                        // Example: a 250-character snippet is cut to its first 100, and a
                        // 40-character one stays whole.
                        int smax = snippet.length();
                        if (smax > 100) {
                            smax = 100;
                        }
                        snippet = snippet.substring(0, smax);
                        bigTextStyle.addLine(MailActions.fromHtml(snippet));
                    }
                }
            } // while moveTo next
        } finally {
            if (messages != null) {
                messages.close();
            }
        }

        sendNotification(2048, ticker,
                "Recent Messages",
                this.settings.title,
                bigTextStyle);
    }



    /**
     * Applies settings in an order that matters. setDeleteIntent comes before the command step,
     * since addWearExtras replaces the delete intent, and the low-priority step comes after the
     * preference priority so it overrides it. Summary notifications (id 2048 without
     * summaryPosted) get status or wear commands only when the matching preference is on, and
     * those commands act on settings.infoId, the newest message.
     */
    private void sendNotification(
            final int notificationId,
            final String ticker,
            final String contentTitle,
            final String contentText,
            final NotificationCompat.Style style) {
        // The builder reads this info id's alert record for the reply address, and
        // setSmallIconFromPreferences reads it again for the account icon.
        NotificationBuilder notificationBuilder = new NotificationBuilder(context, notificationId, this.settings.infoId);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setSmallIconFromPreferences();
        notificationBuilder.setPriorityFromPreferences();
        notificationBuilder.setVisibilityFromPreferences();
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentAction();
        notificationBuilder.setStyle(style);
        notificationBuilder.setDeleteIntent();
        notificationBuilder.setLights();

        if (this.settings.localOnly) {
            notificationBuilder.setLocalOnly(true);
        }

        if (!TextUtils.isEmpty(this.settings.groupKey)) {
            notificationBuilder.setGroup(this.settings.groupKey);
        }

        if (this.settings.groupSummary) {
            notificationBuilder.setGroupSummary();
        }

        if (notificationId == 2048 && !summaryPosted) {
            if (preferences.getBoolean("summary_commands", false)) {
                Logger.debug(TAG, "User has requested commands on summary notifications: Commands apply to the most recent message in the summary");
                notificationBuilder.addStatusCommands(context);
            }
            if (preferences.getBoolean("stack_commands", false)) {
                Logger.debug(TAG, "User has requested commands on the watch stack notifications: Commands apply to the most recent message in the stack");
                notificationBuilder.addWearExtras(context);
            }
        } else {
            notificationBuilder.addStatusCommands(context);
            notificationBuilder.addWearExtras(context);
        }

        if (this.settings.soundUri != null) {
            // A null result from getSoundUri leaves the sound unset.
            Uri alertUri = MailActions.getSoundUri(context, this.settings.soundType, this.settings.soundUri);
            if (alertUri != null) {
                notificationBuilder.setSound(alertUri);
            }
        }

        if (this.settings.lowPriority) {
            // Minimum priority and no ticker
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            notificationBuilder.setVisibilityFromPreferences();
            notificationBuilder.setTicker(null);
        }

        // Vibration is set only while a watch is connected and wear is supported. The pattern is
        // taken out of settings and cleared, so a later send on the same poster falls back to
        // 0,300. It is parsed into a long array only when shouldVibrate allows.
        if (MailActions.isWearConnected(context)) {
            final boolean useWear = AppConstants.wearSupported;
            if (useWear) {
                boolean vibrateOn = MailActions.shouldVibrate(context, this.settings.accountId, true);

                String vibePattern = this.settings.vibrationPattern;
                this.settings.vibrationPattern = null;

                if (TextUtils.isEmpty(vibePattern)) {
                    vibePattern = "0,300";
                }
                if (vibrateOn) {
                    notificationBuilder.setVibrate(ProviderUris.RowReader.parseIds(vibePattern));
                }
            }
        } else {
            Log.i(TAG, "not adding wear properties");
        }

        // Post the notification
        notificationBuilder.show(context);
    }


    /**
     * Each builder owns one settings object and build hands that same object over, so setters
     * called after build still change the poster's settings.
     */
    public static class Builder {
        final NotificationSettings settings = new NotificationSettings();


        public NotificationPoster build() {
            return new NotificationPoster(settings);
        }

        /**
         * The value goes to snippet, which only the individual big text uses, after the body.
         */
        public Builder setSubject(String snippet) {
            settings.snippet = snippet;
            return this;
        }

        public Builder setVibrateOnSound(int vibrateOnSound) {
            settings.vibrateOnSound = vibrateOnSound;
            return this;
        }

        public Builder setContext(Context context) {
            NotificationPoster.context = context;
            return this;
        }


        public Builder setLocalOnly(boolean localOnly) {
            settings.localOnly = localOnly;
            return this;
        }


        public Builder setInfoId(int infoId) {
            settings.infoId = infoId;
            return this;
        }


        public Builder setTitle(String title) {
            settings.title = title;
            return this;
        }


        public Builder setSoundUri(String soundUri) {
            settings.soundUri = soundUri;
            return this;
        }


        public Builder setSoundType(int soundType) {
            settings.soundType = soundType;
            return this;
        }


        public Builder setBody(String body) {
            settings.body = body;
            return this;
        }


        public Builder setSequenceId(int sequenceId) {
            settings.sequenceId = sequenceId;
            return this;
        }


        public Builder setAccountId(int accountId) {
            settings.accountId = accountId;
            return this;
        }


        public Builder setVibrationPattern(String vibrationPattern) {
            settings.vibrationPattern = vibrationPattern;
            return this;
        }

    }


    /**
     * Plain value holder; fields left unset keep Java defaults of 0, null or false.
     */
    private static class NotificationSettings {
        private int infoId;
        private String title;
        private String soundUri;
        private int soundType;
        private String body;
        private int sequenceId;
        private String groupKey;
        private int accountId;
        private boolean lowPriority;
        private boolean localOnly;
        private boolean groupSummary;
        private String vibrationPattern;
        private String snippet;
        private int vibrateOnSound;
    }
}
