/*
 * Sends mail notifications to a Pebble watch app as two-part exchanges and turns commands coming
 * back from the watch into mail actions. sendNotification builds a summary and a body dictionary,
 * records both in a pending Transaction keyed by the notification id, and sends the summary. The
 * ack handler then sends the body on the first ack and drops the transaction on the second. A nack
 * starts a background thread that resends the outstanding part of each pending transaction, and
 * transactions that reach eight retries are pruned. Incoming watch data carries a notification id
 * and a command code that selects delete, open or one of two preset replies.
 */
package app.pebble;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.AppConstants;
import app.backup.MailActions;
import app.logging.Logger;
import app.provider.ProviderUris;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import lib.crypto.StringCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PebbleNotifier {
    private final static String TAG = "c.e.a.t0.a";

    /**
     * The singleton keeps the Context passed to the first getInstance call, so lint's static-field
     * warning is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static PebbleNotifier instance = null;

    private final SharedPreferences preferences;
    private final Context context;

    /**
     * Shared by the broadcast callbacks, the retry threads and sendNotification; readers iterate
     * over a copy so concurrent adds and removes do not disturb their loops, and writes go through
     * synchronized(this).
     */
    private final ArrayList<Transaction> pendingTransactions = new ArrayList<Transaction>();

    /**
     * Only gates log output; getInstance sets it to true when the preferences match and never sets
     * it back to false.
     */
    private boolean accessoryEnabled = false;

    /**
     * Private and called only from getInstance, so the PebbleKit receivers below are registered
     * once for the shared instance.
     */
    private PebbleNotifier(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        PebbleKit.registerPebbleConnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (accessoryEnabled)
                    Logger.info(TAG, "Pebble connected: Device in range");
            }

        });

        PebbleKit.registerPebbleDisconnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (accessoryEnabled)
                    Logger.info(TAG, "Pebble Disconnected: Device out of range");
            }
        });

        // Transaction ids equal notification ids, so the ack's id finds the pending exchange for
        // that notification.
        PebbleKit.registerReceivedAckHandler(context, new PebbleKit.PebbleAckReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                if (accessoryEnabled)
                    Logger.debug(TAG, "Pebble ack for transaction " + transactionId);

                // Acks for ids with no pending entry, such as the ping's fixed id, take the early
                // return below.
                Transaction transaction = findTransaction(transactionId);

                if (transaction == null) {
                    if (accessoryEnabled)
                        Logger.error(TAG, "Pebble: no transaction");
                    return;
                }

                // A first ack means the summary arrived, so the body goes out under the same id;
                // the next ack for that id then means the body arrived and ends the exchange.
                if (!transaction.summarySent) {
                    if (accessoryEnabled)
                        Logger.debug(TAG, "Pebble: Summary delivered");

                    transaction.summarySent = true;
                    sendBody(transactionId, transaction.body);
                } else {
                    if (accessoryEnabled)
                        Logger.debug(TAG, "Pebble: body delivered");

                    removeTransaction(transactionId);
                }
            }
        });

        PebbleKit.registerReceivedNackHandler(context, new PebbleKit.PebbleNackReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveNack(Context context, int transactionId) {
                // Resends start on a new thread; the prune runs right away, while that thread is
                // still in its first two-second sleep, so it sees counts from earlier retry
                // rounds.
                Logger.debug(TAG, "Pebble nack for transaction " + transactionId);
                startRetryThread();
                removeExpiredTransactions();
            }
        });

        // Watch messages put the notification id as a string under key 0 and a command code as an
        // integer under key 9.
        PebbleKit.registerReceivedDataHandler(context, new PebbleKit.PebbleDataReceiver(AppConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                if (accessoryEnabled)
                    Log.i(TAG, "Received data for transaction ID: " + transactionId);

                if (data != null) {
                    if (accessoryEnabled)
                        Log.i(TAG, "Received data: " + data.toJsonString());
                }

                // Marker for "no id parsed"; every command below is skipped while it still holds
                // this value.
                int notificationId = -49152;

                if (data != null) {
                    try {
                        // A missing or non-numeric value throws here and leaves the marker in
                        // place.
                        int nid = Integer.parseInt(data.getString(0));
                        notificationId = nid;
                    } catch (Exception e1) {
                        if (accessoryEnabled)
                            Logger.warn(TAG, "Pebble failed: No notificationId available");
                    }
                }

                int command;

                if (data != null) {
                    // The Long from the dictionary is narrowed to int; with no data the command
                    // becomes -1 and falls into the default branch.
                    long cmd = data.getInteger(9);
                    command = (int)cmd;
                } else {
                    command = -1;
                }

                // Codes: 0 deletes, 1 and 2 send the two preset replies, 3 opens; anything else is
                // only logged.
                switch (command) {
                    case 0:
                        if (accessoryEnabled)
                            Log.i(TAG, "Pebble: CMD_DELETE");

                        if (notificationId != -49152)
                            dismissNotification(notificationId);

                        break;

                    case 3:
                        if (accessoryEnabled)
                            Log.i(TAG, "Pebble: CMD_OPEN");

                        if (notificationId != -49152)
                            openNotification(notificationId);

                        break;

                    case 1:
                        if (accessoryEnabled)
                            Log.i(TAG, "Pebble: CMD_REPLY1");

                        if (notificationId != -49152)
                            runAction1(notificationId);

                        break;

                    case 2:
                        if (accessoryEnabled)
                            Log.i(TAG, "Pebble: CMD_REPLY2");

                        if (notificationId != -49152)
                            runAction2(notificationId);

                        break;

                    default:
                        if (accessoryEnabled)
                            Log.i(TAG, "Pebble: UNKNOWN COMMAND");

                        break;
                }

                // Acked after every message, known command or not; delete and replies run on their
                // own threads, so only openNotification delays this ack.
                PebbleKit.sendAckToPebble(PebbleNotifier.this.context, transactionId);
            }
        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_APP_UUID);

        boolean logSupport;

        // The result only decides whether a debug line is written.
        if (PebbleKit.isDataLoggingSupported(context)) {
            logSupport = true;
        } else {
            logSupport = false;
        }

        if (logSupport && accessoryEnabled)
            Logger.debug(TAG, "Pebble logging supported");

        PebbleKit.registerDataLogReceiver(context, new PebbleKit.PebbleDataLogReceiver(AppConstants.PEBBLE_APP_UUID) {

        });

        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_APP_UUID);
    }

    /**
     * The support check only logs and does not stop the send; the app is started first, then the
     * body goes out under the transaction's id so its ack is read as "body delivered".
     */
    private void sendBody(int transactionId, PebbleDictionary body) {
        if (!PebbleKit.areAppMessagesSupported(context))
            if (accessoryEnabled)
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");

        PebbleKit.startAppOnPebble(context, AppConstants.PEBBLE_APP_UUID);
        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, body, transactionId);
    }

    /**
     * Sends key 6 set to 1 under a fixed transaction id; the ping is not added to
     * pendingTransactions, so it is never retried and its ack finds no transaction.
     */
    private void sendPing() {
        if (!PebbleKit.areAppMessagesSupported(context))
            if (accessoryEnabled)
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");

        PebbleDictionary data = new PebbleDictionary();
        data.addInt8(6, (byte)1);
        PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, data, 2147483646);
    }

    /**
     * Collects transactions with at least eight retries; the loop stops at its first match, so one
     * call drops at most one transaction.
     */
    private void removeExpiredTransactions() {
        synchronized (this) {
            ArrayList<Transaction> localTransactions = new ArrayList<Transaction>(pendingTransactions);
            ArrayList<Transaction> toRemove = new ArrayList<Transaction>();

            for (Transaction transaction : localTransactions) {
                if (transaction.retryCount >= 8) {
                    toRemove.add(transaction);
                    break;
                }
            }

            for (Transaction transaction : toRemove) {
                synchronized (this) {
                    pendingTransactions.remove(transaction);
                }
            }
        }
    }

    /**
     * Removes the first pending transaction with this id; if the same notification was sent twice,
     * later entries with that id stay in the list.
     */
    private void removeTransaction(int transactionId) {
        try {
            ArrayList<Transaction> localTransactions = new ArrayList<Transaction>(pendingTransactions);
            Transaction found = null;

            for (Transaction transaction : localTransactions) {
                if (transaction.transactionId == transactionId) {
                    found = transaction;
                    break;
                }
            }

            if (found != null) {
                synchronized (this) {
                    pendingTransactions.remove(found);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the reply on a new thread so the data receiver can ack at once; the outcome is reported
     * to the user through vibrateSendResult.
     */
    private void launchAction(int notificationId, String action) {
        Runnable r = new Runnable() {

            public void run() {
                boolean result = MailActions.replyToNotification(context,null, Integer.toString(notificationId), action);
                MailActions.vibrateSendResult(context, result);
            }

        };

        (new Thread(r)).start();
    }

    /**
     * Appends without checking ids, so duplicates are possible and findTransaction then returns
     * the oldest.
     */
    private void addTransaction(Transaction transaction) {
        synchronized (this) {
            synchronized (this) {
                pendingTransactions.add(transaction);
            }
        }
    }

    /**
     * Scans a copy taken without the lock and returns the first entry whose id matches, or null.
     */
    private Transaction findTransaction(int transactionId) {
        ArrayList<Transaction> localTransactions = new ArrayList<Transaction>(pendingTransactions);

        Transaction targetTransaction = null;

        for (Transaction transaction : localTransactions) {
            if (transaction.transactionId == transactionId) {
                targetTransaction = transaction;
                break;
            }
        }

        return targetTransaction;
    }

    /**
     * Fills both dictionaries from the provider row whose _id equals the notification id; with no
     * row or a null cursor they stay empty and sendNotification still sends the empty summary.
     */
    private void loadNotificationData(int notificationId, PebbleDictionary summary, PebbleDictionary body) {
        try (Cursor cursor = context.getContentResolver().query(
                ProviderUris.notificationUri,
                null,
                "_id=?",
                new String[]{ Integer.toString(notificationId) },
                null
        )) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The replyTo column becomes the summary's key 2 string.
                String account = cursor.getString(cursor.getColumnIndex("replyTo"));
                summary.addString(0, Integer.toString(notificationId));
                // Milliseconds divided by 1000 and cast to int; for example 5,250 ms gives 5.
                int timeSeconds = (int)(System.currentTimeMillis() / 1000);
                summary.addInt32(1, timeSeconds);
                summary.addString(2, account);

                String text2 = cursor.getString(cursor.getColumnIndex("data4"));

                // If decryption or the cut throws, text2 keeps whatever value it held at that
                // moment and is sent as is.
                try {
                    text2 = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, text2);

                    // summary text is cut to 64 characters
                    int maxsize = 64;
                    int length = text2.length();
                    if (length > maxsize) {
                        length = maxsize;
                    }
                    text2 = text2.substring(0, length);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                summary.addString(3, text2);
                // Vibration pattern preference, default 0, stored as one byte under key 5.
                summary.addInt8(5, (byte)preferences.getInt("accessory_pebble_vibration_pattern", 0));

                TimeZone tz = TimeZone.getDefault();
                Date now = new Date();

                // Offset for the current instant, so daylight saving is included; for example
                // +3,600,000 ms becomes 3600 seconds under key 7.
                int offsetInMillis = tz.getOffset(now.getTime());
                int offsetInSeconds = offsetInMillis / 1000;

                summary.addInt32(7, offsetInSeconds);

                // Key 8 repeats the notification id already stored under key 0.
                summary.addString(8, Integer.toString(notificationId));

                String message = cursor.getString(cursor.getColumnIndex("data3"));

                try {
                    message = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Guards the length check below when the column or the decryption yields null.
                if (message == null)
                    message = "";

                // The body carries the id under key 0 and the message, capped at 100 characters,
                // under key 4.
                body.addString(0, Integer.toString(notificationId));

                if (message.length() > 100) {
                    message = message.substring(0, 100);
                }

                body.addString(4, message);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context of later calls
     * only serves to read preferences.
     */
    public static synchronized PebbleNotifier getInstance(Context context) {
        PebbleNotifier state;

        if (instance != null)
            state = instance;
        else
            state = null;

        if (state == null) {
            state = new PebbleNotifier(context);
            instance = state;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Logging turns on only when show_accessory is true and current_accessory is 3; other
        // values leave the flag as it was.
        boolean b = preferences.getBoolean("show_accessory", false);
        int type = preferences.getInt("current_accessory", -1);

        if (b && type == 3) {
            state.accessoryEnabled = true;
        }

        return state;
    }

    /**
     * Uses the same key layout as loadNotificationData, with fixed text in place of a provider
     * row, so the watch handles it like any other notification.
     */
    private void fillWelcomeNotification(int notificationId, PebbleDictionary summary, PebbleDictionary body) {
        summary.addString(0, Integer.toString(notificationId));
        int timeSeconds = (int)(System.currentTimeMillis() / 1000);
        summary.addInt32(1, timeSeconds);
        summary.addString(2, "Welcome");
        summary.addString(3, "Pebble app setup ok!");
        summary.addInt8(5, (byte)preferences.getInt("accessory_pebble_vibration_pattern", 0));

        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        int offsetInMillis = tz.getOffset(now.getTime());
        int offsetInSeconds = offsetInMillis / 1000;

        summary.addInt32(7, offsetInSeconds);

        summary.addString(8, Integer.toString(notificationId));

        // The 100-character cap below applies because the length of TITLE is not fixed here.
        String message = "Hello. Welcome to the " + AppConstants.TITLE + " Pebble app";

        body.addString(0, Integer.toString(notificationId));

        if (message.length() > 100) {
            message = message.substring(0, 100);
        }

        body.addString(4, message);
    }

    /**
     * The delete runs off the receiver's thread; the result is reported by vibration.
     */
    private void dismissNotification(int notificationId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean result = MailActions.deleteMessage(context, Integer.toString(notificationId));
                MailActions.vibrateSendResult(context, result);
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Runs on the receiver's thread, so it finishes before the ack is sent.
     */
    private void openNotification(int notificationId) {
        MailActions.replyToAccount(context, Integer.toString(notificationId));
    }

    /**
     * The preset reply text comes from preferences; an unset preference sends an empty string.
     */
    private void runAction1(int notificationId) {
        String reply = preferences.getString("accessory_action1_data", "");
        launchAction(notificationId, reply);
    }

    private void runAction2(int notificationId) {
        String reply = preferences.getString("accessory_action2_data", "");
        launchAction(notificationId, reply);
    }

    /**
     * Takes one copy of the pending list, then for each entry sleeps two seconds, resends the
     * summary or the body under the same id, and bumps retryCount; three pending entries take
     * about six seconds. Each nack starts its own thread, so counts can rise by more than one per
     * round.
     */
    private void startRetryThread() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ArrayList<Transaction> localTransactions = new ArrayList<Transaction>(pendingTransactions);

                for (Transaction transaction : localTransactions) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (transaction != null) {
                        try {
                            if (!transaction.summarySent) {
                                // Unlike sendBody, resends do not call startAppOnPebble first.
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, transaction.summary, transaction.transactionId);
                            } else {
                                PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, transaction.body, transaction.transactionId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (transaction != null)
                        transaction.retryCount++;
                    else
                        Logger.warn(TAG, "Warning: transaction is null");
                }
            }
        };

        // A failed thread start is caught so the nack receiver does not throw; that retry round is
        // simply lost.
        try {
            (new Thread(r)).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (accessoryEnabled)
                Logger.error(TAG, "Cannot start pebble retry thread 001 -- memory leak in pebble SDK?");
        } catch (Throwable t) {
            t.printStackTrace();
            if (accessoryEnabled)
                Logger.error(TAG, "Cannot start pebble retry thread 002 -- memory leak in pebble SDK?");
        }
    }

    /**
     * Nothing is queued when app messages are unsupported. Otherwise the app is started and
     * pinged, both dictionaries are built, and the transaction is recorded before the summary is
     * sent.
     */
    public void sendNotification(int notificationId, boolean isWelcome) {
        if (!PebbleKit.areAppMessagesSupported(context)) {
            if (accessoryEnabled)
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
            return;
        }

        PebbleKit.startAppOnPebble(context, AppConstants.PEBBLE_APP_UUID);

        sendPing();

        PebbleDictionary summary = new PebbleDictionary();
        PebbleDictionary body = new PebbleDictionary();

        if (!isWelcome)
            loadNotificationData(notificationId, summary, body);
        else
            fillWelcomeNotification(notificationId, summary, body);

        Transaction transaction = new Transaction();

        transaction.summary = summary;
        transaction.body = body;
        transaction.retryCount = 0;
        // The notification id doubles as the transaction id, which is how the ack, nack and retry
        // paths find this exchange.
        transaction.transactionId = notificationId;

        // Recorded before sending so that an ack arriving right away can still find the
        // transaction.
        addTransaction(transaction);

        try {
            PebbleKit.sendDataToPebbleWithTransactionId(context, AppConstants.PEBBLE_APP_UUID, summary, notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * State of one notification's two-part exchange: summarySent stays false until the first ack,
     * and retryCount is raised by the retry thread until pruning at eight.
     */
    class Transaction {
        int transactionId;
        boolean summarySent;
        PebbleDictionary summary;
        PebbleDictionary body;
        int retryCount;
    }
}
