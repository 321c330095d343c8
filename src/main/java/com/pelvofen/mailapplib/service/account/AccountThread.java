package com.pelvofen.mailapplib.service.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.logging.Logger;
import app.mail.exchange.AlertSettings;
import app.provider.ProviderUris;
import app.spam.ContactUtils;
import lib.crypto.StringCrypto;

import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.AlertManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import org.jsoup.Jsoup;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Scans one account: the newest 32 messages of each scanned folder (POP3, IMAP) or the new EWS
 * items. Each message not yet in the msg table is handed to AlertManager.scanAlerts. A push account
 * (IMAP, checkInterval -1) then stays in IMAP IDLE on its first folder until cancelIdle.
 */
public class AccountThread implements Runnable {
    private static final String TAG = AccountThread.class.getName();

    public interface AccountListener {
        /** result 1 = the account could not be scanned (disconnect), 0 = scanned. */
        void onScanResult(AccountThread thread, int accountId, int result);

        void onScanFinished();
    }

    private final Context context;
    private final ContentValues account;
    private final String profileName;
    private final Handler handler;
    private final AccountListener listener;
    private PowerManager.WakeLock wakeLock;
    private volatile long lastActivity = SystemClock.elapsedRealtime();
    private volatile boolean finished;
    private volatile boolean stopRequested;
    private volatile Folder idleFolder;
    private AlertSettings ewsDriver;

    public AccountThread(Context context, ContentValues account, int profileId, String profileName, Handler handler,
                         AccountListener listener) {
        this.context = context;
        this.account = account;
        this.profileName = profileName;
        this.handler = handler;
        this.listener = listener;
    }

    public int getAccountId() {
        return account.getAsInteger("_id");
    }

    public String getDescription() {
        return account.getAsString("description");
    }

    public int getCheckInterval() {
        return account.getAsInteger("checkInterval");
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /** Stops the scan; a folder in IDLE is closed from another thread, which ends the IDLE. */
    public void cancelIdle() {
        stopRequested = true;
        final Folder folder = idleFolder;
        if (folder != null) {
            new Thread(() -> {
                try {
                    folder.close(false);
                } catch (Exception e) {
                    Logger.info(TAG, "cancel idle: " + e.getMessage());
                }
            }).start();
        }
    }

    public void acquireWakeLockIfNeeded() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AccountThread:" + getAccountId());
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(10 * 60 * 1000L);
    }

