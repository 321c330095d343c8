/*
 * Receives data items from the phone on the watch and turns them into local notifications or
 * stored settings, choosing the handler by the integer "op" in each changed item. On creation it
 * makes the "WEAR_APP" channel on API 26 and later, then builds and starts connecting a Wearable
 * API client. That client is used again by assetToBitmap to fetch contact-photo assets and is
 * disconnected on destroy. Wear notification IDs come from a counter kept in default
 * SharedPreferences that cycles through 1..31. Grouped items also post a summary under the fixed
 * ID 2048.
 */
package com.pelvofen.mailappwearlib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mobilewearcommon.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class WearAppReceiveService extends WearableListenerService
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DeleteDataItemsResult> {

    private static final String TAG = WearAppReceiveService.class.getCanonicalName();
    private static final boolean DISABLE_CANCELS_FROM_MOBILE = true;
    /**
     * The ID counter resets when it reaches this value, so issued IDs run 1..31: after 31 comes
     * 32, which is replaced by 1.
     */
    private static final int MAX_WEAR_NOTIFICATION_ID = 32;

    /**
     * Shared by onCreate's asynchronous connect, assetToBitmap's blocking connect and disconnect,
     * and onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Default preferences holding the synced enabled and snooze values, the ID counter, the
     * current notification ID and the "id_" wear-to-mobile entries.
     */
    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // WearNotification posts on channel "WEAR_APP"
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new android.app.NotificationChannel("WEAR_APP", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connection is asynchronous; the callbacks below only log, so nothing waits on this
        // connect.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        for (DataEvent event : dataEvents) {
            // Only changed items are dispatched; deleted items are just logged.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap dataMap = dataMapItem.getDataMap();

                // An item without "op" keeps -1 and, like ops 2 and 3, falls to the default
                // branch.
                int cmd = -1;
                if (dataMap.containsKey("op")) {
                     cmd = dataMap.getInt("op");
                }

                switch (cmd) {
                    case 0:
                        handleSendNotification(dataMap);
                        break;

                    case 1:
                        handleVibrate(dataMap);
                        break;

                    case 4:
                        handleCancel(dataMap);
                        break;

                    case 5:
                        handleResyncPrefs(dataMap);
                        break;

                    default:
                        Log.i(TAG, "unrecognised op");
                        break;
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
                Log.d(TAG, "DataItem deleted");
            }
        }
    }

    // Cancels from the phone are not acted on.
    private void handleCancel(DataMap dataMap) {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void handleVibrate(DataMap dataMap) {
    }

    /**
     * Copies the phone's settings into local preferences, falling back to enabled=true and
     * snooze=0 when a key is absent; apply writes asynchronously.
     */
    private void handleResyncPrefs(DataMap dataMap) {

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        boolean enabled = dataMap.getBoolean("enabled", true);
        long snoozeTimeMillis = dataMap.getLong("snooze", 0);

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("enabled", enabled);
        edit.putLong("snooze", snoozeTimeMillis);
        edit.apply();
    }

    /**
     * Absent command keys leave the holder's -1 defaults, an absent icon gives -1, and absent
     * "stack_commands" or "grouped" give false. For a grouped item the summary is posted before
     * the child notification.
     */
    private void handleSendNotification(DataMap dataMap) {
        NotificationInfo info = new NotificationInfo();

        // Each call advances the persisted counter, so the 32nd notification issued gets the same
        // ID as the first.
        info.mWearNotificationId = getNewWearNotificationId();  // issues a new local wear ID
        info.mMobileNotificationId = dataMap.getInt("notification_id");
        info.mNotificationInfoId = dataMap.getInt("notification_info_id");
        info.mTicker = dataMap.getString("ticker");
        info.mTitle = dataMap.getString("title");
        info.mText = dataMap.getString("text");
        info.mIsGroup = dataMap.getBoolean("grouped", false);

        if (dataMap.containsKey("cmd1"))
            info.mCmd1 = dataMap.getInt("cmd1");

        if (dataMap.containsKey("cmd2"))
            info.mCmd2 = dataMap.getInt("cmd2");

        if (dataMap.containsKey("cmd3"))
            info.mCmd3 = dataMap.getInt("cmd3");

        if (dataMap.containsKey("cmd4"))
            info.mCmd4 = dataMap.getInt("cmd4");

        if (dataMap.containsKey("cmd5"))
            info.mCmd5 = dataMap.getInt("cmd5");

        if (dataMap.containsKey("cmd_on_dismiss"))
            info.mCmdOnDismiss = dataMap.getInt("cmd_on_dismiss");

        info.mHighPriority = dataMap.getBoolean("high_priority", false);
        info.mReplies = dataMap.getStringArray("replies");

        info.mIconResId = dataMap.getInt("icon", -1);
        if (dataMap.containsKey("contact_photo")) {
            info.mBackgroundPhoto =
                    dataMap.getAsset("contact_photo");
        }

        info.mVibratePattern = dataMap.getString("vibrate_pattern");

        info.mIsStackCommands = dataMap.containsKey("stack_commands") ?
                dataMap.getBoolean("stack_commands", false) : false;

        // 2048 lies outside the 1..31 child range, so the summary never shares an ID with a child.
        // Every grouped item reposts it with that item's ticker, title and text.
        if (info.mIsGroup) {
            showWearSummary(
                    getApplicationContext(),
                    2048, // fixed group summary ID
                    info);
        }

        showWear(getApplicationContext(), info.mWearNotificationId, info);
    }

    /**
     * Synchronized with showWearSummary on this instance, so the two builders never run at the
     * same time. The command actions and the delete intent are both keyed to the same notification
     * ID.
     */
    private synchronized void showWear(final Context context, final int notificationId, final NotificationInfo info) {

        WearNotification wearNotification =
                new WearNotification(context, notificationId, info.mNotificationInfoId);

        Log.i(TAG, "icon res id: " + info.mIconResId);

        wearNotification
                .setAutoCancel(true)
                .setSortKey("1")
                .setTicker(info.mTicker)
                .setContentTitle(info.mTitle)
                .setContentText(info.mText)
                .setSmallIconOption(info.mIconResId)
                .setCommandOptions(
                        context,
                        notificationId,
                        info.mCmd1,
                        info.mCmd2,
                        info.mCmd3,
                        info.mCmd4,
                        info.mCmd5,
                        info.mReplies)
                .setHighPriority(info.mHighPriority);

        wearNotification.setDeleteIntent(
                context,
                notificationId,
                info.mCmdOnDismiss);

        // assetToBitmap can return null when its connection or asset lookup fails, and that null
        // is then passed to setBackground.
        Bitmap backgroundBmp;
        if (info.mBackgroundPhoto != null) {
            backgroundBmp = assetToBitmap(info.mBackgroundPhoto);
        } else {
            // if not specified, use default
            backgroundBmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.bg_wear_notification_blue);
        }

        wearNotification.setBackground(
                getApplicationContext(),
                backgroundBmp);

        if (info.mIsGroup) {
            wearNotification.setGroup("mail-app-messages");
        }

        // vibrate
        if (!TextUtils.isEmpty(info.mVibratePattern)) {
            // TextUtils.isEmpty skips both a null and an empty pattern.
            wearNotification.setVibrate(csvToLongArray(info.mVibratePattern));
        }

        // remember the current Android Wear notification ID
        mPrefs.edit().putInt("current_notification_id", notificationId).apply();

        // do the notification
        wearNotification.sendNotification(context);
    }

    /**
     * Splits on commas with no trimming, so "0,200,100" gives {0, 200, 100}, while "0, 200" throws
     * NumberFormatException on " 200".
     */
    private long[] csvToLongArray(String vibratePattern) {
        String items [] = vibratePattern.split(",");
        long pattern [] = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            pattern[i] = Long.parseLong(items[i]);
        }
        return pattern;
    }

    // This is used to support grouping
    private synchronized void showWearSummary(final Context context, final int notificationSummaryId, final NotificationInfo info) {
        // Unlike showWear, command actions are attached only when the phone asked for stacked
        // commands, and the notification is flagged as the group summary.
        WearNotification wearNotification =
                new WearNotification(context, notificationSummaryId, info.mNotificationInfoId);

        wearNotification
                .setAutoCancel(true)
                .setSortKey("1")
                .setTicker(info.mTicker)
                .setContentTitle(info.mTitle)
                .setContentText(info.mText)
                .setSmallIconOption(info.mIconResId)
                .setGroup("mail-app-messages")
                .setGroupSummary(true);

        if (info.mIsStackCommands) {
            wearNotification.setCommandOptions(
                    context,
                    notificationSummaryId,
                    info.mCmd1,
                    info.mCmd2,
                    info.mCmd3,
                    info.mCmd4,
                    info.mCmd5,
                    info.mReplies);
        }

        wearNotification.setDeleteIntent(
                context,
                notificationSummaryId,
                info.mCmdOnDismiss);

        Bitmap backgroundBmp;
        if (info.mBackgroundPhoto != null) {
            backgroundBmp = assetToBitmap(info.mBackgroundPhoto);
        } else {
            backgroundBmp = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.bg_wear_notification_blue);
        }

        wearNotification.setBackground(
                getApplicationContext(),
                backgroundBmp);

        if (info.mVibratePattern.length() != 0) {
            wearNotification.setVibrate(csvToLongArray(info.mVibratePattern));
        } else {
            Util.vibrate(context, info.mVibratePattern, -1);
        }

        // do the notification
        wearNotification.sendNotification(context);
    }

    /**
     * Blocks the calling thread for up to 100 ms to connect, and returns null if that fails.
     * Otherwise it waits for the asset's descriptor and then disconnects the shared client, so
     * every call needs its own blockingConnect. A null asset throws IllegalArgumentException.
     */
    private Bitmap assetToBitmap(Asset asset) {
        if (asset == null) {
            // should not happen
            throw new IllegalArgumentException("Asset must be non-null");
        }
        ConnectionResult result =
                mGoogleApiClient.blockingConnect(100, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset).await().getInputStream();
        mGoogleApiClient.disconnect();

        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        return BitmapFactory.decodeStream(assetInputStream);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }

    @Override
    public void onResult(@NonNull DataApi.DeleteDataItemsResult deleteDataItemsResult) {
        Log.d(TAG, "onResult");
    }

    /**
     * Stores the mobile ID under "id_" plus the wear ID, so for example wear 3 and mobile 17
     * becomes id_3=17.
     */
    private void commitNotificationId(int wearId, int mobileId) {
        // needs to survive service lifecycle so write it
        mPrefs.edit().putInt("id_" + wearId, mobileId).apply();
    }

    /**
     * Reads back the stored mobile ID, or -1 if none. With id_3=17, the call (17, 3) is true and
     * (18, 3) is false, and a never-stored wear ID only matches mobile ID -1.
     */
    private boolean isValidAssociation(int mobileId, int wearId) {
        int assocValue = mPrefs.getInt("id_" + wearId, -1);
        boolean isValid = (mobileId == assocValue);

        if (isValid) {
            Log.i(TAG, "ID is current");
        } else {
            Log.i(TAG, "Phone ID has been recycled");
        }

        return isValid;
    }

    /**
     * Starts from 0 when nothing is stored, so the first ID issued is 1. The new value is saved
     * with apply before it is returned.
     */
    private int getNewWearNotificationId() {
        int lastIssued = mPrefs.getInt("notification_id_last_issued", 0);
        lastIssued++;

        if (lastIssued >= MAX_WEAR_NOTIFICATION_ID) {
            lastIssued = 1; // restart from the lowest ID
        }

        mPrefs.edit().putInt("notification_id_last_issued", lastIssued).apply();
        Log.i(TAG, "issuing new wear notification ID: " + lastIssued);
        return lastIssued;
    }

    /**
     * Holds one received item's fields; a command field left at -1 means the phone sent no such
     * command.
     */
    private class NotificationInfo {
        private int mWearNotificationId; // ID of the notification created on the Wear.
        private int mMobileNotificationId;
        private int mNotificationInfoId;
        private String mTicker;
        private String mTitle;
        private String mText;
        private boolean mIsGroup;
        private int mCmd1 = -1;
        private int mCmd2 = -1;
        private int mCmd3 = -1;
        private int mCmd4 = -1;
        private int mCmd5 = -1;
        private int mCmdOnDismiss = -1;
        private boolean mHighPriority;
        private String mReplies[];
        private int mIconResId;
        private Asset mBackgroundPhoto;
        private String mVibratePattern;
        private boolean mIsStackCommands;
    }
}
