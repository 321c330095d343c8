/*
 * Watches the scan pool and the AccountThreads handed to it. A daemon thread wakes every 30
 * minutes, logs pool statistics and calls checkAndReset. checkAndReset first checks whether the
 * executor is running and compares its active count with the account count; if that is out of
 * range it asks the ResetRequestListener to rebuild everything, otherwise it cancels tracked
 * threads that have been idle too long. Either kind of reset broadcasts ACTION_ACCOUNTS_RESET. The
 * threads list is shared with AccountManager2's callbacks and is guarded by this object's lock.
 */
package com.pelvofen.mailapplib.service.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.AppConstants;
import app.logging.Logger;
import app.provider.ProviderUris;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

class AccountMonitor implements Runnable {
    private static final String TAG = AccountMonitor.class.getName();
    private final ArrayList<AccountThread> threads = new ArrayList<>();
    private final ResetRequestListener listener;
    private final Context context;
    private final ThreadPoolExecutor executor;
    private volatile Thread thread;
    /**
     * Set false by stopMonitorThread; the loop only sees the change after its current sleep ends.
     */
    private volatile boolean running = true;
    public AccountMonitor(Context context, ThreadPoolExecutor executor, ResetRequestListener listener) {
        this.context = context;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Counts tracked threads that have been asked to stop, not running ones.
     */
    private synchronized int countActiveScans() {
        int cancelled = 0;

        for (AccountThread thread : threads) {
            if (thread.isStopRequested()) {
                ++cancelled;
            }
        }
        return cancelled;
    }

    private synchronized AccountThread findAccountThread(int accountId) {
        AccountThread thread = null;
        boolean found = false;

        for (AccountThread thr : threads) {
            if (thr.getAccountId() == accountId) {
                thread = thr;
                found = true;
                break;
            }
        }
        return found ? thread : null;
    }

    /**
     * Returns false only for a thread that is neither finished nor stopped and whose last activity
     * is older than its limit. The limit is 120000 ms for scheduled accounts and idle_timeout
     * (default 300000) for push accounts, whose interval is -1. For example, a scheduled account
     * last active 150 s ago gives 150000 > 120000, so the result is false.
     */
    private boolean isThreadHealthy(AccountThread thread) {
        String desc = thread.getDescription();
        if (!thread.isFinished() && !thread.isStopRequested()) {
            long lastActivity = thread.getLastActivity();
            int checkInterval = thread.getCheckInterval();

            long msElapsed = SystemClock.elapsedRealtime() - lastActivity;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int timeout = sp.getInt("idle_timeout", 300000);
            int min = checkInterval != -1 ? 120000 : timeout;

            // This check allots 2 minutes to complete
            if (msElapsed > min) {
                if (checkInterval == -1) {
                    Logger.debug(TAG, "Refreshing push account: " + desc);
                } else {
                    Logger.debug(TAG, "Refreshing account: " + desc);
                }
                return false;
            } else {
                Log.i(TAG, "Account active and fresh: " + desc);
            }
        } else {
            Log.i(TAG, "account thread not alive: " + desc);
        }
        return true;
    }

    /**
     * Returns false when the pool is shut down or terminated, or when active threads exceed five
     * times the account count plus one. For example, with 2 accounts, 12 active threads exceeds
     * the limit of 11.
     */
    private boolean checkPoolHealth() {
        if (executor.isShutdown()) {
            Logger.warn(TAG, "pool shutdown");
            return false;
        }

        if (executor.isTerminated()) {
            Log.w(TAG, "pool terminated");
            return false;
        }

        int activeCount = executor.getActiveCount();
        long accountCount;
        try {
            accountCount = ProviderUris.AccountQueries.accountCount(context);
        } catch (Exception e) {
            Logger.error(TAG, "Problem validating thread pool: " + e.getMessage());
            // If the count query fails, the active count is used instead, so the comparison falls
            // through to "All accounts running".
            accountCount = activeCount;
        }

        if (activeCount > accountCount) {
            Logger.info(TAG, "Active count, account count: (" + activeCount + ", " + accountCount + ")");

            if (activeCount - countActiveScans() == accountCount) {
                Logger.info(TAG, "Active count correct [A cancelled thread exists]");
            } else {
                Logger.debug(TAG, "Active count exceeds account count");
            }

            if (activeCount > (5 * accountCount + 1)) {
                Logger.error(TAG, "Active thread count is high");
                return false;
            }
        } else if (activeCount < accountCount) {
            Logger.debug(TAG, "Account scans active: " + activeCount);
        } else {
            Logger.debug(TAG, "All accounts running");
        }

        // The comparison between pool activity and tracked threads only logs; it never triggers a
        // reset.
        int threadCount = threads.size();
        if (activeCount > threadCount) {
            Logger.debug(TAG,
                    "005: pool active count is greater than the recorded active count: (" + activeCount + ", "
                            + threadCount + ")");
        } else if (activeCount < threadCount) {
            Log.e(TAG, "Tracked account not completed");
            Logger.debug(TAG,
                    "004: pool active count is less than the recorded active count: (" + activeCount + ", "
                            + threadCount + ")");
        } else {
            Logger.debug(TAG, "Pool is consistent: (" + activeCount + ", " + threadCount + ")");
        }
        return true;
    }

    public synchronized void addThread(AccountThread thread) {
        threads.add(thread);
    }

    /**
     * Each tracked account's last scan time is set to 0 before its thread is cancelled. Clearing
     * the list makes any later removeThread calls for these threads do nothing.
     */
    public synchronized void stopAllThreads() {
        for (AccountThread thread : threads) {
            int accountId = thread.getAccountId();
            ScanScheduler.updateLastScanTime(context, accountId, 0);
            thread.cancelIdle();
        }

        threads.clear();
    }

    public synchronized void cancelAlarms() {
        ScanScheduler.resetAllScanTimes(context);
    }

    public synchronized boolean hasRunningThreads() {
        for (AccountThread thread : threads) {
            if (!thread.isStopRequested()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an account with a tracked thread that has not been asked to stop.
     */
    public boolean isAccountScanning(int accountId) {
        AccountThread thread = findAccountThread(accountId);
        if (thread == null) return false;

        if (!thread.isStopRequested()) {
            Log.i(TAG, "isScanning(): true");
            return true;
        }
        Log.i(TAG, "isScanning(): thread stopped; false");
        return false;
    }

    public synchronized void removeThread(AccountThread accountThread) {
        threads.remove(accountThread);
    }

    /**
     * The thread field is cleared when run ends, so a monitor whose loop has exited can start a
     * new thread; it is a daemon, so it does not keep the process alive.
     */
    public void startMonitorThread() {
        if (thread != null) {
            Log.w(TAG, "monitor thread already running");
        } else {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stopMonitorThread() {
        running = false;
    }

    public void checkAndReset() {
        synchronized (this) {
            boolean reset = false;
            if (!checkPoolHealth()) {
                Logger.warn(TAG, "Reset account service");
                Log.w(TAG, "Service not within normal parameters -- restarting it to clear any problems");
                // Called while this object's lock is held; AccountManager2's listener only posts
                // the restart, so it does not re-enter here.
                listener.onResetRequested();
                reset = true;
            } else {
                // The nested lock is reentrant and has no further effect.
                synchronized (this) {
                    for (AccountThread thread : threads) {
                        try {
                            if (!isThreadHealthy(thread)) {
                                Logger.info(TAG, "Reset account thread: " + thread.getDescription());
                                thread.cancelIdle();
                                reset = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (reset) {
                Intent in = new Intent();
                in.setAction(AppConstants.ACTION_ACCOUNTS_RESET);
                context.sendBroadcast(in);
            }
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
                String info = String.format(Locale.getDefault(),
                        "[monitor] " + "[pool: %d, core pool: %d, max pool: %d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
                        executor.getPoolSize(), executor.getCorePoolSize(), executor.getMaximumPoolSize(),
                        executor.getActiveCount(), executor.getCompletedTaskCount(), executor.getTaskCount(),
                        executor.isShutdown(), executor.isTerminated());
                Log.i(TAG, info);
                checkAndReset();

                try {
                    // The monitor must never run on the main looper thread
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            android.os.Looper.getMainLooper().getThread() == thread) {

                        Logger.error(TAG, "Error: Monitor thread is corrupt");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the sleep is interrupted, the outer catch ends the loop, and the finally
                // block clears the thread field.
                Thread.sleep(1000 * 60 * 30); // 30 minutes
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            thread = null;
        }
        Log.i(TAG, "run complete");
    }

    interface ResetRequestListener {
        void onResetRequested();
    }
}
