/*
 * Coordinates periodic mail account scans. startMonitor builds a thread pool and an
 * AccountMonitor, and startScan runs one background pass over the provider's visible account rows
 * under a partial wake lock, handing each due account to the pool as an AccountThread. Scan
 * results come back through the shared Handler, which updates the disconnect counters in the
 * account table, may raise a disconnect notification and informs the AccountEventListener.
 * startMonitor must run before startScan, isScanning, checkMonitor or cancelScans, since those
 * read monitor and executor. cancelScans and stopAlarms set pendingReset so that the next finished
 * pass reschedules the check-interval alarm.
 */
package com.pelvofen.mailapplib.service.account;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import app.backup.AppConstants;
import app.backup.LicenseChecker;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.logging.Logger;
import app.provider.ProviderUris;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AccountManager2 {
    private static final String TAG = "com.pelvofen.mailapplib.service.j.a";
    private final ScanScheduler scheduler;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * scan results and reset requests run on that thread.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final AccountEventListener listener;
    private final SharedPreferences prefs;
    private AccountMonitor monitor;
    private ThreadPoolExecutor executor;
    /**
     * Holds the wake lock from the most recent startScan call; a running pass keeps its own
     * reference, so this field may be replaced while that pass is still running.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Non-null while a scan pass is running; startScan uses it to refuse a second concurrent pass,
     * and the pass clears it when it ends.
     */
    private Thread thread = null;
    private boolean started = false;
    /**
     * True from startScan until the pass ends; isScanning combines it with the monitor's tracked
     * threads, because a pass can be running before any AccountThread exists.
     */
    private boolean scanning = false;

    private final ResetRequestHandler resetListener = new ResetRequestHandler();
    /**
     * Set by cancelScans and stopAlarms and cleared when a pass finishes, forcing that pass to
     * reschedule the alarm even if a wake intent is already pending.
     */
    private boolean pendingReset;

    public AccountManager2(Context context, AccountEventListener listener) {
        this.context = context;
        this.listener = listener;
        scheduler = new ScanScheduler(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Returns whether the accounts should be scanned. When the EmailToSms setting is on,
     * accounts are only scanned if EmailToSms is the default SMS app (assumed below API 19).
     */
    private boolean canScanAccounts() {
        // The preference defaults to false, so scanning is allowed unless is_ets has been set.
        boolean isEts = prefs.getBoolean("is_ets", false);
        boolean scan = !isEts;
        if (!scan) {
            boolean isDefaultSmsApp = true;
            // Below KitKat there is no default-SMS-app query, so isDefaultSmsApp stays true and
            // scanning proceeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String smsPackage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? Telephony.Sms.getDefaultSmsPackage(context)
                        : null;

                // A null or empty package name counts as not being the default app.
                isDefaultSmsApp = !TextUtils.isEmpty(smsPackage) && smsPackage.equals(AppConstants.EMAIL_TO_SMS_PACKAGE);
            }

            if (!isDefaultSmsApp) {
                Logger.info(TAG, "Not scanning accounts: EmailToSms is not the default SMS app");
            }
            scan = isDefaultSmsApp;
        }

        return scan;
    }

    /**
     * Walks every non-hidden account row and, for each account without a live thread whose scan is
     * due (or for every account when useTestFile is set), copies the row, registers a new
     * AccountThread with the monitor and submits it to the pool.
     */
    private void scanAccountTable2(boolean useTestFile) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = null;

        // Accounts must not be hidden
        String where = "hidden=0";

        // A null projection returns all columns, so the ContentValues copied below carries the
        // whole account row to the thread.
        try (Cursor c = cr.query(ProviderUris.accountUri, projection, where,
                null, null)) {
            if (c == null || c.getCount() == 0) {
                Log.i(TAG, "scanAccountTable(): No accounts to scan");
                return;
            }
            Log.i(TAG, "scanAccountTable(): " + c.getCount() + " accounts to scan");

            // When do-not-disturb is active, the whole pass is skipped unless useTestFile is set.
            boolean isDnD = MailActions.isDoNotDisturbActive(prefs);
            if (isDnD && !useTestFile) {
                return;
            }

            while (c.moveToNext()) {
                int accountId = c.getInt(c.getColumnIndex("_id"));
                String desc = c.getString(c.getColumnIndex("description"));
                int checkInterval = c.getInt(c.getColumnIndex("checkInterval"));
                long lastScanTime = c.getLong(c.getColumnIndex("lastScanTime"));

                // An account whose tracked thread has not been asked to stop is skipped, so one
                // account never has two live scans.
                if (!monitor.isAccountScanning(accountId)) {
                    if (scheduler.isScanDue(desc, checkInterval, lastScanTime) || useTestFile) {
                        // a) copy data from the cursor
                        // b) launch thread

                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, cv);
                        // createAccountThread also adds the thread to the monitor, so it is
                        // tracked before it reaches the pool.
                        AccountThread thread = createAccountThread(cv);
                        // The wake lock is taken before execute so that, if the pool rejects the
                        // task, RejectedScanHandler can release it.
                        thread.acquireWakeLockIfNeeded();
                        executor.execute(thread);

                        // c) Update the last scan time for the account
                        long elapsed = SystemClock.elapsedRealtime();
                        // The last scan time is recorded at dispatch using elapsedRealtime, not
                        // when the scan finishes.
                        ScanScheduler.updateLastScanTime(context, accountId, elapsed);
                    } else {
                        Logger.debug(TAG, "not scan time: " + desc);
                    }
                } else {
                    Log.i(TAG, "already scanning: " + desc);
                }

                // With more than one account, further accounts are only scanned if the feature is available
                LicenseChecker lc = new LicenseChecker(context);
                // This check runs after the first row has been handled. With, say, three accounts
                // and feature 1 missing, only the first row is ever considered and the pass
                // returns.
                if (c.getCount() > 1 && !lc.hasFeature(1)) {
                    Logger.info(TAG, "Scan of accounts complete: AP01");
                    return;
                }
            }
        }
    }

    private void showDisconnectNotification(Context context, String account) {
        // Uses notification id 64, the same id that a successful scan result cancels.
        MailActions.showNotification(context, 64,
                String.format(context.getString(StringResources.disconnect_notification_ticker_text), account),
                context.getString(StringResources.disconnect_notification_title),
                String.format(context.getString(StringResources.disconnect_notification_text_short), account));
    }

    /**
     * A count of zero means no row matched the id, for example when the account has been deleted.
     */
    private void updateAccount(String accountId, ContentValues cv) {
        int count = context.getContentResolver().update(ProviderUris.accountUri, cv,
                "_id=?", new String[]{accountId});
        if (count <= 0) {
            Log.w(TAG, "disconnect count not updated");
        }
    }

    /**
     * The profile id defaults to 1. The result callback posts its work to the handler, so the
     * database updates, notifications and monitor removal run on the handler's thread rather than
     * on the scan thread.
     */
    private AccountThread createAccountThread(ContentValues cv) {
        int profileId = prefs.getInt("active_profile_id", 1);
        AccountThread accountThread = new AccountThread(context, cv, profileId, ProviderUris.ProfileManager.profileName(context, Integer.toString(profileId)), handler, new AccountThread.AccountListener() {
            @Override
            public void onScanResult(AccountThread accountThread, final int accountId, final int result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int disconnectCount;
                        int maxDisconnectCount;

                        ContentValues cv = getAccountValues(Integer.toString(accountId));
                        if (cv != null) {
                            disconnectCount = cv.getAsInteger("disconnects");
                            maxDisconnectCount = cv.getAsInteger("shownDisconnects");
                        } else {
                            Log.i(TAG, "connect values null -- account deleted?");
                            return;
                        }

                        // A result of 1 counts as one more disconnect. Any other result resets
                        // disconnects to 0 and shownDisconnects to 1, and clears the disconnect
                        // notification.
                        if (result == 1) {
                            Logger logger = null;
                            logger.warn(TAG, "disconnect event recorded");
                            disconnectCount++;
                        } else {
                            disconnectCount = 0;
                            maxDisconnectCount = 1;

                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(64);
                            MailActions.doNothing();
                        }

                        cv.clear();
                        cv.put("disconnects", disconnectCount);
                        cv.put("shownDisconnects", maxDisconnectCount);
                        // The counters are written before maybeShowDisconnectNotification reads
                        // them back from the provider, so this order matters.
                        updateAccount(Integer.toString(accountId), cv);
                        boolean showDisconnects = prefs.getBoolean("show_disconnects", true);

                        if (showDisconnects) {
                            maybeShowDisconnectNotification(Integer.toString(accountId));
                        }

                        listener.onAccountEvent(accountId);

                        // The thread leaves the monitor only after its result is handled, so
                        // isAccountScanning keeps reporting the account as busy until then.
                        monitor.removeThread(accountThread);
                    }
                });
            }

            @Override
            public void onScanFinished() {
            }
        });
        monitor.addThread(accountThread);
        return accountThread;
    }

    /**
     * Returns the id, description and both disconnect counters for one account, or null when no
     * row matches.
     */
    private ContentValues getAccountValues(String accountId) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id", "description", "disconnects", "shownDisconnects"};
        try (Cursor c = cr.query(ProviderUris.accountUri, projection, "_id=?",
                new String[]{accountId}, null)) {
            if (c == null || c.getCount() == 0) {
                return null;
            }
            c.moveToFirst();
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            return cv;
        }
    }

    /**
     * Notifies when disconnects reach three times shownDisconnects. Starting from shownDisconnects
     * 1, the first notice comes at 3 disconnects; disconnects then resets to 0 and
     * shownDisconnects becomes 2, so the next notice needs 6 more, then 9.
     */
    private void maybeShowDisconnectNotification(String accountId) {
        ContentValues cv = getAccountValues(accountId);
        if (cv == null) return;

        String desc = cv.getAsString("description");
        int disconnectCount = cv.getAsInteger("disconnects");
        int maxDisconnectCount = cv.getAsInteger("shownDisconnects");
        int id = cv.getAsInteger("_id");

        if (disconnectCount >= 3 * maxDisconnectCount) {
            maxDisconnectCount++;
            showDisconnectNotification(context, desc);
            if (MailActions.shouldShowPopup(context, false, true)) {
                String title = context.getString(StringResources.disconnect_notification_title);
                String text = String.format(context.getString(StringResources.disconnect_notification_text), desc);
                MailActions.sendNotificationIntent(context, -1, title,
                        "", "", text, id, "", 4);
            }
            Logger.info(TAG, "sent disconnect notification");
            cv.put("disconnects", 0);
            cv.put("shownDisconnects", maxDisconnectCount);
            updateAccount(accountId, cv);
        }
    }

    /**
     * Acts only from API 23 onward, where the nested Lollipop check always holds, so any existing
     * alarm is cancelled before a new one is scheduled by check interval.
     */
    public void prepareScheduler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scheduler.cancelAlarm();
            }
            scheduler.scheduleByCheckInterval();
        }
    }

    public void startMonitor() {
        // The started flag makes repeated calls do nothing until stopMonitor clears it.
        if (!started) {
            SynchronousQueue<Runnable> queue = new SynchronousQueue<>();

            RejectedExecutionHandler handler = new RejectedScanHandler();
            // With a SynchronousQueue, each task needs an idle or new thread: up to 64 scans can
            // run at once, and beyond that tasks go to RejectedScanHandler. Threads above the
            // single core thread end after 10 seconds idle.
            executor = new ThreadPoolExecutor(1, 64, 10, TimeUnit.SECONDS, queue, handler);
            monitor = new AccountMonitor(context, executor, resetListener);
            monitor.startMonitorThread();
            started = true;
        }
    }

    public void startScan(final boolean useTestFile) {
        scanning = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            long token = SystemClock.elapsedRealtime();
            // The elapsed-time token gives each lock a distinct tag.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + token);
            // Because the lock is not reference-counted, a single release frees it however many
            // times it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        Log.i(TAG, "AccountManager: Acquiring wakelock");
        if (thread == null) {
            // The scan releases the lock it started with; a later call replaces the field.
            final PowerManager.WakeLock scanLock = wakeLock;
            final Runnable scanRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (canScanAccounts()) {
                            scanAccountTable2(useTestFile);
                        }
                    } finally {
                        // The finally block resets the pass state, releases the lock and
                        // reschedules even when the scan throws.
                        thread = null;
                        scanning = false;
                        Log.i(TAG, "AccountManager: Releasing wakelock");
                        try {
                            if (scanLock.isHeld()) {
                                scanLock.release();
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "AccountManager wakelock is under-locked or has been removed");
                        }

                        // Reschedules when no wake intent is pending, or when a cancel or alarm
                        // stop asked for a reset during the pass.
                        if (!scheduler.hasPendingWakeIntent() || pendingReset) {
                            scheduler.scheduleByCheckInterval();
                            pendingReset = false;
                        }
                    }
                }
            };

            Log.i(TAG, "AccountManager: Starting thread");
            thread = new Thread(scanRunnable);
            thread.setName("AccountManagerThread");
            thread.start();
        } else {
            // A pass is already running, so the lock just acquired in this call is released at
            // once.
            Log.i(TAG, "AccountManager: Releasing wakelock");
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public void checkMonitor() {
        monitor.checkAndReset();
    }

    public void cancelScans() {
        monitor.stopAllThreads();
        pendingReset = true;
    }

    public void stopAlarms() {
        monitor.cancelAlarms();
        pendingReset = true;
    }

    public void clearSchedule() {
        scheduler.clearLastScanTime();
    }

    /**
     * shutdownNow interrupts running pool tasks. A later startMonitor builds a fresh pool and
     * monitor rather than reusing these.
     */
    public void stopMonitor() {
        if (started) {
            monitor.stopAllThreads();
            monitor.stopMonitorThread();
            executor.shutdownNow();
        }
        started = false;
    }

    public boolean isScanning() {
        return monitor.hasRunningThreads() || scanning;
    }

    public boolean isMonitorRunning() {
        return started;
    }

    /**
     * Reset requests arrive from the monitor's daemon thread; posting them makes stopMonitor and
     * startMonitor run on the handler's thread.
     */
    class ResetRequestHandler implements AccountMonitor.ResetRequestListener {
        @Override
        public void onResetRequested() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "reset(): account monitor has requested a reset");
                    stopMonitor();
                    startMonitor();
                }
            });
        }
    }

    private class RejectedScanHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Log.e(TAG, "rejectedExecution: Thread rejected");
            // Only AccountThread tasks get their wake lock released; other rejected runnables are
            // just logged.
            if (r instanceof AccountThread) {
                AccountThread thread = (AccountThread) r;
                int accountId = thread.getAccountId();
                String desc = thread.getDescription();
                Log.e(TAG, "Account thread rejected: " + accountId + " " + desc);
                thread.releaseWakeLockQuietly();
            }
        }
    }

    public interface AccountEventListener {
        void onAccountEvent(int accountId);
    }
}
