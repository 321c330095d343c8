/*
 * Forwards command actions that arrive as start intents to a paired device as urgent Wearable data
 * items, and clears this app's local notification 2048 when it is the last one showing. Each
 * command becomes a PendingCmd. If the GoogleApiClient is connected, it is written at once under
 * "/mobile-only"; otherwise it is queued in mPendingList and a connection is started. Cancels
 * travel the same way as PendingCancel items under "/mobile-only-cancel". When the client
 * connects, onConnected drains the queue in arrival order, and a failed connection posts an error
 * notification for the Play services codes it recognises.
 */
package com.pelvofen.mailappwearlib;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mobilewearcommon.Extras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

public class WearAppSendService extends Service {
    private static final String TAG = WearAppSendService.class.getCanonicalName();
    /**
     * Static, so every instance of the service shares it. cancelNotification refreshes it from the
     * notification manager before each cancel decision, and cancelMobileNotification resets it to
     * 0 after removing 2048 itself.
     */
    private static int mActiveNotificationCount = 0;

    private GoogleApiClient mGoogleApiClient;
    private final GoogleApiListener mGoogleApiListener = new GoogleApiListener();

    /**
     * connect() registers this single instance as both the connection callback and the failure
     * listener of mGoogleApiClient.
     */
    private class GoogleApiListener implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        /**
         * A fixed id means a later connection failure replaces the earlier error notification
         * instead of adding a second one.
         */
        private static final int ERROR_NOTIFICATION_ID = 0xc000;

        @Override
        public void onConnected(Bundle connectionHint) {
            // Flush everything queued while the client was not connected
            while (sizePending() > 0) {
                // Each removal takes the oldest item at index 0, so commands and cancels go out in
                // the order they were queued.
                PendingData pending = removePending();

                // Dispatch relies on mOp. PendingCmd keeps the default 0, while
                // cancelMobileNotification sets 4 on every PendingCancel it creates, and the casts
                // depend on that pairing.
                if (pending.mOp == 0) {
                    doSendCmd((PendingCmd) pending);
                } else if (pending.mOp == 4) {
                    doCancelNotification((PendingCancel)pending);
                } else {
                    Log.e(TAG, "Unknown command");
                }
            }
        }

        @Override
        public void onConnectionSuspended(int status) {
            Log.w(TAG, "Google API Client connection suspended: status code: " + status);
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            int errorCode = connectionResult.getErrorCode();

            sendErrorNotification(errorCode);

            Log.e(TAG, "Failed to connect to Google API Client: error code: " + errorCode);
            String msg = connectionResult.getErrorMessage();
            if (msg != null) { Log.e(TAG, msg); }
        }

        /**
         * Only SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED and
         * SERVICE_INVALID map to a title and message. For any other code both stay null, the
         * emptiness check below returns early, and nothing is posted.
         */
        private void sendErrorNotification(int errorCode) {
            String title = null;
            String message = null;
            switch (errorCode) {
                case ConnectionResult.SERVICE_MISSING:
                    title = getString(R.string.title_service_missing);
                    message = getString(R.string.message_service_missing);
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    title = getString(R.string.title_service_version_update_required);
                    message = getString(R.string.message_service_version_update_required);
                    break;

                case ConnectionResult.SERVICE_DISABLED:
                    title = getString(R.string.title_service_disabled);
                    message = getString(R.string.message_service_disabled);
                    break;

                case ConnectionResult.SERVICE_INVALID:
                    title = getString(R.string.title_service_invalid);
                    message = getString(R.string.message_service_invalid);
                    break;

                default:
                    Log.d(TAG, "Unknown code" + errorCode);
                    break;
            }

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
                return;
            }

