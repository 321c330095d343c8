/*
 * Collects log lines from static debug, info, warn and error calls. Each call goes to the Android
 * log, and calls that pass the stored level threshold are timestamped, kept in a bounded in-memory
 * list, pushed to registered listeners and, when file logging is on, queued to a background
 * LogWriter thread that appends them to a file. init must run first to load the level, the detail
 * flag, the file-logging preference and the log path. release stops the writer, drops listeners
 * and unregisters the preference listener. All state is static and shared across threads, with
 * separate locks for recent lines, listeners, writer creation and the write queue.
 */
package app.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.backup.MailActions;
import app.drawable.StringResources;
import app.navigation.Toaster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class Logger {

    private static final String LOG_TAG = "c.e.a.r0.a";

    /**
     * These are thresholds compared with logLevel: a call is recorded only when logLevel is below
     * its constant, and error ignores them. With the default 100, debug is skipped while info and
     * warn are recorded; with 250, only warn and error are.
     */
    private static final int LOG_DEFAULT = 100;
    private static final int LOG_INFO = 200;
    private static final int LOG_WARNING = 300;

    /**
     * Holds the newest line at index 0 and at most lineLimit entries, guarded by recentLinesLock.
     */
    private static final LinkedList<String> recentLines = new LinkedList<>();
    private static final Object recentLinesLock = new Object();
    private static final int lineLimit = 100;

    /**
     * Created at class load but only started on the first recorded line while file logging is on.
     * It is set to null when file logging is turned off and later recreated, because a Thread can
     * be started only once.
     */
    private static LogWriter fileWriter = new LogWriter();

    private static Vector<Listener> listeners = new Vector<>();
    private static final Object listenersLock = new Object();

    private static boolean initialized = false;

    private static int logLevel = LOG_DEFAULT;

    private static boolean logDetails = false;

    private static SharedPreferences prefs;

    private static SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private static boolean fileLogging;

    private static String logFilePath;

    /**
     * Measured in megabytes; it stays zero until init reads it, and writeToFile reloads it if it
     * is still not positive.
     */
    private static int maxLogFileSize = 0;

    public static void removeListener(Listener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    private static void loadLogLevel(Context context) {
        logLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("log_level", LOG_DEFAULT);
    }

    /**
     * Persists asynchronously with apply but updates the in-memory level at once, so later calls
     * see the new level immediately.
     */
    public static void setLogLevel(Context context, int logLevel) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("log_level", logLevel)
                .apply();
        Logger.logLevel = logLevel;
    }

    private static void loadLogDetails(Context context) {
        logDetails = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log_msg_details", false);
    }

    public static void setLogDetails(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("log_msg_details", enabled)
                .apply();
        Logger.logDetails = enabled;
    }

    public static void warn(String tag, String msg) {
        if (msg == null) {
            return;
        }
        Log.w(tag, msg);
        // Recorded for any level below 300, so only a level of 300 or more keeps warnings out of
        // the recent list.
        if (logLevel < LOG_WARNING) {
            logMessage(msg);
        }
    }

    private static void appendRecent(String msg) {
        synchronized (recentLinesLock) {
            // Once the list is full, the oldest line at the end is dropped before the new one goes
            // to the front, which keeps the size at 100.
            if (recentLines.size() == lineLimit) {
                recentLines.removeLast();
            }
            recentLines.add(0, msg);
        }
    }

    private static void addListener(Listener listener) {
        synchronized (listenersLock) {
            // Null and already-registered listeners are ignored, so each listener is notified once
            // per line.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void clearRecent() {
        synchronized (recentLinesLock) {
            recentLines.clear();
        }
    }

    public static void release() {
        try {
            if (fileWriter != null) {
                fileWriter.requestStop();
            }
            clearListeners();
            // If init never ran, prefs is null; the exception is caught here, after the writer
            // stop and the listener clearing have already run.
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> getRecentLogs(Listener l) {
        Vector<String> copyLines = new Vector<>(recentLines.size());
        // Returns a copy, newest first, so callers can iterate while new lines arrive; l is
        // registered for later lines under the same lock.
        synchronized (recentLinesLock) {
            addListener(l);
            copyLines.addAll(recentLines);
        }
        return copyLines;
    }

    public static void debug(String tag, String msg) {
        if (msg == null) {
            return;
        }
        Log.d(tag, msg);
        if (logLevel < LOG_DEFAULT) {
            logMessage(msg);
        }
    }

    public static boolean deleteLogFile() {
        if (!TextUtils.isEmpty(logFilePath)) {
            return new File(logFilePath).delete();
        }
        return false;
    }

    public static void error(String tag, String msg) {
        if (msg == null) {
            return;
        }
        Log.e(tag, msg);
        // Errors bypass the level check and are always recorded.
        logMessage(msg);
    }

    private static String currentTimestamp() {
        long ts = System.currentTimeMillis();
        // A new SimpleDateFormat is built on each call, since that class is not thread-safe and
        // this code runs from several threads.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(ts));
    }

    public static String getLogFilePath() {
        return logFilePath;
    }

    public static int getSavedLogLevel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("log_level", LOG_DEFAULT);
    }

    public static boolean isLogDetails() {
        return logDetails;
    }

    public static void info(String tag, String msg) {
        if (msg == null) {
            return;
        }
        Log.i(tag, msg);
        if (logLevel < LOG_INFO) {
            logMessage(msg);
        }
    }

    private static void logMessage(String msg) {
        // Every recorded line gets the same form, "dd/MM/yyyy HH:mm:ss - msg", for the recent
        // list, the listeners and the file.
        String threaded = String.format("%s - %s", currentTimestamp(), msg);
        appendRecent(threaded);
        notifyListeners(threaded);
        if (fileLogging) {
            // Locking on the class makes checking, creating and starting the writer one step, so
            // two threads cannot create two writers or start one twice.
            synchronized (Logger.class) {
                LogWriter writer = fileWriter;
                if (writer == null) {
                    writer = new LogWriter();
                    fileWriter = writer;
                }
                if (!writer.isStarted()) {
                    writer.startWriter();
                }
                writer.enqueue(threaded);
            }
        }
    }

    private static void notifyListeners(String line) {
        synchronized (listenersLock) {
            // Runs on the logging thread with listenersLock held, so removeListener from another
            // thread waits until this loop ends.
            for (Listener l : listeners) {
                if (l != null) {
                    l.onLog(line);
                }
            }
        }
    }

    public static void init(final Context context) {
        // Only the first call has any effect; later calls return at once, even with another
        // context.
        if (initialized) {
            return;
        }
        initialized = true;
        loadLogLevel(context);
        loadLogDetails(context);
        listeners = new Vector<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        fileLogging = prefs.getBoolean("log_file", false);
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Turning file logging off empties the queue, deletes the file and drops the
                // writer. Turning it back on only sets the flag, and logMessage then builds a
                // fresh writer.
                if (key.equals("log_file")) {
                    fileLogging = prefs.getBoolean("log_file", false);
                    if (!fileLogging && fileWriter != null) {
                        fileWriter.clearLogFile();
                        fileWriter = null;
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        String root = null;
        try {
            root = MailActions.LogDirs.getLogDir(context);
        } catch (Exception e) {
            // no log directory available; handled below
        }
        // Without a log directory, file logging is forced off and the saved preference is cleared.
        // Because prefListener is already registered, that change also reaches it when the stored
        // value was true.
        if (root == null) {
            Toaster.show(context, context.getString(StringResources.external_storage_not_available), Toast.LENGTH_SHORT);
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("log_file", false)
                    .apply();
            Log.w(LOG_TAG, "turning log to file off -> no external storage");
            fileLogging = false;
        } else {
            // logFilePath stays null when no directory was found.
            logFilePath = root + "/log.txt";
        }
        // The default of 10 means 10 MB in writeToFile.
        maxLogFileSize = prefs.getInt("log_file_max_size", 10);
    }

    private static void clearListeners() {
        synchronized (listenersLock) {
            listeners.clear();
        }
    }

    public interface Listener {
        void onLog(String line);
    }

    /**
     * A single consumer thread: enqueue adds lines under writeLock and notifies, and run takes
     * them one at a time and appends each to the file.
     */
    static class LogWriter extends Thread {

        /**
         * Static, so it is shared by every LogWriter instance, including a replaced one still
         * blocked in wait.
         */
        private static final Object writeLock = new Object();

        private volatile boolean stopped = false;

        private final LinkedList<String> pendingLines = new LinkedList<>();

        private boolean started = false;

        private String takePending() {
            String ret = "";
            synchronized (writeLock) {
                try {
                    // Waits once for a notify from enqueue; on an interrupt ret stays empty, and
                    // writeToFile ignores empty lines.
                    if (pendingLines.size() == 0) {
                        writeLock.wait();
                    }
                    // enqueue adds at the end and this removes from the front, so when several
                    // lines are queued the oldest is written first.
                    ret = pendingLines.removeFirst();
                } catch (InterruptedException ie) {
                    System.out.println("Thread interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        private void writeToFile(String line) {
            if (TextUtils.isEmpty(line)) {
                return;
            }
            BufferedWriter bw = null;
            try {
                File f = new File(logFilePath);
                if (maxLogFileSize <= 0) {
                    maxLogFileSize = prefs.getInt("log_file_max_size", 10);
                }
                // check file length
                boolean created;
                if (!f.exists()) {
                    created = f.createNewFile();
                } else if (f.length() > maxLogFileSize * (1024 * 1024)) {
                    created = f.delete();
                    // This goes back through info and logMessage, so when the level allows, the
                    // notice is queued and written by this same thread on a later loop.
                    info(LOG_TAG, "Deleting log file, reason: too large: " + created);
                    created = f.createNewFile();
                } else {
                    created = true;
                }
                if (!created) {
                    Log.e(LOG_TAG, "Cannot create log file");
                    return;
                }
                // The file is opened in append mode and closed after each line, so every line
                // reaches the file before the next one is taken.
                bw = new BufferedWriter(new FileWriter(logFilePath, true));
                bw.append(line);
                bw.newLine();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void enqueue(String msg) {
            synchronized (writeLock) {
                pendingLines.add(msg);
                writeLock.notify();
            }
        }

        void requestStop() {
            stopped = true;
        }

        /**
         * Also sets stopped, so the run loop ends after its current or next taken line.
         */
        void clearLogFile() {
            synchronized (writeLock) {
                pendingLines.clear();
                if (!TextUtils.isEmpty(logFilePath)) {
                    File f = new File(logFilePath);
                    if (f.exists()) {
                        if (f.delete()) {
                            Log.i(LOG_TAG, "deleted log file");
                        } else {
                            Log.w(LOG_TAG, "cannot delete log file");
                        }
                    }
                }
                stopped = true;
            }
        }

        boolean isStarted() {
            return started;
        }

        void startWriter() {
            started = true;
            // started is set before start, and startWriter is only called under the Logger class
            // lock.
            start();
        }

        @Override
        public void run() {
            // stopped is checked only between lines, so a thread waiting in takePending leaves
            // only after one more line is enqueued.
            while (!stopped) {
                String line = takePending();
                writeToFile(line);
            }
        }
    }
}
