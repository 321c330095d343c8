/*
 * Helpers behind mail alerts: they decide whether an alert vibrates, pops up or falls in a
 * do-not-disturb schedule, build intents for email, SMS and popup screens, and act on a stored
 * notification row by replying, flagging, moving, archiving or deleting its message. Most folder
 * actions read accountId, msgId, folder and type from ProviderUris.notificationUri, open a
 * MailHelper, scan a folder's newest messages for an equal Message-ID, and close folder and helper
 * in finally blocks. sendEmail picks an OAuth or password SMTP session; server type 3 goes through
 * getEwsDriver. Nested classes inflate settings rows, check an SDK ceiling and make storage
 * folders.
 */
package app.backup;

import app.drawable.StringResources;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import app.mail.exchange.AlertSettings;
import app.logging.Logger;
import app.provider.ProviderUris;
import lib.crypto.StringCrypto;
import app.navigation.Toaster;
import app.usage.AppIdentity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.NotificationBuilder;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;
import com.pelvofen.mailapplib.service.account.AccountThread;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;

public class MailActions {
    private static final String TAG = "";

    /**
     * Joins ANDROID_ID, Build.USER, Build.FINGERPRINT and Build.MODEL with no separators.
     * isDeviceSupported compares this string for exact equality with entries in
     * AppConstants.KNOWN_DEVICES, so changing the fields or their order stops every stored entry
     * from matching. A null ANDROID_ID becomes the text "null" through string concatenation.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceFingerprint(Context context) {
        String finger = "";
        finger = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        finger = finger + Build.USER + Build.FINGERPRINT + Build.MODEL;
        return finger;
    }

    /**
     * Decides whether an alert of the given type vibrates. Checks run in a fixed order: the
     * wearable test first, then a silent-mode override, then the alert type against the ringer
     * mode. Returns true either when the ringer is silent and vibrate_on_silent is set, or when
     * alertType is 1 and the ringer is in normal or vibrate mode.
     */
    public static boolean shouldVibrate(Context context, int alertType, boolean isWatch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean vibrateProfile = false;
        boolean vibrateOnSound = false;
        boolean vibrateOnSilent = false;

        // isWearConnected as shown returns true for every context, so a call with isWatch false
        // returns false here and only watch calls go on to the ringer checks.
        boolean watchConnected = isWearConnected(context);
        if (!isWatch && watchConnected) {
            Logger.debug(TAG, "Not vibrating: Android Wear is set");
            return false;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentRingerMode = audioManager.getRingerMode();
        // Normal and vibrate modes both count as vibrate-on-sound; silent mode only counts when
        // the vibrate_on_silent preference (default false) is set. Any other ringer value leaves
        // both flags false.
        switch (currentRingerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                vibrateOnSound = true;

                break;
            case AudioManager.RINGER_MODE_SILENT:
                if (prefs.getBoolean("vibrate_on_silent", false)) {
                    vibrateOnSilent = true;
                }

                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrateOnSound = true;

                break;
        }

        // The silent override wins regardless of alertType: a silent ringer plus the preference
        // returns true even for a type that would not vibrate under a normal ringer.
        if (vibrateOnSilent) {
            Logger.info(TAG, "Mandatory vibrate on silent");
            return true;
        }

        Log.d(TAG, "vibrate on sound: " + alertType + ", Vibrate: " + vibrateOnSound);
        // Example: ringer in vibrate mode with alertType 1 gives true; the same ringer with
        // alertType 2 falls through to false.
        vibrateProfile = (alertType == 1) && vibrateOnSound;

        if (vibrateProfile) {
            return true;
        }

        Logger.debug(TAG, "Alert set not to vibrate");

        return false;
    }

    /**
     * Returns five labels in slot order 1 to 5: a user-set accessory_actionN_name where present,
     * otherwise the matching canned_reply_nameN resource. getCannedReplyText matches incoming
     * commands against the same two sources, so index 0 here names the reply stored under
     * accessory_action1_data.
     */
    public static String[] getAccessoryActionNames(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] actionNames = new String[] {
            prefs.getString("accessory_action1_name",
                    context.getString(StringResources.canned_reply_name1)),
            prefs.getString("accessory_action2_name",
                    context.getString(StringResources.canned_reply_name2)),
            prefs.getString("accessory_action3_name",
                    context.getString(StringResources.canned_reply_name3)),
            prefs.getString("accessory_action4_name",
                    context.getString(StringResources.canned_reply_name4)),
            prefs.getString("accessory_action5_name",
                    context.getString(StringResources.canned_reply_name5))
        };

        return actionNames;
    }

    /**
     * Builds, without starting it, the intent that opens mail for an account and notification. The
     * package name picks the target: empty or "None" gives the in-app ClientActivity chooser,
     * "Email Viewer" gives EmailViewerActivity, and any other value gives that package's launch
     * intent, with fallbacks when the package has none. startEmailClient starts the result and
     * retries with the chooser if starting fails; the two sentinel names come from
     * getEmailClientList.
     */
    public static Intent createEmailAppIntent(Context context, int accountId, String emailPackageName,
            int notificationId, boolean isPairStartOnly) {
        if (TextUtils.isEmpty(emailPackageName) || emailPackageName.equals("None")) {
            Intent emailIntent = new Intent();

            if (TextUtils.isEmpty(emailPackageName)) {
                Logger.debug(TAG, "Email app: [package name empty]");

            } else {
                Logger.debug(TAG, "Email app: client package name set to none");
            }

            // The chooser gets account_id, notification_info_id and remember_secondary so it can
            // act on the alert; NEW_TASK is needed because callers may hold a service or receiver
            // context rather than an Activity.
            emailIntent.putExtra("account_id", accountId);
            emailIntent.putExtra("notification_info_id", notificationId);
            emailIntent.putExtra("remember_secondary", isPairStartOnly);
            emailIntent.setComponent(new ComponentName(context, ClientActivity.class));
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Logger.debug(TAG, "Email app: chooser");

            return emailIntent;

        } else if (emailPackageName.equals("Email Viewer")) {
            // For the viewer the remember_secondary extra is forced to false whatever
            // isPairStartOnly says, and no task flag is added here.
            Logger.debug(TAG, "Email app: [package name generic]");

            Intent emailIntent = new Intent(context, EmailViewerActivity.class);
            emailIntent.putExtra("account_id", accountId);
            emailIntent.putExtra("notification_info_id", notificationId);
            emailIntent.putExtra("remember_secondary", false);

            return emailIntent;

        } else if (emailPackageName.equals("Email Viewer")) {
            Logger.debug(TAG, "Email app: The App Email Viewer");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Logger.debug(TAG, "Email app: generic chooser");

            return emailIntent;

        } else {
            // For a real package only its launcher intent is returned; unlike the two in-app
            // branches it carries no account or notification extras.
            Intent emailIntent = context.getPackageManager().getLaunchIntentForPackage(
                emailPackageName);

            if (emailIntent != null) {
                Logger.info(TAG, "Email app launch intent found: package = " + emailPackageName);

            } else {
                Logger.warn(TAG,
                    "Defective Device: no intent registered for package: " + emailPackageName);
                // When the package registers no launcher activity, getBrokenDeviceIntent tries an
                // explicit component chosen from the name; if that yields null, a bare ACTION_SEND
                // plain/text intent is the last resort, so this branch never returns null.
                emailIntent = getBrokenDeviceIntent(emailPackageName);

                if (emailIntent != null) {
                    Logger.warn(TAG, "Found in defective device DB: " + emailPackageName);

                } else {
                    Logger.warn(TAG,
                        "No entry in defective device DB, contact support to add: " +
                        emailPackageName);
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                }
            }

            return emailIntent;
        }
    }

    /**
     * Returns false while ClientActivity or ReplyActivity has its static isActive flag set.
     * sendNotificationIntent and sendStoredReply then broadcast ACTION_SHOW_POPUP instead of
     * starting PopupActivity, so a new PopupActivity is not started over those screens.
     */
    private static boolean shouldPopup() {
        if (ClientActivity.isActive) {
            Logger.info(TAG, "shouldPopup: Not popping up client chooser activity active");
            return false;
        }
        if (ReplyActivity.isActive) {
            Logger.info(TAG, "shouldPopup: Not popping up reply activity active");
            return false;
        }

        return true;
    }

    /**
     * Gates the popup in a fixed order: the caller's bypass, the app-op check, the system
     * notification switch, the per-app popup blocker list, then the show_popup_nofications
     * preference. Each failing gate returns false at once. In lite builds the preference stays off
     * until two hours have passed since the time stored in show_popup_nofications_time, after
     * which the preference is written true and later calls skip the timing branch.
     */
    public static boolean shouldShowPopup(Context context, boolean bypass, boolean bypassOn) {
        // A bypass call returns bypassOn directly and skips every system and preference check
        // below.
        if (bypass) {
            return bypassOn;
        }

        if (!canPostNotifications(context)) {
            Logger.debug(TAG, "** Warning **: Cannot show popup, disabled in the app [Settings -> Sound & Notifications -> App Notifications -> The app -> Disabled ON");
            return false;
        }

        NotificationManagerCompat notifyMrg = NotificationManagerCompat.from(context);

        // areNotificationsEnabled reads the per-app notification switch in system settings, a
        // separate check from the app-op lookup above; either being off fails the gate.
        if ((notifyMrg != null) && !notifyMrg.areNotificationsEnabled()) {
            Logger.warn(TAG, "Cannot show POPUP -> Notifications are DISABLED in the Android DEVICE SETTINGS");
            return false;
        }

        if (isPopupBlocked(context)) {
            Logger.info(TAG, "** Warning **: Cannot show popup, user has blocked popups for the current foreground app");
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showAlways = prefs.getBoolean("show_popup_nofications", false);

        // lite version: popups only once the two hour window has passed
        if (!showAlways && AppConstants.IS_LITE) {
            // The stored time is an elapsedRealtime value, which counts from boot; 0 is read when
            // nothing was stored.
            long dis = prefs.getLong("show_popup_nofications_time", 0);

            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime restarts at boot, so a stored time larger than now means the device
            // rebooted since it was written; the timestamp is reset and popups are enabled
            // permanently.
            if (dis > now) {
                Logger.debug(TAG, "Show popup: device rebooted");
                prefs.edit().putLong("show_popup_nofications_time", 0).apply();
                prefs.edit().putBoolean("show_popup_nofications", true).apply();

            } else if ((now - dis) > 7200000L) {
                // 7,200,000 ms is two hours. Example: stored 1,000,000 and now 9,000,000 gives a
                // gap of 8,000,000, past the window, so popups are turned on for good; with now
                // 5,000,000 the gap is 4,000,000 and the else branch returns false.
                Logger.debug(TAG, "Show popup: lite version window expired");
                prefs.edit().putBoolean("show_popup_nofications", true).apply();

            } else {
                Logger.debug(TAG, "Show popup: not showing lite version within window");
                return false;
            }

            // Reaching here means one of the two enabling branches ran, so this call reports true
            // along with the preference just written.
            showAlways = true;
        }

        return showAlways;
    }

    /**
     * Reads the post-notification app-op for this package through reflection, because
     * AppOpsManager.checkOpNoThrow and OP_POST_NOTIFICATION are hidden from the public SDK.
     * Returns true only when the op mode is MODE_ALLOWED; if the class, method or field is
     * missing, or invoking throws, the failure is logged and the method falls through to true, so
     * the gate in shouldShowPopup then passes.
     */
    public static boolean canPostNotifications(Context context) {

        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is a static field, so Field.get ignores its argument; the
            // Integer.class passed here has no effect on the value read.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(appOpsMgr, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } catch (Throwable e) {
            Log.e(TAG, "Throwable: " + e.getMessage());
        }

        return true;
    }

    /**
     * Returns true when popup_blocker_list is non-empty and contains the package AppIdentity
     * reports as in the foreground. A missing or empty set returns false without asking for the
     * foreground app, and any exception from the lookup is printed and also yields false.
     */
    private static boolean isPopupBlocked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> blockers = prefs.getStringSet("popup_blocker_list", null);

        if (blockers != null && blockers.size() > 0) {
            try {
                AppIdentity identity = new AppIdentity();
                String appName = identity.getForegroundPackage(context);
                if (blockers.contains(appName)) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Maps a package name with no launcher activity to an explicit ACTION_MAIN component, choosing
     * it by substring tests on the name lower-cased in the default locale; the tests run in order
     * and the first match wins. A null name returns null, and the final else returns null so
     * createEmailAppIntent can fall back to a plain ACTION_SEND.
     */
    private static Intent getBrokenDeviceIntent(String packageName) {
        Logger.debug(TAG, "finding launch intent on broken device: " + packageName);

        if (packageName == null) {
            return null;
        }

        Intent intent = new Intent();

        if (packageName.toLowerCase(Locale.getDefault()).contains("")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.yahoo.mobile.client.android.mail",
                 "com.yahoo.mobile.client.android.mail.activity.MainActivity"));

        } else if (packageName.toLowerCase(Locale.getDefault()).contains("google")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail"));

        } else if (packageName.toLowerCase(Locale.getDefault()).contains("")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("", "com.fsck.k9.activity.Accounts"));

        } else if (packageName.toLowerCase(Locale.getDefault()).contains("moto")) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setComponent(
                new ComponentName("com.motorola.motoemail", "com.motorola.motoemail.Mailbox"));

