/*
 * Runs as the notification listener and also hands its own instance to in-process callers,
 * depending on who binds it. A bind with the system's listener action gets the base-class binder;
 * any other bind gets a local binder whose getService returns this service. A single flag records
 * whether the service is bound: any bind sets it and any unbind clears it. Through the local
 * binder, callers can ask whether notification access is granted, which needs API 21 or later, a
 * bound service and this package in the secure listener setting, or count active notifications
 * from this app.
 */
package com.pelvofen.mailappwearlib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

// Notification access is granted under:
//  Settings > Security > Notification access > choose your app > ON
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {

    /**
     * Uses the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private final NLServiceBinder mBinder = new NLServiceBinder();

    /**
     * A plain flag rather than a count: whichever client unbinds last sets it false, and it is
     * read by isBound for the access check.
     */
    private boolean mIsBound = false;

    /**
     * Only returned to non-system binders; callers cast it and call getService to reach
     * hasNotificationAccess and getMailAppActiveNotificationCount directly.
     */
    public class NLServiceBinder extends Binder {
        public NLService getService() {
            return NLService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        mIsBound = true;
        String action = intent.getAction();
        Log.d(TAG, "onBind: " + action);

        // A null action fails this equals test, so it is treated as an application bind.
        if (SERVICE_INTERFACE.equals(action)) {
            Log.d(TAG, "Bound by system");
            return super.onBind(intent);
        } else {
            Log.d(TAG, "Bound by application");
            return mBinder;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        Log.d(TAG, "must override was virtual util recent SDKs");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationPosted(sbn, rankingMap);

        Log.d(TAG, "must override was virtual util recent SDKs");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        Log.d(TAG, "must override was virtual util recent SDKs");

        super.onNotificationRemoved(notification);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.i(TAG, "Notification Listener is connected");
    }

    /**
     * Level 21 is Lollipop; older devices always report no notification access.
     */
    private boolean isSDKAllowed() {
        return (Build.VERSION.SDK_INT >= 21);
    }

    protected boolean isBound() { // android-all also has a hidden protected isBound()
        return mIsBound;
    }

    private boolean isCallOk() {
        if (!isSDKAllowed()) {
            Log.d(TAG, "Old device cannot check notification access");
            return false;
        }

        if (!isBound()) {
            Log.d(TAG, "Notification listener service not bound");
            return false;
        }

        return true;
    }

    /**
     * The secure setting is one flat string naming the enabled listener components, and the check
     * is a substring match on this package name. Any exception while reading it is printed and
     * counts as not enabled.
     */
    private boolean isNotificationAccessChecked() {

        try {
            String flat = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    "enabled_notification_listeners");

            String pkgName = getApplicationContext().getPackageName();

            if (flat != null) {
                if (flat.contains(pkgName))
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasNotificationAccess() {

        if (!isCallOk())
            return false;

        if (!isNotificationAccessChecked()) {
            Log.w(TAG, "The app not checked under 'Notification Access'");
            return false;
        }

        return true;
    }

    /**
     * Counts only notifications whose package name equals this app's; a null array from
     * getActiveNotifications yields 0.
     */
    public int getMailAppActiveNotificationCount() {
        int count = 0;
        String pkgName = getApplicationContext().getPackageName();

        StatusBarNotification notifications[] = getActiveNotifications();

        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                String notificationPkgName = notification.getPackageName();
                if (notificationPkgName != null && notificationPkgName.equals(pkgName))
                    count++;
            }
        }

        return count;
    }
}
