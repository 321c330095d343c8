/*
 * Application subclass that runs process setup. It registers a preference listener, builds a
 * licensing checker on a worker thread when ads are enabled, and, while the setup flag is unset,
 * launches an AsyncTask that seeds default preferences. Static fields share the application
 * context, a contact cache, the checker and its listeners with the rest of the app, so
 * getAppContext and getLicenseChecker return null until onCreate and the worker thread have run.
 * Listeners registered before the checker exists are called from the worker thread once it is
 * built, and later ones are called at once. Changes to alerts_enabled or snooze in some package
 * builds forward a command to the wear sending service.
 */
package app.backup;

import app.drawable.StringResources;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import app.contacts.ContactCache;
import app.logging.Logger;
import app.notification.ActionMapper;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.androidnotification.AlertNotifications;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class LicenseChecker2 extends Application {
    private static final String TAG = LicenseChecker2.class.getName();
    /**
     * Non-null only while InitPrefsTask is in flight: it is set in startInitTask, cleared in
     * onPostExecute, and checked by onCreate and onTerminate.
     */
    private static AsyncTask<Void,Void, Void> initTask = null;

    private static Context appContext = null;
    @SuppressLint("StaticFieldLeak")
    public static final ContactCache dataStore = new ContactCache();
    /**
     * Stays null until the worker thread in startLicenseCheck builds it, and remains null when
     * AppConstants.adsEnabled is false.
     */
    private static com.google.android.vending.licensing.d_2 licenseChecker = null;
    /**
     * addLicenseListener refuses duplicates, so each listener appears at most once.
     */
    private static final ArrayList<LicenseListener> listeners = new ArrayList<>();

    /**
     * Set while the worker thread is starting, so a second call before the checker exists does not
     * start another thread; the thread clears it first thing in run.
     */
    private boolean licenseCheckPending;
    private SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds listeners only weakly; an inline listener
     * could be garbage-collected and stop receiving changes.
     */
    private final PrefChangeListener prefListener = new PrefChangeListener();

    public interface LicenseListener
    {
        void onLicenseReady(com.google.android.vending.licensing.d_2 checker);
    }

    public static synchronized void addLicenseListener(LicenseListener listener)
    {
        if (!listeners.contains(listener))  listeners.add(listener);
        // When the checker already exists, every registered listener is called again, not only the
        // new one, so onLicenseReady can run several times per listener.
        if (licenseChecker != null)  {
            for (LicenseListener l : listeners) l.onLicenseReady(licenseChecker);
        }
    }

    public static Context getAppContext() {
        return LicenseChecker2.appContext;
    }

    public static com.google.android.vending.licensing.d_2 getLicenseChecker()
    {
        return licenseChecker;
    }

    private void startLicenseCheck()
    {
        // With ads off no checker is built, and listeners are never called.
        if (!AppConstants.adsEnabled) return;
        if (licenseChecker == null && !licenseCheckPending) {
            licenseCheckPending = true;
            Runnable licenseTask = new Runnable() {
                @Override
                public void run() {
                    licenseCheckPending = false;
                    String fingerprint = MailActions.getDeviceFingerprint(LicenseChecker2.this.getApplicationContext());
                    // The static field is assigned before the loop below, so a listener can also
                    // read it through getLicenseChecker during its callback.
                    licenseChecker = new com.google.android.vending.licensing.d_2(LicenseChecker2.this.getApplicationContext(),
                            new com.google.android.vending.licensing.l(LicenseChecker2.this.getApplicationContext(),
                                    new com.google.android.vending.licensing.a_2(AppConstants.secretKeyBytes, getPackageName(), fingerprint)
                            ),
                            AppConstants.osVersion,
                            1,
                            2
                    );
                    synchronized (LicenseChecker2.this) {
                        // These callbacks run on the worker thread, not the main thread, so a
                        // listener that touches UI has to post back itself.
                        for (LicenseListener listener : listeners) {
                            listener.onLicenseReady(licenseChecker);
                        }
                    }
                }

            };
            Thread licenseThread = new Thread(licenseTask);
            licenseThread.start();
        }
    }

    public static synchronized void removeLicenseListener(LicenseListener listener)
    {
        listeners.remove(listener);
    }

    private void startInitTask()
    {
        // execute returns the task itself, which is kept so onTerminate can cancel it and onCreate
        // does not start a second one.
        initTask = new InitPrefsTask(getApplicationContext()).execute();
        Log.i(TAG, "issuing account change to server");
        // Non-premium builds also send a broadcast whose action is AppConstants.archiveFolder,
        // right after the task is queued and without waiting for it.
        if (!AppConstants.premium) {
            Intent accountRemovalIntent = new Intent();
            accountRemovalIntent.setAction(AppConstants.archiveFolder);
            this.sendBroadcast(accountRemovalIntent);
        }
    }

    /**
     * Empty hook called from InitPrefsTask.doInBackground, so an override runs on the background
     * thread after the defaults are written.
     */
    public void onInitComplete()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so getAppContext works for everything started below, including the preference
        // listener and the worker thread.
        LicenseChecker2.appContext = getApplicationContext();
        // reset the VM policy to an empty one
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // getString throws ClassCastException when the key holds a non-string value; the catch
        // then overwrites it with the default overflow list so later readers get a string.
        try {
            prefs.getString("popup_overflow_commands", ActionMapper.OverflowPrefs.DEFAULT_OVERFLOW_COMMANDS);
        }catch(Exception e){
            prefs.edit().putString("popup_overflow_commands", ActionMapper.OverflowPrefs.DEFAULT_OVERFLOW_COMMANDS).apply();
        }
        // When AppConstants.wakeLockHeld is false, the sms preference is forced off on every
        // launch.
        if (!AppConstants.wakeLockHeld) {
            prefs.edit().putBoolean("sms", false).apply();
        }
        startLicenseCheck();
        Logger.init(getApplicationContext());
        Logger.info(TAG, "Application created");
        // The setup flag is written only by InitPrefsTask, so seeding runs on a fresh install and
        // again on any launch where it never completed; the initTask check stops a second start in
        // the same process.
        if  (initTask == null && !prefs.getBoolean("setup", false)) {
            startInitTask();
        }
        int activeProfileId = prefs.getInt("active_profile_id", 0);
        Logger.info(TAG, "active profile ID: " + activeProfileId);
        // If InitPrefsTask has not yet written current_accessory, the default -1 is read, which is
        // not 3, so the reset with -1 runs.
        if (prefs.getInt("current_accessory", -1) != 3) {
            AlertNotifications.reset(getApplicationContext(), -1);
        }
        // The context is set only when the cache lacks one; refreshIfStale then decides by itself
        // whether to reload.
        if (!dataStore.hasContext()) {
            dataStore.setContext(getApplicationContext());
        }
        dataStore.refreshIfStale();

        MailActions.startServiceAction(getApplicationContext());
    }

    @Override
    public void onLowMemory()
    {
        Logger.info(TAG, "Overall device is low on memory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        // The platform calls onTerminate only in emulated processes, so this cleanup does not
        // normally run when a device kills the process.
        Logger.release();
        if (initTask != null && !initTask.isCancelled()) {
            try {
                // cancel(false) does not interrupt a running doInBackground; it only prevents
                // onPostExecute, so initTask stays non-null afterwards.
                initTask.cancel(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "onTerminate(): The application closed");
        dataStore.clear();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onTerminate();
    }

    private class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            onWatchKeyChanged(key);
        }

        private void onWatchKeyChanged(String key) {
            if (LicenseChecker2.getAppContext() != null) {
                String packageName = LicenseChecker2.getAppContext().getPackageName();
                // Only package names containing wearmail or hermes forward changes; other builds
                // ignore every key.
                if (packageName != null && (packageName.contains("wearmail") ||  packageName.contains("hermes"))) {
                    if (key.equals("alerts_enabled") ||
                            key.equals("snooze")) {
                        sendWatchCommand();
                    }
                }
            }
        }

        private void sendWatchCommand() {
            Context context = getApplicationContext();
            Intent switchToWatchAppIntent = new Intent("intent.action.watch_app_cmd");
            // An explicit component targets WearAppSendService in this package, and op 5 is the
            // only extra sent.
            switchToWatchAppIntent.setComponent(new ComponentName(context, WearAppSendService.class));
            switchToWatchAppIntent.putExtra("op",
                    5
            );
            // Starting it as a foreground service lets the start happen while the app is in the
            // background on newer Android versions; the service then has to call startForeground
            // promptly.
            ContextCompat.startForegroundService(getApplicationContext(), switchToWatchAppIntent);
        }
    }

    /**
     * Non-static inner class, so it can call the outer onInitComplete and reset the static
     * initTask.
     */
    class InitPrefsTask extends AsyncTask<Void, Void, Void>
    {
        private final SharedPreferences prefs;
        private final Context context;

        InitPrefsTask(Context context)
        {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.context = context;
        }

        /**
         * Writes settings_init together with the defaults, so once applied it is not run again for
         * this install.
         */
        private void applyDefaultSettings()
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alerts_enabled", true);
            // Popup notifications start switched on only in premium builds.
            editor.putBoolean("show_popup_nofications", AppConstants.premium);
            editor.putBoolean("vibrate_on_silent", true);
            editor.putBoolean("show_disconnects", false);
            editor.putInt("notice_action", 2);
            editor.putBoolean("enable_do_not_disturb", false);
            editor.putBoolean("log_file", false);
            editor.putBoolean("settings_init", true);
            editor.putInt("do_not_disturb_start_hour", 22);
            editor.putInt("do_not_disturb_start_min", 0);
            editor.putInt("do_not_disturb_end_hour", 6);
            editor.putInt("do_not_disturb_end_min", 0);
            editor.apply();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These keys share one editor and are applied together; apply updates memory at once
            // and writes to disk later, so the settings_init read below sees the current values.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setup", true);
            editor.putBoolean("enable_watch_app", false);
            try {
                // When the package lookup fails, the trace is printed and sherlock_version is left
                // unset.
                editor.putInt("sherlock_version", appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putLong("install_date", System.currentTimeMillis());
            editor.putBoolean("cacheAlerts", true);
            editor.putString("accessory_action1_name", context.getString(StringResources.canned_reply_name1));
            editor.putString("accessory_action2_name", context.getString(StringResources.canned_reply_name2));
            editor.putString("accessory_action3_name", context.getString(StringResources.canned_reply_name3));
            editor.putString("accessory_action4_name", context.getString(StringResources.canned_reply_name4));
            editor.putString("accessory_action5_name", context.getString(StringResources.canned_reply_name5));
            editor.putString("accessory_action1_data", context.getString(StringResources.canned_reply_default_1));
            editor.putString("accessory_action2_data", context.getString(StringResources.canned_reply_default_2));
            editor.putString("accessory_action3_data", context.getString(StringResources.canned_reply_default_3));
            editor.putString("accessory_action4_data", context.getString(StringResources.canned_reply_default_4));
            editor.putString("accessory_action5_data", context.getString(StringResources.canned_reply_default_5));
            editor.putInt("not_icon_id", 0);
            editor.putInt("number_of_notifications", 1);
            editor.putBoolean("notification_summary", true);
            // A result of -1 stores 7 as the accessory and skips show_accessory and the command1
            // to command3 defaults; any other value is stored as-is, with commands 0, 9 and 2.
            int watchType = MailActions.getWatchType(context);
            if (watchType != -1) {
                editor.putBoolean("show_accessory", true);
                editor.putInt("current_accessory", watchType);
                editor.putInt("command1", 0);
                editor.putInt("command2", 9);
                editor.putInt("command3", 2);
            } else {
                editor.putInt("current_accessory", 7);
            }
            editor.putInt("notification_priority", 1);
            editor.putInt("status_command1", 0);
            editor.putInt("status_command2", 9);
            editor.putInt("status_command3", 8);
            editor.putInt("popup_command1", 8);
            editor.putInt("popup_command2", 10);
            editor.putInt("popup_command3", 0);
            editor.putString("popup_overflow_commands", ActionMapper.OverflowPrefs.DEFAULT_OVERFLOW_COMMANDS);
            editor.putBoolean("popup_show_email_body", true);
            editor.putBoolean("popup_close_after_reply", true);
            editor.putInt("doze_amount", 20);
            editor.apply();
            MailActions.LogDirs.checkDefaultPaths(context);
            prefs.edit().putInt("simple_crypto_enryption", 1).apply();
            // settings_init is written only by applyDefaultSettings, so this branch runs unless
            // defaults were applied before; a failure is logged and the task carries on.
            if (!prefs.getBoolean("settings_init", false)) {
                try {
                    applyDefaultSettings();
                }catch(Exception e) {
                    Logger.error(TAG, "Error: failure during init prefs");
                }
            }
            onInitComplete();
            try {
                // A 250 ms pause comes before the provider defaults; an interrupt only prints its
                // trace and the task goes on.
                Thread.sleep(250L);
            }catch(InterruptedException e) { e.printStackTrace(); }
            ProviderUris.ensureDefaults(context);
            if (!AppConstants.premium) {
                Intent countryIntent = new Intent(AppConstants.countryCode);
                context.sendBroadcast(countryIntent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns and clears the marker; a
            // cancelled task never gets here.
            initTask = null;
        }
    }
}