            // Uses the same "WEAR_APP" channel id as WearNotification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "WEAR_APP");
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message);

            Application app = getApplication();
            NotificationManager manager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(ERROR_NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * FIFO of work that could not be sent while disconnected. It is only touched through the three
     * synchronized helpers below, which onStartCommand paths and onConnected both call.
     */
    private final List<PendingData> mPendingList = new LinkedList<>();

    private synchronized void addPending(PendingData pending) {
        mPendingList.add(pending);
    }

    /**
     * Throws on an empty list, so callers must check sizePending first, as onConnected does.
     */
    private synchronized PendingData removePending() {
        return mPendingList.remove(0);
    }

    private synchronized int sizePending() {
        return mPendingList.size();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starts connecting early; commands that arrive before the connection completes are queued
        // and later flushed by onConnected.
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnect is attempted only when connected, and any exception is printed and swallowed
        // so destruction continues. Items still in mPendingList are not sent after this.
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent, nothing is sent or cancelled.
        if (intent == null) {
            Log.i(TAG, "Error: onStartCommand in send service called with null intent");
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        // A missing action does nothing. Only the twelve listed command actions are turned into a
        // PendingCmd.
        if (action == null) {
        } else if (
                action.equals(Extras.CommandReceiver.ACTION_CMD1(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD2(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD3(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD4(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD5(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_SNOOZE(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_REDELIVER(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_REDELIVER_N(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_RESYNC_PREFS(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_SYNC(getApplicationContext()))
                || action.equals(Extras.CommandReceiver.ACTION_CMD_ENABLED(getApplicationContext()))
                ) {
            PendingCmd pending = new PendingCmd();
            pending.mAction = action;
            // Absent ids default to -1. A cmd_id of -1 makes sendCmd drop the command when the
            // client is connected.
            pending.mCmdId = intent.getIntExtra("cmd_id", -1);
            pending.mNotificationId = intent.getIntExtra("notification_id", -1);
            pending.mNotificationInfoId = intent.getIntExtra("notification_info_id", -1);

            Bundle extras = intent.getExtras();
            // string_data is copied only when the key is present, leaving mStringData null
            // otherwise; doSendCmd then leaves it out of the data map.
            if (extras != null && extras.containsKey("string_data")) {
                pending.mStringData = intent.getStringExtra("string_data");
            }

            sendCmd(pending);

            // Snooze, redeliver, redeliver-N, resync-prefs and sync leave notifications alone. The
            // other seven actions (CMD1 to CMD5, on-dismiss and enabled) also run the cancel
            // logic, with onDismiss true only for the dismiss action.
            if (!action.equals(Extras.CommandReceiver.ACTION_CMD_SNOOZE(getApplicationContext()))&&
                !action.equals(Extras.CommandReceiver.ACTION_CMD_REDELIVER(getApplicationContext()))&&
                !action.equals(Extras.CommandReceiver.ACTION_CMD_REDELIVER_N(getApplicationContext()))&&
                !action.equals(Extras.CommandReceiver.ACTION_RESYNC_PREFS(getApplicationContext()))&&
                !action.equals(Extras.CommandReceiver.ACTION_CMD_SYNC(getApplicationContext()))) {
                boolean onDismiss = action.equals(Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(getApplicationContext()));
                cancelNotification(pending.mNotificationId, onDismiss);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Not bindable; the service is only used through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Base of the queued items. mOp selects the handler in onConnected: 0 for a command, 4 for a
     * cancel.
     */
    class PendingData {
        int mOp = 0;
    }

    class PendingCmd extends PendingData {
        int mCmdId;
        int mNotificationId;
        int mNotificationInfoId;
        String mAction;
        String mStringData;
    }

    private class PendingCancel extends PendingData {
        int mNotificationId = -1;
    }

    /**
     * When connected, a cmd id of -1 is dropped and anything else is written immediately. When not
     * connected, the item is queued unchanged and a connection is requested, so onConnected sends
     * it later.
     */
    private void sendCmd(PendingCmd pending) {
        if (isConnected()) {
            if (pending.mCmdId == -1) {
                return;
            }

            doSendCmd(pending);
        } else {
            addPending(pending);
            connect();
        }
    }

    /**
     * Example: on M or later with exactly one active notification, the count is 1, so 2048 is
     * cancelled locally and cancelMobileNotification(2048) sends a cancel item for it. With two or
     * more active notifications, or below M where the count is Integer.MAX_VALUE, nothing is
     * cancelled or sent.
     */
    private void cancelNotification(int notificationId, boolean onDismiss) {
        mActiveNotificationCount = getActiveNotificationCount();

        if (cancelWearNotification(notificationId, onDismiss)) {
            cancelMobileNotification(2048);
        }
    }

    /**
     * The notification cancelled is always the fixed id 2048; notificationId and onDismiss only
     * appear in the log. Returns true only when it actually cancelled, which is what lets the
     * caller forward the cancel.
     */
    private boolean cancelWearNotification(int notificationId, boolean onDismiss) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }

        Log.d(TAG, "cancelWearNotification: " + notificationId + ", " + onDismiss);
        if (mActiveNotificationCount == 1) {
            manager.cancel(2048);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds an op-4 cancel item for notificationId. When the count is 0 or less and the id is not
     * 2048, it also cancels 2048 locally, zeroes the count and adds a second item for 2048. If
     * connected, the items are sent now; otherwise they are queued in that order and a connection
     * is started.
     */
    private void cancelMobileNotification(int notificationId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        PendingCancel pendingCancel = new PendingCancel();
        pendingCancel.mOp = 4;
        pendingCancel.mNotificationId = notificationId;

        PendingCancel extraCancel = null;
        if (mActiveNotificationCount <= 0 && notificationId != 2048) {
            manager.cancel(2048);
            mActiveNotificationCount = 0;

            extraCancel = new PendingCancel();
            extraCancel.mOp = 4;
            extraCancel.mNotificationId = 2048;
        } else {
            Log.i(TAG, "");
        }
        if (isConnected()) {
            doCancelNotification(pendingCancel);
            if (extraCancel != null) {
                doCancelNotification(extraCancel);
            }
        } else {
            addPending(pendingCancel);
            if (extraCancel != null) {
                addPending(extraCancel);
            }
            connect();
        }
    }

    /**
     * Builds the client once and then reuses it. If it is already connected, onConnected is called
     * directly with a null hint, so queued items are flushed without waiting for a callback.
     */
    private void connect() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(mGoogleApiListener)
                    .addOnConnectionFailedListener(mGoogleApiListener)
                    .build();

        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            mGoogleApiListener.onConnected(null);
        }
    }

    private boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Marked urgent so the data item is sent right away rather than batched. If the client is not
     * connected, the request is only logged and dropped, not queued.
     */
    private void sendData(PutDataMapRequest request) {
        if (isConnected()) {
            PutDataRequest dataRequest = request.asPutDataRequest();
            dataRequest.setUrgent();
            Wearable.DataApi
                    .putDataItem(mGoogleApiClient, dataRequest)
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                            // The result arrives asynchronously. Success or failure is only
                            // logged, and nothing is retried.
                            if (!dataItemResult.getStatus().isSuccess()) {
                                Log.w(TAG, "Post to watch app failed: " + dataItemResult.getStatus().getStatusCode());
                            } else {
                                Log.i(TAG, "Post to watch app okay");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "sendData: Failed no Google API Client connection");
        }
    }

    private void doSendCmd(PendingCmd pending) {
        PutDataMapRequest request = PutDataMapRequest.create("/mobile-only");

        request.getDataMap().putString(Extras.WearUpdateService.ACTION_CMD(getApplicationContext()), pending.mAction);
        request.getDataMap().putInt("op", 3);
        request.getDataMap().putInt("notification_id", pending.mNotificationId);
        request.getDataMap().putInt("notification_info_id", pending.mNotificationInfoId);
        request.getDataMap().putInt("cmd_id", pending.mCmdId);
        if (!TextUtils.isEmpty(pending.mStringData)) {
            request.getDataMap().putString("string_data", pending.mStringData);
        }
        request.getDataMap().putBoolean("is_wear_app_cmd", true);
        // The timestamp makes every request's content differ, so two identical commands in a row
        // still change the data item and are seen as new on the receiving side.
        request.getDataMap().putLong("unique", System.currentTimeMillis());

        sendData(request);
    }

    private void doCancelNotification(PendingCancel pending) {
        PutDataMapRequest request = PutDataMapRequest.create("/mobile-only-cancel");
        request.getDataMap().putInt("op", 4);
        request.getDataMap().putInt("notification_id", pending.mNotificationId);
        request.getDataMap().putLong("unique", System.currentTimeMillis());
        sendData(request);
    }

    /**
     * On M and later, returns how many notifications this app currently shows, or 0 if the array
     * is null. On older versions, or without a manager, it returns Integer.MAX_VALUE, which never
     * equals 1, so cancelWearNotification cancels nothing.
     */
    private int getActiveNotificationCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager man = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (man != null) {
                StatusBarNotification[] notifications = man.getActiveNotifications();
                return (notifications != null ? notifications.length : 0);
            }
        }
        return Integer.MAX_VALUE;
    }
}