    public void releaseWakeLockQuietly() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.error(TAG, "wakelock release: " + e.getMessage());
        }
    }

    public static String getIgnoreKey(Context context, String folder, String msgId, String from, String subject) {
        return folder + "|" + (TextUtils.isEmpty(msgId) ? from + "|" + subject : msgId);
    }

    public static void addIgnoredMessage(Context context, ContentValues cv, String key, String accountId, String msgId) {
        cv.put("_id", key);
        cv.put("msg_id", msgId);
        cv.put("account_id", accountId);
        context.getContentResolver().insert(ProviderUris.msgUri, cv);
    }

    private boolean isIgnored(String key) {
        try (Cursor c = context.getContentResolver().query(ProviderUris.msgUri, new String[]{"_id"}, "_id=?",
                new String[]{key}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    private String decrypt(String column) {
        String value = account.getAsString(column);
        return TextUtils.isEmpty(value) ? value : StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, value);
    }

    private boolean isSet(String column) {
        Integer value = account.getAsInteger(column);
        return value != null && value == 1;
    }

    private List<String> folderNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(ProviderUris.folderUri, new String[]{"name"},
                "account_id=? AND scanned=1", new String[]{Integer.toString(getAccountId())}, null)) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        if (names.isEmpty()) {
            String primary = account.getAsString("primaryFolderName");
            names.add(TextUtils.isEmpty(primary) ? "INBOX" : primary);
        }
        return names;
    }

    @Override
    public void run() {
        int result = 0;
        int serverType = account.getAsInteger("serverType");
        AlertManager alerts = new AlertManager(context, handler, profileName, 0);
        MailHelper helper = null;
        try {
            helper = new MailHelper(account.getAsString("host"), decrypt("userName"), decrypt("password"),
                    account.getAsString("domain"), account.getAsString("serviceUrl"));
            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mUsePassword = account.getAsInteger("use_password") == null || isSet("use_password");
            props.mAcceptAllCertificates = isSet("accept_all_certs");
            props.mAcceptAllCertificates2 = isSet("accept_all_certs2");
            props.mDisableAuthPlain = isSet("disable_auth_plain");
            props.mDisableAuthNtlm = isSet("disable_auth_ntlm");
            helper.open(context, serverType, isSet("use_tls"), props);
            lastActivity = SystemClock.elapsedRealtime();

            if (serverType == 3) {
                ewsDriver = helper.getEwsDriver();
                for (MimeMessage m : ewsDriver.getNewItems(context, getAccountId())) {
                    check(alerts, "Inbox", m);
                }
            } else {
                boolean push = serverType == 1 && getCheckInterval() == -1;
                for (String name : folderNames()) {
                    Folder folder = helper.getFolder(name);
                    folder.open(Folder.READ_ONLY);
                    scanFolder(alerts, folder);
                    if (push && idleFolder == null) {
                        idleFolder = folder;
                    } else {
                        folder.close(false);
                    }
                }
                releaseWakeLockQuietly();
                while (idleFolder != null && !stopRequested) {
                    lastActivity = SystemClock.elapsedRealtime();
                    ((IMAPFolder) idleFolder).idle(true);
                    if (!stopRequested) {
                        scanFolder(alerts, idleFolder);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "scan failed: " + getDescription() + ": " + e);
            result = stopRequested ? 0 : 1;
            if (!isSet("accept_all_certs") && !isSet("accept_all_certs2") && certificateRefused(e)) {
                // BaseActivity asks whether to trust the server's certificate
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("flag_trust", getAccountId())
                        .putString("flag_trust_description", getDescription()).apply();
            }
        } finally {
            alerts.closeCursor();
            try {
                if (helper != null) {
                    helper.close(false);
                }
            } catch (Exception e) {
                Logger.info(TAG, "close: " + e.getMessage());
            }
            finished = true;
            releaseWakeLockQuietly();
            listener.onScanResult(this, getAccountId(), result);
            listener.onScanFinished();
        }
    }

    private void scanFolder(AlertManager alerts, Folder folder) throws Exception {
        int end = folder.getMessageCount();
        if (end <= 0) {
            return;
        }
        boolean ignoreRead = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignore_read_emails", true);
        for (Message m : folder.getMessages(Math.max(1, end - 31), end)) {
            if (stopRequested) {
                return;
            }
            // a message expunged by a delete, archive or high priority command is skipped
            if (!m.isExpunged() && (!ignoreRead || !m.isSet(Flags.Flag.SEEN))) {
                check(alerts, folder.getFullName(), m);
            }
        }
    }

    /** The connection failed because the server's certificate was refused. */
    private static boolean certificateRefused(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }

    private void check(AlertManager alerts, String folderName, Message m) throws Exception {
        Address[] froms = m.getFrom();
        InternetAddress from = froms != null && froms.length > 0 ? (InternetAddress) froms[0] : new InternetAddress();
        String subject = m.getSubject() == null ? "" : m.getSubject();
        String msgId = m instanceof MimeMessage ? ((MimeMessage) m).getMessageID() : null;
        String key = getIgnoreKey(context, folderName, msgId, from.getAddress(), subject);
        if (isIgnored(key)) {
            return;
        }
        addIgnoredMessage(context, new ContentValues(), key, Integer.toString(getAccountId()), msgId);
        lastActivity = SystemClock.elapsedRealtime();
        String account = getDescription() + " " + this.account.getAsString("emailAddress");
        MessageMatch match = new MessageMatch(context, 0, getAccountId(), account,
                this.account.getAsString("spamFolderName"), msgId,
                TextUtils.isEmpty(from.getPersonal()) ? from.getAddress() : from.getPersonal(), from.getAddress(),
                subject, textOf(m), m, ewsDriver);
        alerts.scanAlerts(match);
    }

    private static String textOf(Part part) throws Exception {
        if (part instanceof IMAPMessage) {
            // reading the text leaves the mail unread on the server
            ((IMAPMessage) part).setPeek(true);
        }
        if (part.isMimeType("text/plain")) {
            return String.valueOf(part.getContent());
        }
        if (part.isMimeType("text/html")) {
            return Jsoup.parse(String.valueOf(part.getContent())).text();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String text = textOf(mp.getBodyPart(i));
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * The MatchCallback over one message: a mail (type 0, with its javax.mail message) or an SMS
     * (type 1, message null). The type is what AlertManager passes on as the message type.
     */
    public static class MessageMatch implements AlertManager.MatchCallback {
        private final Context context;
        private final int type;
        private final int accountId;
        private final String account;
        private final String mailbox;
        private final String uid;
        private final String senderAddress;
        private final AlertSettings alertSettings;
        private String senderName;
        private String subject;
        private String body;
        private String preview;
        private String replyTo;
        private Message message;

        public MessageMatch(Context context, int type, int accountId, String account, String mailbox, String uid,
                            String senderName, String senderAddress, String subject, String body, Message message,
                            AlertSettings alertSettings) {
            this.context = context;
            this.type = type;
            this.accountId = accountId;
            this.account = account;
            this.mailbox = mailbox;
            this.uid = uid;
            this.senderName = senderName;
            this.senderAddress = senderAddress;
            this.subject = subject;
            this.body = body;
            this.preview = body.length() > 200 ? body.substring(0, 200) : body;
            this.message = message;
            this.alertSettings = alertSettings;
        }

        private static boolean has(String text, String part) {
            return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
        }

        private boolean recipientsHave(Message.RecipientType type, String text) {
            try {
                Address[] addresses = message == null ? null : message.getRecipients(type);
                for (int i = 0; addresses != null && i < addresses.length; i++) {
                    if (has(addresses[i].toString(), text)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.info(TAG, "recipients: " + e.getMessage());
            }
            return false;
        }

        private boolean flag(Flags.Flag flag) {
            try {
                return message != null && message.isSet(flag);
            } catch (Exception e) {
                return false;
            }
        }

        @Override public String getSenderName() { return senderName; }
        @Override public void setSenderName(String name) { senderName = name; }
        @Override public String getPreview() { return preview; }
        @Override public void setPreview(String preview) { this.preview = preview; }
        @Override public String getSubject() { return subject; }
        @Override public void setSubject(String subject) { this.subject = subject; }
        @Override public String getBodyText() { return body; }
        @Override public String getAccessoryBody(boolean returnPreview) {
            return !TextUtils.isEmpty(body) ? body : returnPreview ? preview : null;
        }
        @Override public String getSenderAddress() { return senderAddress; }
        @Override public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
        @Override public int getMessageFlags() { return type; }
        @Override public String getUid() { return uid; }
        @Override public int getAccountId() { return accountId; }
        @Override public Message getMessage() { return message; }
        @Override public boolean isFlagged() { return flag(Flags.Flag.FLAGGED); }
        @Override public boolean isUnread() { return !flag(Flags.Flag.SEEN); }
        @Override public boolean isEncrypted() {
            try {
                return message != null && (message.isMimeType("multipart/encrypted") || message.isMimeType("application/pkcs7-mime"));
            } catch (Exception e) {
                return false;
            }
        }
        @Override public boolean isFromContact(String addressIn) { return ContactUtils.isContact(context, senderAddress); }
        /** The account's spam folder: the caller moves spam there. */
        @Override public String getMailbox() { return mailbox; }
        @Override public boolean matchesSender(String text) { return has(senderName, text) || has(senderAddress, text); }
        @Override public boolean matchesContent(String text) { return has(subject, text) || has(body, text); }
        @Override public boolean matchesRecipient(String address) {
            return recipientsHave(Message.RecipientType.TO, address) || recipientsHave(Message.RecipientType.CC, address)
                    || recipientsHave(Message.RecipientType.BCC, address);
        }
        @Override public boolean matchesTo(String text) { return recipientsHave(Message.RecipientType.TO, text); }
        @Override public boolean matchesCc(String text) { return recipientsHave(Message.RecipientType.CC, text); }
        @Override public boolean matchesAccount(String text) { return has(account, text); }
        @Override public String getFallbackSender() { return senderAddress; }
        @Override public AlertSettings getAlertSettings() { return alertSettings; }
        @Override public void setPriority(int priority) { }
        @Override public void clear() { message = null; }
        @Override public void setMessage(Message legacyMessage) { message = legacyMessage; }
    }
}