            return intent;

        } else {
            intent = null;
        }

        return intent;
    }

    /**
     * Checks whether an address belongs to any visible contact, or with starredOnly to a starred
     * visible contact. The contact query feeds findMatchingContact, which compares the address
     * against each contact's email rows. A match at any position returns true; no match, an
     * address that InternetAddress rejects, or any other exception returns false. The contact
     * cursor is closed in every case.
     */
    public static boolean isContactKnown(Context context, String address, boolean starredOnly) {
        Cursor queryCursor = null;

        try {
            if (!starredOnly) {
                queryCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                        "in_visible_group=?", new String[] { "1" }, null);
            } else {
                queryCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                        "starred=? AND in_visible_group=?", new String[] { "1", "1" }, null);
            }

            // InternetAddress throws AddressException for text it cannot parse; the outer catch
            // turns that into false.
            InternetAddress t = new InternetAddress(address);
            InternetAddress[] tArray = {t};
            int contactPosition = findMatchingContact(context, tArray, queryCursor);
            if (contactPosition < 0) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (queryCursor != null) {
                queryCursor.close();
            }
        }

        return true;
    }

    /**
     * Sends a text message without sent or delivery callbacks, so the caller learns nothing about
     * success. An empty or null message sends nothing.
     */
    public static void sendSms(Context context, String phoneNumber, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        SmsManager smsManager = SmsManager.getDefault();

        // The 160 test counts bytes of getBytes in the platform default charset, not SMS
        // characters, so a short message whose characters take several bytes each can still take
        // the multipart path.
        if ((message.getBytes()).length > 160) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int limitPartsSms = prefs.getInt("ets_max_message_parts", 6);

            // Parts beyond ets_max_message_parts (default 6) are dropped. Example: a text divided
            // into 8 parts with the default limit clears subList(6, 8), so the first 6 parts go
            // out and the rest of the text is never sent.
            ArrayList<String> parts = smsManager.divideMessage(message);

            if (parts.size() > limitPartsSms) {
                int len = parts.size();
                parts.subList(limitPartsSms, len).clear();
            }

            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);

        } else {
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
        }
    }

    /**
     * Sends to a single recipient with no CC by wrapping the address in one-element lists for
     * sendEmail. serverType selects SMTP presets and the OAuth path there; MessagingException from
     * connecting or sending reaches the caller.
     */
    public static void sendMail(Context context, int serverType, String host, String port,
            boolean useTls, String username, String password, String from, String to, String subject, String text)
            throws MessagingException {
        List<String> toList = new ArrayList<String>();
        toList.add(to);
        List<String> ccList = new ArrayList<String>();

        sendEmail(context, serverType, host, port, useTls, username, password, from, toList,
                ccList, subject, text);
    }

    /**
     * Replaces a message with a copy carrying one extra header. It looks for a Message-ID equal to
     * serverId among the newest messages of the folder, appends a copy with the header added,
     * records the copy in the ignore table, then flags the original deleted and expunges. Returns
     * true once the copy is appended, even if later steps fail; false when the helper, folder or
     * message is not found or an exception stops it before the append. Folder and helper are
     * closed in finally.
     */
    public static boolean appendMessageWithHeader(Context context, String accountId, String folder,
            String serverId, String headerName, String headerValue) {
        MailHelper mailHelper = null;
        Folder f = null;
        boolean found = false;

        try {
            mailHelper = openMailHelper(context, accountId);
            if (mailHelper == null) {
                return false;
            }

            f = mailHelper.getFolder(folder);
            if (f == null) {
                return false;
            }

            // Mode 2 is Folder.READ_WRITE in JavaMail, needed because the method appends, flags
            // and expunges.
            f.open(2);

            final int end = f.getMessageCount();
            // Message numbers start at 1 and the range is inclusive, so at most 33 messages are
            // fetched. Example: a folder with 100 messages reads 68 to 100; a folder with 20 reads
            // 1 to 20. A message older than the window is never found.
            final int start = (end > 32) ? (end - 32) : 1;
            final Message[] messages = f.getMessages(start, end);

            // The scan runs from the newest message backwards and stops at the first equal
            // Message-ID; messages that are not MimeMessage or have no Message-ID are skipped.
            for (int i = (messages.length - 1); i >= 0; i--) {
                final Message m = messages[i];

                if (!(m instanceof MimeMessage)) {
                    continue;
                }

                final String id = ((MimeMessage) m).getMessageID();

                if (TextUtils.isEmpty(id)) {
                    continue;
                }

                if (id.equals(serverId)) {
                    // Found it
                    MimeMessage newMsg = new MimeMessage((MimeMessage) m);
                    newMsg.addHeader(headerName, headerValue);
                    // saveChanges makes JavaMail rewrite the copy's headers, including a newly
                    // generated Message-ID, so the id logged below differs from serverId.
                    newMsg.saveChanges();

                    // The copy is appended before the original is flagged deleted; if the append
                    // throws, control jumps to the catch and the original stays in place.
                    f.appendMessages(new Message[] { newMsg });

                    found = true;

                    // Records the new copy's folder, Message-ID, sender and subject through
                    // AccountThread.addIgnoredMessage; a failure there is logged inside
                    // moveEwsMessage2 and does not stop the delete.
                    moveEwsMessage2(context, accountId, f.getName(), newMsg);

                    Log.d(TAG, "new message ID: " + newMsg.getMessageID());

                    // expunge removes every message in the folder that carries the DELETED flag,
                    // not only this one.
                    m.setFlag(Flags.Flag.DELETED, true);
                    f.expunge();

                    break;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(false);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return found;
    }

    /**
     * Sets the given flags on the matching message in place; nothing is copied to another folder.
     * The search uses the same newest-33 window and Message-ID test as appendMessageWithHeader.
     * Returns true when the flags were set, false when the helper is missing, no message matches
     * or an exception occurs.
     */
    public static boolean copyMessageToFolder(Context context, String accountId, String folder,
            String serverId, Flags flags) {
        MailHelper mailHelper = null;
        Folder f = null;
        boolean found = false;

        try {
            mailHelper = openMailHelper(context, accountId);
            if (mailHelper == null) {
                return false;
            }

            f = mailHelper.getFolder(folder);

            f.open(2);

            final int end = f.getMessageCount();
            final int start = (end > 32) ? (end - 32) : 1;
            final Message[] messages = f.getMessages(start, end);

            for (int i = (messages.length - 1); i >= 0; i--) {
                final Message m = messages[i];

                if (!(m instanceof MimeMessage)) {
                    continue;
                }

                final String id = ((MimeMessage) m).getMessageID();

                if (TextUtils.isEmpty(id)) {
                    continue;
                }

                // Flags are set to true on this single message, then the folder is closed without
                // expunging; the finally block closes it again and any exception from that second
                // close is only printed.
                if (id.equals(serverId)) {
                    // Found it
                    f.setFlags(new Message[] { m }, flags, true);
                    f.close(false);
                    found = true;
                    break;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close(false);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(false);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return found;
    }

    /**
     * Moves a message by appending a copy to destFolder, then removes it through the trash or by
     * expunging. Returns false when the helper or either folder is missing or the message is not
     * found; returns true once the copy is appended, whatever happens in the removal step.
     */
    public static boolean moveMessage(Context context, String accountId, String sourceFolder,
            String destFolder, String serverId) {
        MailHelper mailHelper = null;
        // result starts true only for the paths before the scan; every early return yields false
        // explicitly, and it is reset to false below so that not finding the message gives false.
        boolean result = true;
        Folder sourceFolder2 = null;
        Folder destFolder2 = null;
        Folder trashFolder = null;

        try {
            mailHelper = openMailHelper(context, accountId);

            if (mailHelper == null) {
                return false;
            }

            sourceFolder2 = mailHelper.getFolder(sourceFolder);

            if (sourceFolder2 == null) {
                return false;
            }

            sourceFolder2.open(2);
            destFolder2 = mailHelper.getFolder(destFolder);

            if (destFolder2 == null) {
                return false;
            }

            // Both folders are opened read-write before the scan, since the source may be expunged
            // and the destination receives an append.
            destFolder2.open(2);

            final int end = sourceFolder2.getMessageCount();
            final int start = (end > 32) ? (end - 32) : 1;
            final Message[] messages = sourceFolder2.getMessages(start, end);

            result = false;

            for (int i = (messages.length - 1); i >= 0; i--) {
                final Message m = messages[i];

                if (!(m instanceof MimeMessage)) {
                    continue;
                }

                final String id = ((MimeMessage) m).getMessageID();

                if (TextUtils.isEmpty(id)) {
                    continue;
                }

                if (id.equals(serverId)) {
                    // Found it
                    MimeMessage destMsg = new MimeMessage((MimeMessage) m);
                    // The copy is saved so its headers are final before the append; with
                    // move_mark_read (default true) the copy carries the SEEN flag, so the moved
                    // message arrives already read.
                    destMsg.saveChanges();

                    Flags flags = new Flags();

                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("move_mark_read", true)) {
                        flags.add(Flags.Flag.SEEN);
                        destMsg.setFlags(flags, true);
                    }

                    destFolder2.appendMessages(new Message[] { destMsg });

                    result = true;

                    // move to trash
                    try {
                        // The trash folder is found by listing every folder under the store root
                        // and taking the first with the special-use Trash attribute; a failure
                        // here is logged and leaves trashFolder null, which sends the removal to
                        // the expunge branch.
                        Store store = mailHelper.getStore();
                        Folder rootFolder = store.getDefaultFolder();
                        Folder[] allFolders = rootFolder.list("*");
                        trashFolder = findTrashFolder(allFolders);
                    } catch (Exception e) {
                        Logger.error(TAG, "Opening folder list in move: " + e.getMessage());
                    }

                    try {
                        // The trash route is taken only when isCompatibleAccount reports type 1
                        // and serverType 1 for the account and a trash folder was found. That
                        // route copies the source message into trash and then deletes the copy
                        // found in trash; the source message is not flagged in this branch. Any
                        // other account flags the source message deleted and expunges the source
                        // folder.
                        if (isCompatibleAccount(context, Integer.parseInt(accountId)) && (trashFolder != null)) {
                            trashFolder.open(2);
                            sourceFolder2.copyMessages(new Message[] { m }, trashFolder);

                            int trashCount = trashFolder.getMessageCount();
                            // Only the newest messages of the trash are searched. Example: 50
                            // messages in trash gives firstIndex 40, so 40 to 50 (eleven messages)
                            // are read; with 8 messages firstIndex is negative and the whole
                            // folder is read.
                            int firstIndex = trashCount - 10;

                            Message[] messages2 = null;

                            if (firstIndex > 0) {
                                messages2 = trashFolder.getMessages(firstIndex, trashCount);

                            } else {
                                messages2 = trashFolder.getMessages();
                            }

                            for (int index = (messages2.length - 1); index >= 0; index--) {
                                final Message m1 = messages2[index];
                                final String id1 = ((MimeMessage) m1).getMessageID();

                                if (TextUtils.isEmpty(id1)) {
                                    continue;
                                }

                                if (id1.equals(serverId)) {
                                    m1.setFlag(Flags.Flag.DELETED, true);
                                    trashFolder.expunge();
                                    break;
                                }
                            }
                            // close(true) also expunges the trash on close; the finally block
                            // later closes the same folder again, and an exception from that is
                            // caught there.
                            trashFolder.close(true);

                        } else {
                            m.setFlag(Flags.Flag.DELETED, true);
                            sourceFolder2.expunge();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (sourceFolder2 != null) {
                    sourceFolder2.close(false);
                }

                if (destFolder2 != null) {
                    destFolder2.close(false);
                }

                if (trashFolder != null) {
                    trashFolder.close(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(false);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the first folder whose IMAP attributes include \Trash, the special-use marker for
     * the trash mailbox, or null. Every folder is cast to IMAPFolder, so a non-IMAP store raises
     * ClassCastException, which the callers' catch blocks absorb.
     */
    private static Folder findTrashFolder(Folder[] folders) throws MessagingException {
        if (folders == null) {
            return null;
        }

        for (Folder f : folders) {
            final IMAPFolder imapFolder = (IMAPFolder) f;
            for (final String attr : imapFolder.getAttributes()) {
                if ("\\Trash".equals(attr)) {
                    return imapFolder;
                }
            }
        }

        return null;
    }

    /**
     * Archives the message behind a notification row: reads accountId, msgId and folder from the
     * row, then the account's archiveFolderName, and hands them to moveMessage. Returns false when
     * the row or the account is gone; otherwise returns moveMessage's result. If a lookup throws
     * after the row check, the exception is printed and moveMessage still runs with whatever
     * values were read so far.
     */
    public static boolean archiveMessage(Context context, String notificationId) {
        String accountId = null;
        String archiveFolderName = "";
        String folder = "";
        String messageId = "";

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;
        Cursor a = null;

        try {

            c = cr.query(ProviderUris.notificationUri, null, "_id=?",
                    new String[] { notificationId }, null);

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();

            accountId = c.getString(c.getColumnIndex("accountId"));

            messageId = c.getString(c.getColumnIndex("msgId"));

            folder = c.getString(c.getColumnIndex("folder"));

            a = cr.query(ProviderUris.accountUri, null, "_id=?",
                    new String[] { accountId }, null);

            if (a == null || a.getCount() == 0) {
                Logger.warn(TAG, "Account no longer exists");
                return false;
            }

            a.moveToFirst();

            archiveFolderName = a.getString(a.getColumnIndex("archiveFolderName"));

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (c != null) {
                c.close();
            }

            if (a != null) {
                a.close();
            }
        }

        Flags flags = new Flags();
        flags.add(Flags.Flag.SEEN);

        return moveMessage(context, accountId, folder, archiveFolderName, messageId);
    }

    /**
     * Marks the notification's message read, choosing the backend by the row's changeKey: an empty
     * key goes to copyMessageToFolder, which sets SEEN in place in the source folder, and a
     * non-empty key goes to moveEwsMessage, which calls markItemRead on the EWS driver. Returns
     * false when the row is gone.
     */
    public static boolean moveMessageToFolder(Context context, String notificationId) {
        String accountId = null;
        String sourceFolder = "";
        String messageId = "";
        String changeKey = "";

        ContentResolver cr = context.getContentResolver();

        try (Cursor c = cr.query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();

            accountId = c.getString(c.getColumnIndex("accountId"));
            messageId = c.getString(c.getColumnIndex("msgId"));
            changeKey = c.getString(c.getColumnIndex("changeKey"));
            sourceFolder = c.getString(c.getColumnIndex("folder"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        Flags flags = new Flags();
        flags.add(Flags.Flag.SEEN);

        // messages with a change key live on an EWS server
        return TextUtils.isEmpty(changeKey)
                ? copyMessageToFolder(context, accountId, sourceFolder, messageId, flags)
                : moveEwsMessage(context, accountId, messageId, changeKey);
    }

    /**
     * Deletes a message on the server, building its own MailHelper from the account row with the
     * same columns openMailHelper reads. Server type 3 asks the EWS driver to delete the item by
     * messageId after checkAccount succeeds; other types search the folder's newest 33 messages
     * for an equal Message-ID, copy the match into the trash folder when one exists, then flag it
     * deleted and expunge. Returns true when either the trash copy or the expunge succeeded.
     */
    public static boolean deleteFromServer(Context context, String accountId, String folderName, String messageId) {
        boolean success = false;
        MailHelper mailHelper = null;
        Folder f = null;

        try (Cursor c = context.getContentResolver().query(ProviderUris.accountUri, null,
                "_id=?", new String[] {accountId}, null)) {

            if ((c == null) || (c.getCount() == 0)) {
                Log.e(TAG, "Account does not exist");
                return false;
            }

            c.moveToFirst();

            int serverType = c.getInt(c.getColumnIndex("serverType"));
            String host = c.getString(c.getColumnIndex("host"));
            // userName is decrypted unconditionally, while password is decrypted only when
            // non-empty, so an account with no stored password passes an empty or null password to
            // MailHelper.
            String accountName = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("userName")));
            String password = c.getString(c.getColumnIndex("password"));

            if (!TextUtils.isEmpty(password)) {
                password = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, password);
            }

            String domain = c.getString(c.getColumnIndex("domain"));
            String serviceUrl = c.getString(c.getColumnIndex("serviceUrl"));

            boolean useTls = (c.getInt(c.getColumnIndex("use_tls")) == 1);
            boolean acceptAllCerts = (c.getInt(c.getColumnIndex("accept_all_certs")) == 1);
            boolean acceptAllCerts2 = (c.getInt(c.getColumnIndex("accept_all_certs2")) == 1);
            boolean disableAuthPlain = (c.getInt(c.getColumnIndex("disable_auth_plain")) == 1);
            boolean disableAuthNtlm = (c.getInt(c.getColumnIndex("disable_auth_ntlm")) == 1);
            boolean usePassword = (c.getInt(c.getColumnIndex("use_password")) == 1);

            mailHelper = new MailHelper(host, accountName, password, domain, serviceUrl);

            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mUsePassword = usePassword;
            props.mAcceptAllCertificates = acceptAllCerts;
            props.mAcceptAllCertificates2 = acceptAllCerts2;
            props.mDisableAuthPlain = disableAuthPlain;
            props.mDisableAuthNtlm = disableAuthNtlm;

            mailHelper.open(context, serverType, useTls, props);

            if (serverType == 3) {

                AlertSettings driverEws = mailHelper.getEwsDriver();

                // checkAccount runs first; a failed check gives false without attempting
                // deleteItem.
                success = driverEws.checkAccount() ? driverEws.deleteItem(messageId) : false;

            } else {
                f = mailHelper.getFolder(folderName);
                f.open(2);

                final int end = f.getMessageCount();
                final int start = (end > 32) ? (end - 32) : 1;
                final Message[] messages = f.getMessages(start, end);

                for (int i = (messages.length - 1); i >= 0; i--) {
                    final Message m = messages[i];

                    if (!(m instanceof MimeMessage)) {
                        continue;
                    }

                    final String id = ((MimeMessage) m).getMessageID();
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }

                    if (!id.equals(messageId)) {
                        continue;
                    }

                    // Found it
                    Message[] toDelete = {m};
                    // The trash lookup happens only once a match is found, listing all folders
                    // under the store root; a missing trash folder skips the copy but the message
                    // is still flagged and expunged below.
                    Store store = mailHelper.getStore();
                    Folder rootFolder = store.getDefaultFolder();
                    Folder[] allFolders = rootFolder.list("*");
                    Folder trashFolder = findTrashFolder(allFolders);

                    if (trashFolder != null) {
                        trashFolder.open(2);
                        f.copyMessages(toDelete, trashFolder);
                        trashFolder.close(false);
                        success = true;
                    }

                    // This inner try keeps an expunge failure from reaching the outer catch, so
                    // success set by a completed trash copy survives. close(true) expunges on
                    // close as well.
                    try {
                        final Flags flags = new Flags(Flags.Flag.DELETED);

                        f.setFlags(toDelete, flags, true);
                        f.expunge();
                        f.close(true);
                        success = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The loop stops only when something succeeded; after a failure it continues
                    // with older messages in the window.
                    if (success) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // isOpen avoids a second close after the successful path already closed the folder.
            if (f != null && f.isOpen()) {
                try {
                    f.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Marks an EWS item read using its item id and change key. The helper is first opened by
     * openMailHelper with the account's stored settings, then opened again here as server type 3
     * with TLS off and default properties before the driver is fetched. Returns false when the
     * account is missing, checkAccount fails or anything throws; the helper is closed in finally.
     */
    private static boolean moveEwsMessage(Context context, String accountId, String itemId, String changeKey) {

        MailHelper mailHelper = null;

        try {
            mailHelper = openMailHelper(context, accountId);

            if (mailHelper == null) {
                return false;
            }

            mailHelper.open(context, 3, false, new MailHelper.MailHelperProperties());

            AlertSettings driverEws = mailHelper.getEwsDriver();

            if (driverEws.checkAccount()) {
                return driverEws.markItemRead(itemId, changeKey);

            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            if (mailHelper != null) {
                try {
                    mailHelper.close(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A device passes when its fingerprint from getDeviceFingerprint appears exactly in
     * AppConstants.KNOWN_DEVICES; otherwise only builds where IS_PAID is true and IS_LITE is false
     * pass.
     */
    public static boolean isDeviceSupported(Context context) {
        String device = getDeviceFingerprint(context);

        if (Arrays.asList(AppConstants.KNOWN_DEVICES).contains(device)) {
            return true;
        }

        return !AppConstants.IS_LITE && AppConstants.IS_PAID;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false; GET_ACTIVITIES only widens what is fetched and does not change the answer.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Same as getEmailClientList with the "None" and "Email Viewer" entries included and this
     * app's own package kept out of the scanned list.
     */
    public static List<ResolveInfo> getEmailClients(Context context) {
        return getEmailClientList(context, true);
    }

    /**
     * Builds the list a mail-client picker shows, de-duplicated by package through a Hashtable
     * used as a set. First come activities that accept the message/rfc822 type, then every other
     * launchable app not yet listed. With noneAndGeneric, this app's package is pre-seeded so it
     * never appears under its real name, and two sentinel entries go to the front: index 0 has
     * package name "None" and index 1 "Email Viewer", the names createEmailAppIntent and
     * getAppLabel test for.
     */
    public static List<ResolveInfo> getEmailClientList(Context context,
            boolean noneAndGeneric) {

        List<ResolveInfo> appList = new ArrayList<ResolveInfo>();

        Intent i = new Intent();
        i.setType("message/rfc822");

        Hashtable<String, Integer> set = new Hashtable<String, Integer>();

        if (noneAndGeneric) {
            set.put(AppConstants.PACKAGE_NAME, new Integer(1));
        }

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(i, 0);

        if (list != null) {
            for (ResolveInfo info : list) {

                // The first activity seen for a package wins; later activities of the same package
                // are skipped.
                if (!set.containsKey(info.activityInfo.packageName)) {
                    set.put(info.activityInfo.packageName, new Integer(1));
                    appList.add(info);
                }
            }
        }

        // look for the launchable apps not found above
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        // The second pass adds launcher activities of packages not found above, so the list also
        // holds apps that declare no mail filter at all.
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        ResolveInfo ownAppInfo = null;
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

        if (apps != null) {

            for (ResolveInfo info : apps) {
                if (!set.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    set.put(info.activityInfo.packageName, new Integer(1));
                    appList.add(info);
                } else {
                    // A launcher entry whose package is already listed is kept aside only when its
                    // package name contains this app's package name; it becomes the "Email Viewer"
                    // entry below.
                    if (!info.activityInfo.packageName.contains(AppConstants.PACKAGE_NAME)) {
                        continue;
                    }
                    ownAppInfo = info;
                }
            }
        }

        // If no launcher entry for this app was seen, an empty ResolveInfo with a fresh
        // ActivityInfo is created to carry the name. Both sentinels are inserted at index 0,
        // "Email Viewer" first and "None" second, which leaves "None" at the top.
        if (noneAndGeneric) {
            if (ownAppInfo == null) {
                ownAppInfo = new ResolveInfo();
                ownAppInfo.activityInfo = new ActivityInfo();
            }
            ownAppInfo.activityInfo.packageName = "Email Viewer";
            appList.add(0, ownAppInfo);

            ResolveInfo noneResolveInfo = new ResolveInfo();
            noneResolveInfo.activityInfo = new ActivityInfo();
            noneResolveInfo.activityInfo.packageName = "None";
            appList.add(0, noneResolveInfo);

        }

        return appList;
    }

    /**
     * Shows a one-button dialog and returns it so the caller can dismiss it; the OK listener is
     * empty because AlertDialog buttons dismiss the dialog themselves after the listener runs.
     */
    public static AlertDialog showInfoDialog(Activity activity, String title, String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                });

        alertDialog.show();
        return alertDialog;
    }

    /**
     * Plays a vibration pattern parsed from comma-separated millisecond values by
     * ProviderUris.RowReader.parseIds. repeatIndex follows Vibrator.vibrate: -1 plays once,
     * otherwise the pattern loops from that index until cancelled. Any exception while parsing or
     * vibrating falls back to a single 300 ms pulse.
     */
    public static void vibratePattern(Context context, String commaSeparatedPattern,
            int repeatIndex) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        try {
            long[] ids = ProviderUris.RowReader.parseIds(commaSeparatedPattern);
            vibrator.vibrate(ids, repeatIndex);

        } catch (Exception e) {
            e.printStackTrace();
            vibrator.vibrate(300);
        }
    }

    public static void vibrateLong(Context context, long[] pattern, int repeatIndex) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeatIndex);
    }

    public static void cancelVibration(Context context) {

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        try {
            vibrator.cancel();

        } catch (Exception e) {
            e.printStackTrace();

            vibrator.vibrate(300);
        }
    }

    /**
     * Asks MailAppServiceStarter to run a sync. The explicit component delivers the broadcast only
     * to that receiver in this app; the broadcast methods below differ only in the action they
     * send.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_SYNC);
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        context.sendBroadcast(intent);
    }

    /**
     * A ComponentName built from the package name and class name names the same receiver as the
     * context form used in startSync.
     */
    public static void startRemoteService(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_START_REMOTE);
        intent.setComponent(new ComponentName(context.getPackageName(),
                MailAppServiceStarter.class.getName()));
        context.sendBroadcast(intent);
    }

    public static void sendStopBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_STOP);
        intent.setComponent(new ComponentName(context.getPackageName(),
                MailAppServiceStarter.class.getName()));
        context.sendBroadcast(intent);
    }

    public static void startServiceAction(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_SERVICE);
        intent.setComponent(new ComponentName(context.getPackageName(),
                MailAppServiceStarter.class.getName()));
        context.sendBroadcast(intent);
    }

    public static void restartMailService(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_RESTART_SERVICE);
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        context.sendBroadcast(intent);
    }

    public static void startMailService(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppConstants.ACTION_START_SERVICE);
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        context.sendBroadcast(intent);
    }

    /**
     * Returns true for every context; shouldVibrate relies on this answer and so suppresses
     * vibration for every non-watch call.
     */
    public static boolean isWearConnected(Context context) {
        return true;
    }

    /**
     * Returns a code for the first companion package found installed, checking package names in a
     * fixed order; -1 when none is installed. Each check is a separate isPackageInstalled call, so
     * the order decides the result when several are installed.
     */
    public static int getWatchType(Context context) {
        if (isPackageInstalled(context, "com.google.android.wearable.app")) {
            return 7;

        } else if (isPackageInstalled(context, "")) {
            return 0;

        } else if (isPackageInstalled(context, "com.sonyericsson.extras.smartwatch")) {
            return 1;

        } else if (isPackageInstalled(context, "com.sonymobile.smartconnect.smartwatch2")) {
            return 1;

        } else {
            if (isPackageInstalled(context, "com.sonymobile.smartconnect.smartwatch2")) {
                return 1;

            } else if (isPackageInstalled(context, "com.getpebble.android")) {
                return 2;

            } else if (isPackageInstalled(context, "org.metawatch.communityedition")) {
                return 5;

            } else if (isPackageInstalled(context, "org.metawatch.communityedition")) {
                return 5;

            } else {
                return -1;
            }
        }
    }

    /**
     * Runs the notification-row lookup on a new thread so the provider query and subject
     * decryption stay off the caller's thread, then hands sender, reply-to, subject and type to
     * sendNotificationIntent with an empty body, account id -1 and no client package. A missing
     * row does nothing; the cursor is closed in finally.
     */
    public static void replyWatchInBackground(final Context context, final int notificationId) {
        Runnable rt = new Runnable() {
            @Override
            public void run() {

                Cursor c = context.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                        new String[] { Integer.toString(notificationId) }, null);

                try {
                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            String sender = c.getString(c.getColumnIndex("senderName"));
                            String replyTo = c.getString(c.getColumnIndex("replyTo"));
                            String subject = c.getString(c.getColumnIndex("data4"));

                            try {
                                // The subject is stored encrypted in the data4 column; if
                                // decryption throws, the stored text is passed on unchanged.
                                subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, subject);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            int type = c.getInt(c.getColumnIndex("type"));

                            sendNotificationIntent(context, notificationId, sender, replyTo, subject, "", -1, null, type);
                        }
                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        };

        Thread thread = new Thread(rt);
        thread.start();
    }

    /**
     * Adapter from the int id used by handleNoticeAction to the string id replyToAccount queries
     * with.
     */
    private static void replyToNotificationWithId(Context context, int notificationId) {
        replyToAccount(context, Integer.toString(notificationId));
    }

    /**
     * Opens the app the user reads a notification's message in. For email rows (type 0) the
     * account's clientPackageName goes to openEmailClient; for other rows the sms_package_name
     * preference names an app to launch, else the default SMS app opens. Returns quietly when the
     * row is gone.
     */
    public static void replyToAccount(Context context, String notificationId) {

        int type = 0;
        ContentResolver cr = context.getContentResolver();
        // If reading the row throws, the values not yet read keep these defaults, so type 0 sends
        // control to the email branch.
        String accountId = "1";

        try (Cursor c = cr.query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return;
            }

            c.moveToFirst();

            type = c.getInt(c.getColumnIndex("type"));

            accountId = c.getString(c.getColumnIndex("accountId"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            Cursor a = cr.query(ProviderUris.accountUri, null,
                    "_id=?", new String[] { accountId }, null);

            try {
                if (a != null && a.getCount() != 0) {
                    a.moveToFirst();

                    String packageName = a.getString(a.getColumnIndex("clientPackageName"));

                    // Both ids must be numeric strings; Integer.parseInt throws
                    // NumberFormatException otherwise, and nothing in this method catches it.
                    MailActions.openEmailClient(context, Integer.parseInt(accountId),
                            packageName, Integer.parseInt(notificationId));

                } else {
                    Log.w(TAG, "Account does not exist");
                }

            } finally {
                if (a != null) {
                    a.close();
                }
            }

        } else {
            // A non-empty sms_package_name is launched through launchEmailApp, which resolves it
            // with createClientIntent like any mail client; any launch failure is logged and
            // swallowed.
            String sms = PreferenceManager.getDefaultSharedPreferences(context).getString("sms_package_name", "");

            try {
                if (!TextUtils.isEmpty(sms)) {
                    launchEmailApp(context, sms);

                } else {
                    launchSmsApp(context);
                }

            } catch (Exception e) {
                Logger.info(TAG, "cannot launch email client: " + sms);
            }
        }
    }

    /**
     * Posts a plain system notification through NotificationBuilder; the builder takes icon,
     * priority and visibility from preferences and adds status commands and a delete intent before
     * show posts it.
     */
    public static void showNotification(Context context, int alertType, String ticker, String title, String text) {

        NotificationBuilder notificationBuilder = new NotificationBuilder(context, alertType, -1);
        notificationBuilder.setDefaults(0);
        notificationBuilder.setLocalOnly(false);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIconFromPreferences();
        notificationBuilder.addStatusCommands(context);
        notificationBuilder.setDeleteIntent();
        notificationBuilder.setPriorityFromPreferences();
        notificationBuilder.setVisibilityFromPreferences();
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentAction();

        // Every alert type except 64 has its defaults cleared and its sound set to null, so only
        // type 64 can keep whatever sound the builder set.
        if (alertType != 64) {
            notificationBuilder.setDefaults(0);
            notificationBuilder.setSound(null);
        }

        notificationBuilder.setLights();
        notificationBuilder.show(context);
    }

    /**
     * Starts this app's own launcher activity; NEW_TASK is required because the context may be a
     * service or receiver rather than an Activity.
     */
    private static void launchEmailClient(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(AppConstants.PACKAGE_NAME);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * ACTION_VIEW on a bare sms: URI opens the default messaging app. ActivityNotFoundException is
     * not caught here; replyToAccount's catch handles it.
     */
    private static void launchSmsApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Sends a reply to a text-message notification. The body may contain HTML, so Jsoup reduces it
     * to its plain text first. Returns true once sendSms has been called with non-empty text;
     * since sendSms registers no callbacks, true means the message was handed to SmsManager, not
     * that it arrived.
     */
    private static boolean replyBySms(Context context, String phoneNumber, String messageBody) {
        boolean result = false;

        try {
            if (!TextUtils.isEmpty(messageBody)) {
                messageBody = Jsoup.parse(messageBody).text();
                sendSms(context, phoneNumber, messageBody);
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Sony watch cannot reply to sms");
        }

        return result;
    }

    /**
     * Offers to open the store listing for this app. The market: URI needs a store app to resolve;
     * when none does, ActivityNotFoundException triggers the same listing over https in a browser.
     * Both buttons cancel the dialog after acting.
     */
    public static void showRateDialog(final Activity activity) {
        AlertDialog alertDialog;

        alertDialog = (new AlertDialog.Builder(activity)).create();

        alertDialog.setTitle(activity.getString(StringResources.title_rate_app));
        alertDialog.setMessage(activity.getString(StringResources.message_rate_app));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                activity.getString(StringResources.button_rate_app),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int which) {
                                            String appPackageName = activity.getPackageName();

                                            try {
                                                Intent intent = new Intent(
                                                        Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                                activity.startActivity(intent);

                                            } catch (ActivityNotFoundException anfe) {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }

                                            dialog.cancel();
                                        }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
        });

        alertDialog.show();
    }

    /**
     * Returns whether the stored data version is behind AppConstants.DATA_VERSION. A build whose
     * package name contains "hermes" always answers false. On a fresh install sherlock_version is
     * missing and reads 0, so any positive DATA_VERSION reports an upgrade as needed.
     */
    public static boolean isUpgradeNeeded(Context context) {
        boolean isHermes = AppConstants.PACKAGE_NAME.toLowerCase().contains("hermes");
        if (isHermes) {
            return false;
        }

        int versionLast = PreferenceManager.getDefaultSharedPreferences(context).getInt("sherlock_version", 0);
        boolean isNeeded = (versionLast < AppConstants.DATA_VERSION);

        return isNeeded;
    }

    /**
     * Shows a rationale dialog and, on OK, requests the single permission with the given request
     * code; the outcome comes back through the activity's onRequestPermissionsResult with that
     * code. Dismissing the dialog any other way requests nothing. The title is set from a string
     * resource id.
     */
    public static void showPermissionDialog(final Activity activity, final String permissionName, final String rationale, final int requestCode) {

        AlertDialog alertDialog;
        alertDialog = (new AlertDialog.Builder(activity)).create();

        alertDialog.setTitle(StringResources.information);
        alertDialog.setMessage(rationale);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[] { permissionName }, requestCode);
                    dialog.dismiss();
                }
        });

        alertDialog.show();
    }

    /**
     * Returns the position in contactCursor of the first contact owning an email row that
     * matchesSender accepts, or -1. Senders are tried in array order and each one scans all
     * contacts, running one Email-table query per contact, so cost grows with senders times
     * contacts. Each element is cast to InternetAddress. getContactPhotoUri moves the cursor to
     * the returned position afterwards.
     */
    private static int findMatchingContact(Context context, Address[] senders, Cursor contactCursor) {
        if (senders == null) {
            return -1;

        } else if (senders.length == 0) {
            return -1;

        } else {
            int senderCount = senders.length;
            for (int i = 0; i < senderCount; i++) {
                InternetAddress sender = (InternetAddress) senders[i];
                // moveToPosition(-1) rewinds to before the first row, so each sender's scan starts
                // from the top.
                contactCursor.moveToPosition(-1);

                while (contactCursor.moveToNext()) {
                    String contactId = contactCursor.getString(contactCursor.getColumnIndex(""));

                    try (Cursor addressCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?",
                            new String[]{contactId},
                            null)) {

                        while ((addressCursor != null) && addressCursor.moveToNext()) {

                            String data1 = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));

                            if (matchesSender(sender, data1)) {
                                int contactPosition = contactCursor.getPosition();
                                return contactPosition;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Compares a sender with one email value from the contacts table. If the value parses and
     * validates as an address, matchesRecipient compares names and addresses; if not,
     * matchesPersonalOrAddress does substring checks on the raw text. Empty contact text or a null
     * sender gives false.
     */
    private static boolean matchesSender(InternetAddress sender, String contact) {

        if (TextUtils.isEmpty(contact)) {
            return false;
        }

        if (sender == null) {
            return false;
        }

        InternetAddress address = parseEmailAddress(contact);

        if (address == null) {
            return matchesPersonalOrAddress(sender, contact);
        }

        boolean bMatches = false;
        bMatches = matchesRecipient(sender, address);

        return bMatches;
    }

    /**
     * Both sides are lower-cased and trimmed by normalizeText. A name match is tried first: the
     * sender's display name must contain the contact's display name, so a sender named "sales team
     * north" matches a contact named "sales team". Failing that, the bare addresses must be equal,
     * ignoring case. Missing names or addresses come back null and skip their test.
     */
    private static boolean matchesRecipient(InternetAddress sender, InternetAddress address) {

        boolean found = false;

        if (sender == null || address == null) {
            return found;
        }

        String senderName = normalizeText(sender.getPersonal());
        String senderAddress = normalizeText(sender.getAddress());

        String contactName = normalizeText(address.getPersonal());
        String contactAddress = normalizeText(address.getAddress());

        if ((senderName != null) && (contactName != null) && senderName.contains(contactName)) {
            Log.i(TAG, "name matches");
            found = true;

        } else if ((senderAddress != null) && (contactAddress != null) && senderAddress.equals(contactAddress)) {
            Log.i(TAG, "address matches");
            found = true;
        }

        return found;
    }

    /**
     * Returns null, not an empty string, for null or empty input; callers test for null before
     * comparing. Lower-casing uses the default locale.
     */
    private static String normalizeText(String contact) {
        String result = null;

        if (TextUtils.isEmpty(contact)) {
            return result;
        }

        result = contact.toLowerCase(Locale.getDefault()).trim();

        return result;
    }

    /**
     * Used for contact text that is not a valid address: true when the lower-cased, trimmed text
     * occurs inside the sender's display name or address. Example: contact text "billing" matches
     * a sender whose address begins with billing@.
     */
    private static boolean matchesPersonalOrAddress(InternetAddress sender, String contact) {

        if (TextUtils.isEmpty(contact)) {
            return false;
        } else if (sender == null) {
            return false;
        }

        String senderName = normalizeText(sender.getPersonal());
        String senderAddress = normalizeText(sender.getAddress());
        String contactAddress = contact.toLowerCase(Locale.getDefault()).trim();

        boolean bMatches = ((senderName != null) && senderName.contains(contactAddress)) || ((senderAddress != null) && senderAddress.contains(contactAddress));
        return bMatches;
    }

    /**
     * The InternetAddress constructor parses leniently; validate applies the stricter address
     * syntax check. Either failing gives null, which routes matchesSender to the substring
     * comparison.
     */
    private static InternetAddress parseEmailAddress(String s) {
        InternetAddress address = null;

        try {
            address = new InternetAddress(s);
            address.validate();

        } catch (AddressException e) {
            address = null;
        }

        return address;
    }

    /**
     * One-recipient form of composeEmail with no CC.
     */
    public static void composeEmailTo(Context context, String to, String subject, String text) {
        composeEmail(context, new String[]{to}, null, subject, text);
    }

    /**
     * Starts the user's mail composer with ACTION_SEND; the message/rfc822 type limits the chooser
     * to apps that handle email. Null arguments simply leave their extra out. NEW_TASK allows a
     * non-Activity context. If no app accepts the intent, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void composeEmail(Context context, String[] addresses, String[] ccs,
            String subject, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.setType("message/rfc822");

        if (addresses != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }

        if (ccs != null) {
            emailIntent.putExtra(Intent.EXTRA_CC, ccs);
        }

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        context.startActivity(emailIntent);
    }

    /**
     * Opens EmailViewerActivity for one notification row with account_id -1 and remember_secondary
     * false, plus display_home_as_up_enabled from the caller. NEW_TASK lets services and receivers
     * call it.
     */
    public static void openEmailViewer(Context context, int notificationInfoId, boolean setDisplayHomeAsUp) {
        Intent i = new Intent(context, EmailViewerActivity.class);

        i.putExtra("notification_info_id", notificationInfoId);
        i.putExtra("account_id", -1);
        i.putExtra("remember_secondary", false);
        i.putExtra("display_home_as_up_enabled", setDisplayHomeAsUp);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns true when do-not-disturb is enabled and the current time falls inside the stored
     * schedule, meaning alerts are held back. The days value defaults to 127, all seven bits of
     * isDayEnabled's mask, so every day counts. With every time preference at its default, start
     * and end are both 00:00 and the window is the single minute 00:00.
     */
    public static boolean isDoNotDisturbActive(SharedPreferences prefs) {
        boolean feedDisabled = false;
        boolean foundDay = false;

        if (!prefs.getBoolean("enable_do_not_disturb", false)) {
            Log.i(TAG, "Do not disturb: off, alerts okay");
        }

        else {
            int startHour = prefs.getInt("do_not_disturb_start_hour", 0);
            int startMin = prefs.getInt("do_not_disturb_start_min", 0);
            int endHour = prefs.getInt("do_not_disturb_end_hour", 0);
            int endMin = prefs.getInt("do_not_disturb_end_min", 0);

            int days = prefs.getInt("do_not_disturb_days", 127);

            foundDay = isWithinSchedule(startHour, startMin, endHour, endMin, days);

            if (foundDay) {
                feedDisabled = true;
                Logger.info(TAG, "Do not disturb: No alert processing");
            } else {
                Log.i(TAG, "Do not disturb: Alerts okay");
            }
        }

        return feedDisabled;
    }

    /**
     * Returns true when the current local day is enabled in dayRegistry and the current time of
     * day lies inside start to end, both ends included. Times are compared as seconds since
     * midnight at minute resolution. An end earlier than the start means the window crosses
     * midnight. The day bit is taken from the current calendar day, so after midnight in an
     * overnight window the new day's bit is the one checked.
     */
    public static boolean isWithinSchedule(int startHour, int startMin, int endHour, int endMin,
            int dayRegistry) {
        Calendar c = Calendar.getInstance();

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        if (!isDayEnabled(dayRegistry, dayOfWeek)) {
            Logger.debug(TAG, "[NO] Alert day does not match: Current Day: " + dayOfWeek);
            return false;
        }

        Logger.debug(TAG, "Schedule: Alert Start Hour: " + startHour + ", StartMin: "
                + startMin + " - End Hour: " + endHour + ", End Min: " + endMin);

        // Seconds since midnight: 22:30 becomes 22 × 3600 + 30 × 60 = 81,000.
        int startTimeSeconds = startHour * 3600;
        startTimeSeconds += (startMin * 60);

        int endTimeSeconds = endHour * 3600;
        endTimeSeconds += (endMin * 60);

        Time atNow = new Time();
        atNow.setToNow();

        Logger.debug(TAG, "Schedule: Device Hour Now: " + atNow.hour + ", Min Now: "
                + atNow.minute);

        int currTimeSeconds = (atNow.hour * 3600) + (atNow.minute * 60);
        int oneDayInSeconds = 3600 * 24;

        boolean feedAllowed = true;

        // Same-day window, inclusive: start 09:00 (32,400) and end 17:00 (61,200) gives true at
        // 12:00 (43,200) and false at 18:00 (64,800). Equal start and end covers one minute.
        if (startTimeSeconds <= endTimeSeconds) {
            Logger.debug(TAG, "Schedule: One Day Span [secs]: currTime: " + currTimeSeconds
                    + ", startTime: " + startTimeSeconds + ", endTime: " + endTimeSeconds);

            feedAllowed = currTimeSeconds >= startTimeSeconds && currTimeSeconds <= endTimeSeconds;

        } else {
            // Overnight example: start 22:00 (79,200) and end 07:00 (25,200) makes end 111,600. At
            // 23:30 (84,600) the time is already inside and feedAllowed stays true. At 06:00
            // (21,600) it is below start, shifts to 108,000 and is inside. At 12:00 (43,200) it
            // shifts to 129,600, past the end, so the result is false.
            endTimeSeconds += oneDayInSeconds;
            Logger.debug(TAG, "Schedule: Two Day Span [secs]: currTime: " + currTimeSeconds
                    + ", startTime: " + startTimeSeconds + ", endTime: " + endTimeSeconds);

            // the span crosses midnight: also try the current time shifted by one day
            if (currTimeSeconds < startTimeSeconds || currTimeSeconds > endTimeSeconds) {
                currTimeSeconds += (oneDayInSeconds);
                feedAllowed = currTimeSeconds >= startTimeSeconds && currTimeSeconds <= endTimeSeconds;
            }
        }

        if (feedAllowed) {
            Logger.debug(TAG, "[OK] Current day and time match");
        }

        return feedAllowed;
    }

    /**
     * Tests one bit of the weekly mask: Monday is bit 0 (1), Tuesday bit 1 (2) through Saturday
     * bit 5 (32), and Sunday bit 6 (64). Shift binds tighter than &, so each case reads days & (1
     * << n). Example: 31 enables Monday to Friday only; 127 enables all days.
     */
    private static boolean isDayEnabled(int days, int dayOfWeek) {
        boolean enabled = false;

        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            enabled = (days & 1 << 6) == 64;
            break;
        case Calendar.MONDAY:
            enabled = (days & 1) == 1;
            break;
        case Calendar.TUESDAY:
            enabled = (days & 1 << 1) == 2;
            break;
        case Calendar.WEDNESDAY:
            enabled = (days & 1 << 2) == 4;
            break;
        case Calendar.THURSDAY:
            enabled = (days & 1 << 3) == 8;
            break;
        case Calendar.FRIDAY:
            enabled = (days & 1 << 4) == 16;
            break;
        case Calendar.SATURDAY:
            enabled = (days & 1 << 5) == 32;
            break;
        }

        return enabled;
    }

    /**
     * Shows a stored reply model in the popup. The bundle has no notification id, reply address,
     * account or client package (-1 or null), type 0, and the parcelable under "model". When
     * shouldPopup allows it, PopupActivity starts in a new task; otherwise the same extras go out
     * as an ACTION_SHOW_POPUP broadcast.
     */
    public static void sendStoredReply(Context context, android.os.Parcelable reply, String senderName, String subject, String text) {

        Intent intentPopup = new Intent();
        Bundle bundle = createNotificationBundle(-1, senderName, null, subject, text, -1, null, 0);
        bundle.putParcelable("model", reply);
        intentPopup.putExtras(bundle);

        if (shouldPopup()) {
            intentPopup.setComponent(new ComponentName(context, PopupActivity.class));
            intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentPopup);

        } else {
            intentPopup.setAction(AppConstants.ACTION_SHOW_POPUP);
            context.sendBroadcast(intentPopup);
        }
    }

    /**
     * Same routing as sendStoredReply, but with the notification's own data. The extra CLEAR_TOP
     * and CLEAR_TASK flags make an existing popup task be cleared and started afresh, so the new
     * extras replace an older popup instead of stacking on it.
     */
    public static void sendNotificationIntent(Context context, int notificationId, String senderName, String replyTo, String subject, String body, int accountId, String packageName, int notificationType) {

        Intent intentPopup = new Intent();
        Bundle bundle = createNotificationBundle(notificationId, senderName, replyTo, subject, body, accountId, packageName, notificationType);
        intentPopup.putExtras(bundle);

        if (shouldPopup()) {
            intentPopup.setComponent(new ComponentName(context, PopupActivity.class));
            intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentPopup);

        } else {
            intentPopup.setAction(AppConstants.ACTION_SHOW_POPUP);
            context.sendBroadcast(intentPopup);
        }
    }

    /**
     * Extra keys shared by the popup paths; account_id and notification_info_id use the same names
     * createEmailAppIntent puts on its intents.
     */
    private static Bundle createNotificationBundle(int notificationId, String senderName, String replyTo, String subject, String body, int accountId, String packageName, int notificationType) {
        Bundle bundle = new Bundle();
        bundle.putString("sender", senderName);
        bundle.putString("reply_to", replyTo);
        bundle.putString("subject", subject);
        bundle.putString("body", body);
        bundle.putString("email_client_package", packageName);
        bundle.putInt("account_id", accountId);
        bundle.putInt("notification_info_id", notificationId);
        bundle.putInt("type", notificationType);
        return bundle;
    }

    public static void doNothing() {

    }

    /**
     * Sends a reply on behalf of an account and logs it to history. Server type 3 accounts reply
     * through the EWS driver with the body reduced to plain text and only the first recipient;
     * other types send HTML through sendEmail using the account's SMTP host, port and TLS flag,
     * with the decrypted emailAddress as sender. Returns false on any exception; cursor and helper
     * are closed in finally.
     */
    public static boolean sendReply(Context context, String alertName, String accountId, List<String> toList,
            List<String> ccList, String subject, String body, int notificationId) {
        Logger.debug(TAG, "Replying");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Cursor cursor = null;
        MailHelper mailHelper = null;

        try {
            cursor = context.getContentResolver().query(ProviderUris.accountUri, null, "_id=?",
                    new String[] { accountId }, null);

            // The cursor is not checked for rows: an unknown account id makes moveToFirst fail and
            // the following getInt throw, which the catch turns into false.
            int serverType = -1;
            if (cursor != null) {
                cursor.moveToFirst();
                serverType = cursor.getInt(cursor.getColumnIndex("serverType"));
            }

            if (serverType == 3) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                String userName = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                        cursor.getString(cursor.getColumnIndex("userName")));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!TextUtils.isEmpty(password)) {
                    password = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, password);
                }
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                String serviceUrl = cursor.getString(cursor.getColumnIndex("serviceUrl"));
                mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);

                mailHelper.open(context, 3, false, new MailHelper.MailHelperProperties());
                AlertSettings driverEws = mailHelper.getEwsDriver();
                String text = Jsoup.parse(body).text();

                if (driverEws.checkAccount()) {
                    // EWS replies go to toList's first entry only; ccList is not used on this
                    // path. History type 128 is logged only after checkAccount passes.
                    sendEwsReply(driverEws, toList.get(0), subject, text);
                    logHistory(context,
                            ProviderUris.ProfileManager.profileName(context,
                                    Integer.toString(prefs.getInt("active_profile_id", 1))),
                            alertName, toList.get(0), subject, 128, 0, notificationId);
                } else {
                    Logger.error(TAG, "EWS: checkAccount failed");
                }

            } else if (cursor != null) {
                // The account's type column is passed to sendEmail as its serverType, which
                // decides preset SMTP details and the OAuth route there.
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String smtpHost = cursor.getString(cursor.getColumnIndex("smtp_host"));
                String smtpPort = cursor.getString(cursor.getColumnIndex("smtp_port"));
                String userName = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY,
                        cursor.getString(cursor.getColumnIndex("userName")));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!TextUtils.isEmpty(password)) {
                    password = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, password);
                }

                String emailAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
                // A missing sender address throws so that the generic catch logs it and the method
                // returns false before any SMTP connection is made.
                if (TextUtils.isEmpty(emailAddress)) {
                    Logger.info(TAG, "Email reply will fail: No 'email address' specified on account edit screen");
                    throw new Exception("No email address");
                }

                String from = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, emailAddress);
                sendEmail(context, type, smtpHost, smtpPort,
                        cursor.getInt(cursor.getColumnIndex("use_tls")) == 1, userName, password, from,
                        toList, ccList, subject, body);
                // History is written only after sendEmail returns; a send failure throws past this
                // call, so failed replies are not logged.
                logHistory(context,
                        ProviderUris.ProfileManager.profileName(context,
                                Integer.toString(prefs.getInt("active_profile_id", 1))),
                        alertName, toList.get(0), subject, 128, 0, notificationId);
            }

            return true;

        } catch (SQLException e) {
            Logger.error(TAG, "SQLException: " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            Logger.error(TAG, "SecurityException: " + e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "IllegalArgumentException: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Logger.error(TAG, "Exception: " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (mailHelper != null) {
                try {
                    mailHelper.close(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Int-id form of openReplyApp.
     */
    public static boolean openReplyAppById(Context context, int notificationId) {
        return openReplyApp(context, Integer.toString(notificationId));
    }

    /**
     * Picks the intent that opens a chosen client: "generic" gives ACTION_SEND plain/text, another
     * real package gives its launch intent, which is null when the package has no launcher
     * activity, and an empty name or "None" in any case gives the in-app ClientActivity with type
     * 1. No task flag is added here.
     */
    private static Intent createClientIntent(Context context, String packageName) {
        Intent intent;

        if (!TextUtils.isEmpty(packageName) && !packageName.equalsIgnoreCase("None")) {
            if (packageName.equals("generic")) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
        } else {
            intent = new Intent();
            intent.putExtra("type", 1);
            intent.setComponent(new ComponentName(context, ClientActivity.class));
        }

        return intent;
    }

    /**
     * Opens a compose screen addressed to a notification's reply address: email rows (type 0) go
     * to Toaster.emailTo with the decrypted subject, other rows to Toaster.smsTo. Returns false
     * only when the row is gone; if reading the row throws, the defaults (type 0, empty reply
     * address and subject) are used. A missing SMS app surfaces as AndroidRuntimeException and
     * becomes a toast.
     */
    public static boolean openReplyApp(Context context, String notificationId) {
        String subject = "";
        int type = 0;
        String replyTo = "";

        try (Cursor c = context.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();
            type = c.getInt(c.getColumnIndex("type"));
            replyTo = c.getString(c.getColumnIndex("replyTo"));

            subject = c.getString(c.getColumnIndex("data4"));
            try {
                subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, subject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            subject = "" + subject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            Toaster.emailTo(context, replyTo, "" + subject);
        } else {
            try {
                Toaster.smsTo(context, replyTo);
            } catch (AndroidRuntimeException e) {
                Toaster.showToast(context, "Cannot open SMS app; Please set one", Toast.LENGTH_LONG);
            }
        }

        return true;
    }

    /**
     * Fetches an OAuth2 token for mail access from AccountManager. Google accounts are listed only
     * when GET_ACCOUNTS is granted (0 is PERMISSION_GRANTED); the first whose name contains
     * accountName, a substring test, is used. blockingGetAuthToken waits on the network and must
     * not be called on the main thread. Returns an empty string on cancel, authenticator or I/O
     * failure.
     */
    public static String getGoogleAuthToken(Context context, String accountName) {
        AccountManager manager = AccountManager.get(context);
        Account account = null;
        Account[] accounts;

        try {
            if (ContextCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") == 0) {
                accounts = manager.getAccountsByType("com.google");
            } else {
                accounts = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "fix me");
            accounts = null;
        }

        if (accounts != null) {
            for (Account candidate : accounts) {
                if (!TextUtils.isEmpty(candidate.name) && candidate.name.contains(accountName)) {
                    account = candidate;
                    break;
                }
            }
        }

        try {
            return manager.blockingGetAuthToken(account, "oauth2:https://mail.google.com/", false);
        } catch (OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledException: " + e.getMessage());
        } catch (AuthenticatorException e) {
            Log.e(TAG, "AuthenticatorException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }

        return "";
    }

    /**
     * Sends a typed reply for a notification row: email rows (type 0) go through replyToEmail and
     * sendReply with the decrypted subject, other rows through replyBySms to the row's replyTo.
     * Returns false when the row is gone, otherwise the result of the chosen send. notificationId
     * must be numeric on the email path, since it is parsed with Integer.parseInt.
     */
    public static boolean replyToNotification(Context context, String alertName, String notificationId, String text) {
        String subject = "";
        int type = 0;
        String accountId = null;
        String replyTo = "";

        try (Cursor c = context.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();
            type = c.getInt(c.getColumnIndex("type"));
            accountId = c.getString(c.getColumnIndex("accountId"));
            replyTo = c.getString(c.getColumnIndex("replyTo"));

            subject = c.getString(c.getColumnIndex("data4"));
            try {
                subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, subject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            subject = "" + subject;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return type == 0
                ? replyToEmail(context, alertName, accountId, replyTo, subject, text, Integer.parseInt(notificationId))
                : replyBySms(context, replyTo, text);
    }

    /**
     * Finds a visible contact owning the address and returns its photo URI, or null. READ_CONTACTS
     * is checked first (-1 is PERMISSION_DENIED). findMatchingContact returns a cursor position;
     * the cursor is moved there and the value read from that row goes to getContactPhotoUriForId.
     * An unparsable address or any other exception returns null.
     */
    public static Uri getContactPhotoUri(Context context, String address) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == -1) {
            Logger.warn(TAG, "Cannot access contact photo: permission denied");
            return null;
        }

        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                "in_visible_group=?", new String[] { "1" }, null)) {

            int position = findMatchingContact(context, new InternetAddress[] { new InternetAddress(address) }, cursor);
            if (cursor == null || position < 0) {
                return null;
            }

            cursor.moveToPosition(position);
            return getContactPhotoUriForId(context, cursor.getLong(cursor.getColumnIndex("")));

        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves a phone number through the contacts provider's phone lookup and takes the first
     * matching contact's photo URI. Uri.encode keeps characters such as + or # from breaking the
     * path segment. No match or any exception returns null.
     */
    public static Uri getContactPhotoUriForNumber(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = context.getContentResolver();

        try (Cursor cursor = cr.query(uri, null, null, null, null)) {
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }

            cursor.moveToNext();
            return getContactPhotoUriForId(context, cursor.getLong(cursor.getColumnIndex("")));

        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Pass-through to the EWS driver's sendMessage; sendReply calls it only after checkAccount
     * succeeds.
     */
    public static void sendEwsReply(AlertSettings driverEws, String to, String subject, String text) {
        driverEws.sendMessage(to, subject, text);
    }

    /**
     * Maps a watch command to reply text. A command matches slot N when it equals the default
     * canned_reply_nameN string or the user's accessory_actionN_name; slots are tried 1 to 5 and
     * the first match wins. The slot's accessory_actionN_data is returned, or the
     * canned_reply_default_N text when unset; no match returns null. A null command throws
     * NullPointerException.
     */
    public static String getCannedReplyText(Context context, String command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String name1 = context.getString(StringResources.canned_reply_name1);
        String name2 = context.getString(StringResources.canned_reply_name2);
        String name3 = context.getString(StringResources.canned_reply_name3);
        String name4 = context.getString(StringResources.canned_reply_name4);
        String name5 = context.getString(StringResources.canned_reply_name5);

        String action1 = prefs.getString("accessory_action1_name", "");
        String action2 = prefs.getString("accessory_action2_name", "");
        String action3 = prefs.getString("accessory_action3_name", "");
        String action4 = prefs.getString("accessory_action4_name", "");
        String action5 = prefs.getString("accessory_action5_name", "");

        String reply;

        // The renamed-action preferences default to an empty string, so an empty command matches
        // slot 1 while accessory_action1_name is unset.
        if (command.equals(name1) || command.equals(action1)) {
            reply = prefs.getString("accessory_action1_data", context.getString(StringResources.canned_reply_default_1));
        } else if (command.equals(name2) || command.equals(action2)) {
            reply = prefs.getString("accessory_action2_data", context.getString(StringResources.canned_reply_default_2));
        } else if (command.equals(name3) || command.equals(action3)) {
            reply = prefs.getString("accessory_action3_data", context.getString(StringResources.canned_reply_default_3));
        } else if (command.equals(name4) || command.equals(action4)) {
            reply = prefs.getString("accessory_action4_data", context.getString(StringResources.canned_reply_default_4));
        } else if (command.equals(name5) || command.equals(action5)) {
            reply = prefs.getString("accessory_action5_data", context.getString(StringResources.canned_reply_default_5));
        } else {
            Logger.error(TAG, "Command not supported: " + command);
            reply = null;
        }

        return reply;
    }

    /**
     * Builds and sends an HTML mail over SMTP. An empty host aborts quietly for server types 7 and
     * 0 and otherwise takes host and port from the presets for serverType. Type 1 accounts without
     * a password authenticate with an OAuth token; all others use password SMTP. Connection errors
     * are printed and rethrown to the caller.
     */
    private static void sendEmail(Context context, int serverType, String host, String port, boolean useTls,
            String username, String password, String from, List<String> toList, List<String> ccList,
            String subject, String body) throws MessagingException {
        if (TextUtils.isEmpty(host)) {
            if (serverType == 7 || serverType == 0) {
                Logger.info(TAG, "Cannot send: Account has no SMTP details");
                return;
            }

            // Both host and port are replaced from the presets, so a port given without a host is
            // ignored.
            host = ProviderUris.AccountQueries.ServerPresets.getSmtpHost(serverType);
            port = ProviderUris.AccountQueries.ServerPresets.getSmtpPort(serverType);
        }

        // The body goes into the HTML wrapper unescaped; characters such as < in plain text are
        // read as markup.
        String html = "<html><head></head><body>" + body + "</body></html>";
        boolean noPassword = TextUtils.isEmpty(password);
        Transport transport = null;
        Session session;

        // accounts of type 1 without a password sign in with an OAuth token
        if (noPassword && serverType == 1) {
            session = null;
            try {
                // getGoogleAuthToken blocks on AccountManager, so this path needs a background
                // thread.
                String token = getGoogleAuthToken(context, username);
                session = createOAuthSession();
                transport = connectOAuth(session, host, Integer.parseInt(port), username, token);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            session = null;
            try {
                // parseInt throws NumberFormatException for a null or non-numeric port; it is
                // printed and rethrown like connection errors.
                session = createSmtpSession(host, Integer.parseInt(port), username, password, useTls);
                transport = connectSmtp(session, host, username, password, port);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        // The data handler and the empty multipart set below are both replaced by setText, the
        // last content call, so the body sent is the HTML string as text/html in UTF-8.
        DataHandler handler = new DataHandler(new ByteArrayDataSource("".getBytes(), "text/html"));
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setDataHandler(handler);
        MimeMultipart multipart = new MimeMultipart();

        for (String to : toList) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }

        for (String cc : ccList) {
            message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
        }

        message.setSubject(subject);
        message.setContent(multipart, "text/html; charset=utf-8");
        message.setText(html, "utf-8", "html");

        // Both connect paths either return a transport or throw, so transport is non-null on every
        // path that reaches here.
        if (transport != null) {
            transport.sendMessage(message, message.getAllRecipients());
            transport.close();
        }
    }

    /**
     * Writes the SMTP settings into the JVM-wide System properties object and builds a new Session
     * from it, so these keys stay set for later sessions that read System properties. Read timeout
     * is 5000 ms and connect timeout 1500 ms; auth is always on and STARTTLS follows useTls. The
     * null authenticator leaves the credentials to Transport.connect in connectSmtp.
     */
    private static Session createSmtpSession(String host, int port, String user, String password, boolean useTls) {
        Properties properties = System.getProperties();
        properties.put("mail.smtp.starttls.enable", useTls ? "true" : "false");
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.user", user);
        properties.put("mail.smtp.password", password);
        properties.put("mail.smtp.port", port);
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.timeout", 5000);
        properties.put("mail.smtp.connectiontimeout", 1500);
        return Session.getInstance(properties, null);
    }

    /**
     * Uses its own Properties, so nothing here touches System properties. STARTTLS is required
     * rather than optional, and SASL is off so JavaMail does not negotiate a mechanism itself;
     * connectOAuth sends the token with an explicit command instead.
     */
    private static Session createOAuthSession() {
        Properties properties = new Properties();
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.starttls.required", "true");
        properties.put("mail.smtp.sasl.enable", "false");
        return Session.getInstance(properties);
    }

    /**
     * Resolves the theme's colorAccent. When the attribute is a plain color, data holds its ARGB
     * value; if the theme lacks it, resolveAttribute fails and data stays 0.
     */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * Formats a stream volume as a whole percent of that stream's maximum, truncating rather than
     * rounding. -1 means no stored level and shows the default word. Example: volume 5 of max 7
     * gives 71.428…, cut at the decimal point to "71%"; 7 of 7 gives "100.0" and then "100%".
     */
    public static String getVolumeText(Context context, int stream, int volume) {
        if (volume == -1) {
            return context.getString(StringResources.default_word);
        }

        int maxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(stream);
        double current = volume;
        double max = maxVolume;
        String percent = Double.toString(current / max * 100.0);
        return percent.substring(0, percent.indexOf(".")) + "%";
    }

    /**
     * Adds the message to AccountThread's ignore table for the account, keyed by getIgnoreKey over
     * folder, Message-ID, first From address and subject. It runs right after
     * appendMessageWithHeader appends a copy, with that copy's new id. Any failure, including a
     * message with no From header, is logged and ignored.
     */
    private static void moveEwsMessage2(Context context, String accountId, String folderName, MimeMessage message) {
        try {
            String messageId = message.getMessageID();
            String subject = message.getSubject();
            String key = AccountThread.getIgnoreKey(context, folderName, messageId,
                    ((InternetAddress) message.getFrom()[0]).getAddress(), subject);
            AccountThread.addIgnoredMessage(context, new ContentValues(), key, accountId, messageId);
        } catch (Exception e) {
            Logger.info(TAG, "Failed to add message to ignore table");
            e.printStackTrace();
        }
    }

    /**
     * Installs the ToqManager applet when ToqManager reports it missing; does nothing when it is
     * already installed.
     */
    public static void installToqIfNeeded(Context context) {
        ToqManager toqManager = ToqManager.getInstance(context);
        if (!toqManager.isInstalled()) {
            Logger.info(TAG, "Toq: not installed, installing");
            toqManager.installApplet(context);
        }
    }

    /**
     * True only when the account row has both type 1 and serverType 1; moveMessage uses it to pick
     * the trash-copy route. A null in either column fails unboxing with NullPointerException,
     * which moveMessage's inner catch absorbs.
     */
    private static boolean isCompatibleAccount(Context context, int accountId) {
        ContentValues values = ProviderUris.AccountQueries.readAccountRow(context, accountId);
        int type = values.getAsInteger("type");
        int serverType = values.getAsInteger("serverType");

        if (type == 1 && serverType == 1) {
            return true;
        }

        values.clear();
        return false;
    }

    /**
     * Lists launchable apps with likely messaging apps first: packages whose lower-cased name
     * contains "mms" or "sms" in the first pass, every remaining launcher app in the second, each
     * package once and this app never. A failure of the package query returns an empty list.
     */
    public static List<ResolveInfo> getSmsApps(Context context) {
        ArrayList<ResolveInfo> appList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ResolveInfo> emptyList = new ArrayList<>();
        List<ResolveInfo> apps;

        try {
            apps = pm.queryIntentActivities(mainIntent, 0);
        } catch (Exception e) {
            Logger.error(TAG, "Android framework died retrieving SMS apps");
            return emptyList;
        }

        Hashtable<String, Integer> set = new Hashtable<>();
        set.put(AppConstants.PACKAGE_NAME, 1);

        // messaging apps first
        if (apps != null) {
            for (ResolveInfo info : apps) {
                String packageName = info.activityInfo.packageName;
                if (!TextUtils.isEmpty(packageName)
                        && (packageName.toLowerCase(Locale.getDefault()).contains("mms")
                        || packageName.toLowerCase(Locale.getDefault()).contains("sms"))
                        && !set.containsKey(info.activityInfo.packageName)) {
                    set.put(info.activityInfo.packageName, 1);
                    appList.add(info);
                }
            }
        }

        if (apps != null) {
            for (ResolveInfo info : apps) {
                if (!set.containsKey(info.activityInfo.applicationInfo.packageName)) {
                    set.put(info.activityInfo.packageName, 1);
                    appList.add(info);
                }
            }
        }

        return appList;
    }

    /**
     * Reads the obsolete_db_repaired flag; false until something stores true.
     */
    public static boolean isObsoleteDbRepaired(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db_repaired", false);
    }

    /**
     * API 24 added the flags overload; flag 0 there gives the same output as the older
     * single-argument call used below it.
     */
    public static String toHtml(Spanned spanned) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.toHtml(spanned, 0);
        }
        return Html.toHtml(spanned);
    }

    /**
     * Inserts one history row stamped with the current time in milliseconds. The preference key is
     * spelled "icognito"; when it is true nothing is written. A null result from insert is logged
     * and otherwise ignored.
     */
    public static void logHistory(Context context, String profile, String alertName, String sender, String subject,
            int type, int overrodeSilent, int notificationId) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icognito", false)) {
            Logger.info(TAG, "incognito -- history not logged");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("date", Long.valueOf(System.currentTimeMillis()));
        values.put("profile", profile);
        values.put("alert_name", alertName);
        values.put("sender", sender);
        values.put("subject", subject);
        values.put("type", Integer.valueOf(type));
        values.put("overrode_silent", Integer.valueOf(overrodeSilent));
        values.put("notification_id", Integer.valueOf(notificationId));

        if (context.getContentResolver().insert(ProviderUris.historyUri, values) == null) {
            Logger.info(TAG, "insert failed: " + values.toString());
        }
    }

    /**
     * Starts the mail client without remembering a secondary choice; startEmailClient supplies the
     * chooser retry.
     */
    public static void openEmailClient(Context context, int accountId, String packageName, int notificationId) {
        startEmailClient(context, accountId, packageName, notificationId, false);
    }

    /**
     * Copies every row of ProviderUris.triggerUri with the given alert_id into ContentValues,
     * column for column. A query or read failure is printed and the rows gathered so far are
     * returned; the list is never null.
     */
    public static List<ContentValues> getAlertSenderRows(Context context, String alertId) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentValues> list = new ArrayList<>();

        try (Cursor cursor = cr.query(ProviderUris.triggerUri, null, "alert_id=?",
                new String[] { alertId }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    list.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Starts the intent from createEmailAppIntent; if starting throws, for example because no
     * activity matches, it starts the in-app ClientActivity chooser with the same account,
     * notification and remember_secondary extras. An exception from that second start reaches the
     * caller.
     */
    public static void startEmailClient(Context context, int accountId, String packageName, int notificationId,
            boolean rememberSecondary) {
        Intent intent = createEmailAppIntent(context, accountId, packageName, notificationId, rememberSecondary);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.info("Intent failed trying generic: ", intent.toString());

            Intent fallback = new Intent();
            fallback.putExtra("account_id", accountId);
            fallback.putExtra("notification_info_id", notificationId);
            fallback.putExtra("remember_secondary", rememberSecondary);
            fallback.setComponent(new ComponentName(context, ClientActivity.class));
            fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);

            Logger.error(TAG, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Confirms a send with a stored vibration pattern when accessory_vibrate_on_send is on
     * (default true). The success or failure preference names a row id in ProviderUris.vibrateUri,
     * defaulting to "2" and "4"; that row's pattern and repeat_index go to vibratePattern. A
     * missing row means no vibration.
     */
    public static void vibrateSendResult(Context context, boolean success) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("accessory_vibrate_on_send", true)) {
            Cursor cursor = null;

            try {
                String patternId = success ? prefs.getString("accessory_send_success", "2")
                        : prefs.getString("accessory_send_failure", "4");
                cursor = context.getContentResolver().query(ProviderUris.vibrateUri, null, "_id=?",
                        new String[] { patternId }, null);

                if (cursor != null && cursor.moveToFirst()) {
                    vibratePattern(context, cursor.getString(cursor.getColumnIndex("pattern")),
                            cursor.getInt(cursor.getColumnIndex("repeat_index")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Same as getAlertSenderRows but over ProviderUris.scheduleUri.
     */
    public static List<ContentValues> getAlertKeywordRows(Context context, String alertId) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentValues> list = new ArrayList<>();

        try (Cursor cursor = cr.query(ProviderUris.scheduleUri, null, "alert_id=?",
                new String[] { alertId }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    list.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Starts the intent createClientIntent picks for packageName. Any failure, including a null
     * launch intent for a package without one, is logged and swallowed, so callers cannot tell
     * whether anything opened.
     */
    public static void launchEmailApp(Context context, String packageName) {
        try {
            context.startActivity(createClientIntent(context, packageName));
        } catch (Exception e) {
            Logger.error(TAG, "Cannot launch email app: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * With wakeup_screen on, takes a wake lock with a 1,800,000 ms (30-minute) timeout and
     * releases it straight away. With remove_screen_lock also on, it then disables the keyguard
     * through KeyguardManager's keyguard-lock API.
     */
    public static void wakeUpScreen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("wakeup_screen", false)) {
            Logger.info(TAG, "Wakeup screen on");

            PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(805306378, "MailApp::wakeupScreen");
            lock.acquire(1800000L);
            lock.release();

            if (prefs.getBoolean("remove_screen_lock", false)) {
                Logger.info(TAG, "removing screen lock");
                ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                        .newKeyguardLock("keyguard").disableKeyguard();
            }
        }
    }

    /**
     * Returns bypassOn when bypass is set; otherwise the show_accessory preference, default false.
     */
    public static boolean shouldShowAccessory(Context context, boolean bypass, boolean bypassOn) {
        if (bypass) {
            return bypassOn;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_accessory", false);
    }

    /**
     * For email rows (type 0) replaces the message with a copy carrying X-Priority 1 through
     * appendMessageWithHeader; other types return false. Returns false when the row is gone. If
     * reading the row throws, type stays 0 and the call goes ahead with whatever values were read.
     */
    public static boolean setHighPriority(Context context, String notificationId) {
        boolean result = false;
        int type = 0;
        String accountId = null;
        String messageId = "";
        String folder = "";

        try (Cursor c = context.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();
            type = c.getInt(c.getColumnIndex("type"));
            accountId = c.getString(c.getColumnIndex("accountId"));
            messageId = c.getString(c.getColumnIndex("msgId"));
            folder = c.getString(c.getColumnIndex("folder"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            Logger.info(TAG, "Sony: Attempting to mark message as read");
            result = appendMessageWithHeader(context, accountId, folder, messageId, "X-Priority", "1");
        }

        return result;
    }

    /**
     * Returns bypassOn when bypass is set; otherwise the show_system_tray_notifications
     * preference, default true.
     */
    public static boolean shouldShowSystemTrayNotifications(Context context, boolean bypass, boolean bypassOn) {
        if (bypass) {
            return bypassOn;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_system_tray_notifications", true);
    }

    /**
     * Loose phone-number comparison: both numbers are reduced to digits, one leading 0 or 1 is
     * dropped from the second, and the rest must occur anywhere in the first. Example: "+1 (555)
     * 010-0199" and "1-555-010-0199" give "15550100199" and "5550100199", which it contains, so
     * true. The test is not symmetric, since only other is trimmed. Either input empty gives
     * false.
     */
    public static boolean numbersMatch(String number, String other) {
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(other)) {
            String digits = number.replaceAll("[^0-9]", "");
            String otherDigits = other.replaceAll("[^0-9]", "");
            // ignore a leading trunk or country digit
            return digits.contains(otherDigits.startsWith("0") || otherDigits.startsWith("1")
                    ? otherDigits.substring(1) : otherDigits);
        }
        return false;
    }

    /**
     * Port "465" selects the smtps protocol, where TLS starts at connect; any other port uses
     * smtp, with STARTTLS as set in the session. connect without a port takes the port from
     * session properties: mail.smtp.port for smtp, and the smtps default 465, since no mail.smtps
     * keys are set.
     */
    private static Transport connectSmtp(Session session, String host, String user, String password, String port)
            throws MessagingException {
        Transport transport;

        if (!TextUtils.isEmpty(port) && port.equals("465")) {
            transport = session.getTransport("smtps");
        } else {
            transport = session.getTransport("smtp");
        }

        transport.connect(host, user, password);
        return transport;
    }

    /**
     * Connects without a password, then sends one command built from the user and token and
     * Base64-encoded; issueCommand throws MessagingException unless the server answers with code
     * 235. The port is passed explicitly because the OAuth session sets no port property.
     */
    private static SMTPTransport connectOAuth(Session session, String host, int port, String user, String token)
            throws MessagingException {
        SMTPTransport transport = new SMTPTransport(session, null);
        transport.connect(host, port, user, null);
        byte[] response = BASE64EncoderStream.encode(String.format("", user, token).getBytes());
        transport.issueCommand("" + new String(response), 235);
        return transport;
    }

    /**
     * Reacts to a tap on a notice according to notice_action (default 2): 1 launches this app; 2
     * sends types 0 and 1 to replyToNotificationWithId and launches this app for every other type;
     * any other value does nothing.
     */
    public static void handleNoticeAction(Context context, int notificationId, int type) {
        int action = PreferenceManager.getDefaultSharedPreferences(context).getInt("notice_action", 2);

        if (action != 1) {
            if (action == 2) {
                if (type != 0 && type != 1) {
                    launchEmailClient(context);
                } else {
                    replyToNotificationWithId(context, notificationId);
                }
            }
        } else {
            launchEmailClient(context);
        }
    }

    /**
     * Opens a MailHelper with the settings of one account row: decrypts userName, and password
     * when non-empty, and copies the TLS, certificate, auth and use_password flags into
     * MailHelperProperties. Returns null when the account is missing. The helper is assigned
     * before open runs, so when open throws the exception is printed and the helper is still
     * returned; callers then fail on their first folder call inside their own try.
     */
    private static MailHelper openMailHelper(Context context, String accountId) {
        MailHelper mailHelper = null;

        try (Cursor c = context.getContentResolver().query(ProviderUris.accountUri, null, "_id=?",
                new String[] { accountId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.e(TAG, "Account does not exist");
                return null;
            }

            c.moveToFirst();

            int serverType = c.getInt(c.getColumnIndex("serverType"));
            String host = c.getString(c.getColumnIndex("host"));
            String userName = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, c.getString(c.getColumnIndex("userName")));
            String password = c.getString(c.getColumnIndex("password"));
            if (!TextUtils.isEmpty(password)) {
                password = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, password);
            }
            String domain = c.getString(c.getColumnIndex("domain"));
            String serviceUrl = c.getString(c.getColumnIndex("serviceUrl"));
            boolean useTls = c.getInt(c.getColumnIndex("use_tls")) == 1;
            boolean acceptAllCerts = c.getInt(c.getColumnIndex("accept_all_certs")) == 1;
            boolean acceptAllCerts2 = c.getInt(c.getColumnIndex("accept_all_certs2")) == 1;
            boolean disableAuthPlain = c.getInt(c.getColumnIndex("disable_auth_plain")) == 1;
            boolean disableAuthNtlm = c.getInt(c.getColumnIndex("disable_auth_ntlm")) == 1;
            boolean usePassword = true;
            if (c.getInt(c.getColumnIndex("use_password")) != 1) {
                usePassword = false;
            }

            mailHelper = new MailHelper(host, userName, password, domain, serviceUrl);

            MailHelper.MailHelperProperties props = new MailHelper.MailHelperProperties();
            props.mAcceptAllCertificates = acceptAllCerts;
            props.mAcceptAllCertificates2 = acceptAllCerts2;
            props.mDisableAuthPlain = disableAuthPlain;
            props.mDisableAuthNtlm = disableAuthNtlm;
            props.mUsePassword = usePassword;

            mailHelper.open(context, serverType, useTls, props);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mailHelper;
    }

    /**
     * Deletes the message behind an email notification row through deleteFromServer; SMS (type 1)
     * and other types are only logged and return false. A missing row returns false.
     */
    public static boolean deleteMessage(Context context, String notificationId) {
        boolean result = false;
        int type = 0;
        String accountId = null;
        String messageId = "";
        String folder = "";

        try (Cursor c = context.getContentResolver().query(ProviderUris.notificationUri, null, "_id=?",
                new String[] { notificationId }, null)) {

            if (c == null || c.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return false;
            }

            c.moveToFirst();
            type = c.getInt(c.getColumnIndex("type"));
            accountId = c.getString(c.getColumnIndex("accountId"));
            messageId = c.getString(c.getColumnIndex("msgId"));
            folder = c.getString(c.getColumnIndex("folder"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (type == 0) {
            Logger.info(TAG, "Attempting to delete the message");
            result = deleteFromServer(context, accountId, folder, messageId);
        } else if (type == 1) {
            Logger.info(TAG, "Delete message not supported for SMS");
        } else {
            Logger.info(TAG, "Delete message not supported");
        }

        return result;
    }

    /**
     * Returns a display label for a package: null for a null context, the email_viewer string for
     * the "Email Viewer" sentinel from getEmailClientList, the application label for an installed
     * package, and null for an unknown one. A null packageName throws NullPointerException.
     */
    public static String getAppLabel(Context context, String packageName) {
        if (context == null) {
            return null;
        }

        if (packageName.equals("Email Viewer")) {
            return context.getString(StringResources.email_viewer);
        }

        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;

        try {
            info = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // unknown packages have no label
        }

        return (String) (info != null ? pm.getApplicationLabel(info) : null);
    }

    /**
     * Returns the contact's photo URI only when a photo data row exists for it, else null. The URI
     * is the contact URI with the "photo" directory appended, which the contacts provider serves
     * as the contact's thumbnail.
     */
    private static Uri getContactPhotoUriForId(Context context, long contactId) {
        ContentResolver cr = context.getContentResolver();

        try (Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                "contact_id=" + contactId + " AND mimetype='vnd.android.cursor.item/photo'", null, null)) {

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), "photo");
    }

    /**
     * Flag 0 is FROM_HTML_MODE_LEGACY, the same parsing the single-argument call performs on older
     * releases.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, 0);
        }
        return Html.fromHtml(html);
    }

    /**
     * Turns a stored sound setting into a URI by sound type: 8 is an app sound, 16 a local file
     * path, 64 a URI string used as-is; any other type gives null.
     */
    public static Uri getSoundUri(Context context, int soundType, String sound) {
        Uri uri;

        if (soundType == 8) {
            if (BuildFlags.USE_RAW_SOUNDS) {
                String name = FilenameUtils.getBaseName(sound).toLowerCase();
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/raw_" + name);
            } else {
                // 2 is RingtoneManager.TYPE_NOTIFICATION, so builds without raw sounds use the
                // default notification sound.
                uri = RingtoneManager.getDefaultUri(2);
            }
        } else {
            if (soundType == 16) {
                // A file URI in a notification throws FileUriExposedException from Android 7, so the
                // file goes out through the FileProvider, readable by the system UI that plays it.
                uri = FileProvider.getUriForFile(context, AppConstants.FILE_AUTHORITY, new File(sound));
                context.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return uri;
            } else if (soundType == 64) {
                return Uri.parse(sound);
            }
            uri = null;
        }

        return uri;
    }

    /**
     * Wraps a single reply address into sendReply's recipient list with no CC.
     */
    private static boolean replyToEmail(Context context, String alertName, String accountId, String replyTo,
            String subject, String body, int notificationId) {
        ArrayList<String> toList = new ArrayList<>();
        toList.add(replyTo);
        return sendReply(context, alertName, accountId, toList, new ArrayList<>(), subject, body, notificationId);
    }

    /**
     * Tri-state setting test: 1 is on; -1 defers to fallback and counts as on unless fallback is
     * also -1; any other setting is off. Examples: (1, x) true, (0, 1) false, (-1, 0) true, (-1,
     * -1) false.
     */
    public static boolean isSettingEnabled(int setting, int fallback) {
        if (setting == 1) {
            return true;
        }
        return setting == -1 && fallback != -1;
    }

    /**
     * Inflates the settings-list rows. Every builder inflates with attachToRoot false, so the
     * caller adds the view; a group only supplies layout parameters, and builders that pass a null
     * group get none from the layout's root. Titles and hints are string resource ids, and -1
     * means no hint.
     */
    public static class RowViews {
            public static View inflateToggleRow(Context context, int titleId) {
                return inflateToggleRowWithHint(context, titleId, -1);
            }

            public static View inflateToggleRowWithHint(Context context, int titleId, int hintId) {
                return inflateToggleRowInGroup(context, null, titleId, hintId);
            }

            public static View inflateToggleRowInGroup(Context context, ViewGroup group,
                    int titleId, int hintId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_toggle_button, group,
                    false);

                // This builder treats any id of 0 or below as absent, while the text builders
                // below only test for -1.
                if (titleId > 0) {
                    TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                    textView.setText(titleId);
                }

                if (hintId > 0) {
                    TextView textView = (TextView) convertView.findViewById(ViewIds.txt_hint);
                    textView.setText(hintId);
                    textView.setVisibility(View.VISIBLE);
                }

                return convertView;
            }

            public static View inflateTwoPreviewRow(Context context, int id, String hint, String
                preview, String preview2) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // Sets all four text views; the hint comes as a plain string and its visibility is
                // left as the layout defines it.
                View convertView = inflater.inflate(LayoutIds.row_text_preview_two_peviews, null,
                        false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                textView.setText(id);

                textView = (TextView) convertView.findViewById(ViewIds.txt_hint); textView.setText(hint);

                textView = (TextView) convertView.findViewById(ViewIds.txt_preview);
                textView.setText(preview);

                textView = (TextView) convertView.findViewById(ViewIds.txt_preview2);
                textView.setText(preview2);

                return convertView;
            }

            public static View inflateTextRow(Context context, int titleId) {
                return inflateTextRowWithHint(context, titleId, -1);
            }

            public static View inflateTextRowWithHint(Context context, int titleId, int hintId) {
                return inflateTextRowInGroup(context, null, titleId, hintId);
            }

            public static View inflateTextRowInGroup(Context context, ViewGroup group, int titleId,
                        int hintId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_text, group, false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                textView.setText(titleId);

                // A hint id other than -1 is set on the hint view, which is then made visible.
                if (hintId != -1) {
                    textView = (TextView) convertView.findViewById(ViewIds.txt_hint);
                    textView.setText(hintId);
                    textView.setVisibility(View.VISIBLE);
                }

                return convertView;
            }

            public static View inflateColorPreviewRow(Context context, int titleId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // Only the title is filled in; the rest of the row is left for the caller.
                View convertView = inflater.inflate(LayoutIds.row_color_preview, null,
                        false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                textView.setText(titleId);

                return convertView;
            }

            public static View inflateTextPreviewRow(Context context, int titleId, String preview) {
                return inflateTextPreviewRowWithHint(context, titleId, preview, -1);
            }

            public static View inflateTextPreviewRowWithHint(Context context, int titleId,
                                         String preview, int hintId) {
                return inflateTextPreviewRowInGroup(context, null, titleId, preview, hintId);
            }

            public static View inflateTextPreviewRowInGroup(Context context, ViewGroup group,
                                    int titleId, String preview, int hintId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_text_preview, group,
                        false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                textView.setText(titleId);

                textView = (TextView) convertView.findViewById(ViewIds.txt_preview);
                textView.setText(preview);

                if (hintId != -1) {
                    textView = (TextView) convertView.findViewById(ViewIds.txt_hint);
                    textView.setText(hintId);
                    textView.setVisibility(View.VISIBLE);
                }

                return convertView;
            }

            public static View inflateIconTextRow(Context context, int iconId, int titleId,
                          String text) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_icon_text2, null, false);

                ImageView img = (ImageView) convertView.findViewById(ViewIds.img_icon); img.setImageResource(iconId);
                TextView textView = (TextView) convertView.findViewById(ViewIds.txt1); textView.setText(titleId);
                textView = (TextView) convertView.findViewById(ViewIds.txt2); textView.setText(text);

                return convertView;
            }

            public static View inflateTwoIconRow(Context context, int iconId, int icon2id, int titleId, String text) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Both icons and the hint text view are made visible explicitly; the title takes a
                // string resource id and the hint a plain string.
                View convertView = inflater.inflate(LayoutIds.row_text_two_icons, null, false);

                ImageView img = (ImageView) convertView.findViewById(ViewIds.img_icon);
                img.setImageResource(iconId);
                img.setVisibility(View.VISIBLE);

                ImageView img2 = (ImageView) convertView.findViewById(ViewIds.img_icon2);
                img2.setImageResource(icon2id);
                img2.setVisibility(View.VISIBLE);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt);
                textView.setText(titleId);

                textView = (TextView) convertView.findViewById(ViewIds.txt_hint);
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);

                return convertView;
            }

            public static View inflateHeaderRow(Context context, int titledId) {
                return buildHeaderRow(context, null, context.getString(titledId));
            }

            public static View inflateHeaderRowInGroup(Context context, ViewGroup group, int titleId) {
                return buildHeaderRow(context, group, context.getString(titleId));
            }

            public static View inflateHeaderRowWithText(Context context, String title) {
                return buildHeaderRow(context, null, title);
            }

            /**
             * Shared by the three header builders, which differ only in where the title text and
             * group come from.
             */
            static View buildHeaderRow(Context context, ViewGroup group, String title) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_header, group, false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt_title);
                textView.setText(title);

                return convertView;
            }

            public static View inflateFooterRow(Context context, int titledId) {
                return inflateFooterRowInGroup(context, null, titledId);
            }

            public static View inflateFooterRowInGroup(Context context, ViewGroup group,
                       int titledId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // Footer rows mirror header rows but take a string resource id and use the
                // row_footer layout.
                View convertView = inflater.inflate(LayoutIds.row_footer, group, false);

                TextView textView = (TextView) convertView.findViewById(ViewIds.txt_title);
                textView.setText(titledId);

                return convertView;
            }

            public static View inflateSpaceRowSimple(Context context) {
                return inflateSpaceRowInGroup(context, null);
            }

            public static View inflateSpaceRowInGroup(Context context, ViewGroup group) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // row_space here and row_big_space in inflateSpaceRow are separate spacer layouts;
                // only this one accepts a group.
                View convertView = inflater.inflate(LayoutIds.row_space, group, false);

                return convertView;
            }

            public static View inflateSpaceRow(Context context) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View convertView = inflater.inflate(LayoutIds.row_big_space, null, false);

                return convertView;
            }
    }


    /**
     * True when the running SDK level is at or below AppConstants.MAX_SDK_VERSION.
     */
    public static class SdkCheck {

        public static boolean isSdkAtMost() {
            boolean passed = Build.VERSION.SDK_INT <= AppConstants.MAX_SDK_VERSION;
            return passed;
        }
    }

    public static class LogDirs {
        public static final String TAG = "";

        /** Makes the log and user sound folders if they are missing. */
        public static void checkDefaultPaths(Context context) {
            getLogDir(context);
            getUserSoundDir(context);
        }

        /**
         * Returns the Log folder path under the app's external files directory, creating it with
         * mkdirs when absent. A creation failure is only logged and the path is still returned; if
         * external storage is unavailable or throws, the result is null.
         */
        public static String getLogDir(Context context) {

            File externalStorage = null;
            try {
                externalStorage = context.getExternalFilesDir(null);
            } catch (Exception e) {
                e.printStackTrace();
                externalStorage = null;
            }

            if (externalStorage == null) {
                Log.i(TAG, "external storage not available");
                return null;
            }
            String dir = externalStorage.toString() + "/Log";

            File fDir = new File(dir);
            if (!fDir.exists() && !fDir.mkdirs()) {
                Log.w(TAG, "Cannot create log dir");
            }

            return dir;
        }

        /**
         * Like getLogDir but for UserSounds, with two differences callers must handle: unavailable
         * storage returns an empty string instead of null, and the folder is made with mkdir,
         * which suffices because getExternalFilesDir already creates the parent.
         */
        public static String getUserSoundDir(Context context) {
            Log.i(TAG, "getUserSoundDir");

            File externalStorage = null;
            try {
                externalStorage = context.getExternalFilesDir(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (externalStorage == null) {
                return "";
            }

            StringBuilder appStorageDir = new StringBuilder(externalStorage.toString());
            appStorageDir.append("/");
            appStorageDir.append("UserSounds");

            File fDir = new File(appStorageDir.toString());
            if (!fDir.exists()) {
                Log.i(TAG, "getUserSoundDir(): creating");
                if (!fDir.mkdir()) {
                    Log.i(TAG, "getUserSoundDir(): failed");
                }
            }

            return appStorageDir.toString();
        }

    }

}
