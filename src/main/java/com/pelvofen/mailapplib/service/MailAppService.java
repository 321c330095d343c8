package com.pelvofen.mailapplib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.backup.AppConstants;
import app.provider.ProviderUris;

import com.pelvofen.mailapplib.service.account.AccountManager2;

/**
 * The mail service: runs in the foreground, scans the accounts (AccountManager2), watches the
 * battery alerts and acts on the actions MailAppServiceStarter forwards. Binding gives the player.
 */
public class MailAppService extends Service implements AccountManager2.AccountEventListener, BatteryAlertChecker.CheckListener {
    private AccountManager2 accountManager;
    private BatteryAlertChecker batteryAlertChecker;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, MailNotifications.createMonitorNotification(this));
        ProviderUris.initUris();
        SoundVibrateManager.getInstance(this).startPhoneListener();
        accountManager = new AccountManager2(this, this);
        accountManager.startMonitor();
        accountManager.prepareScheduler();
        accountManager.startScan(false);
        batteryAlertChecker = new BatteryAlertChecker(this, this);
        batteryAlertChecker.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (AppConstants.ACTION_WAKE_UP.equals(action)) {
            // On API 23+ each alarm is a one-shot, so every wake-up schedules the next one
            accountManager.prepareScheduler();
            accountManager.startScan(false);
            DataUsageMonitor.startUpdate(this);
        } else if (AppConstants.ACTION_SYNC.equals(action)) {
            accountManager.startScan(true);
        } else if (AppConstants.repeatAlarmAction.equals(action)) {
            EmailAlertManager.getInstance(this).repeatNotification(intent.getExtras());
        } else if (AppConstants.ACTION_RESTART_SERVICE.equals(action)) {
            EmailAlertManager.getInstance(this).clearRepeats();
            SoundVibrateManager.getInstance(this).stopAll();
        } else if (AppConstants.ACTION_STOP.equals(action)) {
            accountManager.stopMonitor();
            accountManager.stopAlarms();
            stopSelf();
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            batteryAlertChecker.setBatteryLevel(intent.getIntExtra(MailAppServiceStarter.EXTRA_BATTERY_LEVEL, -1));
            batteryAlertChecker.checkAlerts(this);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return SoundVibrateManager.getInstance(this).getControlCallback();
    }

    @Override
    public void onDestroy() {
        accountManager.stopMonitor();
        SoundVibrateManager.getInstance(this).stopPhoneListener();
        SoundVibrateManager.getInstance(this).close();
        batteryAlertChecker.stop(this);
        super.onDestroy();
    }

    @Override
    public void onAccountEvent(int accountId) {
    }

    @Override
    public void onCheckDone() {
    }
}
