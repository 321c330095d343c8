package com.pelvofen.mailapplib.androidnotification;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Phone side of the watch app link: puts each intent's data on the data layer for the watch app.
 * Op 0 carries a notification (its extras become the data map: ids, ticker, title, text, cmd1..5,
 * replies, icon, contact_photo bytes, vibrate_pattern, high_priority), op 5 the alert state.
 */
public class WearAppSendService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            PutDataMapRequest request = PutDataMapRequest.create("/wear-only");
            DataMap map = request.getDataMap();
            int op = intent.getIntExtra("op", 0);
            if (op == 5) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                map.putBoolean("enabled", prefs.getBoolean("alerts_enabled", true));
                map.putLong("snooze", prefs.getLong("snooze", 0L));
            } else if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof Integer) {
                        map.putInt(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        map.putBoolean(key, (Boolean) value);
                    } else if (value instanceof String) {
                        map.putString(key, (String) value);
                    } else if (value instanceof String[]) {
                        map.putStringArray(key, (String[]) value);
                    } else if (value instanceof byte[]) {
                        map.putAsset(key, Asset.createFromBytes((byte[]) value));
                    }
                }
            }
            map.putInt("op", op);
            map.putLong("unique", System.currentTimeMillis());
            final GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
            // onStartCommand runs on the main thread, where a blocking connect is refused: the item
            // is put once the client reports that it is connected.
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    Wearable.DataApi.putDataItem(client, request.asPutDataRequest().setUrgent());
                    client.disconnect();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });
            client.connect();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
